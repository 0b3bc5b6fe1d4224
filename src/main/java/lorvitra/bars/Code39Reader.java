package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each character is nine bar and space widths, three of them wide, and one gap separates
 * characters, so character k starts at run 10*k. The start and stop characters are both '*'.
 */
class Code39Reader extends BarReader2 {
  /** Character values index this string; 43 is the start/stop character. */
  private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%*";

  private static final int STAR = 43;

  /**
   * Nine bits per character, first bar most significant, 1 for a wide element; indexed like
   * ALPHABET.
   */
  private static final int[] PATTERNS = {
    0x034, 0x121, 0x061, 0x160, 0x031, 0x130, 0x070, 0x025, 0x124, 0x064,
    0x109, 0x049, 0x148, 0x019, 0x118, 0x058, 0x00d, 0x10c, 0x04c, 0x01c,
    0x103, 0x043, 0x142, 0x013, 0x112, 0x052, 0x007, 0x106, 0x046, 0x016,
    0x181, 0x0c1, 0x1c0, 0x091, 0x190, 0x0d0, 0x085, 0x184, 0x0c4, 0x0a8,
    0x0a2, 0x08a, 0x02a, 0x094
  };

  /** Maps each pattern to its ALPHABET index. */
  private static HashMap PATTERN_MAP = null;
  static {
    PATTERN_MAP = new HashMap();
    for (int i = 0; i < PATTERNS.length; i++) PATTERN_MAP.put(new Integer(PATTERNS[i]), new Integer(i));
  }

  private boolean enforceChecksum;
  /** Symbols without the '*' guards: any character may open or close one. */
  private boolean noGuard;
  private int quietZoneMode;

  /** Both no-guard options admit symbols whose first and last characters are not '*'. */
  Code39Reader(BarImageConfig image, int threads, boolean enforceChecksum, boolean noGuard, boolean noGuardFfnx, int quietZoneMode, boolean strictEdges) {
    super(image, threads, strictEdges);
    this.enforceChecksum = enforceChecksum;
    this.noGuard = noGuard || noGuardFfnx;
    this.quietZoneMode = quietZoneMode;
  }

  int getFormat() {return BarCode.CODE39;}

  /**
   * 10n-1 runs hold n characters with their n-1 gaps. Guards and at least one character inside
   * them need 29; without guards two characters (19) do.
   */
  int getModulus(int numBits) {
    if (numBits < (noGuard ? 19 : 29) || (numBits % 10) != 9) return -1;
    return (numBits + 1) / 10;
  }

  boolean canDecode() {return false;}

  double getBarScale() {return 0;}

  double getMinScale() {return 0;}

  /**
   * Slides a nine-run window over the bar starts. A window reading '*' (any character without
   * guards) opens a symbol when a quiet zone lies before it and a narrow gap after it, and closes
   * one the other way round.
   */
  int decodeDigit(int x, int y, int runCount, int[] runs, int direction, int bwBound, int task) {
    int i = (runs[0] == 0 ? 3 : 1);
    int minSum = Integer.MAX_VALUE;
    int threshold = 2 * quietZoneMode;
    int[] order = new int[9];
    while (i + 9 < runCount) {
      int sum = 0;
      for (int j = 0; j < 9; j++) sum += runs[i + j];
      boolean start = (i == 1 || runs[i - 1] > sum / threshold) && runs[i + 9] < sum / 2;
      boolean stop = !start && runs[i - 1] < sum / 2 && (i + 9 == runCount - 1 || runs[i + 9] > sum / threshold);
      if (start || stop) {
        int number = decodeCharacter(runs, i, order);
        if (number == STAR || (noGuard && number >= 0)) {
          findOrCreateBar(x, y, runs, i, 9, direction, number, start, bwBound, task);
          if (sum < minSum) minSum = sum;
        }
      }
      i += 2;
    }
    return minSum;
  }

  /**
   * Reads the characters at every tenth run. The guards must be '*' unless noGuard is set; a '*'
   * at either end is dropped either way. An inner character that cannot be read is kept as 65535.
   */
  boolean matchSegments(int numSegments, int[] segments, BarEdge leftEdge, BarEdge rightEdge, ArrayList removalList, HashMap grid) {
    int count = (numSegments + 1) / 10;
    // Every character must be within a fifth of the mean width plus 5, as in Codabar.
    if (meanCharacterWidth(segments, 0, count, 9, 10) < 0) return false;
    int[] order = new int[9];
    ArrayList matches = new ArrayList();
    for (int k = 0; k < count; k++) {
      int number = decodeCharacter(segments, 10 * k, order);
      boolean end = k == 0 || k == count - 1;
      if (end && number == STAR) continue;
      if (end && !noGuard) return false;
      if (end && number < 0) return false;
      matches.add(new Integer(number < 0 || number == STAR ? BarCode.EMPTY_CHAR : number));
    }
    if (matches.isEmpty()) return false;
    findOrAddCode(matches, checkPosition(matches.size()), -1, leftEdge, rightEdge);
    return true;
  }

  /** The string index of the check character in a read of the given length, or -1. */
  int checkPosition(int length) {
    return enforceChecksum ? length - 1 : -1;
  }

  /**
   * Marks the three widest of the nine runs at i as wide and looks the pattern up. Returns -1 when
   * the third and fourth widest are equal or the pattern is not a character.
   */
  final int decodeCharacter(int[] runs, int i, int[] order) {
    for (int j = 0; j < 9; j++) order[j] = j;
    // Sort the indices by width, widest first.
    for (int j = 1; j < 9; j++)
      for (int k = j; k > 0 && runs[i + order[k]] > runs[i + order[k - 1]]; k--) {
        int t = order[k];
        order[k] = order[k - 1];
        order[k - 1] = t;
      }
    if (runs[i + order[2]] <= runs[i + order[3]]) return -1;
    int pattern = 0;
    for (int j = 0; j < 3; j++) pattern |= 1 << (8 - order[j]);
    Object o = PATTERN_MAP.get(new Integer(pattern));
    return o == null ? -1 : ((Integer) o).intValue();
  }

  /**
   * Each char of s is an ALPHABET index. With enforceChecksum the last character must be the sum
   * of the others modulo 43.
   */
  String formatText(String s) {
    int sum = 0;
    for (int i = 0; i < s.length() - 1; i++) sum += s.charAt(i);
    if (enforceChecksum && (s.length() < 2 || sum % 43 != s.charAt(s.length() - 1))) return null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) sb.append(ALPHABET.charAt(s.charAt(i)));
    return new String(sb);
  }
}
