package lorvitra.bars;

import java.awt.geom.Line2D;

/**
 * A line segment from (x1,y1) to (x2,y2), such as the fitted line of a bar edge, with the line it
 * is paired with.
 */
class BarNode extends Line2D.Double {
  private BarNode partner;

  BarNode(double x1, double y1, double x2, double y2) {
    super(x1, y1, x2, y2);
  }

  BarPoint getStart() {
    return new BarPoint(x1, y1);
  }

  BarPoint getEnd() {
    return new BarPoint(x2, y2);
  }

  BarPoint getStartPoint() {
    return getStart();
  }

  BarPoint getEndPoint() {
    return getEnd();
  }

  void setStartX(double x) {
    x1 = x;
  }

  void setStartY(double y) {
    y1 = y;
  }

  void setEndX(double x) {
    x2 = x;
  }

  void setEndY(double y) {
    y2 = y;
  }

  void translate(int dx, int dy) {
    setLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
  }

  /** Distance from p to the nearest point of the segment. */
  double distanceTo(BarPoint p) {
    return ptSegDist(p);
  }

  /** The foot of the perpendicular from p on the (unbounded) line. */
  BarPoint nearestPoint(BarPoint p) {
    double dx = x2 - x1, dy = y2 - y1;
    double len2 = dx * dx + dy * dy;
    if (len2 == 0)
      return getStart();
    double t = ((p.x - x1) * dx + (p.y - y1) * dy) / len2;
    return new BarPoint(x1 + t * dx, y1 + t * dy);
  }

  BarPoint project(BarPoint p) {
    return nearestPoint(p);
  }

  void link(BarNode other) {
    partner = other;
  }
}
