/*
 * Models one straight edge of a bar pattern at one of four directions (90, 180, 270 or 360), built
 * from scan rectangles whose leading or trailing side lies on the edge. addRectangle adds each
 * side point to running least-squares sums, fits tests a candidate rectangle against them, and
 * fitLine turns the sums into a gradient, an intercept and an endpoint line, dropping outliers as
 * it goes. For 90 and 270 the line gives x from y; for 180 and 360 it gives y from x. Once a line
 * exists, isContinuation judges whether another edge lies parallel and beyond this one. trace then
 * either hands the line to its LineGroup or lengthens it by probing runs across the line past each
 * end.
 */
package lorvitra.bars;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

class BarEdge {
   private final static boolean debugMode = false;

   /**
    * Only MODE_SECOND changes the shift in the copying constructor; every other value gets the
    * larger shift.
    */
   final static int MODE_NONE = 0, MODE_FIRST = 1, MODE_SECOND = 2, MODE_THIRD = 3;

   /**
    * Sum of each kept rectangle's extent across the edge: width for 90/270, height otherwise.
    * getWidth divides it by the rectangle count.
    */
   private int totalWidth;
   private int bandIndex; // index of the band
   int rank;
   /**
    * The switches handle 90, 180, 270 and 360. The 90/270 edges are fitted as x from y, the others
    * as y from x.
    */
   private int direction; // edge can only exist at four angles
   private boolean forward; // true for a start edge
   /**
    * spacing is an expected gap between paired edges, measured in widths; zero on either edge
    * skips that test in isContinuation. intercept is the line's offset on the free axis: x for
    * 90/270, y otherwise.
    */
   private double spacing,
   intercept;
   private boolean fitted; // true once fitLine has succeeded
   private double gradient; // determined by fitLine. default is 0 ie horizontal
   private int nominalWidth; // expected number of runs past the edge
   private int fixedWidth; // -1 until fixed
   /**
    * Kept in step with the sums and totalWidth: addRectangle adds to all of them and fitLine
    * removes from all of them.
    */
   private ArrayList rectangles; // rectangles we have already collected
   /**
    * Filled on the first getUnion call and reused after that.
    */
   private Rectangle union; // union of all rectangles
   private BarNode line;

   boolean done;
   /**
    * Least-squares sums over the edge points, with hz as the x value and vt as the y value.
    */
   private double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0, sumYY = 0;

   /**
    * Passed as both thresholds to traceRuns. isContinuation compares it between edges and treats
    * 128 specially.
    */
   private int bwBound;
   /**
    * Running total and count for addSample/getMean.
    */
   private int sum = 0;
   private int samples = 0;
   private LineGroup group;
   /**
    * Created on the first addNeighbour call; reset drops it again.
    */
   private ArrayList neighbours = null;
   private BarImageConfig config;


   /**
    * Integer mean, so samples 3, 4 and 6 give 13 / 3 = 4. With no samples the result is 0 rather
    * than a division by zero.
    */
   int getMean() {
      if (samples == 0)
         return 0;
      return sum / samples;
   }


   void addSample(int i) {
      sum += i;
      samples++;
   }


   /**
    * Every field that addRectangle reads (direction, forward, the list and totalWidth) is set
    * before the first rectangle is added at the end.
    */
   BarEdge(int direction, int bandIndex, Rectangle r, boolean forward, double spacing,
      int nominalWidth, int bwBound)
   {
      this.bandIndex = bandIndex;
      this.direction = direction;
      this.forward = forward;
      this.spacing = spacing;
      this.nominalWidth = nominalWidth;
      this.bwBound = bwBound;
      done = false;
      fitted = false;
      rectangles = new ArrayList();
      totalWidth = 0;
      fixedWidth = -1;
      addRectangle(r);
   } // constructor


   BarEdge(int direction, int bandIndex, Rectangle r, boolean forward, double spacing,
      int nominalWidth, int bwBound, BarImageConfig config)
   {
      this(direction, bandIndex, r, forward, spacing, nominalWidth, bwBound);
      this.config = config;
   } // constructor


