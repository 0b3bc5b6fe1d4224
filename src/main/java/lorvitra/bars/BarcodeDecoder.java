/*
 * Decodes barcodes from runs of dark and light pixels, building on the scanning machinery of
 * BarReader2. decodeDigit slides a five-run window along a scan line, decodes three-run groups
 * with decodeGroup and records hits through findOrCreateBar. filterBars rescans beside each bar
 * edge with scanEdge and scanLine, where decodeDigits turns eight runs into a value plus checksum,
 * and stores the majority result in the edge's rank. matchSegments accepts a start and end edge
 * only when their combined checksums agree with their band indices, and pruneCodes links and
 * shifts the edges of each kept code; formatText pads the text to 13 digits and appends a check
 * digit.
 */
package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

class BarcodeDecoder extends BarReader2 {
  private static final boolean DEBUG = false;
  /**
   * Three-digit values that decodeGroup accepts; the position of a value in this array is what
   * decodeGroup returns for it.
   */
  private static final int[] SYMBOL_VALUES = {382, 355, 337, 319, 274, 256, 238, 157, 139};
  /**
   * One row of eight per weightRow (1 to 4), used by decodeDigits for the weighted checksum taken
   * modulo 79.
   */
  private static final int[][] WEIGHTS = {{1, 3, 9, 27, 2, 6, 18, 54},
                                          {4, 12, 36, 29, 8, 24, 72, 58},
                                          {16, 48, 65, 37, 32, 17, 51, 74},
                                          {64, 34, 23, 69, 49, 68, 46, 59}};
  /**
   * Maps each SYMBOL_VALUES entry to its array index, so decodeGroup turns a digit triple into
   * 0..8 with one lookup; a miss gives -1.
   */
  private static HashMap symbolIndex = null;
  static {
    symbolIndex = new HashMap();
    for (int i = 0; i < 9; i++)
      symbolIndex.put(new Integer(SYMBOL_VALUES[i]), new Integer(i));
  }

  BarcodeDecoder(BarImageConfig config, int threads) {
    super(config, threads);
  }

  @Override
  int getFormat() {
    return BarCode.RSS14;
  }

  @Override
  int getModulus(int sum) {
    // Only a sum of exactly 27 is accepted and returned unchanged; every other sum gives -1.
    if (sum == 27)
      return 27;
    else
      return -1;
  }

  @Override
  boolean canDecode() {
    return true;
  }

  @Override
  double getBarScale() {
    return 0.0;
  }

  @Override
  double getMinScale() {
    return 0.0;
  }

  @Override
  final int decodeDigit(int x, int y, int runCount, int[] runs,
                        int dir, int bwBound, int task) {
    int loc = 0;
    // A zero-length first run is skipped so the window starts on a real run.
    if (runs[0] == 0)
      loc = 1;
    int barWidth = runs[loc];

    // barWidth holds the total of the five runs runs[loc]..runs[loc+4] in the current window.
    for (int i = 1; i < 5; i++)
      barWidth += runs[loc + i];
    // If no window decodes, min stays Integer.MAX_VALUE and that is what the caller receives.
    int min = Integer.MAX_VALUE;
    int[] scaled = new int[3];
    int[] digits = new int[3];
    int[] remainders = new int[3];

    while (loc + 5 <= runCount) {
      int predict = 0;
      // Even and odd window starts are read in opposite orientations: for even loc runs 1-2 must
      // be 4 to 9 times runs 3-4 by integer division, for odd loc runs 2-3 against runs 0-1; e.g.
      // runs 1,12,10,2,3 give 22/5 = 4 and pass.
      if (loc % 2 == 0) {
        predict = (runs[loc + 1] + runs[loc + 2]) / (runs[loc + 3] + runs[loc + 4]);
        if (predict >= 4 && predict <= 9) {
          int found = decodeGroup(runs, loc, true, scaled, digits, remainders);
          if (found >= 0) {
            findOrCreateBar(x, y, runs, loc, 5, dir, found, true, bwBound, task);
            if (barWidth < min)
              min = barWidth;
          }
        }
      }
      else {
        predict = (runs[loc + 2] + runs[loc + 3]) / (runs[loc] + runs[loc + 1]);
        if (predict >= 4 && predict <= 9) {
          // For odd starts the group begins two runs later and is read reversed (order false).
          int found = decodeGroup(runs, loc + 2, false, scaled, digits, remainders);
          if (found >= 0) {
            findOrCreateBar(x, y, runs, loc, 5, dir, found, false, bwBound, task);
            if (barWidth < min)
              min = barWidth;
          }
        }
      }
      // The window slides by one run: the run leaving at loc is dropped and the one entering at
      // loc+4 is added.
      barWidth -= runs[loc];
      loc++;
      barWidth += runs[loc + 4];
    }
    return min;
  }

