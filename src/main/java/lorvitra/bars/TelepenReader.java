package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Telepen: each character is a byte of 16 modules, seven ASCII bits and an even parity bit, least
 * significant first. Elements are narrow (1 module) or wide (3) and are read as bar/space pairs:
 * narrow-narrow is a 1, wide-narrow 00, wide-wide 010, and narrow-wide opens 01 ... 10, whose
 * inner 1s are narrow-narrow and which narrow-wide closes again. The start character is '_' (twelve
 * elements), the stop 'z' (eleven and the quiet zone), and the character before the stop makes
 * the sum of the data a multiple of 127.
 */
class TelepenReader extends BarReader2 {

  private static final int START = '_';
  private static final int STOP = 'z';

  private int quietZoneMode;

  TelepenReader(BarImageConfig image, int threads, int quietZoneMode) {
    super(image, threads);
    this.quietZoneMode = quietZoneMode;
  }

  int getFormat() {return BarCode.TELEPEN;}

  /** Start, check character and stop take at least 27 runs, and dark ends make the count odd. */
  int getModulus(int numBits) {
    if (numBits < 27 || numBits % 2 == 0) return -1;
    return 1;
  }

  boolean canDecode() {return false;}

  double getBarScale() {return 0;}

  double getMinScale() {return 0;}

  /**
   * A start window is ten narrow and two wide runs (16 modules), a stop window two wide and nine
   * narrow runs (15 modules); an element is wide when over two modules. Each needs a quiet zone
   * of more than half its width divided by quietZoneMode.
   */
  int decodeDigit(int x, int y, int runCount, int[] runs, int direction, int bwBound, int task) {
    int minSum = Integer.MAX_VALUE;
    for (int i = (runs[0] == 0 ? 3 : 1); i + 11 < runCount; i += 2) {
      int w = 0;
      for (int j = 0; j < 12; j++) w += runs[i + j];
      if ((i == 1 || runs[i - 1] * 2 * quietZoneMode > w) && matches(runs, i, 12, 10, w, 16)) {
        findOrCreateBar(x, y, runs, i, 12, direction, START, true, bwBound, task);
        if (w < minSum) minSum = w;
      }
      w -= runs[i + 11];
      if ((i + 11 == runCount - 1 || runs[i + 11] * 2 * quietZoneMode > w) && matches(runs, i, 11, 0, w, 15)) {
        findOrCreateBar(x, y, runs, i, 11, direction, STOP, false, bwBound, task);
        if (w < minSum) minSum = w;
      }
    }
    return minSum;
  }

  /**
   * Whether the count runs from i, of total width w over the given modules, are all narrow but the
   * two from index wide (a wide index of 0 makes the first two wide).
   */
  private static boolean matches(int[] runs, int i, int count, int wide, int w, int modules) {
    for (int j = 0; j < count; j++) {
      boolean isWide = runs[i + j] * modules > 2 * w;
      if (isWide != (j == wide || j == wide + 1)) return false;
    }
    return true;
  }

  /**
   * Reads the pairs into bytes, judging each element against the width of the character before
   * (16 modules). A byte must end where a character's bits end, and each character may differ by
   * no more than a quarter from the one before; a parity error leaves the character unread.
   */
  boolean matchSegments(int n, int[] runs, BarEdge startEdge, BarEdge endEdge, ArrayList list, HashMap map) {
    if (getModulus(n) == -1) return false;
    int width = 0;
    for (int j = 0; j < 12; j++) width += runs[j];
    ArrayList chars = new ArrayList();
    int value = 0, bits = 0, charWidth = 0;
    boolean open = false;
    for (int i = 0; i < n; i += 2) {
      // the stop's last space is the quiet zone: take it as narrow
      int space = i + 1 < n ? runs[i + 1] : width / 16;
      boolean wideBar = runs[i] * 8 > width, wideSpace = space * 8 > width;
      charWidth += runs[i] + space;
      String pattern;
      if (open) {
        if (wideBar) return false;
        pattern = wideSpace ? "10" : "1";
        open = !wideSpace;
      }
      else if (wideBar) pattern = wideSpace ? "010" : "00";
      else {
        pattern = wideSpace ? "01" : "1";
        open = wideSpace;
      }
      for (int j = 0; j < pattern.length(); j++) {
        if (pattern.charAt(j) == '1') value |= 1 << bits;
        bits++;
      }
      if (bits > 8 || (bits == 8 && open)) return false;
      if (bits == 8) {
        if (Math.abs(charWidth - width) > width / 4) return false;
        chars.add(Integer.valueOf(Integer.bitCount(value) % 2 == 0 ? value & 127 : BarCode.EMPTY_CHAR));
        width = charWidth;
        value = bits = charWidth = 0;
      }
    }
    if (bits != 0 || chars.size() < 3) return false;
    if (((Integer) chars.get(0)).intValue() != START || ((Integer) chars.get(chars.size() - 1)).intValue() != STOP)
      return false;
    findOrAddCode(new ArrayList(chars.subList(1, chars.size() - 1)), -1, -1, startEdge, endEdge);
    return true;
  }

  /**
   * s is the data and the check character. A symbol carries no mode flag, so the data is taken
   * as numeric (27-126 for the digit pairs 00-99, 17-26 for a digit and X) when all of it fits
   * and its ASCII reading holds a character other than a letter, digit, space, '-', '.' or '/',
   * which label text seldom does and digit pairs mostly do.
   */
  String formatText(String s) {
    int sum = 0;
    for (int i = 0; i < s.length(); i++) sum += s.charAt(i);
    if (s.length() < 2 || sum % 127 != 0) return null;
    String data = s.substring(0, s.length() - 1);
    boolean numeric = true, plain = true;
    for (int i = 0; i < data.length(); i++) {
      char c = data.charAt(i);
      if (c < 17 || c > 126) numeric = false;
      if (!Character.isLetterOrDigit(c) && " -./".indexOf(c) < 0) plain = false;
    }
    if (!numeric || plain) return data;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < data.length(); i++) {
      int c = data.charAt(i);
      if (c >= 27) sb.append((char) ('0' + (c - 27) / 10)).append((char) ('0' + (c - 27) % 10));
      else sb.append((char) ('0' + c - 17)).append('X');
    }
    return new String(sb);
  }
}
