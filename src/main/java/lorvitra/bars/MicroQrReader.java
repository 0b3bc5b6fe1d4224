package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * The Micro QR reader (M1-M4). Each finder pattern found at the grey level is taken as a symbol's
 * only one: the turn of its square is fitted to the outer edge of its dark ring, the side whose
 * two timing patterns run from it gives the symbol's corner, and the timing patterns are walked
 * module by module to their ends, which fixes the size and the far corners. The grid is then read
 * with the QR parts of CodeBuilder: format information, masking, Reed-Solomon and segments.
 */
class MicroQrReader extends BarReader2 {

  /** By symbol number (format bits 14-12): version, data bits, data codewords, check codewords
   * and error-correction level (0 L, or detection only in M1; 1 M; 2 Q). */
  private static final int[][] SYMBOLS = {{1, 20, 3, 2, 0}, {2, 40, 5, 5, 0}, {2, 32, 4, 6, 1},
    {3, 84, 11, 6, 0}, {3, 68, 9, 8, 1}, {4, 128, 16, 8, 0}, {4, 112, 14, 10, 1},
    {4, 80, 10, 14, 2}};

  /** The QR mask patterns that Micro QR masks 0-3 are. */
  private static final int[] MASKS = {1, 4, 6, 7};

  private int scanInterval;
  private BarImageable source;
  private int level;

  MicroQrReader(int width, int height, int scanInterval, BarImageConfig debugLog) {
    super(debugLog, 0);
    this.scanInterval = scanInterval;
  }

  void scanMatrix(BarReader reader, BarImageable image, BarImageable separated, int level,
      boolean autoSeparation, ArrayList found, BarLine scanState, String regex, int threads,
      ExecutorService es) {
    this.source = separated;
    this.level = level;
    ArrayList states = ScanState.scan(separated, level, scanInterval);
    for (int i = 0; i < states.size(); i++) {
      BarCode code = read((ScanState) states.get(i));
      if (code == null || regex != null && regex.length() != 0 && !code.getString().matches(regex))
        continue;
      if (addUnique(code, found))
        reader.readListener(code);
    }
  }

  /** The symbol whose finder pattern s is, or null. */
  private BarCode read(ScanState s) {
    // Outer edge of the dark ring along 180 rays from the centre.
    double[] px = new double[180], py = new double[180];
    int n = 0;
    for (int k = 0; k < 180; k++) {
      double dx = Math.cos(Math.PI * k / 90), dy = Math.sin(Math.PI * k / 90);
      double t = CodeBuilder.ringEdge(source, level, s.x, s.y, dx, dy, 8 * s.moduleSize);
      if (t >= 0) {
        px[n] = t * dx;
        py[n++] = t * dy;
      }
    }
    if (n < 90)
      return null;
    // The square turned by theta (0.5 degree steps) on which those points lie most evenly: the
    // least variance of their distance from the centre along the nearer of its axes.
    double least = Double.MAX_VALUE, theta = 0, half = 0;
    for (int k = 0; k < 180; k++) {
      double a = Math.PI * k / 360, c = Math.cos(a), sn = Math.sin(a), sum = 0, squares = 0;
      for (int i = 0; i < n; i++) {
        double d = Math.max(Math.abs(px[i] * c + py[i] * sn), Math.abs(py[i] * c - px[i] * sn));
        sum += d;
        squares += d * d;
      }
      double variance = squares / n - sum * sum / n / n;
      if (variance < least) {
        least = variance;
        theta = a;
        half = sum / n;
      }
    }
    // The centre moves to halfway between the mean positions of opposite sides.
    double c = Math.cos(theta), sn = Math.sin(theta);
    double[] sides = new double[4];
    int[] counts = new int[4];
    for (int i = 0; i < n; i++) {
      double u = px[i] * c + py[i] * sn, v = py[i] * c - px[i] * sn;
      int side = Math.abs(u) >= Math.abs(v) ? (u > 0 ? 0 : 1) : (v > 0 ? 2 : 3);
      sides[side] += Math.abs(u) >= Math.abs(v) ? u : v;
      counts[side]++;
    }
    for (int i = 0; i < 4; i++)
      if (counts[i] == 0)
        return null;
    double cu = (sides[0] / counts[0] + sides[1] / counts[1]) / 2;
    double cv = (sides[2] / counts[2] + sides[3] / counts[3]) / 2;
    double cx = s.x + cu * c - cv * sn, cy = s.y + cu * sn + cv * c, m = half / 3.5;
    for (int q = 0; q < 4; q++) {
      // (ux, uy) along the rows, (vx, vy) down the columns, one module long.
      double ux = m * Math.cos(theta + q * Math.PI / 2), uy = m * Math.sin(theta + q * Math.PI / 2);
      double vx = -uy, vy = ux;
      if (!corner(cx, cy, ux, uy, vx, vy))
        continue;
      double[] top = timing(cx + 5 * ux - 3 * vx, cy + 5 * uy - 3 * vy, ux, uy, -vx, -vy);
      double[] left = timing(cx - 3 * ux + 5 * vx, cy - 3 * uy + 5 * vy, vx, vy, -ux, -uy);
      if (top == null || left == null || top[0] != left[0])
        continue;
      try {
        return decode((int) top[0], new double[] {cx, cy, top[1], top[2], left[1], left[2],
            top[1] + left[1] - cx, top[2] + left[2] - cy});
      } catch (DecodeException e) {
      }
    }
    return null;
  }

