/*
 * Finds 14-run windows of bar and space widths, matches them to a fixed table of module patterns,
 * and records each hit as a mutually linked black and white edge through the BarReader2 base.
 * filterCandidates then re-reads the image across each edge at every step along its length, and
 * keeps the edge only if some rank from decodeWidths wins the tally. That rank packs a
 * combinatorial value times 100 plus a weighted checksum mod 89, stored in the edge. matchSegments
 * reads those stored ranks to pair edges and build a numeric code, pruneCodes links and shifts the
 * surviving pairs, and formatText pads a code to 13 digits with a check digit.
 */
package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

class Ean13Decoder extends BarReader2 {

	private static final boolean DEBUG = false;

	/**
	 * Each entry packs 14 module widths, one decimal digit per element, in the same order
	 * decodeSymbol builds them; the array index is the value decodeSymbol returns.
	 */
	private static final long[] PATTERNS = {
		11111111113311L,     11111111123211L,     11111111133111L,     11111112113211L,
		11111112123111L,     11111113113111L,     11111211113211L,     11111211123111L,
		11111212113111L,     11111311113111L,     11121111113211L,     11121111123111L,
		11121112113111L,     11121211113111L,     11131111113111L,     12111111113211L,
		12111111123111L,     12111112113111L,     12111211113111L,     12121111113111L,
		13111111113111L,     11111111212311L,     11111111222211L,     11111111232111L,
		11111112212211L,     11111112222111L,     11111113212111L,     11111211212211L,
		11111211222111L,     11111212212111L,     11111311212111L,     11121111212211L,
		11121111222111L,     11121112212111L,     11121211212111L,     11131111212111L,
		12111111212211L,     12111111222111L,     12111112212111L,     12111211212111L,
		12121111212111L,     13111111212111L,     11111111311311L,     11111111321211L,
		11111112311211L,     11121111311211L,     12111111311211L,     11111121112311L,
		11111121122211L,     11111121132111L,     11111122112211L,     11121121112211L,
		11121121122111L,     11121122112111L,     11121221112111L,     11131121112111L,
		12111121112211L,     12111121122111L,     12121121112111L,     11112111112311L,
		11112111122211L,     11112111132111L,     11112112112211L,     11112112122111L,
		11112211112211L,     12112111112211L,     12112111122111L,     12112112112111L,
		12112211112111L,     12122111112111L,     13112111112111L,     11211111112311L,
		11211111122211L,     11211111132111L,     11211112112211L,     11211112122111L,
		11211113112111L,     11211211112211L,     11211211122111L,     11221111112211L,
		21111111122211L,     21111111132111L,     21111112112211L,     21111112122111L,
		21111113112111L,     21111211122111L,     21111212112111L,     21121111122111L,
		21111111221211L
	};

	/**
	 * Per-element multipliers for the checksum in decodeWidths: row 0 serves black-side scans, row
	 * 1 white-side scans, and the weighted sum is reduced mod 89.
	 */
	private static final int[][] WEIGHTS = {
		{    1,  3,  9, 27, 81, 65, 17, 51, 64, 14, 42, 37, 22, 66 },
		{ 20, 60,  2,  6, 18, 54, 73, 41, 34, 13, 39, 28, 84, 74 }
	};

	/**
	 * Reverse lookup from a packed pattern to its index in PATTERNS, filled once by the static
	 * block below.
	 */
	private static HashMap patternIndex = null;

	static {
		patternIndex = new HashMap();
		for (int i = 0;  i < PATTERNS.length;  i++) {
			patternIndex.put(new Long(PATTERNS[i]), new Integer(i));
		}
	}

	Ean13Decoder(BarImageConfig image, int threads) {
		super(image, threads);
	}


	@Override
	int getFormat() {
		return BarCode.RSSLIMITED;
	}


	@Override
	int getModulus(int bits) {
		return (bits == 27) ? 27 : -1;
	}


