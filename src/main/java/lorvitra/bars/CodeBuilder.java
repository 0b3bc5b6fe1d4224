package lorvitra.bars;

import java.io.UnsupportedEncodingException;

/**
 * Builds a QR code from its three finder patterns: finds the version, samples the module grid
 * through a perspective mapping (fitted to the bottom-right alignment pattern where there is one),
 * then reads format information, unmasks, corrects each Reed-Solomon block over GF(256) and
 * decodes the numeric, alphanumeric, byte and Kanji segments with ECI and structured append.
 * Module (col, row) covers [col, col+1) x [row, row+1) of the symbol, so the top-left finder's
 * centre is (3.5, 3.5). Its static parts serve the Micro QR reader too.
 */
class CodeBuilder {

  /** Error-correction codewords per block, by level (L, M, Q, H) and version 1-40. */
  private static final int[][] EC_PER_BLOCK = {
    {7, 10, 15, 20, 26, 18, 20, 24, 30, 18, 20, 24, 26, 30, 22, 24, 28, 30, 28, 28,
     28, 28, 30, 30, 26, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
    {10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26,
     26, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28},
    {13, 22, 18, 26, 18, 24, 18, 22, 20, 24, 28, 26, 24, 20, 30, 24, 28, 28, 26, 30,
     28, 30, 30, 30, 30, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
    {17, 28, 22, 16, 22, 28, 26, 26, 24, 28, 24, 28, 22, 24, 24, 30, 28, 28, 26, 28,
     30, 24, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30}};

  /** Reed-Solomon blocks, by level (L, M, Q, H) and version 1-40. */
  private static final int[][] BLOCKS = {
    {1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 6, 7, 8,
     8, 9, 9, 10, 12, 12, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 24, 25},
    {1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16,
     17, 17, 18, 20, 21, 23, 25, 26, 28, 29, 31, 33, 35, 37, 38, 40, 43, 45, 47, 49},
    {1, 1, 2, 2, 4, 4, 6, 6, 8, 8, 8, 10, 12, 16, 12, 17, 16, 18, 21, 20,
     23, 23, 25, 27, 29, 34, 34, 35, 38, 40, 43, 45, 48, 51, 53, 56, 59, 62, 65, 68},
    {1, 1, 2, 4, 4, 4, 5, 6, 8, 8, 11, 11, 16, 16, 18, 16, 19, 21, 25, 25,
     25, 34, 30, 32, 35, 37, 40, 42, 45, 48, 51, 54, 57, 60, 63, 66, 70, 74, 77, 81}};

  /** Character-count bits of the numeric, alphanumeric, byte and Kanji modes: QR versions 1-9,
   * 10-26 and 27-40, then Micro QR M1-M4 (0 where the mode does not exist). */
  private static final int[][] COUNT_BITS = {
    {10, 9, 8, 8}, {12, 11, 16, 10}, {14, 13, 16, 12},
    {3, 0, 0, 0}, {4, 3, 0, 0}, {5, 4, 4, 3}, {6, 5, 5, 4}};

  private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

  /** GF(256) over x^8+x^4+x^3+x^2+1: EXP[i] is alpha^i (twice over), LOG its inverse. */
  private static final int[] EXP = new int[512];
  private static final int[] LOG = new int[256];

  static {
    int x = 1;
    for (int i = 0; i < 255; i++) {
      EXP[i] = EXP[i + 255] = x;
      LOG[x] = i;
      x <<= 1;
      if (x >= 256)
        x ^= 0x11D;
    }
  }

  private BarImageable image;
  private int level;
  private BarCode code;

  /**
   * start, end and center are the top-right, bottom-left and top-left finder patterns; level is
   * the grey level that splits dark from light in separated, which is sampled. Throws
   * DecodeException when no version near the one the finder distances suggest decodes.
   */
  CodeBuilder(BarImageable image, BarImageable separated, int level, ScanState start,
      ScanState end, ScanState center, BarImageConfig hints) throws DecodeException {
    this.image = separated;
    this.level = level;
    double ux = start.x - center.x, uy = start.y - center.y;
    double vx = end.x - center.x, vy = end.y - center.y;
    double du = Math.hypot(ux, uy), dv = Math.hypot(vx, vy);
    ux /= du;
    uy /= du;
    vx /= dv;
    vy /= dv;
    // Module sizes along the symbol's own axes, since the scan rows cross a turned finder
    // pattern on a slant.
    double mu = (width(center, ux, uy) + width(start, ux, uy)) / 14;
    double mv = (width(center, vx, vy) + width(end, vx, vy)) / 14;
    int version = (int) Math.round(((du / mu + dv / mv) / 2 + 7 - 17) / 4), read = -1;
    if (version >= 6) {
      // Version information lies 7 to 5 modules before the top-right pattern's centre (and the
      // same across the bottom-left one), so it is read from their own module sizes.
      int[] reads = new int[2];
      for (int i = 0; i < 18; i++) {
        double a = -7 + i % 3, b = i / 3 - 3;
        if (dark(start.x + a * mu * ux + b * mv * vx, start.y + a * mu * uy + b * mv * vy))
          reads[0] |= 1 << i;
        if (dark(end.x + b * mu * ux + a * mv * vx, end.y + b * mu * uy + a * mv * vy))
          reads[1] |= 1 << i;
      }
      read = decodeBch(reads, 7, 40, 0x1F25, 12, 0);
    }
    // The version read comes first, but data modules can pass for version information, so the
    // estimate and its neighbours follow.
    DecodeException failure = new DecodeException("no version decodes");
    for (int k = 0; k < 4; k++) {
      int v = k == 0 ? read : version + (k == 1 ? 0 : k == 2 ? -1 : 1);
      if (v < 1 || v > 40 || k > 0 && v == read)
        continue;
      try {
        decode(v, start, end, center, hints);
        return;
      } catch (DecodeException e) {
        failure = e;
      }
    }
    throw failure;
  }

  BarCode getCode() {
    return code;
  }

  private void decode(int version, ScanState start, ScanState end, ScanState center,
      BarImageConfig hints) throws DecodeException {
    int dim = 17 + 4 * version;
    double s = dim - 7;
    double[] src = {3.5, 3.5, dim - 3.5, 3.5, 3.5, dim - 3.5, dim - 3.5, dim - 3.5};
    double[] dst = {center.x, center.y, start.x, start.y, end.x, end.y,
        start.x + end.x - center.x, start.y + end.y - center.y};
    if (version >= 2) {
      // The bottom-right alignment pattern, searched near where the parallelogram puts it.
      double ax = (start.x - center.x) / s, ay = (start.y - center.y) / s;
      double bx = (end.x - center.x) / s, by = (end.y - center.y) / s;
      double px = center.x + (dim - 10) * (ax + bx), py = center.y + (dim - 10) * (ay + by);
      double[] found = alignment(px, py, ax, ay, bx, by);
      if (found != null) {
        src[6] = src[7] = dim - 6.5;
        dst[6] = found[0];
        dst[7] = found[1];
      }
    }
    double[] t = solve(src, dst);
    boolean[][] grid = sample(image, level, t, dim);
    int[] reads = new int[2];
    for (int i = 0; i < 15; i++) {
      int r1 = i < 6 ? i : i < 8 ? i + 1 : 8, c1 = i < 8 ? 8 : i == 8 ? 7 : 14 - i;
      int r2 = i < 8 ? 8 : dim - 15 + i, c2 = i < 8 ? dim - 1 - i : 8;
      reads[0] |= (grid[r1][c1] ? 1 : 0) << i;
      reads[1] |= (grid[r2][c2] ? 1 : 0) << i;
    }
    int format = decodeBch(reads, 0, 31, 0x537, 10, 0x5412);
    if (format < 0)
      throw new DecodeException("format information");
    int ecLevel = (format >> 3) ^ 1;
    boolean[][] function = functionModules(version);
    int[] bits = readBits(grid, function, format & 7, false);
    int total = bits.length / 8;
    int ec = EC_PER_BLOCK[ecLevel][version - 1], blocks = BLOCKS[ecLevel][version - 1];
    int shortData = total / blocks - ec, longBlocks = total % blocks;
    int[][] block = new int[blocks][];
    for (int b = 0; b < blocks; b++)
      block[b] = new int[shortData + (b >= blocks - longBlocks ? 1 : 0) + ec];
    int k = 0;
    for (int i = 0; i <= shortData; i++)
      for (int b = 0; b < blocks; b++)
        if (i < block[b].length - ec)
          block[b][i] = codeword(bits, k++ * 8, 8);
    for (int i = 0; i < ec; i++)
      for (int b = 0; b < blocks; b++)
        block[b][block[b].length - ec + i] = codeword(bits, k++ * 8, 8);
    int[] data = new int[total - ec * blocks];
    k = 0;
    for (int b = 0; b < blocks; b++) {
      correct(block[b], ec);
      for (int i = 0; i < block[b].length - ec; i++)
        data[k++] = block[b][i];
    }
    int[] append = new int[3];
    String text = parse(data, data.length * 8, version, false, append);
    code = new BarCode(text, ecLevel, polygon(t, dim), 0, BarCode.QR, level,
        append[1] == 0 ? null : append, hints);
  }

  /**
   * Width across the finder pattern at s along the unit step (dx, dy): the distance between the
   * outer edges of its dark ring, 7 modules; s's own estimate when the rings are not found.
   */
  private double width(ScanState s, double dx, double dy) {
    double ahead = ringEdge(image, level, s.x, s.y, dx, dy, 6 * s.moduleSize);
    double back = ringEdge(image, level, s.x, s.y, -dx, -dy, 6 * s.moduleSize);
    return ahead < 0 || back < 0 ? 7 * s.moduleSize : ahead + back;
  }

  /**
   * Distance from (x, y) in the dark centre of a finder pattern along the unit step (dx, dy) to
   * the outer edge of its dark ring, in half-pixel steps; -1 when (x, y) is light or the edge
   * lies beyond max.
   */
  static double ringEdge(BarImageable image, int level, double x, double y, double dx, double dy,
      double max) {
    boolean dark = true;
    if (!dark(image, level, x, y))
      return -1;
    double t = 0;
    for (int changes = 0; changes < 3;) {
      if (t >= max)
        return -1;
      t += 0.5;
      if (dark(image, level, x + t * dx, y + t * dy) != dark) {
        dark = !dark;
        changes++;
      }
    }
    return t - 0.25;
  }

  /**
   * Finds the centre of a 5x5 alignment pattern near (px, py), (ax, ay) and (bx, by) being one
   * module along the rows and down the columns. Every point within 4 modules scores the 25
   * module centres of the pattern; the mean of the best points is returned, or null when the best
   * misses more than 3.
   */
  private double[] alignment(double px, double py, double ax, double ay, double bx, double by) {
    double m = Math.max(Math.hypot(ax, ay), Math.hypot(bx, by));
    int r = (int) Math.ceil(4 * m);
    int best = 21;
    double sx = 0, sy = 0;
    int n = 0;
    for (int y = (int) py - r; y <= (int) py + r; y++)
      for (int x = (int) px - r; x <= (int) px + r; x++) {
        int score = 0;
        for (int i = -2; i <= 2; i++)
          for (int j = -2; j <= 2; j++) {
            boolean ring = Math.max(Math.abs(i), Math.abs(j)) != 1;
            if (dark(x + 0.5 + i * ax + j * bx, y + 0.5 + i * ay + j * by) == ring)
              score++;
          }
        if (score > best) {
          best = score;
          sx = sy = n = 0;
        }
        if (score == best) {
          sx += x + 0.5;
          sy += y + 0.5;
          n++;
        }
      }
    return n == 0 ? null : new double[] {sx / n, sy / n};
  }

  /** The modules of the grid through the mapping t, true where dark, sampled at their centres. */
  static boolean[][] sample(BarImageable image, int level, double[] t, int dim) {
    boolean[][] grid = new boolean[dim][dim];
    double[] p = new double[2];
    for (int row = 0; row < dim; row++)
      for (int col = 0; col < dim; col++) {
        map(t, col + 0.5, row + 0.5, p);
        grid[row][col] = dark(image, level, p[0], p[1]);
      }
    return grid;
  }

  /** The grid's outline in the image, corner 0 at the top-left finder pattern. */
  static BarPolygon polygon(double[] t, int dim) {
    int[] xs = new int[4], ys = new int[4];
    double[] p = new double[2];
    for (int i = 0; i < 4; i++) {
      map(t, i == 1 || i == 2 ? dim : 0, i >= 2 ? dim : 0, p);
      xs[i] = (int) Math.round(p[0]);
      ys[i] = (int) Math.round(p[1]);
    }
    return new BarPolygon(xs, ys, 4);
  }

  private boolean dark(double x, double y) {
    return dark(image, level, x, y);
  }

  /** Whether the intensity at (x, y), interpolated between the four nearest pixel centres
   * (pixel i centred at i + 0.5), is below the level; light outside the image. */
  static boolean dark(BarImageable image, int level, double x, double y) {
    x -= 0.5;
    y -= 0.5;
    int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
    if (ix < -1 || iy < -1 || ix >= image.getWidth() || iy >= image.getHeight())
      return false;
    double fx = x - ix, fy = y - iy;
    double top = pixel(image, ix, iy) * (1 - fx) + pixel(image, ix + 1, iy) * fx;
    double bottom = pixel(image, ix, iy + 1) * (1 - fx) + pixel(image, ix + 1, iy + 1) * fx;
    return top * (1 - fy) + bottom * fy < level;
  }

  private static int pixel(BarImageable image, int x, int y) {
    if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight())
      return 255;
    return image.getIntensity(x, y);
  }

  /** The modules of a QR symbol that hold no data: finder, separator, timing, alignment,
   * format and version areas. */
  private static boolean[][] functionModules(int version) {
    int dim = 17 + 4 * version;
    boolean[][] f = new boolean[dim][dim];
    fill(f, 0, 0, 9, 9);
    fill(f, 0, dim - 8, 9, 8);
    fill(f, dim - 8, 0, 8, 9);
    fill(f, 6, 0, 1, dim);
    fill(f, 0, 6, dim, 1);
    if (version >= 2) {
      // Centres at 6, then evenly from dim-7 down, in steps of an even number of modules
      // (26 in version 32).
      int n = version / 7 + 2;
      int step = version == 32 ? 26 : (dim - 13 + 2 * n - 3) / (2 * n - 2) * 2;
      for (int i = 0; i < n; i++)
        for (int j = 0; j < n; j++) {
          if (i == 0 && j == 0 || i == 0 && j == n - 1 || i == n - 1 && j == 0)
            continue;
          int r = i == 0 ? 6 : dim - 7 - (n - 1 - i) * step;
          int c = j == 0 ? 6 : dim - 7 - (n - 1 - j) * step;
          fill(f, r - 2, c - 2, 5, 5);
        }
    }
    if (version >= 7) {
      fill(f, 0, dim - 11, 6, 3);
      fill(f, dim - 11, 0, 3, 6);
    }
    return f;
  }

  private static void fill(boolean[][] f, int row, int col, int rows, int cols) {
    for (int r = row; r < row + rows; r++)
      for (int c = col; c < col + cols; c++)
        f[r][c] = true;
  }

  /**
   * The data bits in placement order, unmasked: two-module columns from the right, upwards and
   * downwards in turn, the right module first; QR skips the vertical timing column 6.
   */
  static int[] readBits(boolean[][] grid, boolean[][] function, int mask, boolean micro) {
    int dim = grid.length;
    int[] bits = new int[dim * dim];
    int n = 0;
    boolean up = true;
    for (int right = dim - 1; right >= 1; right -= 2) {
      if (right == 6 && !micro)
        right = 5;
      for (int k = 0; k < dim; k++) {
        int row = up ? dim - 1 - k : k;
        for (int col = right; col > right - 2; col--)
          if (!function[row][col])
            bits[n++] = grid[row][col] != masked(mask, row, col) ? 1 : 0;
      }
      up = !up;
    }
    int[] result = new int[n];
    System.arraycopy(bits, 0, result, 0, n);
    return result;
  }

  /** QR data mask pattern m (0-7) at (row, col). */
  static boolean masked(int m, int row, int col) {
    switch (m) {
      case 0: return (row + col) % 2 == 0;
      case 1: return row % 2 == 0;
      case 2: return col % 3 == 0;
      case 3: return (row + col) % 3 == 0;
      case 4: return (row / 2 + col / 3) % 2 == 0;
      case 5: return row * col % 2 + row * col % 3 == 0;
      case 6: return (row * col % 2 + row * col % 3) % 2 == 0;
      default: return ((row + col) % 2 + row * col % 3) % 2 == 0;
    }
  }

  /** count bits from bits[at], most significant first. */
  static int codeword(int[] bits, int at, int count) {
    int v = 0;
    for (int i = 0; i < count; i++)
      v = v << 1 | bits[at + i];
    return v;
  }

  /**
   * Decodes BCH-coded information (format: 5 data bits, 10 check bits, generator 0x537; version:
   * 6 data bits, 12 check bits, generator 0x1F25) from one or more reads: the value from low to
   * high whose code word, XORed with xor, lies within 3 bits of a read; -1 when none does.
   */
  static int decodeBch(int[] reads, int low, int high, int poly, int checkBits, int xor) {
    int best = -1, bestDistance = 4;
    for (int value = low; value <= high; value++) {
      int rem = value << checkBits;
      for (int i = 31 - Integer.numberOfLeadingZeros(rem); i >= checkBits; i--)
        if ((rem >> i & 1) != 0)
          rem ^= poly << (i - checkBits);
      int word = (value << checkBits | rem) ^ xor;
      for (int r = 0; r < reads.length; r++) {
        int distance = Integer.bitCount(word ^ reads[r]);
        if (distance < bestDistance) {
          bestDistance = distance;
          best = value;
        }
      }
    }
    return best;
  }

  private static int mul(int a, int b) {
    return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
  }

  private static int div(int a, int b) {
    return a == 0 ? 0 : EXP[LOG[a] + 255 - LOG[b]];
  }

  /**
   * Corrects a Reed-Solomon block in place (first codeword the highest power, generator roots
   * alpha^0 to alpha^(ec-1)): syndromes, Berlekamp-Massey for the error locator, a search for
   * its roots and Forney's formula for the values. Throws DecodeException when the errors cannot
   * be located.
   */
  static void correct(int[] block, int ec) throws DecodeException {
    int n = block.length;
    int[] syndromes = new int[ec];
    boolean clean = true;
    for (int j = 0; j < ec; j++) {
      int v = 0;
      for (int i = 0; i < n; i++)
        v = mul(v, EXP[j]) ^ block[i];
      syndromes[j] = v;
      clean &= v == 0;
    }
    if (clean)
      return;
    int[] locator = new int[ec + 1], previous = new int[ec + 1];
    locator[0] = previous[0] = 1;
    int errors = 0, shift = 1, lastDelta = 1;
    for (int k = 0; k < ec; k++) {
      int delta = syndromes[k];
      for (int i = 1; i <= errors; i++)
        delta ^= mul(locator[i], syndromes[k - i]);
      if (delta == 0) {
        shift++;
        continue;
      }
      int[] saved = locator.clone();
      int factor = div(delta, lastDelta);
      for (int i = shift; i <= ec; i++)
        locator[i] ^= mul(factor, previous[i - shift]);
      if (2 * errors <= k) {
        errors = k + 1 - errors;
        previous = saved;
        lastDelta = delta;
        shift = 1;
      } else
        shift++;
    }
    if (2 * errors > ec)
      throw new DecodeException("too many errors");
    int[] evaluator = new int[ec];
    for (int i = 0; i < ec; i++)
      for (int j = 0; j <= i && j <= errors; j++)
        evaluator[i] ^= mul(locator[j], syndromes[i - j]);
    int fixed = 0;
    for (int i = 0; i < n; i++) {
      int power = n - 1 - i;
      int inverse = EXP[(255 - power) % 255];
      int v = 0, derivative = 0, omega = 0;
      for (int j = errors; j >= 0; j--)
        v = mul(v, inverse) ^ locator[j];
      if (v != 0)
        continue;
      for (int j = errors - (errors % 2 == 0 ? 1 : 0); j >= 1; j -= 2)
        derivative = mul(derivative, mul(inverse, inverse)) ^ locator[j];
      for (int j = ec - 1; j >= 0; j--)
        omega = mul(omega, inverse) ^ evaluator[j];
      if (derivative == 0)
        throw new DecodeException("bad error locator");
      block[i] ^= mul(EXP[power], div(omega, derivative));
      fixed++;
    }
    if (fixed != errors)
      throw new DecodeException("errors not located");
  }

  /**
   * Fits the perspective mapping x = (c0 u + c1 v + c2) / (c6 u + c7 v + 1), y = (c3 u + c4 v +
   * c5) / (c6 u + c7 v + 1) through four points (u, v) of src onto (x, y) of dst, by Gaussian
   * elimination.
   */
  static double[] solve(double[] src, double[] dst) throws DecodeException {
    double[][] a = new double[8][9];
    for (int i = 0; i < 4; i++) {
      double u = src[2 * i], v = src[2 * i + 1], x = dst[2 * i], y = dst[2 * i + 1];
      a[2 * i] = new double[] {u, v, 1, 0, 0, 0, -u * x, -v * x, x};
      a[2 * i + 1] = new double[] {0, 0, 0, u, v, 1, -u * y, -v * y, y};
    }
    for (int c = 0; c < 8; c++) {
      int pivot = c;
      for (int r = c + 1; r < 8; r++)
        if (Math.abs(a[r][c]) > Math.abs(a[pivot][c]))
          pivot = r;
      double[] swap = a[c];
      a[c] = a[pivot];
      a[pivot] = swap;
      if (Math.abs(a[c][c]) < 1e-9)
        throw new DecodeException("degenerate outline");
      for (int r = 0; r < 8; r++)
        if (r != c) {
          double f = a[r][c] / a[c][c];
          for (int k = c; k < 9; k++)
            a[r][k] -= f * a[c][k];
        }
    }
    double[] t = new double[8];
    for (int i = 0; i < 8; i++)
      t[i] = a[i][8] / a[i][i];
    return t;
  }

  static void map(double[] t, double u, double v, double[] p) {
    double w = t[6] * u + t[7] * v + 1;
    p[0] = (t[0] * u + t[1] * v + t[2]) / w;
    p[1] = (t[3] * u + t[4] * v + t[5]) / w;
  }

  /**
   * Decodes the segments in the first bitCount bits of data: QR (version 1-40) or Micro QR
   * (version 1-4 for M1-M4). A structured append header fills append with {position, total,
   * parity}. Throws DecodeException on a mode the symbol cannot hold or a segment running past
   * the data.
   */
  static String parse(int[] data, int bitCount, int version, boolean micro, int[] append)
      throws DecodeException {
    int[] bits = new int[bitCount];
    for (int i = 0; i < bitCount; i++)
      bits[i] = data[i / 8] >> (7 - i % 8) & 1;
    int[] count = COUNT_BITS[micro ? 2 + version : version <= 9 ? 0 : version <= 26 ? 1 : 2];
    int modeBits = micro ? version - 1 : 4;
    StringBuffer text = new StringBuffer();
    String charset = "ISO-8859-1";
    int at = 0;
    while (bitCount - at >= modeBits + (micro ? count[0] : 0)) {
      int mode = codeword(bits, at, modeBits);
      at += modeBits;
      if (micro)
        mode = 1 << mode;
      if (mode == 0)
        break;
      if (mode == 7 || mode == 3) {
        if (micro || bitCount - at < (mode == 3 ? 16 : 8))
          throw new DecodeException("mode");
        if (mode == 3) {
          append[0] = codeword(bits, at, 4);
          append[1] = codeword(bits, at + 4, 4) + 1;
          append[2] = codeword(bits, at + 8, 8);
          at += 16;
          continue;
        }
        int eci = codeword(bits, at, 8);
        at += 8;
        int more = (eci & 0x80) == 0 ? 0 : (eci & 0x40) == 0 ? 8 : (eci & 0x20) == 0 ? 16 : -1;
        if (more < 0 || bitCount - at < more)
          throw new DecodeException("ECI");
        eci = (eci & (0xFF >> (more / 8 + 1))) << more | codeword(bits, at, more);
        at += more;
        charset = charsetFor(eci);
        continue;
      }
      int type = mode == 1 ? 0 : mode == 2 ? 1 : mode == 4 ? 2 : mode == 8 ? 3 : -1;
      if (type < 0 || count[type] == 0 || bitCount - at < count[type])
        throw new DecodeException("mode");
      int n = codeword(bits, at, count[type]);
      at += count[type];
      if (micro && mode == 1 && n == 0)
        break;
      int need = type == 0 ? n / 3 * 10 + new int[] {0, 4, 7}[n % 3]
          : type == 1 ? n / 2 * 11 + n % 2 * 6 : type == 2 ? n * 8 : n * 13;
      if (bitCount - at < need)
        throw new DecodeException("segment too long");
      if (type == 0) {
        for (int i = 0; i < n; i += 3) {
          int digits = Math.min(3, n - i), width = digits == 3 ? 10 : digits == 2 ? 7 : 4;
          int v = codeword(bits, at, width);
          at += width;
          if (v >= (digits == 3 ? 1000 : digits == 2 ? 100 : 10))
            throw new DecodeException("numeric");
          String s = "00" + v;
          text.append(s.substring(s.length() - digits));
        }
      } else if (type == 1) {
        for (int i = 0; i < n; i += 2) {
          int v = codeword(bits, at, n - i >= 2 ? 11 : 6);
          at += n - i >= 2 ? 11 : 6;
          if (n - i >= 2) {
            if (v >= 45 * 45)
              throw new DecodeException("alphanumeric");
            text.append(ALPHANUMERIC.charAt(v / 45));
            v %= 45;
          } else if (v >= 45)
            throw new DecodeException("alphanumeric");
          text.append(ALPHANUMERIC.charAt(v));
        }
      } else {
        byte[] bytes = new byte[type == 2 ? n : 2 * n];
        for (int i = 0; i < n; i++) {
          if (type == 2) {
            bytes[i] = (byte) codeword(bits, at, 8);
            at += 8;
          } else {
            // 13 bits = (high byte - offset) * 0xC0 + low byte, offset 0x8140 or 0xC140.
            int v = codeword(bits, at, 13);
            at += 13;
            v = v / 0xC0 << 8 | v % 0xC0;
            v += v < 0x1F00 ? 0x8140 : 0xC140;
            bytes[2 * i] = (byte) (v >> 8);
            bytes[2 * i + 1] = (byte) v;
          }
        }
        try {
          text.append(new String(bytes, type == 2 ? charset : "Shift_JIS"));
        } catch (UnsupportedEncodingException e) {
          text.append(new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1));
        }
      }
    }
    return text.toString();
  }

  /** The character set an ECI assignment number names; ISO-8859-1 for those not listed. */
  private static String charsetFor(int eci) {
    if (eci == 0 || eci == 2)
      return "IBM437";
    if (eci >= 4 && eci <= 18 && eci != 14)
      return "ISO-8859-" + (eci - 2);
    switch (eci) {
      case 20: return "Shift_JIS";
      case 21: return "windows-1250";
      case 22: return "windows-1251";
      case 23: return "windows-1252";
      case 24: return "windows-1256";
      case 25: return "UTF-16BE";
      case 26: return "UTF-8";
      case 27: return "US-ASCII";
      case 28: return "Big5";
      case 29: return "GB18030";
      case 30: return "EUC-KR";
      default: return "ISO-8859-1";
    }
  }
}
