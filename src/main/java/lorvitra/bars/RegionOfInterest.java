/*
 * Accumulates a group of pixels, fed as horizontal spans through addSpan or absorbed from another
 * region through mergeWith. It tracks the axis extremes, each with the coordinate at which it was
 * reached, and four diagonal extremes found by minimising or maximising x+y and x-y. addIfValid
 * then screens the region's size, aspect and fill for the requested shape. Next it fits
 * quadrilaterals from those extremes: fitQuad keeps one corner set and checks it for a
 * right-angled corner, and buildQuads picks the longest diagonal and completes up to two
 * parallelograms. Accepted quads are stored in quad, and the region is appended to a shared
 * candidates list under that list's lock.
 */
package lorvitra.bars;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * this is the fundamental class which delineates a rectangle of interest
 * in the digitized photograph that may be the barcode
 *
 */
class RegionOfInterest
{
	private static final boolean DEBUG = false;
	/**
	 * Carried over to the extra region that newRegion makes for a second quad.
	 */
	private BarImageConfig owner;
	private boolean compact;
	/**
	 * Each axis extreme is paired with the other coordinate at the point where it was reached:
	 * yAtMinX is the row of the leftmost span, and xAtMinY is a span midpoint on the top row.
	 */
	private int minX, yAtMinX, xAtMinY;
	private int minY, maxX, yAtMaxX;
	private int xAtMaxY, maxY;
	/**
	 * Diagonal extremes: top-left minimises x+y, bottom-right maximises x+y, bottom-left minimises
	 * x-y and top-right maximises x-y.
	 */
	private int topRightX,    topRightY;
	private int bottomRightX, bottomRightY;
	private int bottomLeftX,  bottomLeftY;
	private int topLeftX,     topLeftY;
	/**
	 * Stays null until addChild is first called, and hasChildren tests exactly that.
	 */
	private ArrayList subRegions = null;
	/**
	 * Both span lists stay null until their first pair is added.
	 */
	private ArrayList points = null;
	private ArrayList altPoints  = null;
	private int pixelCount;
	boolean visited;
	
	RegionOfInterest(BarImageConfig owner)
	{
		this.owner = owner;
		pixelCount = 0;
		visited = false;
	}

	/**
	 * Divides the smaller of |dx| and |dy| by the larger: 0 for an axis-aligned segment, 1 for a
	 * 45-degree one. Coincident points return Double.MAX_VALUE, which counts as sharp (> 0.5) and
	 * never as flat (< 0.5) in the corner tests.
	 */
	private double ratioOfDiffs(int x1, int y1, int x2, int y2)
	{
		int diff1 = Math.abs(x1 - x2);
		int diff2 = Math.abs(y1 - y2);
		int min = Math.min(diff1, diff2);
		int max = Math.max(diff1, diff2);
		if (max == 0)
			return Double.MAX_VALUE;
		else
			return (double)min / max;
	}

	/**
	 * The +1 treats maxX and maxY as inclusive, so a region spanning x 10 to 19 has a centre x of
	 * 15.0.
	 */
	BarPoint getCenter()
	{
		return new BarPoint(	(minX + maxX + 1) / 2.0,
								(minY + maxY + 1) / 2.0);
	}
	int getHeight()
	{
		return (maxY - minY) + 1;
	}

	int getWidth()
	{
		return (maxX - minX) + 1;
	}
	int getMinX()
	{
		return minX;
	}

	int getMaxX()
	{
		return maxX;
	}

	int getMinY()
	{
		return minY;
	}

	int getMaxY()
	{
		return maxY;
	}

	int getPixelCount()
	{
		return pixelCount;
	}
	/**
	 * Both axis differences must be within tolerance (a square box test), with the bound
	 * inclusive.
	 */
	private boolean withinTolerance(int pt1X, int pt1Y, int pt2X, int pt2Y, int tolerance)
	{
		return (Math.abs(pt1X - pt2X) <= tolerance) &&
		       (Math.abs(pt1Y - pt2Y) <= tolerance);
	}

