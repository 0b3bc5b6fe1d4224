package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Not yet written: stands as its constructor and the members the package calls, reading nothing.
 */
class Code128Reader extends BarReader2 {

  protected int tolerance;
  protected boolean checked;

  Code128Reader(BarImageConfig image, int threads, boolean noChecksum, int quietZoneMode, boolean strictEdges) {
    super(image, threads, strictEdges);
    tolerance = quietZoneMode;
    checked = noChecksum;
  }

  int getSymbology() {return BarCode.CODE128;}

  int getFormat() {return getSymbology();}

  protected int scanSequences(int x, int y, int runCount, int[] runs, int direction, int bwBound, int task) {
    return Integer.MAX_VALUE;
  }

  int matchPattern(int[] runs, int off, int nRuns, int modules, int min, int max, int e) {return -1;}

  boolean isValidChecksum(String s) {return false;}

  String decode(String s) {return null;}

  int getModulus(int numBits) {return -1;}

  boolean canDecode() {return false;}

  double getBarScale() {return 0;}

  double getMinScale() {return 0;}

  int decodeDigit(int x, int y, int runCount, int[] runs, int direction, int bwBound, int task) {
    return scanSequences(x, y, runCount, runs, direction, bwBound, task);
  }

  boolean matchSegments(int n, int[] runs, BarEdge startEdge, BarEdge endEdge, ArrayList list, HashMap map) {
    return false;
  }

  String formatText(String s) {return null;}
}
