package lorvitra.bars;

import java.util.ArrayList;

/**
 * A finder-pattern candidate of the QR and Micro QR readers: the centre of a 7x7 square of
 * concentric dark, light and dark rings, whose runs along any line through the centre measure
 * 1:1:3:1:1 modules. Pixel x covers [x, x+1), so a run over pixels 10..13 centres at 12.0.
 */
class ScanState {
  double x, y;
  /** Module size in pixels, from the runs along the image axes (too large when rotated). */
  double moduleSize;
  /** Number of scan rows that found this pattern. */
  int count;
  private boolean used;

  ScanState(double x, double y, double moduleSize) {
    this.x = x;
    this.y = y;
    this.moduleSize = moduleSize;
    this.count = 1;
  }

  synchronized boolean isUsed() {
    return used;
  }

  synchronized void markUsed() {
    used = true;
  }

  /**
   * Taking this pattern as the top-right one, end as the bottom-left one and center as the
   * top-left one: returns 1 when the three can be the finder patterns of one QR symbol read the
   * right way round, -1 when they can with this and end swapped, and 0 when they cannot (module
   * sizes more than 1.5 apart, legs more than 1.4 apart, an angle at center more than about 17
   * degrees off square, or legs under 9 or over 200 modules).
   */
  int compareWith(ScanState end, ScanState center) {
    double min = Math.min(moduleSize, Math.min(end.moduleSize, center.moduleSize));
    double max = Math.max(moduleSize, Math.max(end.moduleSize, center.moduleSize));
    if (max > 1.5 * min)
      return 0;
    double ax = x - center.x, ay = y - center.y;
    double bx = end.x - center.x, by = end.y - center.y;
    double a = Math.hypot(ax, ay), b = Math.hypot(bx, by);
    if (a == 0 || b == 0 || Math.max(a, b) > 1.4 * Math.min(a, b))
      return 0;
    if (Math.abs(ax * bx + ay * by) > 0.3 * a * b)
      return 0;
    double modules = (a + b) * 1.5 / (moduleSize + end.moduleSize + center.moduleSize);
    if (modules < 9 || modules > 200)
      return 0;
    // With y pointing down, top-left to top-right turned clockwise points to bottom-left.
    return ax * by - ay * bx > 0 ? 1 : -1;
  }

  /**
   * Finds the finder patterns of the image: every step-th row is cut into runs at the grey level,
   * each dark-light-dark-light-dark group of about 1:1:3:1:1 is checked down its centre column and
   * again along its centre row, and the centres found are merged with those found on other rows.
   */
  static ArrayList scan(BarImageable image, int level, int step) {
    int w = image.getWidth(), h = image.getHeight();
    int[] row = new int[w];
    int[] runs = new int[5];
    ArrayList states = new ArrayList();
    if (step < 1)
      step = 1;
    for (int y = step / 2; y < h; y += step) {
      image.getRowIntensities(y, row);
      int n = 0;
      for (int x = 0; x < w;) {
        boolean dark = row[x] < level;
        int start = x;
        while (x < w && (row[x] < level) == dark)
          x++;
        if (n == 0 && !dark)
          continue;
        if (n == 5) {
          runs[0] = runs[2];
          runs[1] = runs[3];
          runs[2] = runs[4];
          n = 3;
        }
        runs[n++] = x - start;
        if (n == 5 && dark && fits(runs))
          found(image, level, states, x - runs[4] - runs[3] - runs[2] / 2.0, y + 0.5, runs);
      }
    }
    return states;
  }

  /** True when the five runs measure about 1:1:3:1:1, each within half a module. */
  private static boolean fits(int[] runs) {
    int total = 0;
    for (int i = 0; i < 5; i++) {
      if (runs[i] == 0)
        return false;
      total += runs[i];
    }
    if (total < 7)
      return false;
    double m = total / 7.0, tol = m * 0.5;
    return Math.abs(runs[0] - m) < tol && Math.abs(runs[1] - m) < tol
        && Math.abs(runs[2] - 3 * m) < 3 * tol && Math.abs(runs[3] - m) < tol
        && Math.abs(runs[4] - m) < tol;
  }

  private static void found(BarImageable image, int level, ArrayList states, double cx, double cy,
      int[] runs) {
    int total = runs[0] + runs[1] + runs[2] + runs[3] + runs[4];
    int[] cross = new int[5];
    double vy = across(image, level, (int) cx, (int) cy, 0, 1, total * 2, cross);
    if (Double.isNaN(vy))
      return;
    int vtotal = cross[0] + cross[1] + cross[2] + cross[3] + cross[4];
    if (Math.abs(vtotal - total) > total * 0.4)
      return;
    double hx = across(image, level, (int) cx, (int) vy, 1, 0, total * 2, cross);
    if (Double.isNaN(hx))
      return;
    int htotal = cross[0] + cross[1] + cross[2] + cross[3] + cross[4];
    double module = (vtotal + htotal) / 14.0;
    synchronized (states) {
      for (int i = 0; i < states.size(); i++) {
        ScanState s = (ScanState) states.get(i);
        if (Math.abs(s.x - hx) <= 1.5 * module && Math.abs(s.y - vy) <= 1.5 * module
            && Math.max(module, s.moduleSize) < 1.5 * Math.min(module, s.moduleSize)) {
          s.x = (s.x * s.count + hx) / (s.count + 1);
          s.y = (s.y * s.count + vy) / (s.count + 1);
          s.moduleSize = (s.moduleSize * s.count + module) / (s.count + 1);
          s.count++;
          return;
        }
      }
      states.add(new ScanState(hx, vy, module));
    }
  }

  /**
   * Measures the five runs through pixel (x, y) along the step (dx, dy), the centre run holding
   * that pixel, into runs. Returns the centre of the centre run along the line, or NaN when the
   * pixel is light, an outer run is longer than max or the runs do not fit.
   */
  static double across(BarImageable image, int level, int x, int y, int dx, int dy, int max,
      int[] runs) {
    int w = image.getWidth(), h = image.getHeight();
    for (int i = 0; i < 5; i++)
      runs[i] = 0;
    if (x < 0 || y < 0 || x >= w || y >= h || image.getIntensity(x, y) >= level)
      return Double.NaN;
    int back = 0, ahead = 0;
    for (int sign = -1; sign <= 1; sign += 2) {
      int i = 2, px = x, py = y;
      boolean dark = true;
      while (true) {
        px += sign * dx;
        py += sign * dy;
        boolean d = px >= 0 && py >= 0 && px < w && py < h && image.getIntensity(px, py) < level;
        if (d != dark) {
          i += sign;
          dark = d;
          if (i < 0 || i > 4)
            break;
        }
        if (++runs[i] > max)
          return Double.NaN;
      }
      if (sign < 0)
        back = runs[2];
      else
        ahead = runs[2] - back;
    }
    runs[2]++;
    if (!fits(runs))
      return Double.NaN;
    return (dx != 0 ? x : y) + (ahead - back + 1) / 2.0;
  }
}