	/**
	 * Walks the corners in order. For each, the angle at adjCorner ((corner+3) mod 4) is tested,
	 * with corner and oppCorner ((corner+2) mod 4) as the far ends of its legs. The first pass
	 * returns all four chosen corners unchanged and sets compact when its legs differ by less than
	 * 1.5 times. If no angle passes, the single slot stays null.
	 */
	private BarPolygon[] fitQuad(int shape)
	{
		final int NUM_QUAD_POINTS = 4;
		final double MAX_SIDE_RATIO = 1.5;
		int[] xPts = new int[NUM_QUAD_POINTS];
		int[] yPts = new int[NUM_QUAD_POINTS];
		chooseCorners(xPts, yPts);
		BarPolygon result[] = new BarPolygon[1];
		for (int corner = 0; corner < NUM_QUAD_POINTS; corner++)
		{
			int oppCorner = corner + 2;
			if (oppCorner >= NUM_QUAD_POINTS)
				oppCorner -= NUM_QUAD_POINTS;
			int adjCorner = corner + 3;
			if (adjCorner >= NUM_QUAD_POINTS)
				adjCorner -= NUM_QUAD_POINTS;
			if (isValidCorner(
				xPts[adjCorner], yPts[adjCorner],
				xPts[corner], yPts[corner],
				xPts[oppCorner], yPts[oppCorner],
				shape))
			{
				result[0] = new BarPolygon(xPts, yPts, NUM_QUAD_POINTS);
				compact = (distanceRatio(
					xPts[adjCorner], yPts[adjCorner],
					xPts[corner], yPts[corner],
					xPts[oppCorner], yPts[oppCorner])  < MAX_SIDE_RATIO );
				return result;
			}
		}
		return result;
	}

	/**
	 * pt1 is the candidate right-angle vertex, and pt2 and pt3 are the far ends of its legs. It
	 * rejects legs whose lengths differ by more than 6 times (DATAMATRIX) or 1.5 times (other
	 * shapes), any leg under 20 pixels, and any case where the pt2-pt3 distance and sqrt(leg1
	 * squared + leg2 squared) differ by more than 30%. Legs of 30 and 40 with a 50-pixel pt2-pt3
	 * distance pass.
	 */
	boolean isValidCorner(int pt1X, int pt1Y, int pt2X, int pt2Y, int pt3X, int pt3Y, int shape)
	{
		
		if (distanceRatio(pt1X, pt1Y, pt2X, pt2Y, pt3X, pt3Y)  >
			((shape == BarCode.DATAMATRIX) ? 6.0 : 1.5) )
			return false;
		int legX   = pt1X - pt2X;
		int legY   = pt1Y - pt2Y;
		double leg1 = Math.sqrt((double)((legX * legX) + (legY * legY)));
		int leg2X = pt1X - pt3X;
		int leg2Y = pt1Y - pt3Y;
		double leg2 = Math.sqrt((double)((leg2X * leg2X) + (leg2Y * leg2Y)));
		if (leg1 < 20.0 || leg2 < 20.0)
			return false;
		legX = pt2X - pt3X;
		legY = pt2Y - pt3Y;
		double hypo = Math.sqrt((double)((legX * legX) + (legY * legY)));
		double sumOfSqrs = Math.sqrt((leg1 * leg1) + (leg2 * leg2));
		if (Math.max(hypo, sumOfSqrs) / Math.min(hypo, sumOfSqrs) > 1.3) //> 30% — isn't a right triangle!
			return false;
		else
			return true;
	}

