/*
 * Recognizes Codabar characters from runs of segment widths. decodeDigit slides a seven-segment
 * window along a scan line, decodes each window with decodeCharacter and records hits through
 * findOrCreateBar. matchSegments checks a whole run of characters spaced eight segments apart,
 * with start/stop symbols at both ends, and passes the indices to findOrAddCode. Indices 0 to 19
 * select both PATTERNS and ALPHABET.
 */
package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

class CodabarReader extends BarReader2 {
  private static final boolean DEBUG = false;

  /**
   * Each string marks with '1' the segments that decodeCharacter treats as wide, and its position
   * is the character's index.
   */
  private static final String[] PATTERNS = {
    "0000011", "0000110", "0001001", "1100000",
    "0010010", "1000010", "0100001", "0100100",
    "0110000", "1001000", "0001100", "0011000",
    "1000101", "1010001", "1010100", "0010101",
    "0011010", "0101001", "0001011", "0001110"
  };

  private static final char[] ALPHABET = {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
    '-', '$', ':', '/', '.', '+', 'A', 'B', 'C', 'D'
  };

  private static HashMap PATTERN_MAP = null;
  static {
    PATTERN_MAP = new HashMap();
    for (int i = 0; i < PATTERNS.length; i++) PATTERN_MAP.put(PATTERNS[i], new Integer(i));
  }

  private int quietZoneMode;

  CodabarReader(BarImageConfig image, int threads, int quietZoneMode) {
    super(image, threads);
    this.quietZoneMode = quietZoneMode;
  }

  int getFormat() {return BarCode.CODABAR;}

  /**
   * Accepts only 8k - 1 segments with at least three characters and returns the count between the
   * first and last, e.g. 23 gives 23 / 8 - 1 = 1.
   */
  int getModulus(int numBits) {
    if (numBits < 23 || (numBits % 8) != 7) return -1;
    return numBits / 8 - 1;
  }

  boolean canDecode() {return false;}

  double getBarScale() {return 0;}
  double getMinScale() {return 0;}

  final int decodeDigit(int x, int y, int numSegments, int[] segments, int direction, int bwBound, int task) {
    int i = (segments[0] == 0 ? 3 : 1);
    int sumTotal = segments[i];
    for (int j = 1; j < 7; j++) sumTotal += segments[i + j];
    int minSum = Integer.MAX_VALUE;
    // A preceding segment longer than sumTotal / threshold counts as a gap, e.g. window 70 with
    // quietZoneMode 2 needs more than 17.
    int threshold = 2 * quietZoneMode;
    char[] bitstring = new char[7];
    int[] widths = new int[7];
    int[] order = new int[7];
    while (i + 7 < numSegments) {
      // First case: a wide segment before the window (or a window at 1) and a narrow one after,
      // recorded with flag true; otherwise a narrow one before and a wide or final one after gives
      // flag false.
      if (!((i != 1 && segments[i - 1] <= sumTotal / threshold) || segments[i + 7] >= sumTotal / 2)) {
        //decode the seven segments starting at i
        int number = decodeCharacter(segments, i, sumTotal, 16, 19, bitstring, widths, order);
        if (number != -1) {
          findOrCreateBar(x, y, segments, i, 7, direction, number, true, bwBound, task);
          if (sumTotal < minSum) minSum = sumTotal;
        }
      }
      else if (segments[i - 1] < sumTotal / 2 &&(i + 7 == numSegments - 1 || segments[i + 7] > sumTotal / threshold)) {
        int number = decodeCharacter(segments, i, sumTotal, 16, 19, bitstring, widths, order);
        if (number != -1) {
          findOrCreateBar(x, y, segments, i, 7, direction, number, false, bwBound, task);
          if (sumTotal < minSum) minSum = sumTotal;
        }
      }

      //add two segments and subtract two segments
      sumTotal -= (segments[i] + segments[i + 1]);
      i += 2;
      sumTotal += (segments[i + 5] + segments[i + 6]);
    }
    return minSum;
  }