   // copy of an edge shifted sideways in proportion to its width
   BarEdge(int mode, BarEdge edge) {
      double x1 = 0, y1 = 0;
      direction = edge.direction;
      forward = false;
      int boundShift = mode == MODE_SECOND ? 20 : 47;
      double delta = edge.fixedWidth * boundShift / 11;
      // Splits delta so that |x1| + |y1| = delta. With gradient 0 the whole shift goes across the
      // edge. A 90 edge with gradient 1 and delta 20 moves by (10, -10).
      switch (direction) {
         case 90:
            x1 = delta / (1 + Math.abs(edge.gradient));
            y1 = delta - x1;
            if (edge.gradient > 0)
               y1 = -y1;
            break;
         case 180:
            y1 = delta / (1 + Math.abs(edge.gradient));
            x1 = delta - y1;
            if (edge.gradient > 0)
               x1 = -x1;
            break;
         case 270:
            x1 = delta / (1 + Math.abs(edge.gradient));
            y1 = delta - x1;
            x1 = -x1;
            if (edge.gradient < 0)
               y1 = -y1;
            break;
         // A 360 edge moves toward smaller y, with the sideways part's sign following the
         // gradient.
         case 360:
            x1 = delta / (1 + Math.abs(edge.gradient));
            y1 = -x1;
            x1 = delta - x1;
            if (edge.gradient < 0)
               x1 = -x1;
            break;
      } // switch
      // The copy keeps the source line's length and slope; only direction, forward and line are
      // carried over.
      line = new BarNode(edge.line.getX1() + x1, edge.line.getY1() + y1,
         edge.line.getX2() + x1, edge.line.getY2() + y1);
      fitted = false;
   } // constructor


   /**
    * Takes only the width and the given line. done is true, so trace returns at once for this
    * edge.
    */
   BarEdge(BarEdge edge, BarNode line, int bwBound) {
      forward = false;
      this.line = line;
      fixedWidth = edge.getWidth();
      done = true;
      fitted = false;
      this.bwBound = bwBound;
   } // constructor


   BarEdge(BarNode line, int bwBound) {
      this.line = line;
      this.bwBound = bwBound;
   } // constructor


   /**
    * Freezes the current average width, so getWidth no longer follows rectangles added or removed
    * later. isNear and trace read fixedWidth directly, so this must run before them.
    */
   void fixWidth() {
      fixedWidth = getWidth();
   } // fixWidth


   /**
    * The neighbour list is emptied before being dropped, so any caller still holding it from
    * getNeighbours sees it empty. The sums and totalWidth are left as they are.
    */
   void reset() {
      rectangles.clear();
      if (neighbours != null) {
         neighbours.clear();
         neighbours = null;
      }
   } // reset


   int getBwBound() {
      return bwBound;
   } // getBwBound


   int getDirection() {
      return direction;
   } // getDirection


   int getBandIndex() {
      return bandIndex;
   } // getBandIndex


   /**
    * Returns the live list. Changes made through it bypass the sums and totalWidth.
    */
   ArrayList getRectangles() {
      return rectangles;
   } // getRectangles


   /**
    * Needs at least one rectangle, or get(0) throws. Rectangle.union returns a new object, so the
    * stored rectangles are not altered. The result stays cached from the first call.
    */
   Rectangle getUnion() {
      if (union == null) {
         union = (Rectangle)rectangles.get(0);
         Iterator iter = rectangles.iterator();
         while (iter.hasNext())
            union = union.union((Rectangle)iter.next());
      }
      return union;
   } // getUnion


   BarNode getLine() {
      return line;
   } // getLine


   BarPoint getStart() {
      return line.getStart();
   } // getStart


   BarPoint getEnd() {
      return line.getEnd();
   } // getEnd


   Rectangle getBounds() {
      return line.getBounds();
   } // getBounds


   void setGroup(LineGroup group) {
      this.group = group;
   } // setGroup


   LineGroup getGroup() {
      return group;
   } // getGroup


   @Override
   public String toString() {
      // The gradient is printed times 100 and truncated, so 0.257 shows as 25.
      String s = (forward ? "startEdge" : "endEdge") + " >> " + "  direction="
         + direction + "  gradient=" + (int)(gradient * 100) + "  intercept="
         + (int)intercept;
      if (line != null)
         s += "  line=(" + (int)line.getX1() + " , " + (int)line.getY1() + " )  ("
            + (int)line.getX2() + " , " + (int)line.getY2() + " )";
      s += "  bwBound = " + bwBound + (rectangles == null ? "" : "  scans="
         + rectangles.size());
      if (group != null)
         s += "\r\n" + group;
      return s;
   } // toString


