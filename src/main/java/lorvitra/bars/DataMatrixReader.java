package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * Not yet written: stands as its constructor and the members the package calls, reading nothing.
 */
class DataMatrixReader extends BarReader2 {

  DataMatrixReader(int width, int height, int scanInterval, BarImageConfig debugLog) {
    super(debugLog, 0);
  }

  void scanMatrix(BarReader reader, BarImageable image, BarImageable separated, int level,
      boolean autoSeparation, ArrayList found, BarLine scanState, String regex, int threads,
      ExecutorService es) {
  }

  int getFormat() {return 5;}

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

  String formatText(String s) {return s;}
}