  @Override
  boolean matchSegments(int n, int[] runs, BarEdge startEdge, BarEdge endEdge,
                        ArrayList list, HashMap map) {
    // The low two decimal digits of each rank are the checksums set by refineBar; their sum mod 79
    // is stretched so that 8 and 72 never occur, then split into a quotient and remainder by 9
    // that must equal the two band indices, e.g. 3 + 6 = 9 becomes 10, needing indices 1 and 1.
    int checksum = (startEdge.rank % 100 + endEdge.rank % 100) % 79;
    if (checksum >= 8)
      checksum++;
    if (checksum >= 72)
      checksum++;
    if (checksum / 9 != startEdge.getBandIndex() || checksum % 9 != endEdge.getBandIndex())
      return false;

    // rank / 100 drops the checksum; the start value is multiplied by 4537077, the end value
    // added, and the decimal string of that long becomes the code text.
    String txt = Long.toString((long) 4537077 * (startEdge.rank / 100) + endEdge.rank / 100);
    getCodes().add(new BarCode(txt, 13, -1, startEdge, endEdge,
                               getFormat(), image));
    return true;
  }

  @Override
  void pruneCodes() {
    super.pruneCodes();
    // After the base pruning, each surviving code gets its two edges linked and shifted by
    // linkPair.
    for (BarCode bc : (ArrayList<BarCode>) getCodes())
      linkPair(bc.getStartEdge(), bc.getEndEdge());
  }

  // link bar edges of the same code
  private void linkPair(BarEdge be1, BarEdge be2) {
    BarNode bs1 = be1.getLine();
    BarNode bs2 = be2.getLine();
    // Linking both ways lets each line node reach the other; the start edge is then shifted with
    // left true and the end edge with left false.
    bs1.link(bs2);
    bs2.link(bs1);

    rotateBar(be1, true);
    rotateBar(be2, false);
  }

  private void rotateBar(BarEdge be, boolean left) {
    double slope = be.getGradient();
    // Integer math enlarges the width by 20/15, e.g. width 9 gives 180/15 = 12.
    int width = be.getWidth() * 20 / 15;    // scale the width
    int dir = be.getDirection();

    // offset vector along the gradient
    double t = Math.sqrt(slope * slope + 1);
    // (m, k) is the unit vector along (1, slope), and the offset is width*m times it; e.g. slope 0
    // gives m = 1, k = 0, so offx = width and offy = 0.
    double k = slope / t;
    double m = 1 / t;
    int offx = (int) (width * m * m);
    int offy = (int) (width * m * k);

    // orient the offset by direction
    switch (dir) {
      case 90:
        offy = -offy;
        break;
      case 180:
        int temp0 = offx;
        offx = -offy;
        offy = temp0;
        break;
      case 270:
        offx = -offx;
        break;
      case 360:
        int temp1 = offx;
        offx = offy;
        offy = -temp1;
        break;
    }

    if (left){
      // The start edge's offset is negated so the two edges of a code move in opposite senses.
      offx = -offx;
      offy = -offy;
    }

    be.offset(offx, offy);
  }

