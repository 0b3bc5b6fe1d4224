package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each character is six bar and space widths over nine modules, with no gap between characters,
 * so character k starts at run 6*k. The stop is the start character plus a one-module bar, so a
 * symbol of n characters (start and stop included) has 6n+1 runs. The last two data characters
 * are the checks C and K.
 */
class Code93Reader extends BarReader2 {

  /**
   * Values 0-42 are these characters; 43-46 are the shifts ($) (%) (/) (+) and 47 the start/stop.
   */
  private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

  private static final int STAR = 47;

  /** Module widths of each value, bar first. */
  private static final String[] PATTERNS = {
    "131112", "111213", "111312", "111411", "121113", "121212", "121311", "111114",
    "131211", "141111", "211113", "211212", "211311", "221112", "221211", "231111",
    "112113", "112212", "112311", "122112", "132111", "111123", "111222", "111321",
    "121122", "131121", "212112", "212211", "211122", "211221", "221121", "222111",
    "112122", "112221", "122121", "123111", "121131", "311112", "311211", "321111",
    "112131", "113121", "211131", "121221", "312111", "311121", "122211", "111141"
  };

  /**
   * Full ASCII: the character a shift gives with each letter A-Z, in the order ($) (%) (/) (+).
   * '\uffff' marks a pair that is not defined.
   */
  private static final String[] SHIFTED = {
    "\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\n\u000b\u000c\r\u000e\u000f"
      + "\u0010\u0011\u0012\u0013\u0014\u0015\u0016\u0017\u0018\u0019\u001a",
    "\u001b\u001c\u001d\u001e\u001f;<=>?[\\]^_{|}~\u007f\u0000@`\u007f\u007f\u007f",
    "!\"#$%&'()*+,-./\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff:",
    "abcdefghijklmnopqrstuvwxyz"
  };

  /**
   * Maps the four sums of neighbouring widths (bar+space, space+bar, ...) of each pattern to its
   * value. These edge-to-edge widths do not change when ink spreads, and they tell every value
   * apart.
   */
  private static HashMap PATTERN_MAP = null;
  static {
    PATTERN_MAP = new HashMap();
    for (int i = 0; i < PATTERNS.length; i++) {
      int key = 0;
      for (int j = 0; j < 4; j++) key = key * 10 + (PATTERNS[i].charAt(j) - '0') + (PATTERNS[i].charAt(j + 1) - '0');
      PATTERN_MAP.put(new Integer(key), new Integer(i));
    }
  }

  private boolean enforceChecksum;
  private int quietZoneMode;

  Code93Reader(BarImageConfig image, int threads, boolean enforceChecksum, int quietZoneMode) {
    super(image, threads);
    this.enforceChecksum = enforceChecksum;
    this.quietZoneMode = quietZoneMode;
  }

  int getFormat() {return BarCode.CODE93;}

  /**
   * 6n+1 runs hold n characters; the start, a data character, C, K and the stop need 31.
   */
  int getModulus(int numBits) {
    if (numBits < 31 || (numBits % 6) != 1) return -1;
    return numBits / 6;
  }

  boolean canDecode() {return false;}

  double getBarScale() {return 0;}

  double getMinScale() {return 0;}

  /**
   * Slides a six-run window over the bar starts. The start character opens a symbol when a quiet
   * zone lies before it. The start character followed by a bar of about one module closes one
   * when a quiet zone follows the bar or the line ends there.
   */
  int decodeDigit(int x, int y, int runCount, int[] runs, int direction, int bwBound, int task) {
    int i = (runs[0] == 0 ? 3 : 1);
    int minSum = Integer.MAX_VALUE;
    int threshold = 2 * quietZoneMode;
    while (i + 7 < runCount) {
      int sum = 0;
      for (int j = 0; j < 6; j++) sum += runs[i + j];
      if (i == 1 || runs[i - 1] > sum / threshold) {
        if (decodeCharacter(runs, i, sum) == STAR) {
          findOrCreateBar(x, y, runs, i, 6, direction, STAR, true, bwBound, task);
          if (sum < minSum) minSum = sum;
        }
      }
      else if (runs[i - 1] < sum / 2 && runs[i + 6] < sum / 4
          && (i + 7 == runCount - 1 || runs[i + 7] > (sum + runs[i + 6]) / threshold)) {
        if (decodeCharacter(runs, i, sum) == STAR) {
          findOrCreateBar(x, y, runs, i, 7, direction, STAR, false, bwBound, task);
          if (sum < minSum) minSum = sum;
        }
      }
      i += 2;
    }
    return minSum;
  }

