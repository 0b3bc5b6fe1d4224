package lorvitra.bars;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Patch codes: four bars, two wide and two narrow, with a quiet zone on both sides. The six ways
 * to place the wide bars are the patch types. One seven-run window gives both the start and the
 * stop edge. Bars are taken in page order (left to right, top to bottom), so a westward or
 * northward scan reverses them and every direction reads the same type.
 */
class PatchCodeReader extends BarReader2 {

  /** The wide (1) bars of each type, in page order. */
  private static final String[] PATTERNS = {"1001", "1010", "1100", "0101", "0011", "0110"};
  private static final String TYPES = "12346T";

  private int quietZoneMode;

  PatchCodeReader(BarImageConfig image, int threads, int quietZoneMode) {
    super(image, threads);
    this.quietZoneMode = quietZoneMode;
  }

  int getFormat() {return BarCode.PATCH;}

  int getModulus(int numBits) {return numBits == 7 ? 1 : -1;}

  boolean canDecode() {return false;}

  double getBarScale() {return 0;}

  double getMinScale() {return 0;}

  /** Quiet zones must exceed the window width over 2*quietZoneMode on both sides. */
  int decodeDigit(int x, int y, int runCount, int[] runs, int direction, int bwBound, int task) {
    int minSum = Integer.MAX_VALUE;
    for (int i = (runs[0] == 0 ? 3 : 1); i + 7 < runCount; i += 2) {
      int w = 0;
      for (int j = 0; j < 7; j++) w += runs[i + j];
      if ((i != 1 && runs[i - 1] * 2 * quietZoneMode <= w)
          || (i + 7 != runCount - 1 && runs[i + 7] * 2 * quietZoneMode <= w))
        continue;
      int type = patchType(runs, i, direction);
      if (type != -1) {
        findOrCreateBar(x, y, runs, i, 7, direction, type, true, bwBound, task);
        findOrCreateBar(x, y, runs, i, 7, direction, type, false, bwBound, task);
        if (w < minSum) minSum = w;
      }
    }
    return minSum;
  }

  boolean matchSegments(int n, int[] runs, BarEdge startEdge, BarEdge endEdge, ArrayList list, HashMap map) {
    if (n != 7) return false;
    int type = patchType(runs, 0, startEdge.getDirection());
    if (type == -1) return false;
    ArrayList value = new ArrayList();
    value.add(Integer.valueOf(type));
    findOrAddCode(value, -1, -1, startEdge, endEdge);
    return true;
  }

  /**
   * The type of the seven runs at i, as a character, or -1. The narrower wide bar must be at least
   * one and a half times the wider narrow bar, and every space must lie between half the narrower
   * narrow bar and three times the wider wide bar.
   */
  private static int patchType(int[] runs, int i, int direction) {
    int[] bars = new int[4];
    for (int j = 0; j < 4; j++) bars[j] = runs[i + 2 * (direction == 270 || direction == 360 ? 3 - j : j)];
    int[] sorted = bars.clone();
    Arrays.sort(sorted);
    if (sorted[2] * 2 < sorted[1] * 3) return -1;
    for (int j = 1; j < 7; j += 2)
      if (runs[i + j] * 2 < sorted[0] || runs[i + j] > sorted[3] * 3) return -1;
    StringBuffer sb = new StringBuffer();
    for (int j = 0; j < 4; j++) sb.append(bars[j] >= sorted[2] ? '1' : '0');
    for (int t = 0; t < PATTERNS.length; t++)
      if (PATTERNS[t].equals(sb.toString())) return TYPES.charAt(t);
    return -1;
  }

  /** s is the one type character. */
  String formatText(String s) {
    return s.length() == 1 ? s : null;
  }
}