  void filterBars(BarReader reader) {
    ArrayList newBars = new ArrayList();
    // Forward bars are rescanned with order true and reverse bars with order false; edges
    // refineBar rejects are dropped, and kept edges get their rank set as a side effect.
    for (BarEdge be : (ArrayList<BarEdge>) bars)
      if (refineBar(be, true, reader))
        newBars.add(be);
    bars = newBars;

    ArrayList newRevBars = new ArrayList();
    for (BarEdge be : (ArrayList<BarEdge>) reverseBars)
      if (refineBar(be, false, reader))
        newRevBars.add(be);
    reverseBars = newRevBars;
  }

  private boolean refineBar(BarEdge be, boolean order, BarReader reader) {
    int width = be.getWidth();
    // Reverse edges are examined on the opposite side, so the offset sign flips.
    if (!order)
      width = -width;
    int dir = be.getDirection();

    BarPoint p0 = be.getLine().getStartPoint();
    BarPoint p1 = be.getLine().getEndPoint();
    double dx0 = p0.getX();
    double dy0 = p0.getY();
    double dx1 = p1.getX();
    double dy1 = p1.getY();

    // offset the two end points according to edge direction
    BarPoint q0 = null;
    BarPoint q1 = null;
    // Only directions 90, 180, 270 and 360 are handled: 90 and 270 shift x, 180 and 360 shift y.
    switch (dir) {
      case 90:
        q0 = new BarPoint(dx0 + width, dy0);
        q1 = new BarPoint(dx1 + width, dy1);
        break;
      case 180:
        q0 = new BarPoint(dx0, dy0 + width);
        q1 = new BarPoint(dx1, dy1 + width);
        break;
      case 270:
        q0 = new BarPoint(dx0 - width, dy0);
        q1 = new BarPoint(dx1 - width, dy1);
        break;
      case 360:
        q0 = new BarPoint(dx0, dy0 - width);
        q1 = new BarPoint(dx1, dy1 - width);
        break;
    }

    // project offset points to bar line
    BarPoint pp0 = be.getLine().nearestPoint(q0);
    BarPoint pp1 = be.getLine().nearestPoint(q1);

    // first scan between the projected points
    int sq = scanEdge(pp0, pp1, order, true, be, reader);
    if (sq == -1)
      return false;
    int base = sq % 100;
    int pfx = sq / 100;

    // second scan between the shifted points
    double ddx = dx0 - pp0.getX();
    double ddy = dy0 - pp0.getY();
    BarPoint qp0 = new BarPoint(q0.getX() + ddx, q0.getY() + ddy);
    ddx = dx1 - pp1.getX();
    ddy = dy1 - pp1.getY();
    BarPoint qp1 = new BarPoint(q1.getX() + ddx, q1.getY() + ddy);
    sq = scanEdge(qp0, qp1, order, false, be, reader);
    if (sq == -1)
      return false;

    // Each checksum lies in 0..78, so one subtraction keeps the sum in range, e.g. 50 + 40 = 90
    // becomes 11.
    int checksum = base + sq % 100;
    if (checksum >= 79)
      checksum -= 79;

    // The two values combine as 1597*first + second, with the checksum appended as the low two
    // digits, the layout matchSegments reads back; e.g. pfx 2, second 5, checksum 11 give 319911.
    int rank1 = 1597 * pfx + sq / 100;
    be.rank = rank1 * 100 + checksum;
    return true;
  }

