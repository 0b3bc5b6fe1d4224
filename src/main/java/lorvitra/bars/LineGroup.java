package lorvitra.bars;

/**
 * Fitted geometry of one PDF417 row-indicator edge: the line through the row starts (x = slope*y
 * + offset for directions 90/270, y = slope*x + offset for 180/360) and the row scale
 * (row = scale*position + base), with the row, column and error-correction counts read there.
 */
class LineGroup {
  double error;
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

  boolean isAdjacentTo(LineGroup g) {
    return false;
  }

  boolean isCompatible(LineGroup g) {
    return true;
  }

  void addLine(BarNode line, int dx, int dy) {
  }

  public String toString() {
    return "rows=" + rows + " columns=" + columns + " level=" + errorLevel;
  }
}
