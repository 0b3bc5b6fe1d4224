package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads Code 128. A character is six runs (bar first) over 11 modules; the stop is seven runs
 * over 13 modules, so a symbol of k six-run characters (start and check included) traces as
 * 6k+7 runs. Symbol strings hold code values as chars: [start, data..., check, stop].
 */
class Code128Reader extends BarReader2 {

  /**
   * Run widths in modules of code values 0-106; 103-105 are Start A/B/C, 106 is the stop.
   */
  private static final String[] PATTERNS = {
    "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312",
    "132212", "221213", "221312", "231212", "112232", "122132", "122231", "113222",
    "123122", "123221", "223211", "221132", "221231", "213212", "223112", "312131",
    "311222", "321122", "321221", "312212", "322112", "322211", "212123", "212321",
    "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
    "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121",
    "313121", "211331", "231131", "213113", "213311", "213131", "311123", "311321",
    "331121", "312113", "312311", "332111", "314111", "221411", "431111", "111224",
    "111422", "121124", "121421", "141122", "141221", "112214", "112412", "122114",
    "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
    "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112",
    "421211", "212141", "214121", "412121", "111143", "111341", "131141", "114113",
    "114311", "411113", "411311", "113141", "114131", "311141", "411131", "211412",
    "211214", "211232", "2331112"
  };

  /** The quiet-zone mode: a quiet zone must exceed a window's width / (2 * quietZoneMode). */
  protected int quietZoneMode;

  /** True when the check character is not to be tested (xOption noChecksum). */
  protected boolean noChecksum;

  Code128Reader(BarImageConfig image, int threads, boolean noChecksum, int quietZoneMode,
      boolean strictEdges) {
    super(image, threads, strictEdges);
    this.quietZoneMode = quietZoneMode;
    this.noChecksum = noChecksum;
  }

  int getSymbology() {
    return BarCode.CODE128;
  }

  // The code is stamped with getFormat, so a subclass's symbology carries through.
  int getFormat() {
    return getSymbology();
  }

  /**
   * Returns the number of six-run characters, start and check included, before the stop: 25
   * runs (start, one data character, check, stop) give 3. Other counts give -1.
   */
  int getModulus(int runs) {
    if (runs < 25 || (runs - 7) % 6 != 0) return -1;
    return (runs - 7) / 6;
  }

  boolean canDecode() {
    return true;
  }

  double getBarScale() {
    return 0;
  }

  double getMinScale() {
    return 0;
  }

  final int decodeDigit(int x, int y, int runCount, int[] runs, int direction, int bwBound,
      int task) {
    return scanSequences(x, y, runCount, runs, direction, bwBound, task);
  }

  /**
   * Looks along one scan line for start characters (primary edges) and stop characters
   * (secondary edges). Windows begin on bars: index 1, or 3 when the line starts on a bar. A
   * start needs a quiet zone before it (or the line's leading light run) and a space under
   * half its width after it; a stop needs a space under its width before it and a quiet zone
   * after it (or the line's last run). Returns the narrowest matched window, or
   * Integer.MAX_VALUE.
   */
  protected int scanSequences(int x, int y, int runCount, int[] runs, int direction,
      int bwBound, int task) {
    int i = (runs[0] == 0) ? 3 : 1;
    int narrowest = Integer.MAX_VALUE;
    int quiet = 2 * quietZoneMode;
    while (i + 7 < runCount) {
      int sum = 0;
      for (int j = 0; j < 6; j++) sum += runs[i + j];
      if ((i == 1 || runs[i - 1] > sum / quiet) && runs[i + 6] < sum / 2) {
        int value = matchPattern(runs, i, 6, 11, 103, 105, 0);
        if (value != -1) {
          findOrCreateBar(x, y, runs, i, 6, direction, value, true, bwBound, task);
          if (sum < narrowest) narrowest = sum;
        }
      }
      int sum7 = sum + runs[i + 6];
      if (runs[i - 1] < sum && (i + 7 == runCount - 1 || runs[i + 7] > sum7 / quiet)) {
        if (matchPattern(runs, i, 7, 13, 106, 106, 0) == 106) {
          findOrCreateBar(x, y, runs, i, 7, direction, 106, false, bwBound, task);
          if (sum7 < narrowest) narrowest = sum7;
        }
      }
      i += 2;
    }
    return narrowest;
  }