   void addRectangle(Rectangle r) {
      /* skip a rectangle at the same position as the last one */
      if (rectangles.size() > 0) {
         Rectangle r2 = (Rectangle)rectangles.get(rectangles.size() - 1);
         if (r2.x == r.x && r2.y == r.y)
            return;
      }

      // Adds the extent across the edge. A 90/270 edge runs up and down, so its rectangles' widths
      // measure the bar.
      totalWidth += direction == 90 || direction == 270 ? r.width : r.height;

      int hz = 0, vt = 0;
      // Picks the side of the rectangle that lies on the edge. For 90 that is the left side when
      // forward and the right side otherwise; 270 is the reverse. For 180 it is the top when
      // forward and the bottom otherwise; 360 is the reverse.
      switch (direction) {
         case 90:
            hz = r.x;
            if (!forward)
               hz += r.width - 1;
            vt = r.y;
            break;
         case 180:
            hz = r.x;
            vt = r.y;
            if (!forward)
               vt += r.height - 1;
            break;
         case 270:
            hz = r.x;
            if (forward)
               hz += r.width - 1;
            vt = r.y;
            break;
         case 360:
            hz = r.x;
            vt = r.y;
            if (forward)
               vt += r.height - 1;
            break;
      } // switch

      // fits and fitLine read only these sums, so every point added here must be subtracted the
      // same way when it is removed.
      sumX += hz;
      sumY += vt;
      sumXY += hz * vt;
      sumXX += hz * hz;
      sumYY += vt * vt;

      rectangles.add(r);
   } // addRectangle


   /**
    * Averages the extents until the width is fixed. Widths 5, 6 and 8 give 19 / 3 = 6.
    */
   int getWidth() {
      int m = rectangles.size();
      if (m == 0)
         return 0;
      return fixedWidth == -1 ? totalWidth / m : fixedWidth;
   } // getWidth


   /**
    * Rejects a rectangle that sits too far along the edge from the last one. With one rectangle it
    * compares against that rectangle; with more it tests the candidate's edge side against a line
    * fitted from the current sums.
    */
   boolean fits(Rectangle r, boolean fussy) {
      final boolean axialFlag = direction == 90 || direction == 270 ? true : false;
      Rectangle lastR = (Rectangle)rectangles.get(rectangles.size() - 1);
      // With width 12, fussy allows 12 / 6 = 2 pixels and non-fussy allows 12 / 2 = 6.
      final int WIDTH_FACTOR = fussy ? 6 : 2; // maximum difference

      if (axialFlag ? Math.abs(r.y - lastR.y) > getWidth() / WIDTH_FACTOR : Math.abs(r.x
         - lastR.x) > getWidth() / WIDTH_FACTOR)
         return false;
      final int M = rectangles.size();
      // A single point gives no line. Non-fussy only needs the two rectangles to overlap across
      // the edge; fussy needs their position and extent to differ by less than width / 6.
      if (M == 1) {
         if (!fussy)
            return axialFlag ? r.x + r.width - 1 >= lastR.x
               && r.x <= lastR.x + lastR.width - 1 : r.y + r.height - 1 >= lastR.y
               && r.y <= lastR.y + lastR.height - 1;
         return axialFlag ? Math.abs(r.x - lastR.x) < getWidth() / WIDTH_FACTOR
            && Math.abs(r.width - lastR.width) < getWidth() / WIDTH_FACTOR : Math.abs(r.y
            - lastR.y) < getWidth() / WIDTH_FACTOR
            && Math.abs(r.height - lastR.height) < getWidth() / WIDTH_FACTOR;
      }

      // Same least-squares formulas as fitLine, but the gradient field is left untouched.
      double mt = M * sumXY - sumX * sumY;
      double c1 = 0, c2 = 0;
      if (axialFlag) {
         c1 = M * sumYY - sumY * sumY;
         c2 = sumYY * sumX - sumXY * sumY;
      }
      else {
         c1 = M * sumXX - sumX * sumX;
         c2 = sumXX * sumY - sumXY * sumX;
      }
      final double grad = mt / c1;
      final double intcpt = c2 / c1;

      // Compares the same side that addRectangle would record for this direction and forward flag.
      if (axialFlag) {
         final double z = grad * r.y + intcpt;
         if (direction == 90 && forward || direction == 270 && !forward)
            return Math.abs(r.x - z) < getWidth() / WIDTH_FACTOR;
         return Math.abs(r.x + r.width - 1 - z) < getWidth() / WIDTH_FACTOR;
      }
      final double z = grad * r.x + intcpt;
      if (direction == 180 && forward || direction == 360 && !forward)
         return Math.abs(r.y - z) < getWidth() / WIDTH_FACTOR;
      return Math.abs(r.y + r.height - 1 - z) < getWidth() / WIDTH_FACTOR;
   } // fits


   // is line specified within about one module of this edge's head?
   boolean isWithin(int scanLine) {
      final boolean axialFlag = direction == 90 || direction == 270 ? true : false;
      Rectangle lastR = (Rectangle)rectangles.get(rectangles.size() - 1);
      // Measures along the edge (y for 90/270, x otherwise) from the newest rectangle. It needs at
      // least one rectangle.
      return Math.abs((axialFlag ? lastR.y : lastR.x) - scanLine) < getWidth();
   } // isWithin