	@Override
	boolean canDecode() {
		return true;
	}


	@Override
	double getBarScale() { return 0.0;  }
	@Override
	double getMinScale() { return 0.0;  }


	@Override
	void linkBars(int format) {
	}


	/**
	 * Slides a 14-run window two runs at a time, which keeps its first run the same colour, and
	 * keeps the window's pixel total in width instead of re-summing. The return value is the
	 * smallest total among windows that decoded, or Integer.MAX_VALUE if none did.
	 */
	@Override
	final int decodeDigit(int x, int y, int length, int[] widths, int direction, int bwBound, int task) {

		// Skip a leading empty run

		int edge = 0;
		// A zero first run is skipped as a pair, so the window still starts on the same colour.
		if (widths[edge] == 0) {
			edge = 2;
		}

		int width = widths[edge];
		for (int i = 1;  i < 14;  i++) {
			width += widths[edge+i];
		}

		int[] a = new int[14], b = new int[14], c = new int[14];

	int minWidth = Integer.MAX_VALUE;


		while (edge+14 <= length) {

			// The last two runs must each lie between 1/24 and 1/12 of the window; with width 240
			// both must be 10 to 20 pixels.
			if (widths[edge+12] <= width/12  &&  widths[edge+12] >= width/24  &&
			    widths[edge+13] <= width/12  &&  widths[edge+13] >= width/24)
			{

				// Candidate digit -- decode it and create the edges

				int digit = decodeSymbol(widths, edge, a, b, c);

				if (digit >= 0) {

					// Create segments and add to connections lists . . .

					BarEdge black = findOrCreateBar(x, y, widths, edge, 14, direction, digit,
								 true, bwBound, task);
					BarEdge white = findOrCreateBar(x, y, widths, edge, 14, direction, digit,
								 false, bwBound, task);

					if (black.getNeighbours() == null ||
							 !black.getNeighbours().contains(white))
					{
						black.addNeighbour(white);
					}

					if (white.getNeighbours() == null ||
							 !white.getNeighbours().contains(black))
					{
						white.addNeighbour(black);
					}

					if (width < minWidth) {
						minWidth = width;
					}
				}
			}

			// Drops the two leading runs and adds the two that now end the window.
			width -= (widths[edge] + widths[edge+1]);
			edge += 2;
			width += (widths[edge+12] + widths[edge+13]);
		}

		return minWidth;
	}


	/**
	 * Each rank is 100 times the combination value plus the mod-89 checksum, so % 100 and / 100
	 * split it back apart; both edges' band index must equal the combined checksum. For example
	 * black value 3 and white value 10 give 2013571*3 + 10 = 6040723.
	 */
	@Override
	boolean matchSegments(int n, int[] widths, BarEdge b, BarEdge w,
										   ArrayList list, HashMap map) {
		// Check that <code> (black + white) mod 89 == lower 2 digits</code>
		//  for both sides

		int checkDigit = ((b.rank % 100) + (w.rank % 100)) % 89;
		if (checkDigit != b.getBandIndex()  ||  checkDigit != w.getBandIndex()) {
			return false;
		} else {
			// Uses long because 2013571 times a rank overflows int. 2015133531096 is 2013571 ×
			// 1000776: a black rank from 1000776 up means indicator digit 1, so that offset is
			// swapped for the digit's 10^12.
			long code = 2013571L*(b.rank/100) + (w.rank/100);
			if (code >= 2015133531096L) code += 1000000000000L - 2015133531096L;

			String nrsCode = Long.toString(code);
			getCodes().add(new BarCode(nrsCode, 13, -1, b, w, getFormat(), image));
			return true;
		}
	}


	/**
	 * After the base class prunes, each remaining code's two edges have their lines linked both
	 * ways and are shifted across the symbol.
	 */
	@Override
	void pruneCodes() {
		super.pruneCodes();

		// Link the start and end edges of each remaining code
		for (BarCode code : (ArrayList<BarCode>) getCodes()) {
			linkPair(code.getStartEdge(), code.getEndEdge());
		}
	}