  /**
   * Finds the value in [min, max] whose pattern of nRuns widths over the given modules lies
   * nearest to runs[off..off+nRuns-1], the distance being the sum of the run errors in
   * modules. It is accepted when that sum is at most (nRuns + e) / 4 modules: 1.5 for a
   * character and e = 0. Returns -1 when nothing is accepted or a run is empty.
   */
  int matchPattern(int[] runs, int off, int nRuns, int modules, int min, int max, int e) {
    int total = 0;
    for (int i = 0; i < nRuns; i++) {
      if (runs[off + i] <= 0) return -1;
      total += runs[off + i];
    }
    // Errors are kept in units of 1/total module, so the sums stay integral.
    int best = -1;
    int bestError = Integer.MAX_VALUE;
    for (int value = min; value <= max; value++) {
      String pattern = PATTERNS[value];
      if (pattern.length() != nRuns) continue;
      int error = 0;
      for (int i = 0; i < nRuns; i++)
        error += Math.abs(runs[off + i] * modules - (pattern.charAt(i) - '0') * total);
      if (error < bestError) {
        bestError = error;
        best = value;
      }
    }
    if (best == -1 || 4 * bestError > (nRuns + e) * total) return -1;
    return best;
  }

  /**
   * runs[0] is the first bar of the start character and n is the traced run count. The
   * characters must be of like width (each within a quarter of their mean, plus 2 pixels), the
   * first a start and the last the stop. A data or check character that matches no pattern is
   * kept as BarCode.EMPTY_CHAR for the vote.
   */
  boolean matchSegments(int n, int[] runs, BarEdge startEdge, BarEdge endEdge,
      ArrayList list, HashMap map) {
    int count = getModulus(n);
    if (count == -1) return false;
    int mean = 0;
    for (int i = 0; i < 6 * count; i++) mean += runs[i];
    mean /= count;
    for (int k = 0; k < count; k++) {
      int sum = 0;
      for (int j = 0; j < 6; j++) sum += runs[6 * k + j];
      if (Math.abs(sum - mean) > mean / 4 + 2) return false;
    }
    ArrayList values = new ArrayList();
    int start = matchPattern(runs, 0, 6, 11, 103, 105, 0);
    if (start == -1) return false;
    values.add(new Integer(start));
    for (int k = 1; k < count; k++) {
      int value = matchPattern(runs, 6 * k, 6, 11, 0, 102, 0);
      values.add(new Integer(value == -1 ? BarCode.EMPTY_CHAR : value));
    }
    if (matchPattern(runs, 6 * count, 7, 13, 106, 106, 0) != 106) return false;
    values.add(new Integer(106));
    findOrAddCode(values, -1, -1, startEdge, endEdge);
    return true;
  }

  /**
   * The check character is the start value plus each data value times its position, modulo
   * 103. For "Start B, A, B, check, stop": (104 + 1*33 + 2*34) % 103 = 102.
   */
  boolean isValidChecksum(String s) {
    int n = s.length();
    if (n < 3) return false;
    int sum = s.charAt(0);
    for (int i = 1; i < n - 2; i++) sum += i * s.charAt(i);
    return sum % 103 == s.charAt(n - 2);
  }

  String formatText(String s) {
    return decode(s);
  }

  /**
   * Turns [start, data..., check, stop] into text, or null when the check fails (unless
   * noChecksum) or the frame is not a start and the stop. Set A: values 0-63 give ASCII 32-95
   * and 64-95 give control characters 0-31; set B: 0-95 give ASCII 32-127; set C: 0-99 give
   * two digits. 'b' (98) shifts one character between A and B; 'c', 'd', 'e' (99-101) switch
   * sets where they are not FNC4; FNC1-4 add nothing.
   */
  String decode(String s) {
    int n = s.length();
    if (n < 4 || s.charAt(0) < 'g' || s.charAt(0) > 'i' || s.charAt(n - 1) != 'j')
      return null;
    if (!noChecksum && !isValidChecksum(s)) return null;
    StringBuffer sb = new StringBuffer();
    char mode = s.charAt(0);
    boolean shift = false;
    for (int i = 1; i < n - 2; i++) {
      char c = s.charAt(i);
      if (c > 'f') return null;
      char set = mode;
      if (shift) set = (mode == 'g') ? 'h' : 'g';
      shift = false;
      if (set == 'i') {
        if (c < 100) {
          sb.append((char) ('0' + c / 10));
          sb.append((char) ('0' + c % 10));
        }
        else if (c == 'd') mode = 'h';
        else if (c == 'e') mode = 'g';
      }
      else if (c < 96) {
        if (set == 'g' && c >= 64) sb.append((char) (c - 64));
        else sb.append((char) (c + 32));
      }
      else if (c == 'b') shift = true;
      else if (c == 'c') mode = 'i';
      else if (set == 'g' && c == 'd') mode = 'h';
      else if (set == 'h' && c == 'e') mode = 'g';
    }
    return new String(sb);
  }
}
