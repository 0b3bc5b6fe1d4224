/*
 * Wraps Point2D.Double as a point in image coordinates; both distanceTo overloads return the
 * Euclidean distance.
 */
package lorvitra.bars;

import java.awt.geom.Point2D;

/**
 * A point in image coordinates.
 */
class BarPoint extends Point2D.Double {

  BarPoint(double x, double y) {
    super(x, y);
  }

  double distanceTo(BarPoint p) {
    return distance(p);
  }

  double distanceTo(double px, double py) {
    return distance(px, py);
  }
}