	private void linkPair(BarEdge b, BarEdge w) {
		BarNode bl = b.getLine();
		BarNode wl = w.getLine();

		bl.link(wl);
		wl.link(bl);

		adjustOrientation(b, true);
		adjustOrientation(w, false);
	}


	/**
	 * Shifts the edge by 28/18 of its width, projected as (w cos², w cos sin); with gradient 0 and
	 * width 18 that is dx = 28, dy = 0. The direction then rotates or mirrors the step, and black
	 * edges move the opposite way to white ones.
	 */
	private void adjustOrientation(BarEdge e, boolean black) {
		double gradient = e.getGradient();
		int width = 28*e.getWidth()/18;
		int orient = e.getDirection();

		double dist = Math.sqrt(gradient*gradient + 1);
		double cos = 1.0/dist;
		double sin = gradient/dist;

		int dx = (int)(width*cos*cos), dy = (int)(width*cos*sin);

		switch (orient) {
			case 90:
				dy = -dy;
				break;
			case 180:
				{
					int t = dx;  dx = -dy;  dy = t;
					break;
				}
			case 270:
				dx = -dx;
				break;
			case 360:
				{
					int t = dx;  dx = dy;  dy = -t;
					break;
				}
			default:
				break;
		}

		if (black) {
			dx = -dx;
			dy = -dy;
		}

		e.offset(dx, dy);
	}


	/**
	 * Keeps only the edges for which resolveEdge finds a rank, storing that rank in the edge as a
	 * side effect.
	 */
	void filterCandidates(BarReader source) {
		// Keep only the bars whose full symbol can be traced and ranked

		ArrayList list = new ArrayList();
		for (BarEdge b: (ArrayList<BarEdge>) bars) {
			if (resolveEdge(b, true, source)) list.add(b);
		}
		bars = list;

		list = new ArrayList();
		for (BarEdge w: (ArrayList<BarEdge>) reverseBars) {
			if (resolveEdge(w, false, source)) list.add(w);
		}
		reverseBars = list;
	}


	/**
	 * Moves both line endpoints one edge width across the symbol, along x for directions 90 and
	 * 270 and along y for 180 and 360; white edges move the opposite way.
	 */
	private boolean resolveEdge(BarEdge e, boolean black, BarReader source) {
		int widthDx = e.getWidth();
		if (!black) widthDx = -widthDx;

		int i = e.getDirection();
		BarPoint p = e.getLine().getStart(), q = e.getLine().getEnd();
		double p_x = p.getX(), p_y = p.getY(),  q_x = q.getX(), q_y = q.getY();

		// Offset the edge line across the symbol

		BarPoint startPoint = null, endPoint = null;

		switch(i) {
			case 90:
				startPoint = new BarPoint(p_x + widthDx, p_y);
				endPoint = new BarPoint(q_x + widthDx, q_y);
				break;
			case 180:
				startPoint = new BarPoint(p_x, p_y + widthDx);
				endPoint = new BarPoint(q_x, q_y + widthDx);
				break;
			case 270:
				startPoint = new BarPoint(p_x - widthDx, p_y);
				endPoint = new BarPoint(q_x - widthDx, q_y);
				break;
			case 360:
				startPoint = new BarPoint(p_x, p_y - widthDx);
				endPoint = new BarPoint(q_x, q_y - widthDx);
				break;
			default:
				break;
		}

		int rank = traceLine(e.getLine().project(startPoint), e.getLine().project(endPoint),
											   black, e, source);
		if (rank == -1) {
			return false;
		} else {
			e.rank = rank;
			return true;
		}
	}