   // moves line by amount specified
   void offset(int dx, int dy) {
      // Moves intercept with the line, because trace and isContinuation rebuild points from
      // gradient and intercept rather than from the BarNode.
      getLine().translate(dx, dy);
      if (direction == 90 || direction == 270)
         intercept += dx;
      else
         intercept += dy;
   } // offset


   /**
    * Fits the collected edge points by least squares, then repeatedly drops the point furthest
    * from the line until every residual is within a quarter of the width. Returns false once fewer
    * than MIN_POINTS remain (8 for Patch codes, else 3). A true result is cached, so later calls do
    * nothing.
    */
   final boolean fitLine(int format) {
      if (fitted)
         return true;
      final int MIN_POINTS = format == BarCode.PATCH ? 8 : 3;

      // Only the pair along the fitted axis is filled: y bounds for 90/270, x bounds otherwise.
      int minX, minY, maxX, maxY;

      for (;;) {
         final int M = rectangles.size();
         if (M < MIN_POINTS)
            return false;

         // Refitted on every pass from the sums, which the removal below has already reduced.
         double mt = M * sumXY - sumX * sumY;
         double c1 = 0, c2 = 0;
         if (direction == 90 || direction == 270) {
            c1 = M * sumYY - sumY * sumY;
            c2 = sumYY * sumX - sumXY * sumY;
         }
         else {
            c1 = M * sumXX - sumX * sumX;
            c2 = sumXX * sumY - sumXY * sumX;
         }
         gradient = mt / c1;
         intercept = c2 / c1;

         /* now discard any outliers from that */
         double worstResidual = 0, residual = 0;
         int worstIndex = -1;
         int worstHz = -1, worstVt = -1, worstWidth = -1;

         minX = Integer.MAX_VALUE;
         minY = Integer.MAX_VALUE;
         maxX = -Integer.MAX_VALUE;
         maxY = -Integer.MAX_VALUE;

         for (int i = 0; i < M; i++) {
            int hz = 0, vt = 0;
            int width = 0;
            Rectangle r = (Rectangle)rectangles.get(i);
            switch (direction) {
               case 90:
                  hz = r.x;
                  width = r.width;
                  if (!forward)
                     hz += width - 1;
                  vt = r.y;
                  residual = hz - gradient * vt - intercept;
                  if (vt < minY)
                     minY = vt;
                  if (vt > maxY)
                     maxY = vt;
                  break;
               case 180:
                  hz = r.x;
                  vt = r.y;
                  width = r.height;
                  if (!forward)
                     vt += width - 1;
                  residual = vt - gradient * hz - intercept;
                  if (hz < minX)
                     minX = hz;
                  if (hz > maxX)
                     maxX = hz;
                  break;
               case 270:
                  hz = r.x;
                  width = r.width;
                  if (forward)
                     hz += width - 1;
                  vt = r.y;
                  residual = hz - gradient * vt - intercept;
                  if (vt < minY)
                     minY = vt;
                  if (vt > maxY)
                     maxY = vt;
                  break;
               case 360:
                  hz = r.x;
                  vt = r.y;
                  width = r.height;
                  if (forward)
                     vt += width - 1;
                  residual = vt - gradient * hz - intercept;
                  if (hz < minX)
                     minX = hz;
                  if (hz > maxX)
                     maxX = hz;
                  break;
            } // switch
            // worstResidual starts at 0 and the limit below is never negative, so a pass whose
            // residuals are all 0 breaks out. The index -1 is therefore never removed.
            if (Math.abs(residual) > worstResidual) {
               worstResidual = Math.abs(residual);
               worstIndex = i;
               worstHz = hz;
               worstVt = vt;
               worstWidth = width;
            }
         } // for (
         // getWidth shrinks along with totalWidth. At width 10 the limit is 10 / 4 = 2, so any
         // point more than 2 pixels off is dropped and the fit repeats.
         if (worstResidual > getWidth() / 4) {
            rectangles.remove(worstIndex);
            // These are the same values addRectangle summed, so the sums keep matching the
            // remaining rectangles.
            sumX -= worstHz;
            sumY -= worstVt;
            sumXY -= worstHz * worstVt;
            sumXX -= worstHz * worstHz;
            sumYY -= worstVt * worstVt;
            totalWidth -= worstWidth;
         }
         else
            break;
      } // for (;;)

      // The endpoints span only the range of kept points along the axis, with the free coordinate
      // taken from the line.
      if (direction == 90 || direction == 270)
         line = new BarNode(minY * gradient + intercept, minY, maxY * gradient
            + intercept, maxY);
      else
         line = new BarNode(minX, minX * gradient + intercept, maxX, maxX * gradient
            + intercept);

      fitted = true;
      return true;
   } // fitLine


