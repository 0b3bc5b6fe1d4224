package lorvitra.bars;

/**
 * Fitted geometry of one PDF417 row-indicator edge: the line through the row starts (x = slope*y
 * + offset for directions 90/270, y = slope*x + offset for 180/360) and the row scale
 * (row = scale*position + base), with the row, column and error-correction counts read there.
 */
class LineGroup {
  double correlationSquared;
  private BarImageConfig image;
  private BarEdge candidate;
  private int rows;
  private int columns;
  private int errorLevel;
  private double slope;
  private double offset;
  private int shift;
  private double scale;
  private double base;
  private BarReader reader;

  LineGroup(BarImageConfig image, BarEdge candidate, int rows, int columns, int errorLevel,
      double slope, double offset, int shift, double scale, double base, BarReader reader) {
    this.image = image;
    this.candidate = candidate;
    this.rows = rows;
    this.columns = columns;
    this.errorLevel = errorLevel;
    this.slope = slope;
    this.offset = offset;
    this.shift = shift;
    this.scale = scale;
    this.base = base;
    this.reader = reader;
  }

  LineGroup(double slope, double offset, double scale, double base) {
    this(null, null, 0, 0, -1, slope, offset, 0, scale, base, null);
  }

  int getRowCount() {return rows;}

  int getColumnCount() {return columns;}

  int getErrorLevel() {return errorLevel;}

  double getSlope() {return slope;}

  double getOffset() {return offset;}

  double getScale() {return scale;}

  double getBase() {return base;}

  BarReader getReader() {return reader;}

  /** The position along the edge of the given row, from row = scale*position + base. */
  private double positionOf(double row) {
    return (row - base) / scale;
  }

  /** The point of the fitted line at the given position along the edge. */
  private BarPoint pointAt(double position) {
    int direction = candidate.getDirection();
    if (direction == 90 || direction == 270)
      return new BarPoint(slope * position + offset, position);
    return new BarPoint(position, slope * position + offset);
  }

  private boolean sameCounts(LineGroup g) {
    return rows == g.rows && columns == g.columns && errorLevel == g.errorLevel;
  }

  /**
   * Whether g was fitted on another piece of the same row-indicator column: the same counts, and
   * its first and last rows within half a codeword width of this group's.
   */
  boolean isAdjacentTo(LineGroup g) {
    if (!sameCounts(g))
      return false;
    double limit = candidate.getWidth() / 2.0;
    return pointAt(positionOf(1)).distanceTo(g.pointAt(g.positionOf(1))) < limit
        && pointAt(positionOf(rows)).distanceTo(g.pointAt(g.positionOf(rows))) < limit;
  }

  /** Whether g, fitted on the other side, reads the same rows, columns and level. */
  boolean isCompatible(LineGroup g) {
    return sameCounts(g);
  }

  /**
   * Sets line to this group's line from the outer edge of the first row to that of the last,
   * moved by (dx, dy), keeping the order of its ends along the edge.
   */
  void addLine(BarNode line, int dx, int dy) {
    double from = positionOf(0.5);
    double to = positionOf(rows + 0.5);
    BarPoint start = line.getStart();
    BarPoint end = line.getEnd();
    int direction = candidate.getDirection();
    boolean rising = direction == 90 || direction == 270 ? start.y < end.y : start.x < end.x;
    if (rising != from < to) {
      double t = from;
      from = to;
      to = t;
    }
    start = pointAt(from);
    end = pointAt(to);
    line.setLine(start.x + dx, start.y + dy, end.x + dx, end.y + dy);
  }

  public String toString() {
    return "rows=" + rows + " columns=" + columns + " level=" + errorLevel;
  }
}
