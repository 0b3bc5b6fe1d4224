package lorvitra.bars;

class Point2 {

  int x;
  int y;

  Point2() {
  }

  Point2(int x, int y) {
    this.x = x;
    this.y = y;
  }

  // compute distance from the instance to a point
  double distanceTo(Point2 point) {
    BarPoint bp1 = new BarPoint(x,y);
    BarPoint bp2 = new BarPoint(point.x,point.y);
    return bp1.distance(bp2);
  }

  @Override
  public String toString() {
    return "(" + x + "," + y + ")";
  }
}