   double getGradient() {
      return gradient;
   } // getGradient


   double getIntercept() {
      return intercept;
   } // getIntercept


   /**
    * Tests whether the given edge lies beyond this one in the direction of travel and matches it.
    * flag 1 requires equal bwBound values other than 128, flag 2 requires different ones, and any
    * other flag skips both tests.
    */
   boolean isContinuation(BarEdge edge, int format, int flag,
      BarImageConfig config)
   {
      if (direction != edge.getDirection())
         return false;
      int bd = edge.getBwBound();
      if (flag == 1) {
         if (bwBound != bd)
            return false;
         if (bwBound == 128)
            return false;
      }
      else if (flag == 2) {
         if (bwBound == bd)
            return false;
      }

      // Midpoints of both lines. The other edge must lie on the far side: larger x for 90, smaller
      // x for 270, larger y for 180, and smaller y for 360.
      double mx1 = (getStart().getX() + getEnd().getX()) / 2;
      double my1 = (getStart().getY() + getEnd().getY()) / 2;
      double mx2 = (edge.getStart().getX() + edge.getEnd().getX()) / 2;
      double my2 = (edge.getStart().getY() + edge.getEnd().getY()) / 2;

      if (direction == 90) {
         if (mx1 >= mx2)
            return false;
      }
      else if (direction == 270) {
         if (mx1 <= mx2)
            return false;
      }
      else if (direction == 180) {
         if (my1 >= my2)
            return false;
      }
      else if (my1 <= my2)
         return false;
      final boolean postal = format == BarCode.POSTNET || format == BarCode.PLANET
         || format == BarCode.RM4SCC || format == BarCode.AUSTRALIAPOST
         || format == BarCode.INTELLIGENTMAIL;

      int boundsLow, boundsHigh;
      boundsLow = edge.getWidth();
      // With an edge width of 10, a postal width must be 8 to 11 and any other 6 to 20. Integer
      // division truncates each bound.
      if (postal) {
         boundsLow *= 8;
         boundsLow /= 10;
         boundsHigh = edge.getWidth();
         boundsHigh *= 11;
         boundsHigh /= 10;
      }
      else {
         boundsLow *= 2;
         boundsLow /= 3;
         boundsHigh = edge.getWidth() * 2;
      }
      if (getWidth() < boundsLow || getWidth() > boundsHigh)
         return false;
      // Non-postal edges must be nearly parallel, with gradients at most 0.3 apart.
      if (!postal && Math.abs(getGradient() - edge.getGradient()) > 0.3)
         return false;
      // spc is the gap between the two lines measured on the free axis at this edge's start. With
      // width 10 and spacing 5 the expected gap is 50, and anything within 40 of it passes.
      if (spacing != 0 && edge.spacing != 0) {
         double spc;
         if (direction != 90 && direction != 270)
            spc = getGradient() * getStart().getX() + getIntercept() - edge.getGradient()
               * getStart().getX() - edge.getIntercept();
         else
            spc = getGradient() * getStart().getY() + getIntercept() - edge.getGradient()
               * getStart().getY() - edge.getIntercept();
         spc = Math.abs(spc);
         if (Math.abs(spc - getWidth() * spacing) > 4 * getWidth())
            return false;
         if (Math.abs(spc - edge.getWidth() * edge.spacing) > 4 * edge.getWidth())
            return false;
      }

      // Both edges must be grouped for the group test to apply; if either is ungrouped, the test
      // is skipped.
      if (getGroup() != null && edge.getGroup() != null) {
         LineGroup g1 = getGroup(), g2 = edge.getGroup();
         if (g1 == null || g2 == null)
            return false;
         if (!g1.isCompatible(g2))
            return false;
      }

      // Postal codes need midpoints at least 65 apart in the direction, a sideways slope of at most
      // 0.175, and a span that fits the format. For 21 and 25 the count span * 17 / xDim / 2 - 1
      // must be near one of the listed values; span 128 with xDim 17 gives 63. For the others span
      // must lie in [ll * xDim / 5, hl * xDim / 4], e.g. 110 to 200 for 20 with xDim 10.
      if (postal) {
         int span;
         double d = 0;
         if (direction != 90 && direction != 270) {
            span = (int)Math.abs(my2 - my1);
            if (Math.abs(my2 - my1) < 65)
               return false;
            d = (mx2 - mx1) / (my2 - my1);
         }
         else {
            span = (int)Math.abs(mx2 - mx1);
            if (Math.abs(mx2 - mx1) < 65)
               return false;
            d = (my2 - my1) / (mx2 - mx1);
         }
         if (Math.abs(d) > 0.175)
            return false;

         final int xDim = (getWidth() + edge.getWidth()) / 2;
         int ll = 0, hl = 1000;
         switch (format) {
            case BarCode.POSTNET: {
               int nmod = span * 17 / xDim / 2 - 1;
               if (Math.abs(nmod - 63) >= 6 && Math.abs(nmod - 103) >= 10
                  && Math.abs(nmod - 123) >= 12)
                  return false;
               return true;
            }
            case BarCode.PLANET:
               ll = 55;
               hl = 80;
               break;
            case BarCode.RM4SCC:
               ll = 30;
               hl = 47;
               break;
            case BarCode.AUSTRALIAPOST: {
               int nmod = span * 17 / xDim / 2 - 1;
               if (Math.abs(nmod - 73) >= 3 && Math.abs(nmod - 103) >= 5
                  && Math.abs(nmod - 133) >= 6)
                  return false;
               return true;
            }
            case BarCode.INTELLIGENTMAIL:
               ll = 58;
               hl = 72;
               break;
         } // switch

         ll *= xDim;
         ll /= 5;
         hl *= xDim;
         hl /= 4;
         if (span < ll || span > hl)
            return false;
         return true;
      }

      // Projects this edge's midpoint onto the other line, using this edge's gradient as the other
      // line's normal. When the gradients are equal, this gives the exact foot of the
      // perpendicular.
      double xPoint, yPoint;
      if (direction != 90 && direction != 270) {
         xPoint = ((getStart().getX() + getEnd().getX()) / 2 + getGradient()
            * (getStart().getY() + getEnd().getY()) / 2 - getGradient() * edge.getIntercept())
            / (1 + getGradient() * edge.getGradient());
         yPoint = xPoint * edge.getGradient() + edge.getIntercept();
      }
      else {
         yPoint = ((getStart().getY() + getEnd().getY()) / 2 + getGradient()
            * (getStart().getX() + getEnd().getX()) / 2 - getGradient()
            * edge.getIntercept()) / (1 + getGradient() * edge.getGradient());
         xPoint = yPoint * edge.getGradient() + edge.getIntercept();
      }

      // Accepts a foot inside the other edge's segment, or one within a width of its length from
      // either end. With length 100 and width 8, a foot 105 from the start passes because 105 -
      // 100 is less than 8.
      double dst = edge.getStart().distanceTo(edge.getEnd());
      double dst2 = edge.getStart().distanceTo(xPoint, yPoint);
      double dst3 = edge.getEnd().distanceTo(xPoint, yPoint);
      boolean res = true;
      if (dst2 < dst && dst3 < dst)
         ;
      else if (Math.abs(dst2 - dst) < getWidth() || Math.abs(dst3 - dst) < getWidth())
         ;
      else
         res = false;
      return res;
   } // isContinuation