  // scan lines between the two points and tally the results
  private int scanEdge(BarPoint p0, BarPoint p1, boolean order, boolean startEnd,
                       BarEdge be, BarReader reader) {
    int dir = be.getDirection();
    Tally acc = new Tally();

    int[] runs = new int[8];
    int[] normalized = new int[8];
    int[] pairWidths = new int[6];
    int[] scaledPairs = new int[6];

    double p0x = p0.getX();
    double p0y = p0.getY();
    double p1x = p1.getX();
    double p1y = p1.getY();
    // For directions 90 and 270 y steps one pixel at a time and x is interpolated; otherwise x
    // steps and y is interpolated.
    if (dir == 90 || dir == 270) {
      double slope = (p1x - p0x) / (p1y - p0y);
      double k = p0x - p0y * slope;
      // inc is the per-pixel step across the edge, the product of three signs; e.g. order true,
      // dir 90, startEnd true gives -1.
      int inc = (order ? -1 : 1) * (dir == 90 ? 1 : -1) * (startEnd ? 1 : -1);
      int step = p1y > p0y ? 1 : -1;
      for (int y = (int) p0y; step > 0 ? y <= (int) p1y : y >= (int) p1y; y += step) {
        int x = (int) (k + y * slope + 0.5);
        int bin = scanLine(x, inc, y, 0, order, startEnd, reader, be,
                           runs, normalized, pairWidths, scaledPairs);
        // Lines that fail to decode are left out of the majority vote.
        if (bin != -1)
          acc.increment(bin);
      }
    }
    else {
      double slope = (p1y - p0y) / (p1x - p0x);
      double k = p0y - p0x * slope;
      int inc = (order ? -1 : 1) * (dir == 180 ? 1 : -1) * (startEnd ? 1 : -1);
      int step = p1x > p0x ? 1 : -1;
      for (int x = (int) p0x; step > 0 ? x <= (int) p1x : x >= (int) p1x; x += step) {
        int y = (int) (k + x * slope + 0.5);
        int bin = scanLine(x, 0, y, inc, order, startEnd, reader, be,
                           runs, normalized, pairWidths, scaledPairs);
        if (bin != -1)
          acc.increment(bin);
      }
    }

    int result = -1;
    try {
      // Tally.mostFrequent throwing, for example when nothing was tallied, is treated as a failed scan.
      result = acc.mostFrequent();
    }
    catch (Exception exc) {
      result = -1;
    }
    return result;
  }

  // scan a line from (x, y) and decode the runs found
  private int scanLine(int x, int offx, int y, int offy, boolean order, boolean startEnd,
                       BarReader reader, BarEdge be,
                       int[] runs, int[] normalized, int[] pairWidths, int[] scaledPairs) {
    // weightRow picks the WEIGHTS row: 1 or 2 for forward edges, 3 or 4 for reverse, by startEnd.
    int weightRow = order ? (startEnd ? 1 : 2)
                          : (startEnd ? 3 : 4);
    int bwb = be.getBwBound();
    int minBarWidth = be.getWidth();
    // outside is the binarized colour the scan must start on: black (0) for order true, white
    // (255) otherwise.
    int outside = order ? 0 : 255;
    int count = 0;

    // Either branch leaves (x, y) on the first outside-coloured pixel, stepping forward when the
    // start pixel differs and backward otherwise; more than minBarWidth/8 steps gives -1, e.g.
    // width 16 allows 2.
    if ((reader.getIntensity(x, y) < bwb ? 0 : 255) != outside) {
      do {
        x += offx;
        y += offy;
        if ((reader.getIntensity(x, y) < bwb ? 0 : 255) == outside)
          break;
        count++;
        if (count > minBarWidth / 8)
          return -1;
      } while (true);
    }
    else {
      while ((reader.getIntensity(x - offx, y - offy) < bwb
                                           ? 0
                                           : 255) == outside) {
        x -= offx;
        y -= offy;
        count++;
        if (count > minBarWidth / 8)
          return -1;
      }
    }

    // collecting data along the way
    int run = 7;
    runs[run] = 0;
    int cnt = 0;
    int color = outside;
    do {
      int color_s = reader.getIntensity(x, y) < bwb ? 0 : 255;
      if (color_s != color) {
        run--;
        if (run < 0)  // terminating when 8 runs are found
          break;
        color = color_s;
        runs[run] = 1;
      }
      else
        runs[run]++;

      cnt++;
      // The scan gives up with -1 after 2*minBarWidth pixels.
      if (cnt > 2 * minBarWidth)
        return -1;
      x += offx;
      y += offy;
    } while (true);

    // Start edges are decoded with a module sum of 16, end edges with 15.
    return decodeDigits(startEnd ? 16 : 15, weightRow, runs, normalized, pairWidths, scaledPairs);
  }