  /**
   * True when, with the finder pattern centred at (x, y), the symbol lies along (ux, uy) and
   * (vx, vy): separator and timing modules in row 0 and column 0, quiet zone on the far sides.
   */
  private boolean corner(double x, double y, double ux, double uy, double vx, double vy) {
    // {column, row, 1 for dark}, module centres relative to the finder pattern's centre.
    int[][] checks = {{5, -3, 1}, {7, -3, 1}, {-3, 5, 1}, {-3, 7, 1}, {4, -3, 0}, {6, -3, 0},
        {-3, 4, 0}, {-3, 6, 0}, {4, 0, 0}, {0, 4, 0}, {-4, 0, 0}, {0, -4, 0}};
    for (int i = 0; i < checks.length; i++) {
      int[] k = checks[i];
      if (dark(x + k[0] * ux + k[1] * vx, y + k[0] * uy + k[1] * vy) != (k[2] == 1))
        return false;
    }
    return true;
  }

  /**
   * Walks a timing pattern from the dark module 8 near (x, y), (ax, ay) one module along it and
   * (bx, by) one module out of the symbol. Each dark module is centred between its light
   * neighbours and half a module in from the symbol's edge, and the step is taken afresh from
   * module 8 to it. Returns {symbol size, centre x, centre y of the last module}, or null when the
   * pattern breaks or does not end at size 11, 13, 15 or 17.
   */
  private double[] timing(double x, double y, double ax, double ay, double bx, double by) {
    double fx = 0, fy = 0;
    for (int col = 8; col <= 16; col += 2) {
      double ahead = edge(x, y, ax, ay), back = edge(x, y, -ax, -ay);
      if (ahead < 0 || back < 0)
        return null;
      x += (ahead - back) / 2 * ax;
      y += (ahead - back) / 2 * ay;
      double out = edge(x, y, bx, by);
      if (out < 0)
        return null;
      x += (out - 0.5) * bx;
      y += (out - 0.5) * by;
      if (col == 8) {
        fx = x;
        fy = y;
      } else {
        ax = (x - fx) / (col - 8);
        ay = (y - fy) / (col - 8);
      }
      if (dark(x + ax, y + ay))
        return null;
      // The next dark module is looked for up to 0.3 modules either side of where it should be.
      double next = 0;
      for (int k = 0; k < 3 && next == 0; k++)
        if (dark(x + (2 + 0.3 * (k - 1)) * ax, y + (2 + 0.3 * (k - 1)) * ay))
          next = 2 + 0.3 * (k - 1);
      if (next == 0)
        return col == 8 ? null : new double[] {col + 1, x, y};
      x += next * ax;
      y += next * ay;
    }
    return null;
  }

  /** Modules from dark (x, y) along (dx, dy) to the first light point; -1 when (x, y) is light
   * or that lies over two modules away. */
  private double edge(double x, double y, double dx, double dy) {
    double length = Math.hypot(dx, dy);
    if (!dark(x, y))
      return -1;
    for (double t = 0.5; t <= 2 * length; t += 0.5)
      if (!dark(x + dx * t / length, y + dy * t / length))
        return (t - 0.25) / length;
    return -1;
  }

  /**
   * Decodes the grid of the given size, corners mapped from the finder pattern's centre, the
   * centres of the last modules of both timing patterns and the corner that completes them.
   */
  private BarCode decode(int dim, double[] corners) throws DecodeException {
    double[] t = CodeBuilder.solve(new double[] {3.5, 3.5, dim - 0.5, 0.5, 0.5, dim - 0.5,
        dim - 3.5, dim - 3.5}, corners);
    boolean[][] grid = CodeBuilder.sample(source, level, t, dim), function = new boolean[dim][dim];
    for (int row = 0; row < dim; row++)
      for (int col = 0; col < dim; col++)
        function[row][col] = row <= 8 && col <= 8 || row == 0 || col == 0;
    // Format bits 0-7 run down column 8 from row 1, bits 8-14 left along row 8 from column 7.
    int read = 0;
    for (int i = 0; i < 15; i++)
      if (i < 8 ? grid[i + 1][8] : grid[8][15 - i])
        read |= 1 << i;
    int format = CodeBuilder.decodeBch(new int[] {read}, 0, 31, 0x537, 10, 0x4445);
    if (format < 0)
      throw new DecodeException("format information");
    int[] symbol = SYMBOLS[format >> 2];
    int version = symbol[0], dataCount = symbol[2], ec = symbol[3];
    if (2 * version + 9 != dim)
      throw new DecodeException("size");
    int[] bits = CodeBuilder.readBits(grid, function, MASKS[format & 3], true);
    // In M1 and M3 the last data codeword has 4 bits, the high half of a byte whose low half is 0.
    boolean half = symbol[1] % 8 != 0;
    int[] block = new int[dataCount + ec];
    for (int i = 0, at = 0; i < block.length; i++) {
      int width = half && i == dataCount - 1 ? 4 : 8;
      block[i] = CodeBuilder.codeword(bits, at, width) << 8 - width;
      at += width;
    }
    int[] received = block.clone();
    CodeBuilder.correct(block, ec);
    // M1's two check codewords only detect errors.
    if (version == 1 && !java.util.Arrays.equals(block, received)
        || half && (block[dataCount - 1] & 15) != 0)
      throw new DecodeException("errors");
    String text = CodeBuilder.parse(block, symbol[1], version, true, null);
    return new BarCode(text, symbol[4], CodeBuilder.polygon(t, dim), 0, BarCode.MICROQR, level,
        null, image);
  }

  private boolean dark(double x, double y) {
    return CodeBuilder.dark(source, level, x, y);
  }

  int getFormat() {return BarCode.MICROQR;}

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