	/**
	 * Steps one pixel at a time along whichever axis the edge runs on, rounding the other
	 * coordinate from the line equation with +0.5. Each step runs one scanEdge across the symbol,
	 * and any exception from mostFrequent yields -1.
	 */
	private int traceLine(BarPoint startPoint, BarPoint endPoint, boolean black,
													 BarEdge e, BarReader source) {
		// Scan across the symbol at every step along the line and keep the
		//  most frequent rank

		int dx = 0, dy = 0;
		int dir = e.getDirection();
		Tally tally = new Tally();
		int[] a = new int[14], b = new int[14];
		int[] c = new int[12], d = new int[12];

		double p_x = startPoint.getX(), p_y = startPoint.getY();
		double q_x = endPoint.getX(), q_y = endPoint.getY();

		if (dir != 90  &&  dir != 270) {
			double slope = (q_y - p_y)/(q_x - p_x);
			double intercept = p_y - p_x*slope;

			// Scans go across the line, in a direction set by the colour and by which of the two
			// directions this is.
			dy = (black ? -1 : 1) * ((dir == 180) ? 1 : -1);
			dx = 0;

			int top = (int)p_x, bottom = (int)q_x;
			int incr = (q_x > p_x) ? 1 : -1;

			for (int x = top;  (incr > 0) ? x <= bottom : x >= bottom;  x += incr) {
				int rank = scanEdge(x, dx, (int)(intercept + x*slope + 0.5),
					dy, black, source, e, a, b, c, d);
				if (rank != -1) tally.increment(rank);
			}
		} else {
			double slope = (q_x - p_x)/(q_y - p_y);
			double intercept = p_x - p_y*slope;

			dx = (black ? -1 : 1) * ((dir == 90) ? 1 : -1);
			dy = 0;

			int top = (int)p_y, bottom = (int)q_y;
			int incr = (q_y > p_y) ? 1 : -1;

			for (int y = top;  (incr > 0) ? y <= bottom : y >= bottom;  y += incr) {
				int rank = scanEdge((int)(intercept + y*slope + 0.5), dx, y,
					dy, black, source, e, a, b, c, d);
				if (rank != -1) tally.increment(rank);
			}
		}

		int rank = -1;
		try {
			rank = tally.mostFrequent();
		} catch (Exception ex) {
			return -1;
		}

		return rank;
	}


	/**
	 * Steps into the first pixel of a run of the wanted colour, giving up after length/8 steps. It
	 * then measures 14 runs and ranks them with a modulus of 26.
	 */
	private int scanEdge(int x, int dx, int y, int dy, boolean black,
									BarReader source, BarEdge e, int[] a, int[] b,
									int[] c, int[] d) {
		// Pixels are classified as 0 (black) or 255 (white)

		// 1. Find edge

		int bwBound = e.getBwBound();
		int length = e.getWidth();
		int findMe = black ? 0 : 255;
		int i = 0;

		if ((source.getIntensity(x,y) < bwBound ? 0 : 255) != findMe)
		{
			while (true)
			{
				x += dx;  y += dy;
				if ((source.getIntensity(x,y) < bwBound ? 0 : 255) == findMe) {
					break;
				}
				if (++i > length/8) {
					return -1;
				}
			}
		} else {
			// Already on the wanted colour: backs up to the start of the run so the first width is
			// not cut short.
			while ((source.getIntensity(x-dx,y-dy) < bwBound ? 0 : 255) == findMe)
			{
				x -= dx;  y -= dy;
				if (++i > length/8) {
					return -1;
				}
			}
		}

		// 2. Measure the 14 runs of bars and spaces

		i = 0;
		// Black scans fill a from index 13 down and white scans from 0 up, so both store the
		// elements in the same order; more than 2*length pixels aborts.
		int row = black ? 13 : 0;
		a[row] = 0;
		int color = findMe;
		while (true) {
			int currentPixel = source.getIntensity(x,y) < bwBound ? 0 : 255;
			if (currentPixel != color) {
				if ((black  &&  --row < 0)  ||  (!black  &&  ++row > 13))
					break;
				else {
					a[row] = 1;
					color = currentPixel;
				}
			} else {
				++a[row];
			}

			if (++i > 2*length) {
				return -1;
			}

			x += dx;  y += dy;
		}

		// 3. Determine whether or not it's a match . . .

		return decodeWidths(26, black, a, b, c, d);
	}