  boolean matchSegments(int numSegments, int[] segments, BarEdge leftEdge, BarEdge rightEdge, ArrayList removalList, HashMap grid) {
    int avg = 0, n = 0;
    int i, j;
    // Each seven-segment sum must lie within avg / 5 + 5 of the mean, e.g. mean 70 allows 51 to
    // 89.
    for (i = 0; i < numSegments; i += 8) {
      for (j = 0; j < 7; j++) avg += segments[i + j];
      n++;
    }
    avg /= n;
    for (i = 0; i < numSegments; i += 8) {
      int sum = 0;
      for (j = 0; j < 7; j++) sum += segments[i + j];
      if (Math.abs(sum - avg) > avg / 5 + 5) return false;
    }

    i = 0;
    char[] bitstring = new char[7];
    int[] widths = new int[7];
    int[] order = new int[7];
    ArrayList matches = new ArrayList();
    do {
      int number;
      // Only the first and last characters may be start/stop symbols, and the middle ones must be
      // 0 to 15 or EMPTY_CHAR.
      if (i == 0) {
        number = decodeCharacter(segments, i, -1, 16, 19, bitstring, widths, order);
        if (number < 16 || number > 19) return false;
        matches.add(new Integer(number));
        i += 8;
      }
      else if (i + 7 == numSegments) {
        number = decodeCharacter(segments, i, -1, 16, 19, bitstring, widths, order);
        if (number < 16 || number > 19) return false;
        matches.add(new Integer(number));
        findOrAddCode(matches, -1, -1, leftEdge, rightEdge);
        return true;
      }
      else {
        number = decodeCharacter(segments, i, -1, 0, 15, bitstring, widths, order);
        if (!(number >= 0 && number <= 15) && (number != BarCode.EMPTY_CHAR)) {
          return false;
        }
        matches.add(new Integer(number));
        i += 8;
      }
    } while (true);
  }

  private final int decodeCharacter(int[] segments, int i, int sumTotal, int min, int max, char[] bitstring, int[] widths, int[] order) {
    int sum;
    if (sumTotal != -1) {
      sum = sumTotal;
    }
    else {
      sum = 0;
      for (int j = 0; j < 7; j++) sum += segments[i + j];
    }
    // Each width must lie between unit / 5 and three units, e.g. sum 70 gives unit 10 and accepts
    // widths 2 to 30.
    int unit = sum / 7;
    for (int j = 0; j < 7; j++) {
      widths[j] = segments[i + j];
      //quick check
      if (widths[j] < unit / 5) {
        return -1;
      }
      if (widths[j] > unit * 3) {
        return -1;
      }
    }
    // Selection sort of indices by descending width, overwriting widths with -1, so on ties the
    // lower index comes first.
    for (int j = 0; j < 7; j++) {
      int max2 = 0;
      int max2i = 0;
      for (int k = 0; k < 7; k++) {
        if (widths[k] > max2) {
          max2 = widths[k];
          max2i = k;
        }
      }
      //max array contains indices of array segments, in DESCENDING order by segment
      order[j] = max2i;
      widths[max2i] = -1;
    }
    for (int j = 0; j < 7; j++) bitstring[j] = '0';
    for (int j = 0; j < 3; j++) bitstring[order[j]] = '1';

    if (min == 16 && max == 19) {
      //start/stop characters only
      Object o;
      String str = new String(bitstring);
      if ((o = PATTERN_MAP.get(str)) != null) {
        int n = ((Integer) o).intValue();
        if (n >= 16 && n <= 19) {
          return n;
        }
      }
      return -1;
    }

    // Any three of the four even positions form one of PATTERNS 12 to 15, so this lookup finds an
    // entry.
    if (order[0] % 2 == 0 && order[1] % 2 == 0 && order[2] % 2 == 0) {
      String s = new String(bitstring);
      return ((Integer) PATTERN_MAP.get(s)).intValue();
    }

    // Otherwise two wide elements of opposite parity are sought; if the two widest share parity,
    // the third or fourth widest of the other parity replaces the second, e.g. order 2, 4, 5
    // becomes 2, 5, giving 0010010, index 4.
    for (int j = 0; j < 7; j++) bitstring[j] = '0';

    if (order[0] % 2 == 0 && order[1] % 2 == 0) {
      if (order[2] % 2 == 1) {
        order[1] = order[2];
      }
      else if (order[3] % 2 == 1) {
        order[1] = order[3];
      }
      else {
        return BarCode.EMPTY_CHAR;
      }
    }
    else if (order[0] % 2 == 1 && order[1] % 2 == 1) {
      if (order[2] % 2 == 0) {
        order[1] = order[2];
      }
      else if (order[3] % 2 == 0) {
        order[1] = order[3];
      }
      else {
        return BarCode.EMPTY_CHAR;
      }
    }

    bitstring[order[0]] = '1';
    bitstring[order[1]] = '1';
    String str = new String(bitstring);
    Object o;
    if ((o = PATTERN_MAP.get(str)) != null) {
      int n = ((Integer) o).intValue();
      if (n >= 0 && n <= 15) {
        return n;
      }
    }
    return BarCode.EMPTY_CHAR;
  }

  String formatText(String s) {
    StringBuffer sb = new StringBuffer();
    // Each char of s is a character index, not a digit, e.g. the char with value 16 becomes 'A'.
    for (int i = 0; i < s.length(); i++) sb.append(ALPHABET[(int) s.charAt(i)]);
    return new String(sb);
  }
}