   final void addNeighbour(BarEdge edge) {
      if (neighbours == null)
         neighbours = new ArrayList();
      neighbours.add(edge);
   } // addNeighbour


   void clearNeighbours() {
      if (neighbours != null)
         neighbours.clear();
   } // clearNeighbours


   ArrayList getNeighbours() {
      return neighbours;
   } // getNeighbours


   /**
    * delta is a quarter of fixedWidth, e.g. 2.5 for width 10. While fixedWidth is still -1 the
    * delta is negative, so none of the endpoint comparisons can pass.
    */
   boolean isNear(BarEdge e2) {
      if (this == e2)
         return true;
      final double delta = fixedWidth / 4.0;
      if (Math.abs(line.getStart().getX() - e2.line.getStart().getX()) < delta
         && Math.abs(line.getStart().getY() - e2.line.getStart().getY()) < delta
         && Math.abs(line.getEnd().getX() - e2.line.getEnd().getX()) < delta
         && Math.abs(line.getEnd().getY() - e2.line.getEnd().getY()) < delta)
         return true;
      /* can the end of either be extremely close to the other? */
      double d1 = line.distanceTo(e2.line.getStart());
      double d2 = line.distanceTo(e2.line.getEnd());
      double d3 = e2.line.distanceTo(line.getStart());
      double d4 = e2.line.distanceTo(line.getEnd());
      return Math.min(Math.min(d1, d2), Math.min(d3, d4)) < delta;
   } // isNear