	/**
	 * Each adjacent pair of widths is scaled to the modulus and rounded, and must span 2 to 9
	 * modules. For example a pair of 9 pixels in a total of 52 at modulus 26 gives 234/52 = 4 rem
	 * 26, which does not round up, so 4. The element widths are then rebuilt from the pairs. If
	 * the black or white sum is not odd, the raw widths are normalized instead, which also
	 * overwrites a with scaled values.
	 */
	private int decodeWidths(int modulus, boolean black, int[] a,
									 int[] b, int[] c, int[] d) {

		int totalWidth = 0;
		for (int i = 0;  i < 14;  i++) {
			b[i] = a[i];
			totalWidth += b[i];
		}

		// a == input data
		// b == working data
		// c == 12 unnormalized pair widths
		// d == pair widths scaled to the modulus

		for (int i = 0;  i < 12;  i++) {
		  c[i] = b[i] + b[i + 1];
		  d[i] = (c[i]*modulus)/totalWidth;
		  if ((c[i]*modulus % totalWidth) > (totalWidth/2)) d[i]++;  // Rounding

		  if (d[i] < 2  ||  d[i] > 9) {
			  // Fail -- each pair must span 2..9 modules
			  return -1;
		  }
		}

		// Now recover our guesstimate of what this image actually looks like . . .

		computeWidths(modulus, d, b);

		// Integrity check

		int blackTotal = 0, whiteTotal = 0;
		int[] blacks = new int[7], whites = new int[7];
		for (int i = 0;  i < 7;  i++) {
			blacks[i] = b[2*i];
			whites[i] = b[2*i + 1];
			blackTotal += blacks[i];
			whiteTotal += whites[i];
		}

		if (blackTotal%2 == 0  ||  whiteTotal%2 == 0) {
			// Parity failed -- retry with directly normalized widths
			normalizeWidths(modulus, a, b);

			blackTotal = whiteTotal = 0;
			for (int i = 0;  i < 7;  i++) {
				blacks[i] = b[2*i];
				whites[i] = b[2*i + 1];
				blackTotal += blacks[i];
				whiteTotal += whites[i];
			}

			if (blackTotal%2 == 0  ||  whiteTotal%2 == 0) {
				return -1;
			}
		}

		int blackMax, whiteMax, maxRank, offset;

		// The odd black total picks the group: the widest allowed black and white elements, the
		// factor for the black rank and the offset added to the combined rank.
		if (blackTotal == 17) {
			blackMax = 6;  whiteMax = 3;  maxRank = 28;  offset = 0;
		} else if (blackTotal == 13) {
			blackMax = 5;  whiteMax = 4;  maxRank = 728;  offset = 183064;
		} else if (blackTotal == 9) {
			blackMax = 3;  whiteMax = 6;  maxRank = 6454;  offset = 820064;
		} else if (blackTotal == 15) {
			blackMax = 5;  whiteMax = 4;  maxRank = 203;  offset = 1000776;
		} else if (blackTotal == 11) {
			blackMax = 4;  whiteMax = 5;  maxRank = 2408;   offset = 1491021;
		} else if (blackTotal == 19) {
			blackMax = 8;  whiteMax = 1;  maxRank = 1;  offset = 1979845;
		} else if (blackTotal == 7) {
			blackMax = 1;  whiteMax = 8;  maxRank = 16632;  offset = 1996939;
		} else {
			// Impossible number of bars/spaces for the given alphabet
			return -1;
		}

		int rank = rankCombination(blacks, 7, blackMax, 1)*maxRank +
								 rankCombination(whites, 7, whiteMax, 0) + offset;

		// The rank goes in the hundreds and above, and the weighted width sum mod 89 (0 to 88) in
		// the last two digits.
		int rank100 = -1;
		if (rank != -1) {
			int row = black ? 0 : 1;
			rank100 = 0;
			for (int i = 0;  i < 14;  i++) {
				rank100 += b[i]*WEIGHTS[row][i];
			}
			rank100 = (rank100 % 89) + (100 * rank);
		}

		return rank100;
	}


