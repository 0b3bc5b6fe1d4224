package lorvitra.bars;

import java.awt.Polygon;

/**
 * Not yet written: stands as the members the package calls, decoding nothing.
 */
class BarMatch {
  static int TABLE_SIZE;
  static double[] SIN_TABLE;
  static double[] COS_TABLE;
  static double[] TAN_TABLE;

  String text = "";
  int symbolType;
  int[] mode;

  BarMatch(Polygon shape, byte[][] bitmap, boolean pdf, BarImageConfig image) {
  }

  boolean isComplete() {
    return false;
  }

  void release() {
  }
}