   /**
    * (x2, y2) is a half-probe of about fixedWidth pixels, turned across the edge for each
    * direction and reversed for end edges. wd is fixedWidth / (1 + gradient²), truncated:
    * fixedWidth 10 with gradient 0.5 gives x2 = 8 and y2 = 4.
    */
   void trace(BarReader reader, int[] runs, boolean fussy, BarImageConfig config) {
      if (done)
         return;
      final int GAP_FACTOR = fussy ? 6 : 2;
      final double rt = Math.sqrt(gradient * gradient + 1);
      double a1 = gradient / rt, a2 = 1 / rt;
      int x2 = (int)(fixedWidth * a2 * a2), y2 = (int)(fixedWidth * a2 * a1);
      final int wd = x2;
      boolean normal = true;
      switch (direction) {
         case 90:
            y2 = -y2;
            break;
         case 180:
            normal = false;
            int ad = x2;
            x2 = -y2;
            y2 = ad;
            break;
         case 270:
            x2 = -x2;
            break;
         case 360:
            normal = false;
            int at = x2;
            x2 = y2;
            y2 = -at;
            break;
      } // switch
      if (!forward) {
         x2 = -x2;
         y2 = -y2;
      }

      // A grouped edge does no scanning. The line and the negated offset, doubled for end edges,
      // go to the group, and the edge is marked done.
      final LineGroup group = getGroup();
      if (group != null) {
         if (!forward) {
            x2 *= 2;
            y2 *= 2;
         }
         group.addLine(line, -x2, -y2);
         done = true;
         return;
      }
      final int hzFrom, hzTo;
      // normal is true for 90/270, where positions are walked along y and x comes from the line.
      if (normal) {
         hzFrom = (int)line.getStart().getY();
         hzTo = (int)line.getEnd().getY();
      }
      else {
         hzFrom = (int)line.getStart().getX();
         hzTo = (int)line.getEnd().getX();
      }
      // nominalWidth must be at least 3, or this array size is negative.
      final double[] pattern = new double[nominalWidth - 3];
      int occurs = 0;
      for (int j = 0; j < nominalWidth - 3; j++) {
         pattern[j] = 0;
      }
      // First pass: probe every position along the current line and accumulate the runs that
      // follow the edge into pattern, counting the probes that pass.
      for (int hz = hzFrom; hz <= hzTo; hz++) {
         int hz2 = 0, vt1 = 0;
         if (normal) {
            hz2 = hz;
            vt1 = (int)(gradient * hz2 + intercept);
         }
         else {
            vt1 = hz;
            hz2 = (int)(gradient * vt1 + intercept);
         }
         final int count = reader.traceRuns(vt1 - x2, hz2 - y2, vt1 + x2, hz2 + y2, runs,
            bwBound, bwBound);
         final boolean flag = checkRun(-1, pattern, count, runs, wd, config);
         if (flag)
            occurs++;
      }
      // Turns the totals into averages. If no probe passed, occurs stays 0 and the later checkRun
      // calls only make the structural checks.
      if (occurs > 0) {
         for (int i = 0; i < nominalWidth - 3; i++)
            pattern[i] /= occurs;
      }
      ScanTrack st = new ScanTrack(hzFrom, false);

      // Walks below the start until the gap since the last confirmed hit exceeds wd / GAP_FACTOR.
      // For example, wd 8 when not fussy ends the walk after more than 4 misses.
      for (int hz = hzFrom;; hz--) {
         int hz2 = 0, vt1 = 0;
         if (normal) {
            hz2 = hz;
            vt1 = (int)(gradient * hz2 + intercept);
         }
         else {
            vt1 = hz;
            hz2 = (int)(gradient * vt1 + intercept);
         }
         int count = reader.traceRuns(vt1 - x2, hz2 - y2, vt1 + x2, hz2 + y2, runs,
            bwBound, bwBound);
         if (checkRun(occurs, pattern, count, runs, wd, config))
            st.advance(hz);
         else if (st.current() - hz > wd / GAP_FACTOR) {
            // The start moves only if the walk confirmed positions beyond it.
            if (st.current() < hzFrom) {
               if (normal) {
                  line.setStartX(gradient * st.current() + intercept);
                  line.setStartY(st.current());
               }
               else {
                  line.setStartY(gradient * st.current() + intercept);
                  line.setStartX(st.current());
               }
            }
            // The end is scanned only after the start walk has finished, and the method returns
            // from inside it. This is the only exit once scanning begins.
            final ScanTrack st2 = new ScanTrack(hzTo, true);
            for (int hx = hzTo;; hx++) {
               int hx2 = 0, vt_2 = 0;
               if (normal) {
                  hx2 = hx;
                  vt_2 = (int)(gradient * hx2 + intercept);
               }
               else {
                  vt_2 = hx;
                  hx2 = (int)(gradient * vt_2 + intercept);
               }
               count = reader.traceRuns(vt_2 - x2, hx2 - y2, vt_2 + x2, hx2 + y2, runs,
                  bwBound, bwBound);
               if (checkRun(occurs, pattern, count, runs, wd, config))
                  st2.advance(hx);
               else if (hx - st2.current() > wd / GAP_FACTOR) {
                  if (st2.current() > hzTo) {
                     if (normal) {
                        line.setEndX(gradient * st2.current() + intercept);
                        line.setEndY(st2.current());
                     }
                     else {
                        line.setEndY(gradient * st2.current() + intercept);
                        line.setEndX(st2.current());
                     }
                  }
                  done = true;
                  return;
               }
            } // for
         } // else if
      } // for
   } // trace