  private int decodeDigits(int sum, int weightRow, int[] runs, int[] normalized,
                           int[] pairWidths, int[] scaledPairs) {
    // validate width and ratio
    for (int i = 0; i < 8; i++)
      normalized[i] = runs[i];
    int total = normalized[0];
    for (int i = 1; i < 8; i++)
      total += normalized[i];

    // Each sum of two adjacent widths is scaled to modules out of sum and rounded up when the
    // remainder exceeds half the total, e.g. pair 20 of total 80 with sum 16 gives exactly 4; any
    // pair outside 2..9 rejects the line.
    for (int i = 0; i < 6; i++) {
      pairWidths[i] = normalized[i] + normalized[i + 1];
      scaledPairs[i] = pairWidths[i] * sum / total;
      if ((pairWidths[i] * sum) % total > total / 2)
        scaledPairs[i]++;
      if (scaledPairs[i] < 2 || scaledPairs[i] > 9)
        return -1;
    }

    // adjust for reconstruction
    adjustWidths(sum, scaledPairs, normalized);

    int[] insideWidth = new int[4];
    int[] outsideWidth = new int[4];
    int outsideSum = 0;
    int insideSum = 0;
    // Even-index widths go to outsideWidth and odd-index to insideWidth; their totals drive the
    // parity test and the choice of parameters below.
    for (int i = 0; i < 4; i++) {
      outsideWidth[i] = normalized[i * 2];
      insideWidth[i] = normalized[i * 2 + 1];
      outsideSum += outsideWidth[i];
      insideSum += insideWidth[i];
    }

    // if parity is bad
    if (insideSum % 2 != 0 ||
        ((sum == 16) && (outsideSum % 2 != 0)) ||
        ((sum == 15) && (outsideSum % 2 == 0))) {
      // redo calculation using non-interpolated widths
      normalizeWidths(sum, normalized, runs);
      outsideSum = 0;
      insideSum = 0;
      for (int i = 0; i < 4; i++) {
        outsideWidth[i] = normalized[i * 2];
        insideWidth[i] = normalized[i * 2 + 1];
        outsideSum += outsideWidth[i];
        insideSum += insideWidth[i];
      }
      if (insideSum % 2 != 0 ||
          ((sum == 16) && (outsideSum % 2 != 0)) ||
          ((sum == 15) && (outsideSum % 2 == 0)))
        return -1;   // give up
    }

    int vResult = -1;
    // For sum 15 the outside total (5, 7, 9 or 11) selects the limits, multiplier and offset, and
    // value = offset + x + multiplyBy*y, e.g. outsideSum 7, x 3, y 2 give 336 + 3 + 40 = 379.
    if (sum == 15) {
      int countTarget;
      int countTotal;
      int offset;
      int multiplyBy;
      if (outsideSum == 5) {
        countTarget = 2;
        countTotal = 7;
        offset = 0;
        multiplyBy = 4;
      }
      else if (outsideSum == 7) {
        countTarget = 4;
        countTotal = 5;
        offset = 336;
        multiplyBy = 20;
      }
      else if (outsideSum == 9) {
        countTarget = 6;
        countTotal = 3;
        offset = 1036;
        multiplyBy = 48;
      }
      else if (outsideSum == 11) {
        countTarget = 8;
        countTotal = 1;
        offset = 1516;
        multiplyBy = 81;
      }
      else
        return -1;

      int x = countCombinations(outsideWidth, 4, countTarget, 0);
      int y = countCombinations(insideWidth, 4, countTotal, 1);

      vResult = x + multiplyBy * y;
      vResult += offset;
    }
    else {
      int countTarget;
      int countTotal;
      int offset;
      int multiplyBy;
      if (outsideSum == 12) {
        countTarget = 8;
        countTotal = 1;
        offset = 0;
        multiplyBy = 1;
      }
      else if (outsideSum == 10) {
        countTarget = 6;
        countTotal = 3;
        offset = 161;
        multiplyBy = 10;
      }
      else if (outsideSum == 8) {
        countTarget = 4;
        countTotal = 5;
        offset = 961;
        multiplyBy = 34;
      }
      else if (outsideSum == 6) {
        countTarget = 3;
        countTotal = 6;
        offset = 2015;
        multiplyBy = 70;
      }
      else if (outsideSum == 4) {
        countTarget = 1;
        countTotal = 8;
        offset = 2715;
        multiplyBy = 126;
      }
      else
        return -1;

      int x = countCombinations(outsideWidth, 4, countTarget, 1);
      int y = countCombinations(insideWidth, 4, countTotal, 0);

      // For sum 16 the multiplier applies to the outside index instead, e.g. outsideSum 10, x 2, y
      // 5 give 161 + 20 + 5 = 186.
      vResult = multiplyBy * x + y;
      vResult += offset;
    }

    if (vResult != -1) {
      int checksum = 0;
      int systNo = weightRow - 1;

      // weighted checksum
      for (int j = 0; j < 8; j++)
        checksum += normalized[j] * WEIGHTS[systNo][j];
      checksum %= 79;

      // The checksum, below 79, fits in two decimal digits, e.g. value 379 with checksum 42
      // returns 37942.
      vResult = vResult * 100 + checksum;
    }

    return vResult;
  }

