package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Not yet written: stands as its constructor and the members the package calls, reading nothing.
 */
class UpceReader extends BarReader2 {

  UpceReader(BarImageConfig image, int threads, int quietZoneMode) {
    super(image, threads);
  }

  int getFormat() {return 15;}

  int getModulus(int numBits) {return -1;}

  boolean canDecode() {return false;}

  double getBarScale() {return 0;}

  double getMinScale() {return 0;}

  int decodeDigit(int x, int y, int runCount, int[] runs, int direction, int bwBound, int task) {
    return Integer.MAX_VALUE;
  }

  boolean matchSegments(int n, int[] runs, BarEdge startEdge, BarEdge endEdge, ArrayList list, HashMap map) {
    return false;
  }

  String formatText(String s) {return null;}
}
