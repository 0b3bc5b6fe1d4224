package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each character is five bar and space widths, one or two of them wide, and one gap separates
 * characters, so character k starts at run 6*k. The start and stop characters are both '*'. The
 * last one or two data characters may be the checks C and K.
 */
class Code11Reader extends BarReader2 {

  /** Values 0-10 are these characters; 11 is the start/stop. */
  private static final String ALPHABET = "0123456789-";

  private static final int STAR = 11;

  /** Five bits per value, first bar most significant, 1 for a wide element. */
  private static final int[] PATTERNS = {
    0x01, 0x11, 0x09, 0x18, 0x05, 0x14, 0x0c, 0x03, 0x12, 0x10, 0x04, 0x06
  };

  /** Maps each pattern to its value. */
  private static HashMap PATTERN_MAP = null;
  static {
    PATTERN_MAP = new HashMap();
    for (int i = 0; i < PATTERNS.length; i++) PATTERN_MAP.put(new Integer(PATTERNS[i]), new Integer(i));
  }

  private boolean enforceChecksum;
  private int quietZoneMode;

  Code11Reader(BarImageConfig image, int threads, boolean enforceChecksum, int quietZoneMode) {
    super(image, threads);
    this.enforceChecksum = enforceChecksum;
    this.quietZoneMode = quietZoneMode;
  }

  int getFormat() {return BarCode.CODE11;}

  /**
   * 6n-1 runs hold n characters with their gaps; the guards and one character need 17.
   */
  int getModulus(int numBits) {
    if (numBits < 17 || (numBits % 6) != 5) return -1;
    return (numBits + 1) / 6;
  }

  boolean canDecode() {return false;}

  double getBarScale() {return 0;}

  double getMinScale() {return 0;}

  /**
   * Slides a five-run window over the bar starts. A window reading '*' opens a symbol when a quiet
   * zone lies before it and a narrow gap after it, and closes one the other way round.
   */
  int decodeDigit(int x, int y, int runCount, int[] runs, int direction, int bwBound, int task) {
    int i = (runs[0] == 0 ? 3 : 1);
    int minSum = Integer.MAX_VALUE;
    int threshold = 2 * quietZoneMode;
    while (i + 5 < runCount) {
      int sum = 0;
      for (int j = 0; j < 5; j++) sum += runs[i + j];
      boolean start = (i == 1 || runs[i - 1] > sum / threshold) && runs[i + 5] < sum / 2;
      boolean stop = !start && runs[i - 1] < sum / 2 && (i + 5 == runCount - 1 || runs[i + 5] > sum / threshold);
      if ((start || stop) && decodeCharacter(runs, i) == STAR) {
        findOrCreateBar(x, y, runs, i, 5, direction, STAR, start, bwBound, task);
        if (sum < minSum) minSum = sum;
      }
      i += 2;
    }
    return minSum;
  }

  /**
   * Reads the characters at every sixth run: the first and last must be '*'. An inner character
   * that cannot be read is kept as 65535. With enforceChecksum the check position is that of K
   * when the read's last two digits are valid C and K, else that of C.
   */
  boolean matchSegments(int numSegments, int[] segments, BarEdge leftEdge, BarEdge rightEdge, ArrayList removalList, HashMap grid) {
    int count = (numSegments + 1) / 6;
    // Every character must be within a fifth of the mean width plus 5, as in Codabar.
    if (meanCharacterWidth(segments, 0, count, 5, 6) < 0) return false;
    ArrayList matches = new ArrayList();
    StringBuffer read = new StringBuffer();
    for (int k = 0; k < count; k++) {
      int number = decodeCharacter(segments, 6 * k);
      if (k == 0 || k == count - 1) {
        if (number != STAR) return false;
      }
      else {
        matches.add(new Integer(number < 0 || number == STAR ? BarCode.EMPTY_CHAR : number));
        read.append((char) ((Integer) matches.get(k - 1)).intValue());
      }
    }
    int checkCharPos = -1;
    if (enforceChecksum) checkCharPos = matches.size() - (checkDigits(new String(read)) == 2 ? 2 : 1);
    findOrAddCode(matches, checkCharPos, -1, leftEdge, rightEdge);
    return true;
  }

  /**
   * Splits the five runs at i into wide and narrow at the midpoint of the narrowest and widest and
   * looks the pattern up. Returns -1 for no character.
   */
  private final int decodeCharacter(int[] runs, int i) {
    int min = Integer.MAX_VALUE, max = 0;
    for (int j = 0; j < 5; j++) {
      if (runs[i + j] < min) min = runs[i + j];
      if (runs[i + j] > max) max = runs[i + j];
    }
    if (max <= min) return -1;
    int pattern = 0;
    for (int j = 0; j < 5; j++) if (2 * runs[i + j] > min + max) pattern |= 1 << (4 - j);
    Object o = PATTERN_MAP.get(new Integer(pattern));
    return o == null ? -1 : ((Integer) o).intValue();
  }

  /**
   * 2 when the last two values of s are a valid C and K, 1 when only the last is a valid C, else
   * 0. C weights the values before it 1 to 10 from the right, K those before it 1 to 9, modulo 11.
   */
  private static int checkDigits(String s) {
    int n = s.length();
    if (n >= 3 && checkValue(s, n - 2, 10) == s.charAt(n - 2) && checkValue(s, n - 1, 9) == s.charAt(n - 1))
      return 2;
    if (n >= 2 && checkValue(s, n - 1, 10) == s.charAt(n - 1)) return 1;
    return 0;
  }

  /** The sum of the first n values weighted 1 to maxWeight from the right, cycling, modulo 11. */
  private static int checkValue(String s, int n, int maxWeight) {
    int sum = 0;
    for (int i = 0; i < n; i++) sum += s.charAt(i) * ((n - 1 - i) % maxWeight + 1);
    return sum % 11;
  }

  /**
   * Each char of s is a value; the check digits stay in the text. With enforceChecksum a text
   * without a valid C (or C and K) is rejected.
   */
  String formatText(String s) {
    if (enforceChecksum && checkDigits(s) == 0) return null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) sb.append(ALPHABET.charAt(s.charAt(i)));
    return new String(sb);
  }
}