	/**
	 * Returns the longer of the pt1-pt2 and pt1-pt3 distances over the shorter, so the result is
	 * at least 1.
	 */
	private double distanceRatio(int pt1X, int pt1Y, int pt2X, int pt2Y, int pt3X, int pt3Y)
	{
		int legX   = pt1X - pt2X;
		int legY   = pt1Y - pt2Y;
		double leg1 = Math.sqrt((double)((legX * legX) + (legY * legY)));
		int leg2X = pt1X - pt3X;
		int leg2Y = pt1Y - pt3Y;
		double leg2 = Math.sqrt((double)((leg2X * leg2X) + (leg2Y * leg2Y)));
		return Math.max(leg1, leg2) / Math.min(leg1, leg2);
	}
	/**
	 * Returns true and fills the diagonal extremes in the order top-left, top-right, bottom-right,
	 * bottom-left, or returns false and fills the axis extremes in the order left, top, right,
	 * bottom. The diagonal set wins when three of its points sit near the bounding-box corners, or
	 * when three of its edges are flat. Otherwise three sharp axis edges pick the axis set, and
	 * failing all of these the set with the longer diagonal wins.
	 */
	private boolean chooseCorners(int[] pointsX, int[] pointsY)
	{
		boolean retcode = false;
		// Tolerance grows with the region: an 80-pixel extent gives 1 + 10 = 11.
		int tolerance = 1 + Math.max((maxX - minX), (maxY  - minY)) / 8;
		int nearCorners = 0;
		if (withinTolerance(minX, minY, topLeftX,     topLeftY,     tolerance))
			nearCorners++;
		if (withinTolerance(maxX, minY, topRightX,    topRightY,    tolerance))
			nearCorners++;
		if (withinTolerance(maxX, maxY, bottomRightX, bottomRightY, tolerance))
			nearCorners++;
		if (withinTolerance(minX, maxY, bottomLeftX,  bottomLeftY,  tolerance))
			nearCorners++;
		int sharpCorners = 0;
		int flatCorners  = 0;
		if (nearCorners >= 3)
			retcode = true;
		else
		{
			double r1 = ratioOfDiffs(xAtMinY, minY,  maxX,  yAtMaxX);
			double r2 = ratioOfDiffs(maxX,  yAtMaxX,  xAtMaxY, maxY);
			double r3 = ratioOfDiffs(xAtMaxY, maxY,  minX,  yAtMinX);
			double r4 = ratioOfDiffs(minX,  yAtMinX,  xAtMinY, minY);
			double r5 = ratioOfDiffs(topLeftX, topLeftY,  topRightX,    topRightY);
			double r6 = ratioOfDiffs(topRightX, topRightY,    bottomRightX, bottomRightY);
			double r7 = ratioOfDiffs(bottomRightX, bottomRightY, bottomLeftX,  bottomLeftY);
			double r8 = ratioOfDiffs(bottomLeftX, bottomLeftY,  topLeftX,     topLeftY);
			if (r1 > 0.5)
				sharpCorners++;
			if (r2 > 0.5)
				sharpCorners++;
			if (r3 > 0.5)
				sharpCorners++;
			if (r4 > 0.5)
				sharpCorners++;
			if (r5 < 0.5)
				flatCorners++;
			if (r6 < 0.5)
				flatCorners++;
			if (r7 < 0.5)
				flatCorners++;
			if (r8 < 0.5)
				flatCorners++;
			if (sharpCorners >= 3)
				retcode = false;
			else if (flatCorners >= 3)
				retcode = true;
			else
			{
				// choose from the longer diagonal...
				int diff1x = minX - maxX;
				int diff1y = yAtMinX - yAtMaxX;
				int diagonalA = (diff1x * diff1x) + (diff1y * diff1y);
				int diff2x = xAtMaxY - xAtMinY;
				int diff2y = maxY - minY;
				int diagonalB = (diff2x * diff2x) + (diff2y * diff2y);
				diagonalA = Math.max(diagonalA, diagonalB);
				int diff3x = topLeftX - bottomRightX;
				int diff3y = topLeftY - bottomRightY;
				int diagonalC = (diff3x * diff3x) + (diff3y * diff3y);
				int diff4x = topRightX - bottomLeftX;
				int diff4y = topRightY - bottomLeftY;
				int diagonalD = (diff4x * diff4x) + (diff4y * diff4y);
				int diagonalE = Math.max(diagonalC, diagonalD);
				if (diagonalE > diagonalA)
					retcode = true;
				else
					retcode = false;
			}
		}
		if (retcode)
		{
			pointsX[0] = topLeftX;
			pointsY[0] = topLeftY;
			pointsX[1] = topRightX;
			pointsY[1] = topRightY;
			pointsX[2] = bottomRightX;
			pointsY[2] = bottomRightY;
			pointsX[3] = bottomLeftX;
			pointsY[3] = bottomLeftY;
		}
		else
		{
			pointsX[0] = minX;
			pointsY[0] = yAtMinX;
			pointsX[1] = xAtMinY;
			pointsY[1] = minY;
			pointsX[2] = maxX;
			pointsY[2] = yAtMaxX;
			pointsX[3] = xAtMaxY;
			pointsY[3] = maxY;
		}
		return retcode;
	}
	/*
		builds up to two candidate quadrilaterals from the extreme points
		along the longest diagonal of the region
	*/
	private BarPolygon[] buildQuads(int shape)
	{
		final int NUM_QUAD_POINTS = 4;
		final int MAX_SIDE_RATIO = 4;
		double r1 = ratioOfDiffs(xAtMinY, minY,   maxX,   yAtMaxX);
		double r2 = ratioOfDiffs(maxX, yAtMaxX,   xAtMaxY,  maxY);
		double r3 = ratioOfDiffs(xAtMaxY, maxY,   minX,   yAtMinX);
		double r4 = ratioOfDiffs(minX, yAtMinX,   xAtMinY,  minY);
		double r5 = ratioOfDiffs(topLeftX,     topLeftY,  topRightX,    topRightY);
		double r6 = ratioOfDiffs(topRightX,    topRightY, bottomRightX, bottomRightY);
		double r7 = ratioOfDiffs(bottomRightX, bottomRightY, bottomLeftX, bottomLeftY);
		double r8 = ratioOfDiffs(bottomLeftX,  bottomLeftY, topLeftX,    topLeftY);
		int sharpCorners = 0;
		int flatCorners  = 0;
		if (r1 > 0.5)
			sharpCorners++;
		if (r2 > 0.5)
			sharpCorners++;
		if (r3 > 0.5)
			sharpCorners++;
		if (r4 > 0.5)
			sharpCorners++;
		if (r5 < 0.5)
			flatCorners++;
		if (r6 < 0.5)
			flatCorners++;
		if (r7 < 0.5)
			flatCorners++;
		if (r8 < 0.5)
			flatCorners++;
		int nearCorners    = 0;
		int tolerance = 1 + Math.max((maxX - minX), (maxY  - minY)) / 8;
		if (withinTolerance(minX, minY, topLeftX,     topLeftY,     tolerance))
			nearCorners++;
		if (withinTolerance(maxX, minY, topRightX,    topRightY,    tolerance))
			nearCorners++;
		if (withinTolerance(maxX, maxY, bottomRightX, bottomRightY, tolerance))
			nearCorners++;
		if (withinTolerance(minX, maxY, bottomLeftX,  bottomLeftY,  tolerance))
			nearCorners++;
		// bestCorner names the chosen diagonal: 0 runs left-right, 1 runs top-bottom, 2 runs
		// top-right to bottom-left and 3 runs top-left to bottom-right. diagonalA holds that
		// diagonal's squared length.
		int bestCorner = 0;
		int diagonalA = 0;
		if (nearCorners >= 3)
		{
			int diffx = topRightX - bottomLeftX;
			int diffy = topRightY - bottomLeftY;
			diagonalA = (diffx * diffx) + (diffy * diffy);
			bestCorner = 2;
			diffx = topLeftX - bottomRightX;
			diffy = topLeftY - bottomRightY;
			int diagonalB = (diffx * diffx) + (diffy * diffy);
			if (diagonalB > diagonalA)
			{
				diagonalA = diagonalB;
				bestCorner = 3;
			}
		}
		else if (r1 > 0.5 && r2 > 0.5  && r3 > 0.5 && r4 > 0.5)
		{
			bestCorner = 0;
			int diffx = minX - maxX;
			int diffy = yAtMinX - yAtMaxX;
			diagonalA = (diffx * diffx) + (diffy * diffy);
			int diffx2 = xAtMinY - xAtMaxY;
			int diffy2 = minY - maxY;
			int diagonalB = (diffx2 * diffx2) + (diffy2 * diffy2);
			if (diagonalB > diagonalA)
			{
				diagonalA = diagonalB;
				bestCorner = 1;
			}
		}
		else if (r5 < 0.5 && r6 < 0.5  && r7 < 0.5 && r8 < 0.5)
		{
			int diffx = topRightX - bottomLeftX;
			int diffy = topRightY - bottomLeftY;
			diagonalA = (diffx * diffx) + (diffy * diffy);
			bestCorner = 2;
			diffx = topLeftX - bottomRightX;
			diffy = topLeftY - bottomRightY;
			int diagonalB = (diffx * diffx) + (diffy * diffy);
			if (diagonalB > diagonalA)
			{
				diagonalA = diagonalB;
				bestCorner = 3;
			}
		}
		else
		{
			// choose from the longer diagonal...
			int diffx = minX - maxX;
			int diffy = yAtMinX - yAtMaxX;
			diagonalA = (diffx * diffx) + (diffy * diffy);
			bestCorner = 0;
			int diffx2 = xAtMinY - xAtMaxY;
			int diffy2 = minY - maxY;
			int diagonalB = (diffx2 * diffx2) + (diffy2 * diffy2);
			if (diagonalB > diagonalA)
			{
				diagonalA = diagonalB;
				bestCorner = 1;
			}
			diffx = topRightX - bottomLeftX;
			diffy = topRightY - bottomLeftY;
			diagonalB = (diffx * diffx) + (diffy * diffy);
			if (diagonalB > diagonalA)
			{
				diagonalA = diagonalB;
				bestCorner = 2;
			}
			diffx = topLeftX - bottomRightX;
			diffy = topLeftY - bottomRightY;
			diagonalB = (diffx * diffx) + (diffy * diffy);
			if (diagonalB > diagonalA)
			{
				diagonalA = diagonalB;
				bestCorner = 3;
			}
		}
		// bar0 and bar2 are the ends of the chosen diagonal; bar1 and bar3 are the two remaining
		// extremes on either side of it.
		int bar0X, bar0Y, bar1X, bar1Y, bar2X, bar2Y, bar3X, bar3Y;
		if (bestCorner == 0)
		{
			bar0X = minX;
			bar0Y = yAtMinX;
			bar2X = maxX;
			bar2Y = yAtMaxX;
			bar1X = xAtMinY;
			bar1Y = minY;
			bar3X = xAtMaxY;
			bar3Y = maxY;
		}
		else if (bestCorner == 1)
		{
			bar0X = xAtMinY;
			bar0Y = minY;
			bar2X = xAtMaxY;
			bar2Y = maxY;
			bar1X = maxX;
			bar1Y = yAtMaxX;
			bar3X = minX;
			bar3Y = yAtMinX;
		}
		else if (bestCorner == 2)
		{
			bar0X = topRightX;
			bar0Y = topRightY;
			bar2X = bottomLeftX;
			bar2Y = bottomLeftY;
			bar1X = bottomRightX;
			bar1Y = bottomRightY;
			bar3X = topLeftX;
			bar3Y = topLeftY;
		}
		else
		{
			bar0X = topLeftX;
			bar0Y = topLeftY;
			bar2X = bottomRightX;
			bar2Y = bottomRightY;
			bar1X = topRightX;
			bar1Y = topRightY;
			bar3X = bottomLeftX;
			bar3Y = bottomLeftY;
		}
		//and finally, a check...
		int leg30X = bar3X - bar0X;
		int leg32X = bar3X - bar2X;
		int leg30Y = bar3Y - bar0Y;
		int leg32Y = bar3Y - bar2Y;
		int diagCheck = Math.abs((leg30X * leg32X) + (leg30Y * leg32Y));
		int quadCount = 0;
		BarPolygon result[] = new BarPolygon[2];
		int tolerance2 ;
		if (shape == BarCode.DATAMATRIX)
			tolerance2 = 25;
		else
			tolerance2 = 9;
		if (diagCheck < diagonalA / tolerance2)
		{
			int[] xPts = new int[NUM_QUAD_POINTS];
			int[] yPts = new int[NUM_QUAD_POINTS];
			double sideA = Math.sqrt((double)(leg30X * leg30X) + (double)(leg30Y * leg30Y));
			double sideB = Math.sqrt((double)(leg32X * leg32X) + (double)(leg32Y * leg32Y));
			double sideRatio = Math.max(sideA, sideB) / Math.min(sideA, sideB);
			// DATAMATRIX accepts near-squares up to 1.3 or rectangles from 1.7 to 4.8; QR accepts
			// up to 1.5. Any other shape value builds no quad in this method.
			if (
				(shape == BarCode.DATAMATRIX &&
				 (sideRatio <= 1.3 ||
				  (sideRatio >= 1.7 && sideRatio <= MAX_SIDE_RATIO + 0.8))
				)
				||
				(shape == BarCode.QR &&
				 (sideRatio <= 1.5)
				)
			   )
			{
				xPts[0] = bar0X;
				yPts[0] = bar0Y;
				xPts[2] = bar2X;
				yPts[2] = bar2Y;
				//point 1 = 0 + 2 - 3;
				xPts[3] = bar3X;
				yPts[3] = bar3Y;
				// bar1 is replaced by its parallelogram completion, so the quad rests on three
				// points: bar0 (0,0), bar2 (40,30) and bar3 (0,30) give (40,0).
				xPts[1] = xPts[0] + xPts[2] - xPts[3];
				yPts[1] = yPts[0] + yPts[2] - yPts[3];
				if (sideRatio < 1.5)
					compact = true;
				result[0] = new BarPolygon(xPts, yPts, NUM_QUAD_POINTS);
				quadCount++;
			}
		}
		// Runs the same test with the right angle at bar1 and derives bar3 instead. The quad lands
		// in slot 0 when the first test failed, otherwise in slot 1.
		int leg10X = bar1X - bar0X;
		int leg12X = bar1X - bar2X;
		int leg10Y= bar1Y - bar0Y;
		int leg12Y = bar1Y - bar2Y;
		int diagCheck2 = Math.abs((leg10X * leg12X) + (leg10Y * leg12Y));
		if (diagCheck2 < diagonalA / tolerance2)
		{
			int[] xPts = new int[NUM_QUAD_POINTS];
			int[] yPts = new int[NUM_QUAD_POINTS];
			double sideA = Math.sqrt((double)(leg10X * leg10X) + (double)(leg10Y * leg10Y));
			double sideB = Math.sqrt((double)(leg12X * leg12X) + (double)(leg12Y * leg12Y));
			double sideRatio = Math.max(sideA, sideB) / Math.min(sideA, sideB);
			if (
				(shape == BarCode.DATAMATRIX &&
				 (sideRatio <= 1.3 ||
				  (sideRatio >= 1.7 && sideRatio <= MAX_SIDE_RATIO + 0.8))
				)
				||
				(shape == BarCode.QR &&
				 (sideRatio <= 1.5)
				)
			   )
			{
				xPts[0] = bar0X;
				yPts[0] = bar0Y;
				xPts[2] = bar2X;
				yPts[2] = bar2Y;
				xPts[1] = bar1X;
				yPts[1] = bar1Y;
				xPts[3] = xPts[0] + xPts[2] - xPts[1];
				yPts[3] = yPts[0] + yPts[2] - yPts[1];
				if (sideRatio < 1.5)
					compact = true;
				result[quadCount] = new BarPolygon(xPts, yPts, NUM_QUAD_POINTS);
				// Clears slot 1 when BarPolygon.equals finds it matches slot 0, so one quad is not
				// reported twice.
				if (result[0].equals(result[1]))
				{
					result[1] = null;
				}
			}
		}
		return result;
	}