	/**
	 * Starts with b[0] = 1, then each later element is its pair width minus the element before it,
	 * and b[13] takes what remains of the modulus. For example c = {3, 5} gives b[1] = 2 and b[2]
	 * = 3. x tracks the smallest odd-index width, starting from 10.
	 */
	private void computeWidths(int modulus, int[] c, int[] b) {
		// b = element widths rebuilt from the scaled pair widths in c,
		//     starting from a first element of width 1
		// x = smallest odd-position width
		// y = smallest even-position width, starting at 1

		int w = 1, x = 10, y = 1;

		b[0] = 1;

		for (int i = 1;  i < 12;  i += 2) {
			b[i] = c[i-1] - b[i-1];
			b[i+1] = c[i] - b[i];
			w += b[i] + b[i+1];

			if (b[i]   < x) x = b[i];
			if (b[i+1] < y) y = b[i+1];
		}

		b[13] = modulus - w;
		if (b[13] < x) {
			x = b[13];
		}

		w = 0;

		// Shift width from odd to even elements so the smallest odd one is 1

		if (x == 1) {
			w = 0;
		} else {
			w = x - 1;
		}

		// If x is 0 or less, w is negative and the shift runs from even to odd elements.
		if (w != 0) {
			for (int i = 0;  i < 14;  i += 2) {
				b[i]   += w;
				b[i+1] -= w;
			}
		}
	}


	/**
	 * b is overwritten with its scaled values plus the carried rounding errors. Example: total 52,
	 * modulus 26, a width of 3 gives 78/52 = 1 rem 26, which is not above 26, so 1, and 26 is
	 * carried onward.
	 */
	private void normalizeWidths(int modulus, int[] b, int[] a) {
		// Scales the raw widths in b to the modulus and writes the rounded
		//  widths into a

		int total = 0;
		for (int i = 0;  i < 14;  i++) {
			total += b[i];
			b[i] *= modulus;
		}

		for (int i = 0;  i < 14;  i++) {
			int digit = b[i] / total;
			int remainder = b[i] % total;

			// Round to nearest, never down to zero

			if (digit == 0  ||  remainder > total/2) {
				digit++;
				remainder -= total;
			}

			// Carry the rounding error to the next element

			if (i < 13) b[i+1] += remainder;
			a[i] = digit;
		}
	}


	/**
	 * For each element but the last, every smaller width that element could have adds the number
	 * of ways the remaining elements can share the rest, counted with binomials. Ways that would
	 * put some element above maxWidth are subtracted.
	 */
	private int rankCombination(int[] widths, int len, int maxWidth, int which) {
		// Rank of this width combination among all combinations with the same
		//  total, no element wider than maxWidth; which == 0 also excludes those
		//  without a narrow element

		int residue = 0;
		int narrowMask = 0;
		int maxPixels = 0;

		for (int i = 0;  i < len;  i++) {
			maxPixels += widths[i];
		}

		for (int i = 0;  i < len - 1;  i++) {
			int x = 1;
			narrowMask |= 1 << i;
			while (x < widths[i]) {
				int count = binomial(maxPixels - x - 1, len - i - 2);
				if (which == 0  &&  narrowMask == 0  &&
					 		  maxPixels - x - (len - i - 1) >= len - i - 1)
				{
					count -= binomial(maxPixels - x - (len - i), len - i - 2);
				}

				if (len - i - 1 > 1) {
					int partialLow = 0;
					for (int z = maxPixels - x - (len - i - 2);  z > maxWidth;  z--) {
						partialLow += binomial(maxPixels - x - z - 1, len - i - 3);
					}
					count -= partialLow * (len - 1 - i);
				} else if (maxPixels - x > maxWidth) {
					count--;
				}

				residue += count;
				x++;
				narrowMask &= ~(1 << i);
			}
			// Only the width actually used by this element is taken from the pool for the elements
			// after it.
			maxPixels -= x;
		}
		return residue;
	}