   /**
    * Walks the runs until their total reaches three quarters of wd. That run must have an odd
    * index and be at least wd / 2, and between nominalWidth - 2 and nominalWidth + 2 runs must
    * follow it. Flag 0 stops there. A negative flag adds the next nominalWidth - 3 runs into
    * pattern; a positive flag compares them with pattern instead.
    */
   private final boolean checkRun(int flag, double[] pattern, int count, int[] runs,
      int wd, BarImageConfig config)
   {
      // Finds the run where the running total first reaches wd * 3 / 4; with wd 8 that is 6
      // pixels.
      int i = 0, total = 0;
      for (i = 0; i < count; i++) {
         total += runs[i];
         if (total >= wd * 3 / 4)
            break;
      }
      if (i == count)
         return false;
      if (i % 2 == 0)
         return false;
      if (runs[i] < wd / 2)
         return false;
      // Requiring at least nominalWidth - 2 following runs guarantees that runs i + 1 to i +
      // nominalWidth - 3, read below, exist.
      int following = count - i - 1;
      if (following < nominalWidth - 2 || following > nominalWidth + 2)
         return false;
      if (flag == 0)
         return true;
      // A run fails only if it is more than 2 away from half the average and also below half or
      // above double the average. An average of 10 therefore accepts runs from 3 to 20.
      if (flag > 0) {
         boolean res = true;
         for (int j = 0; j < nominalWidth - 3; j++) {
            if (Math.abs(runs[j + i + 1] - pattern[j] / 2) > 2) {
               if (runs[j + i + 1] < pattern[j] / 2)
                  res = false;
               else if (runs[j + i + 1] > pattern[j] * 2)
                  res = false;
            }
         }
         return res;
      }
      // Adds the nominalWidth - 3 runs that follow run i into pattern, one slot each.
      for (int j = i + 1; j < i + nominalWidth - 2; j++) {
         pattern[j - i - 1] += runs[j];
      }
      return true;
   } // checkRun


   // encapsulates correct scan track
   class ScanTrack {
      /**
       * low is true for an upward walk. c2 and c3 are the last two accepted positions, and c1 is
       * the one before them.
       */
      private boolean low;
      private int c1, c2, c3;


      /**
       * Starts one step behind i, so current() returns i - 1 or i + 1 until a real hit arrives.
       * The callers' comparisons with hzTo and hzFrom therefore fail until then.
       */
      ScanTrack(int i, boolean isTop) {
         if (isTop) {
            c1 = i - 3;
            c2 = i - 2;
            c3 = i - 1;
         }
         else {
            c1 = i + 3;
            c2 = i + 2;
            c3 = i + 1;
         }
         low = isTop;
      } // constructor


      /**
       * An upward walk accepting 100, 101 and then 104 keeps c2 at 101 and c3 at 104. A further
       * hit at 105 moves c2 to 104, since it follows c3.
       */
      void advance(int i) {
         if (low) {
            if (i == c3 + 1 || c3 == c2 + 1) {
               c1 = c2;
               c2 = c3;
            }
            c3 = i;
         }
         else {
            if (i == c3 - 1 || c3 == c2 - 1) {
               c1 = c2;
               c2 = c3;
            }
            c3 = i;
         }
      } // advance


      /**
       * A lone hit after a gap is not trusted: c3 is returned only if it directly follows c2. In
       * the example above, current() gives 101 until 105 arrives.
       */
      int current() {
         if (low) {
            if (c3 == c2 + 1)
               return c3;
            return c2;
         }
         else {
            if (c3 == c2 - 1)
               return c3;
            return c2;
         }
      } // current
   } // class ScanTrack
} // class BarEdge