	// extends the region by a horizontal run of pixels on the given row
	void addSpan(int xStart, int xFinish, int row)
	{
		// The first span seeds every extreme at the span's centre on this row, so the region
		// starts as a single point. The checks below then widen minX and maxX to the span's ends.
		if (pixelCount == 0)
		{
			minX = xStart;
			yAtMinX = row;
			maxX = xFinish;
			yAtMaxX = row;
			xAtMaxY = xStart;
			xAtMinY = xStart;
			minY = row;
			maxY = row;
			int center = (xStart + xFinish) / 2;
			topLeftX     = bottomLeftX  = center;
			bottomRightX = topRightX    = center;
			minX         = maxX         = center;
			xAtMinY      = xAtMaxY      = center;
			topLeftY     = bottomLeftY  = row;
			bottomRightY = topRightY    = row;
			yAtMinX      = yAtMaxX      = row;
			minY         = maxY         = row;
		}
		if (row < minY)
		{
			minY = row;
			// xAtMinY and xAtMaxY record the span's midpoint, not one of its ends.
			xAtMinY = (xStart + xFinish) / 2;
		}
		if (row > maxY)
		{
			maxY = row;
			xAtMaxY = (xStart + xFinish) / 2;
		}
		if (xStart < minX)
		{
			minX = xStart;
			yAtMinX = row;
		}
		if (xFinish > maxX)
		{
			maxX = xFinish;
			yAtMaxX = row;
		}
		// Comparisons are inclusive, so on a tie the later span wins. A span from 5 to 9 on row 3
		// offers x+y = 8 for top-left and 12 for bottom-right.
		if (xStart + row <= topLeftX + topLeftY)
		{
			topLeftX = xStart;
			topLeftY = row;
		}
		if (xFinish + row >= bottomRightX + bottomRightY)
		{
			bottomRightX = xFinish;
			bottomRightY = row;
		}
		if (xStart - row <= bottomLeftX  - bottomLeftY)
		{
			bottomLeftX = xStart;
			bottomLeftY = row;
		}
		if (xFinish  - row >= topRightX  - topRightY)
		{
			topRightX = xFinish;
			topRightY = row;
		}
		
		// Spans are inclusive, so xStart == xFinish counts one pixel.
		pixelCount += (xFinish - xStart) + 1;
	}

