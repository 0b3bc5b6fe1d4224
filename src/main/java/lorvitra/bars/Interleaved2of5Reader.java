package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interleaved 2 of 5 and ITF-14. Digits come in pairs of ten elements: the five bars hold the first
 * digit and the five spaces between them the second, two of each five wide. The start is four
 * narrow elements and the stop a wide bar, a narrow space and a narrow bar, so a symbol of p pairs
 * has 10p+7 elements. One reader serves both symbologies: formatText decides which one a read
 * belongs to, and getFormat reports that to BarCode.decode, which asks right after it.
 */
class Interleaved2of5Reader extends BarReader2 {

  /** The wide (1) elements of the digits 0-9. */
  private static final String[] PATTERNS = {
    "00110", "10001", "01001", "11000", "00101",
    "10100", "01100", "00011", "10010", "01010"
  };

  private static HashMap PATTERN_MAP = new HashMap();
  static {
    for (int i = 0; i < PATTERNS.length; i++) PATTERN_MAP.put(PATTERNS[i], Integer.valueOf('0' + i));
  }

  private boolean enforceChecksum;
  private boolean codeI2of5;
  private boolean codeITF14;
  private int quietZoneMode;
  private int format = BarCode.I2OF5;

  Interleaved2of5Reader(BarImageConfig image, int threads, boolean enforceChecksum, boolean codeI2of5, boolean codeITF14, int quietZoneMode) {
    super(image, threads);
    this.enforceChecksum = enforceChecksum;
    this.codeI2of5 = codeI2of5;
    this.codeITF14 = codeITF14;
    this.quietZoneMode = quietZoneMode;
  }

  int getFormat() {return format;}

  /** 10p+7 runs hold p digit pairs; returns the digit count. */
  int getModulus(int numBits) {
    if (numBits < 17 || (numBits - 7) % 10 != 0) return -1;
    return (numBits - 7) / 5;
  }

  boolean canDecode() {return false;}

  double getBarScale() {return 0;}

  double getMinScale() {return 0;}

  /**
   * Start windows are four runs, stop windows three. The quiet zone must exceed five narrow
   * modules divided by quietZoneMode (half the ten the symbology asks for), and in any mode one
   * and a half times the nearest wide element (the widest of the first pair after a start, the
   * stop's bar): a quiet zone no wider than a wide space cannot be told from one, and four narrow
   * elements after a wide space inside the data would start a shorter read. With a start of
   * width w a narrow module is w/4; a stop of width w is about five modules.
   */
  int decodeDigit(int x, int y, int runCount, int[] runs, int direction, int bwBound, int task) {
    int minSum = Integer.MAX_VALUE;
    for (int i = (runs[0] == 0 ? 3 : 1); i + 3 < runCount; i += 2) {
      int w = runs[i] + runs[i + 1] + runs[i + 2] + runs[i + 3];
      if (i + 13 < runCount && allNarrow(runs, i, 4, w / 4)
          && (i == 1 || isQuiet(runs[i - 1], 5 * w / 4, widest(runs, i + 4)))) {
        findOrCreateBar(x, y, runs, i, 4, direction, 0, true, bwBound, task);
        if (w < minSum) minSum = w;
      }
      w -= runs[i + 3];
      int narrow = (runs[i + 1] + runs[i + 2]) / 2;
      if ((i + 3 == runCount - 1 || isQuiet(runs[i + 3], w, runs[i])) && allNarrow(runs, i + 1, 2, narrow)
          && runs[i] * 2 > narrow * 3 && runs[i] < narrow * 4) {
        findOrCreateBar(x, y, runs, i, 3, direction, 1, false, bwBound, task);
        if (w < minSum) minSum = w;
      }
    }
    return minSum;
  }

  private boolean isQuiet(int run, int fiveModules, int wide) {
    return run * quietZoneMode > fiveModules && run * 2 > wide * 3;
  }

  /** The widest of the ten runs from i. */
  private static int widest(int[] runs, int i) {
    int max = 0;
    for (int j = i; j < i + 10; j++) max = Math.max(max, runs[j]);
    return max;
  }

  /** Whether the count runs from i each lie within half a module of the module width. */
  private static boolean allNarrow(int[] runs, int i, int count, int module) {
    for (int j = i; j < i + count; j++)
      if (runs[j] * 2 < module || runs[j] * 2 > module * 3) return false;
    return true;
  }

  /**
   * Every pair must be within a fifth of the mean pair width plus 5, as Codabar asks of its
   * characters; a digit whose wide elements cannot be told from its narrow ones is left unread.
   */
  boolean matchSegments(int n, int[] runs, BarEdge startEdge, BarEdge endEdge, ArrayList list, HashMap map) {
    if (getModulus(n) == -1) return false;
    int pairs = (n - 7) / 10;
    if (meanCharacterWidth(runs, 4, pairs, 10, 10) < 0) return false;
    int narrow = (runs[n - 2] + runs[n - 1]) / 2;
    if (runs[n - 3] * 2 <= narrow * 3) return false;
    ArrayList digits = new ArrayList();
    for (int i = 4; i < n - 3; i += 10) {
      digits.add(readDigit(runs, i));
      digits.add(readDigit(runs, i + 1));
    }
    findOrAddCode(digits, -1, -1, startEdge, endEdge);
    return true;
  }

  /** The digit held by the five runs at i, i+2, ..., i+8, as a character, or 65535. */
  private static Integer readDigit(int[] runs, int i) {
    int[] order = new int[5];
    for (int j = 0; j < 5; j++) {
      int k = 0;
      for (int m = 0; m < 5; m++)
        if (runs[i + 2 * m] > runs[i + 2 * j] || (runs[i + 2 * m] == runs[i + 2 * j] && m < j)) k++;
      order[k] = j;
    }
    // the second widest must clearly exceed the third
    if (runs[i + 2 * order[1]] * 4 <= runs[i + 2 * order[2]] * 5) return Integer.valueOf(BarCode.EMPTY_CHAR);
    char[] bits = "00000".toCharArray();
    bits[order[0]] = '1';
    bits[order[1]] = '1';
    Integer digit = (Integer) PATTERN_MAP.get(new String(bits));
    return digit == null ? Integer.valueOf(BarCode.EMPTY_CHAR) : digit;
  }

  /**
   * Fourteen digits with a valid check digit are ITF-14 when that is asked for; anything else is
   * I2of5 when that is asked for, with its check digit tested only under enforceChecksum.
   */
  String formatText(String s) {
    format = BarCode.I2OF5;
    if (codeITF14 && s.length() == 14 && hasCheckDigit(s)) {
      format = BarCode.ITF14;
      return s;
    }
    if (!codeI2of5 || (enforceChecksum && !hasCheckDigit(s))) return null;
    return s;
  }

  /** Mod-10 check: from the digit before the check digit leftwards, weights 3, 1, 3, ... */
  private static boolean hasCheckDigit(String s) {
    int sum = s.charAt(s.length() - 1) - '0';
    for (int i = s.length() - 2, w = 3; i >= 0; i--, w = 4 - w) sum += (s.charAt(i) - '0') * w;
    return sum % 10 == 0;
  }
}