  /**
   * Reads the characters at every sixth run: the first and last must be the start/stop, and the
   * last run a bar of about one module. An inner character that cannot be read is kept as 65535.
   */
  boolean matchSegments(int numSegments, int[] segments, BarEdge leftEdge, BarEdge rightEdge, ArrayList removalList, HashMap grid) {
    int count = numSegments / 6;
    // Every character must be within a fifth of the mean width plus 5, as in Codabar.
    int avg = meanCharacterWidth(segments, 0, count, 6, 6);
    if (avg < 0) return false;
    if (segments[numSegments - 1] > avg / 4) return false;
    ArrayList matches = new ArrayList();
    for (int k = 0; k < count; k++) {
      int number = decodeCharacter(segments, 6 * k, -1);
      if (k == 0 || k == count - 1) {
        if (number != STAR) return false;
      }
      else matches.add(new Integer(number < 0 || number == STAR ? BarCode.EMPTY_CHAR : number));
    }
    findOrAddCode(matches, -1, -1, leftEdge, rightEdge);
    return true;
  }

  /**
   * Rounds the four neighbour sums of the six runs at i to modules (the six span nine) and looks
   * them up; sumTotal -1 means add the runs here. Returns -1 for no character.
   */
  private final int decodeCharacter(int[] runs, int i, int sumTotal) {
    int sum = sumTotal;
    if (sum == -1) {
      sum = 0;
      for (int j = 0; j < 6; j++) sum += runs[i + j];
    }
    if (sum < 9) return -1;
    int key = 0;
    for (int j = 0; j < 4; j++) {
      int e = ((runs[i + j] + runs[i + j + 1]) * 18 + sum) / (2 * sum);
      if (e < 2 || e > 7) return -1;
      key = key * 10 + e;
    }
    Object o = PATTERN_MAP.get(new Integer(key));
    return o == null ? -1 : ((Integer) o).intValue();
  }

  /**
   * Each char of s is a value; the last two are C and K and are left out. With enforceChecksum
   * they must be right: C is the sum of the data values weighted 1 to 20 from the right, modulo
   * 47, and K the same over the data and C with weights 1 to 15. Shifts join the next letter into
   * one ASCII character.
   */
  String formatText(String s) {
    int n = s.length() - 2;
    if (enforceChecksum && (checkValue(s, n, 20) != s.charAt(n) || checkValue(s, n + 1, 15) != s.charAt(n + 1)))
      return null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < n; i++) {
      int c = s.charAt(i);
      if (c < 43) sb.append(ALPHABET.charAt(c));
      else {
        // A shift must be followed by a letter, A-Z (values 10-35).
        if (i + 1 == n) return null;
        int letter = s.charAt(++i) - 10;
        if (letter < 0 || letter > 25 || SHIFTED[c - 43].charAt(letter) == '\uffff') return null;
        sb.append(SHIFTED[c - 43].charAt(letter));
      }
    }
    return new String(sb);
  }

  /** The sum of the first n values weighted 1 to maxWeight from the right, cycling, modulo 47. */
  private static int checkValue(String s, int n, int maxWeight) {
    int sum = 0;
    for (int i = 0; i < n; i++) sum += s.charAt(i) * ((n - 1 - i) % maxWeight + 1);
    return sum % 47;
  }
}