	/**
	 * Takes each extreme from whichever region holds it, and keeps this region's value on ties
	 * because the comparisons are strict. When this region has no span list, it adopts other's
	 * list by reference, so both regions then share one list. Child regions are not merged.
	 */
	void mergeWith(RegionOfInterest other)
	{
		if (other.minY < minY)
		{
			xAtMinY = other.xAtMinY;
			minY = other.minY;
		}
		if (other.maxY > maxY)
		{
			xAtMaxY = other.xAtMaxY;
			maxY = other.maxY;
		}
		if (other.minX < minX)
		{
			minX = other.minX;
			yAtMinX = other.yAtMinX;
		}
		if (other.maxX > maxX)
		{
			maxX = other.maxX;
			yAtMaxX = other.yAtMaxX;
		}
		if (other.topLeftX + other.topLeftY < topLeftX + topLeftY)
		{
			topLeftX = other.topLeftX;
			topLeftY = other.topLeftY;
		}
		if (other.bottomRightX + other.bottomRightY  > bottomRightX + bottomRightY)
		{
			bottomRightX = other.bottomRightX;
			bottomRightY = other.bottomRightY;
		}
		if (other.bottomLeftX  - other.bottomLeftY  < bottomLeftX  - bottomLeftY)
		{
			bottomLeftX = other.bottomLeftX;
			bottomLeftY = other.bottomLeftY;
		}
		if (other.topRightX    - other.topRightY    > topRightX    - topRightY)
		{
			topRightX = other.topRightX;
			topRightY = other.topRightY;
		}
		if (other.points != null)
		{
			if (points == null)
				points = other.points;
			else
				points.addAll(other.points);
		}
		if (other.altPoints != null)
		{
			if (altPoints == null)
				altPoints = other.altPoints;
			else
				altPoints.addAll(other.altPoints);
		}
		pixelCount += other.pixelCount;
	}
	/**
	 * Points are stored flat as start,end pairs, so the list holds twice as many entries as points.
	 */
	void addPoint(int start, int end)
	{
		// Created on first use, so getPoints returns null until a pair is added.
		if (points == null)
			points = new ArrayList();
		points.add(new Integer(start));
		points.add(new Integer(end));
	}
	void addAltPoint(int start, int end)
	{
		if (altPoints == null)
			altPoints = new ArrayList();
		altPoints.add(new Integer(start));
		altPoints.add(new Integer(end));
	}
	/**
	 * Returns the live list, or null before any addPoint or merge.
	 */
	ArrayList getPoints()
	{
		return points;
	}
	ArrayList getAltPoints()
	{
		return altPoints;
	}
	void addChild(RegionOfInterest region)
	{
		if (subRegions == null)
			subRegions = new ArrayList();
		subRegions.add(region);
	}
	boolean hasChildren()
	{
		return subRegions != null;
	}
	/**
	 * Call only when hasChildren is true; before that subRegions is null.
	 */
	Iterator childIterator()
	{
		return subRegions.iterator();
	}