  /**
   * Rebuilds the eight widths from the six pair sums, starting from normalized[0] = 1; the last
   * width is whatever is left of sum. min0 ends as the smallest odd-index width and min1 as the
   * smallest even-index width (at most 1).
   */
  private void adjustWidths(int sum, int[] scaledPairs, int[] normalized) {
    int min0 = 10;
    int min1 = 1;
    normalized[0] = 1;
    int total = 1;
    for (int i = 1; i < 6; i += 2) {
      normalized[i] = scaledPairs[i - 1] - normalized[i - 1];
      normalized[i + 1] = scaledPairs[i] - normalized[i];
      total += normalized[i] + normalized[i + 1];
      if (normalized[i] < min0)
        min0 = normalized[i];
      if (normalized[i + 1] < min1)
        min1 = normalized[i + 1];
    }
    normalized[7] = sum - total;
    if (normalized[7] < min0)
      min0 = normalized[7];

    // compensate for thin edges
    int dec = 0;
    // Shifting one module between each even and odd width keeps every pair sum; for sum 16 it
    // makes the smallest odd width 1, for sum 15 the smallest even width 1 (dec is never negative
    // there).
    if (sum == 16 && min0 != 1)
      dec = min0 - 1;
    else if (sum == 15 && min1 != 1)
      dec = -min1 + 1;
    if (dec != 0)
      for (int i = 0; i < 8; i += 2) {
        normalized[i] += dec;
        normalized[i + 1] -= dec;
      }
  }

  /**
   * Each run is scaled to modules out of sum and rounded, with the rounding error carried into the
   * next run so errors do not accumulate; a zero result is bumped to 1.
   */
  private void normalizeWidths(int sum, int[] normalized, int[] runs) {
    int total = 0;
    for (int i = 0; i < 8; i++) {
      total += runs[i];
      runs[i] *= sum;
    }
    for (int i = 0; i < 8; i++) {
      normalized[i] = runs[i] / total;
      int remainder = runs[i] % total;
      if (normalized[i] == 0 || remainder > total / 2) {
        normalized[i]++;
        remainder -= total;
      }
      if (i < 7)
        runs[i + 1] += remainder;
    }
  }

  /**
   * Counts the width patterns ordered before a: for each position but the last, each smaller width
   * j it could have had adds a binomial count of completions, less those exceeding the width limit
   * m.
   */
  private int countCombinations(int[] a, int len, int m, int parity) {
    int result = 0;
    int status = 0;
    int n = 0;
    for (int i = 0; i < len; i++)
      n += a[i];
    for (int i = 0; i < len - 1; i++) {
      int j = 1;
      // status keeps a bit for each earlier position whose width was 1; with parity 0, when it is
      // zero, a further binomial term is subtracted.
      status =  ((1 << i) | status);
      while (j < a[i]) {
        int bt = binomial(n - j - 1, len - i - 2);
        if (parity == 0 && status == 0)
          if (n - j - (len - i - 1) >= len - i - 1)
            bt -= binomial(n - j - (len - i), len - i - 2);
        if (len - i - 1 > 1) {
          int s = 0;
          for (int bk = n - j - (len - i - 2); bk > m; bk--)
            s += binomial(n - j - bk - 1, len - i - 3);
          bt -= s * (len - 1 - i);
        }
        else if (n - j > m)
          bt--;
        result += bt;
        j++;
        status = (~(1 << i) & status);
      }
      n -= j;
    }
    return result;
  }

