package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads EAN-13 and, through its subclasses, UPC-A, EAN-8 and UPC-E. A digit is four runs over
 * seven modules, looked up with lookupSymbol: odd-parity widths give 0-9 and even-parity widths
 * (the odd ones reversed) 10-19. Right-half digits swap the colours of the odd widths, so they
 * look up as 0-9 as well. The start edge is the 3-run guard and first digit (10 modules); the end
 * edge is the last digit and the end guard (10 modules, or 13 for UPC-E's 6-run guard), which the
 * add-on reader takes as its measure. Codes read backwards come out with the wrong parities and are
 * left to the scan in the other direction.
 */
class Ean13Reader extends AbstractRss14Decoder {
  private static final int[] ODD_WIDTHS = {3211, 2221, 2122, 1411, 1132, 1231, 1114, 1312, 1213, 3112};

  /**
   * Parities of the six left digits, 'O' odd and 'E' even, indexed by the implied leading digit.
   */
  private static final String[] LEAD_PARITIES = {
    "OOOOOO", "OOEOEE", "OOEEOE", "OOEEEO", "OEOOEE",
    "OEEOOE", "OEEEOO", "OEOEOE", "OEOEEO", "OEEOEO"
  };

  private static HashMap DIGIT_MAP = null;
  static {
    DIGIT_MAP = new HashMap();
    for (int i = 0; i < 10; i++) {
      int w = ODD_WIDTHS[i];
      int reversed = (w % 10) * 1000 + (w / 10 % 10) * 100 + (w / 100 % 10) * 10 + w / 1000;
      DIGIT_MAP.put(new Integer(w), new Integer(i));
      DIGIT_MAP.put(new Integer(reversed), new Integer(i + 10));
    }
  }

  private int quietZoneMode;
  private int leftDigits;
  private int rightDigits;
  private int endGuard;
  private int checkPos;
  private int runTotal;
  private int moduleTotal;

  Ean13Reader(BarImageConfig image, int threads, int quietZoneMode) {
    this(image, threads, quietZoneMode, 6, 6, 12);
  }

  /**
   * rightDigits 0 means no centre guard and the 6-run UPC-E end guard. checkPos is the check
   * digit's index in the text formatText gives.
   */
  Ean13Reader(BarImageConfig image, int threads, int quietZoneMode, int leftDigits, int rightDigits, int checkPos) {
    super(DIGIT_MAP, image, threads);
    this.quietZoneMode = quietZoneMode;
    this.leftDigits = leftDigits;
    this.rightDigits = rightDigits;
    this.checkPos = checkPos;
    endGuard = rightDigits == 0 ? 6 : 3;
    runTotal = 3 + 4 * leftDigits + (rightDigits == 0 ? 0 : 5 + 4 * rightDigits) + endGuard;
    moduleTotal = 3 + 7 * leftDigits + (rightDigits == 0 ? 0 : 5 + 7 * rightDigits) + endGuard;
  }

  int getFormat() {return BarCode.EAN13;}

  /** Accepts only the symbol's own run count, e.g. 59 for EAN-13, and gives its digit count. */
  int getModulus(int numBits) {
    return numBits == runTotal ? leftDigits + rightDigits : -1;
  }

  boolean canDecode() {return true;}

  /** Start-to-end spacing in edge widths: 95 modules over a 10-module start window gives 9.5. */
  double getBarScale() {return moduleTotal / 10.0;}

  double getMinScale() {return moduleTotal / (double) (endGuard + 7);}

  /**
   * Each bar i may open a start window (guard and first digit, quiet zone before) or close an end
   * window (last digit and end guard, quiet zone after). The first digit must be odd-parity except
   * in UPC-E. Returns the narrowest window found.
   */
  int decodeDigit(int x, int y, int runCount, int[] runs, int direction, int bwBound, int task) {
    int best = Integer.MAX_VALUE;
    int max = rightDigits == 0 ? 19 : 9;
    int endRuns = endGuard + 4;
    int[] expanded = new int[4];
    int[] quotient = new int[4];
    int[] remainder = new int[4];
    for (int i = (runs[0] == 0 ? 3 : 1); i < runCount; i += 2) {
      if (i + 7 <= runCount) {
        int w = sum(runs, i, 7);
        if ((i == 1 || runs[i - 1] > w / (2 * quietZoneMode)) && isGuard(runs, i, 3, w, 10)) {
          int v = lookupSymbol(runs, i + 3, 4, 7, 0, max, expanded, quotient, remainder);
          if (v != -1) {
            findOrCreateBar(x, y, runs, i, 7, direction, v, true, bwBound, task);
            if (w < best) best = w;
          }
        }
      }
      int j = i - endRuns + 1;
      if (j >= 1) {
        int w = sum(runs, j, endRuns);
        if ((i + 1 >= runCount || runs[i + 1] > w / (2 * quietZoneMode))
            && isGuard(runs, j + 4, endGuard, w, endGuard + 7)) {
          int v = lookupSymbol(runs, j, 4, 7, 0, max, expanded, quotient, remainder);
          if (v != -1) {
            findOrCreateBar(x, y, runs, j, endRuns, direction, v, false, bwBound, task);
            if (w < best) best = w;
          }
        }
      }
    }
    return best;
  }

  /**
   * runs[0] is the first bar of the start guard. The guards must measure one module a run; each
   * digit is looked up on its own (65535 where no rounding fits). A line whose digits all read but
   * fail formatText is dropped.
   */
  boolean matchSegments(int n, int[] runs, BarEdge startEdge, BarEdge endEdge, ArrayList list, HashMap map) {
    if (n != runTotal) return false;
    int total = sum(runs, 0, n);
    int centre = 3 + 4 * leftDigits;
    if (!isGuard(runs, 0, 3, total, moduleTotal) || !isGuard(runs, n - endGuard, endGuard, total, moduleTotal)
        || (rightDigits != 0 && !isGuard(runs, centre, 5, total, moduleTotal))) return false;
    int[] expanded = new int[4];
    int[] quotient = new int[4];
    int[] remainder = new int[4];
    ArrayList values = new ArrayList();
    StringBuffer sb = new StringBuffer();
    boolean complete = true;
    for (int d = 0; d < leftDigits + rightDigits; d++) {
      int v;
      if (d < leftDigits) v = lookupSymbol(runs, 3 + 4 * d, 4, 7, 0, 19, expanded, quotient, remainder);
      else v = lookupSymbol(runs, centre + 5 + 4 * (d - leftDigits), 4, 7, 0, 9, expanded, quotient, remainder);
      if (v == -1) {
        v = BarCode.EMPTY_CHAR;
        complete = false;
      }
      values.add(new Integer(v));
      sb.append((char) v);
    }
    if (complete && formatText(new String(sb)) == null) return false;
    findOrAddCode(values, checkPos, -1, startEdge, endEdge);
    return true;
  }

  /**
   * The leading digit comes from the parities of the left six; the right six must be odd. Returns
   * the 13 digits, or null when a parity or the check digit is wrong.
   */
  String formatText(String s) {
    String digits = digitsOf(s);
    if (digits == null) return null;
    String parity = parityOf(s);
    if (!parity.endsWith("OOOOOO")) return null;
    for (int lead = 0; lead < 10; lead++) {
      if (parity.startsWith(LEAD_PARITIES[lead])) {
        String text = lead + digits;
        return hasCheckDigit(text) ? text : null;
      }
    }
    return null;
  }

  /** The digits of values 0-19 as text, or null for any other value. */
  static String digitsOf(String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) > 19) return null;
      sb.append((char) ('0' + s.charAt(i) % 10));
    }
    return new String(sb);
  }

  /** 'O' for each value under 10, 'E' for the others. */
  static String parityOf(String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) sb.append(s.charAt(i) < 10 ? 'O' : 'E');
    return new String(sb);
  }

  /**
   * Weights 3 and 1 alternate leftwards from the digit before the check digit; the weighted sum
   * plus the check digit must be a multiple of 10. Example: 9638507 gives 3*(9+3+5+7) + 6+8+0 = 86,
   * so 96385074 passes.
   */
  static boolean hasCheckDigit(String text) {
    int n = text.length() - 1;
    int sum = text.charAt(n) - '0';
    for (int i = 0; i < n; i++) sum += (text.charAt(n - 1 - i) - '0') * (i % 2 == 0 ? 3 : 1);
    return sum % 10 == 0;
  }

  private static int sum(int[] runs, int from, int count) {
    int w = 0;
    for (int k = from; k < from + count; k++) w += runs[k];
    return w;
  }

  /**
   * Each of count runs from off must round to one module, the unit being total over modules: for
   * total 100 over 10 modules, runs 5 to 14 pass.
   */
  private static boolean isGuard(int[] runs, int off, int count, int total, int modules) {
    for (int k = off; k < off + count; k++) {
      int m2 = 2 * modules * runs[k];
      if (m2 < total || m2 >= 3 * total) return false;
    }
    return true;
  }
}