	// checks pixel count, size, aspect ratio and fill against the limits for the shape
	private boolean isPlausible(int shape)
	{
		int maxFill;
		int minFill;
		double maxAspect;
		int minSide; 
		int minPixels;
		// DATAMATRIX needs at least 80 pixels, sides of 20, 10 to 85% fill and an aspect ratio up
		// to 5. Other shapes need 36 pixels, sides of 10, 20 to 70% fill and an aspect ratio up to
		// 1.3. QR is also capped at 60000 pixels and 350 per side.
		if (shape == BarCode.DATAMATRIX)
		{
			minPixels = 400 / 5;
			minSide = 40 / 2;
			minFill = 50 / 5;
			maxFill = 85;
			maxAspect = 5.0;
		}
		else
		{
			minPixels = 36;
			minSide = 10;
			minFill = 20;
			maxFill = 70;
			maxAspect = 1.3;
		}
		boolean result = true;
		int width = maxX - minX + 1;
		int height = maxY - minY + 1;
		Color errColor = Color.red;
		if (pixelCount < minPixels)
		{
			result = false;
		}
		else if (width < minSide || height < minSide)
		{
			result = false;
		}
		else if (shape == BarCode.QR &&
			(pixelCount > 600 * 100 || width > 350 || height > 350)
			)
		{
			result = false;
		}
		else if ((double)Math.max(width, height) / Math.min(width, height) > maxAspect)
		{
			result = false;
		}
		else
		{
			// Integer percentage of the bounding box that is filled: 1200 pixels in a 40 by 50 box
			// give 60.
			int fillPct = (pixelCount * 100) / (width * height);
			if (fillPct < minFill)
			{
				result = false;
			}
			else   if (fillPct > maxFill)
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * onDemand selects fitQuad, which gives at most one quad, over buildQuads, which gives up to
	 * two. Returns false when the region is implausible or no first quad was found.
	 */
	boolean addIfValid(int shape, ArrayList candidates, boolean onDemand)
	{
		boolean result = false;
		result = isPlausible(shape);
		if (result)
		{
			// buildQuads fills slot 1 only after slot 0, so checking quads[0] first covers the
			// case where neither was found.
			BarPolygon quads[] = (onDemand ? fitQuad(shape) : buildQuads(shape));
			if (quads[0] == null)
				result = false;
			if (quads[0] != null)
			{
				quad = quads[0];
				// Appends are made while holding the list's monitor, so threads that add under the
				// same lock do not interleave.
				synchronized(candidates)
				{
					candidates.add(this);
				}
			}
			if (quads.length > 1 && quads[1] != null)
			{
				// The second quad rides on a new region that copies only compact and pixelCount.
				// Its extremes stay zero and it carries no spans or children.
				RegionOfInterest newROI = newRegion(owner);
				newROI.quad = quads[1];
				synchronized(candidates)
				{
					candidates.add(newROI);
				}
			}
		}
		return result;
	}
	/**
	 * Null until addIfValid accepts a quad for this region.
	 */
	private BarPolygon quad;
	private RegionOfInterest newRegion(BarImageConfig config)
	{
		RegionOfInterest result = new RegionOfInterest(config);
		result.compact = compact;
		result.pixelCount = pixelCount;
		return result;
	}
	/**
	 * fitQuad sets this either way, while buildQuads only ever sets it to true, when a side ratio
	 * is below 1.5.
	 */
	boolean isCompact()
	{
		return compact;
	}
	BarPolygon getQuad()
	{
		return quad;
	}
	@Override
	public String toString()
	{
		return "ROI: pixelCount = " + pixelCount + " " +
			"\t(" + minX + ", " + minY
			+ ")\t(" + maxX + ", " + maxY + ")";
	}
}