  /**
   * Computes C(m, n) by multiplying m downward and dividing by 1, 2, ... as it goes to keep values
   * small; e.g. C(5, 2): 5/1 = 5, then 5*4/2 = 10.
   */
  private int binomial(int m, int n) {
    int a, b;
    if (m - n > n) {
      a = n;
      b = m - n;
    }
    else {
      a = m - n;
      b = n;
    }
    int  s = 1;
    int  j = 1;
    for (int i = m; i > b; i--) {
      s *= i;
      if (j <= a) {
        s /= j;
        j++;
      }
    }
    for (; j <= a; j++)
      s /= j;
    return s;
  }

  private final int decodeGroup(int[] src, int offset, boolean order,
                                int[] scaled, int[] digits, int[] remainders) {
    int n = 0;
    for (int i = 0; i < 3; i++) {
      // Each of the three runs is scaled to 13 modules of the group total n; with order false the
      // runs are read in reverse.
      scaled[i] = src[offset + (order ? i : 2 - i)] * 13;
      n += src[offset + i];
    }

    boolean invalid = false;
    for (int i = 0; i < 3; i++)
      digits[i] = scaled[i];

    // digits[] ends up holding the digits, remainders[] the remainders
    for (int i = 0; i < 3; i++) {
      int digit = digits[i] / n;
      int rem = digits[i] % n;
      // Digits round up when the remainder exceeds half of n or the quotient is 0, and the signed
      // remainder is carried into the next digit; e.g. runs 3, 8, 2 give digits 3, 8, 2 and symbol
      // 382, index 0.
      if (digit == 0 || rem > n / 2) {
        digit++;
        rem -= n;
      }

      // Caps keep the first digit at 3 and the second at 8 by carrying the excess module onward; a
      // third digit of 10 or 1 moves one module to or from the second digit.
      if (i == 0) {
        if (digit >= 5) {
          invalid = true;
          break;
        }
        else if (digit == 4) {
          digit = 3;
          rem += n;
        }
      }
      else if (i == 1) {
        if (digit >= 10) {
          invalid = true;
          break;
        }
        else if (digit == 9) {
          digit = 8;
          rem += n;
        }
      }
      else {
        if (digit >= 11)
          invalid = true;
        else if (digit == 10) {
          digit = 9;
          digits[1]++;
        }
        else if (digit == 1) {
          digit = 2;
          digits[1]--;
        }
      }

      remainders[i] = rem;
      if (i < 2)
        digits[i + 1] += rem;
      digits[i] = digit;
    }

    if (!invalid) {
      int symbol = 0;
      for (int i = 0; i < 3; i++)
        symbol = digits[i] + symbol * 10;

      int outcome = -1;
      Object ob = symbolIndex.get(new Integer(symbol));
      if (ob != null)
        outcome = ((Integer) ob).intValue();

      return outcome;
    }

    return -1;
  }

  @Override
  String formatText(String text) {
    StringBuffer result = new StringBuffer();

    // Text shorter than 13 digits is left-padded with zeros.
    int offset = 13 - text.length();
    for (int i = 0; i < offset; i++)
      result.append('0');
    result.append(text);

    int check = 0;
    // Digits at even positions count triple, the others once, and the check digit brings the total
    // to a multiple of 10; e.g. "0000000000001" gives total 3 and check digit 7.
    for (int i = 0; i < 13; i++) {
      int digit = result.charAt(i) - 48;
      if ((i % 2) == 0)
        digit *= 3;
      check += digit;
    }
    check = check % 10;
    if (check != 0)
      check = 10 - check;

    result.append((char) (48 + check));

    return new String(result);
  }

}