    // n! / k!(n-k)!
    private int binomial(int n, int k) {
        // Do the higher value first

        int loK = n-k > k ? k : n-k;
        int hiK = n-k > k ? n-k : k;
        // Multiplies n down to hiK + 1 while dividing by 1..loK as it goes; each division is
        // exact, since a product of j consecutive integers is divisible by j!. binomial(5,2): 5/1
        // = 5, then 20/2 = 10.
        int result = 1, j = 1;
        for (int i = n;  i > hiK;  i--) {
            result *= i;
            if (j <= loK) {
                result /= j++;
            }
        }

        // If j <= loK, carry on down . . .

        while (j <= loK) {
            result /= j++;
        }

        return result;
    }


	/**
	 * Scales the 14 widths so they sum to 18 modules, rejecting any run under 1/24 or over 1/4 of
	 * the total. Each value is rounded with its error carried into the next run; a 4 is pulled
	 * down to 3 with its remainder restored, and 5 or more aborts. The digits are packed into a
	 * long and looked up in patternIndex. Example: total 36 and a run of 4 give 72/36 = 2 rem 0,
	 * so 2.
	 */
	final private int decodeSymbol(int[] widths, int edge, int[] scaled,   // a
										  int[] digits, int[] remainders) {      // b, c

		int width = 0, i;
		boolean invalid = false;

		for (i = 0;  i < 14;  i++) {
			scaled[i] = widths[edge+i]*18;
			width += widths[edge+i];
		}

		for (i = 0;  i < 14;  i++) {
			int size = widths[edge+i];
			if (size < width/24  ||  size > width/4) {
				invalid = true;
				break;
			}
		}

		if (!invalid) {
			int remainder = 0, digit = 0;
			int i2 = 0;
			long code = 0;

			for (i = 0;  i < 14;  i++) {
				digits[i] = scaled[i];
			}

			for (i = 0;  i < 14;  i++) {
				digit = digits[i] / width;
				remainder = digits[i] % width;
				if (digit == 0  ||  remainder > width/2) {
					digit++;
					remainder -= width;
				}
				if (digit < 5) {
					if (digit == 4) {
						digit = 3;
						remainder += width;
					}
					remainders[i] = remainder;

					// Add backwards . . .

					if (i < 13) digits[i + 1] += remainder;

					digits[i] = digit;
				} else {
					break;
				}
			}

			if (i == 14) {
				for (i2 = 0;  i2 < 14;  i2++) {
					code = code*10 + digits[i2];
				}

				Object index = patternIndex.get(new Long(code));
				if (index != null) {
					return (Integer)index;
				}
			}
		}

		return -1;
	}


	@Override
	String formatText(String text) {
		StringBuffer buf = new StringBuffer();

		// Lead with zeroes . . .

		int N = 13 - text.length();
		for (int i = 0;  i < N;  i++) buf.append('0');
		buf.append(text);

		// Add check digit . . .

		int sum = 0;
		// Even indices 0, 2 .. 12 weigh 3. For "12", padded to 0000000000012, the sum is 1 + 2*3 =
		// 7, so the check digit is 3.
		for (int i = 0;  i < 13;  i++) {
			int digit = buf.charAt(i) - '0';
			if (i % 2 == 0) digit *= 3;
			sum += digit;
		}

		int checkDigit = sum % 10;
		if (checkDigit != 0) checkDigit = 10 - checkDigit;
		buf.append((char)('0' + checkDigit));

		return new String(buf);
	}
}
