package lorvitra.bars;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Arrays;

/**
 * Decodes one located ECC200 Data Matrix symbol. The constructor does all the work: it fits the
 * four outer edges, finds the solid L and the clock tracks, picks the symbol size, samples the
 * modules, reads the codewords, corrects them with Reed-Solomon and decodes the data.
 */
class BarMatch
{
	/**
	 * Angle tables shared with BarCodeLocator: entry i is the angle PI*i/TABLE_SIZE. The edge fit
	 * searches its coarse angles in these steps.
	 */
	static int TABLE_SIZE;
	static double[] SIN_TABLE;
	static double[] COS_TABLE;
	static double[] TAN_TABLE;

	/**
	 * ECC200 symbol sizes: rows, columns, data region rows, data region columns, data codewords,
	 * check codewords, interleaved blocks. Region counts follow from the sizes, since each region
	 * carries a one module border on every side.
	 */
	private static final int[][] SIZES =
	{
		{10, 10, 8, 8, 3, 5, 1},
		{12, 12, 10, 10, 5, 7, 1},
		{14, 14, 12, 12, 8, 10, 1},
		{16, 16, 14, 14, 12, 12, 1},
		{18, 18, 16, 16, 18, 14, 1},
		{20, 20, 18, 18, 22, 18, 1},
		{22, 22, 20, 20, 30, 20, 1},
		{24, 24, 22, 22, 36, 24, 1},
		{26, 26, 24, 24, 44, 28, 1},
		{32, 32, 14, 14, 62, 36, 1},
		{36, 36, 16, 16, 86, 42, 1},
		{40, 40, 18, 18, 114, 48, 1},
		{44, 44, 20, 20, 144, 56, 1},
		{48, 48, 22, 22, 174, 68, 1},
		{52, 52, 24, 24, 204, 84, 2},
		{64, 64, 14, 14, 280, 112, 2},
		{72, 72, 16, 16, 368, 144, 4},
		{80, 80, 18, 18, 456, 192, 4},
		{88, 88, 20, 20, 576, 224, 4},
		{96, 96, 22, 22, 696, 272, 4},
		{104, 104, 24, 24, 816, 336, 6},
		{120, 120, 18, 18, 1050, 408, 6},
		{132, 132, 20, 20, 1304, 496, 8},
		{144, 144, 22, 22, 1558, 620, 10},
		{8, 18, 6, 16, 5, 7, 1},
		{8, 32, 6, 14, 10, 11, 1},
		{12, 26, 10, 24, 16, 14, 1},
		{12, 36, 10, 16, 22, 18, 1},
		{16, 36, 14, 16, 32, 24, 1},
		{16, 48, 14, 22, 49, 28, 1}
	};

	// the least share of finder and clock modules that must read as expected
	private static final double MIN_FINDER_MATCH = 0.8;

	// GF(256) with the ECC200 field polynomial x^8 + x^5 + x^3 + x^2 + 1
	private static final int[] EXP = new int[512];
	private static final int[] LOG = new int[256];

	static
	{
		int v = 1;
		for (int i = 0; i < 255; i++)
		{
			EXP[i] = v;
			LOG[v] = i;
			v <<= 1;
			if (v > 255)
				v ^= 0x12D;
		}
		for (int i = 255; i < 512; i++)
			EXP[i] = EXP[i - 255];
	}

	String text = "";
	int corner;
	int[] structuredAppend;
	private boolean complete;
	private byte[][] bitmap;
	private int originX, originY;
	// the fitted edge lines, each a point and a unit direction, and the share of samples on it
	private double[][] lines = new double[4][];
	private double[] solidness = new double[4];

	/**
	 * shape holds the four corners in image coordinates, in order around the symbol. bitmap[x][y]
	 * covers shape.getBounds(), 0 for a dark pixel inside the shape. oblong says the outline is long
	 * rather than square; it is not needed, since the sizes tried are those whose shape fits the
	 * fitted edges.
	 */
	BarMatch(Polygon shape, byte[][] bitmap, boolean oblong, BarImageConfig image)
	{
		this.bitmap = bitmap;
		Rectangle bounds = shape.getBounds();
		originX = bounds.x;
		originY = bounds.y;
		if (shape.npoints != 4 || bitmap.length == 0)
			return;
		double cx = 0, cy = 0;
		for (int i = 0; i < 4; i++)
		{
			cx += shape.xpoints[i] / 4.0;
			cy += shape.ypoints[i] / 4.0;
		}
		for (int side = 0; side < 4; side++)
		{
			int next = (side + 1) % 4;
			lines[side] = fitEdge(shape.xpoints[side], shape.ypoints[side],
				shape.xpoints[next], shape.ypoints[next], cx, cy, side);
			if (lines[side] == null)
				return;
		}
		// corner i lies where side i-1 meets side i
		double[][] corners = new double[4][];
		for (int i = 0; i < 4; i++)
		{
			corners[i] = intersect(lines[(i + 3) % 4], lines[i]);
			if (corners[i] == null)
				return;
		}
		// Try the L corner at the vertex whose two sides are the most solid first.
		int[] order = {0, 1, 2, 3};
		double[] score = new double[4];
		for (int i = 0; i < 4; i++)
			score[i] = solidness[(i + 3) % 4] + solidness[i];
		for (int i = 1; i < 4; i++)
			for (int j = i; j > 0 && score[order[j]] > score[order[j - 1]]; j--)
			{
				int t = order[j];
				order[j] = order[j - 1];
				order[j - 1] = t;
			}
		for (int k = 0; k < 4 && !complete; k++)
		{
			int c = order[k];
			double[] l = corners[c];
			double[] x = corners[(c + 1) % 4];
			double[] y = corners[(c + 3) % 4];
			// Seen upright in image coordinates (y down), the bottom edge out of the L corner
			// crossed with its left edge is negative.
			double cross = (x[0] - l[0]) * (y[1] - l[1]) - (x[1] - l[1]) * (y[0] - l[0]);
			double[] right = cross < 0 ? x : y;
			double[] top = cross < 0 ? y : x;
			if (decodeOriented(top, corners[(c + 2) % 4], l, right))
				corner = nearestVertex(shape, l);
		}
	}

	boolean isComplete()
	{
		return complete;
	}

	void release()
	{
		bitmap = null;
	}

	private boolean isDark(double x, double y)
	{
		int ix = (int) Math.floor(x) - originX;
		int iy = (int) Math.floor(y) - originY;
		if (ix < 0 || iy < 0 || ix >= bitmap.length || iy >= bitmap[0].length)
			return false;
		return bitmap[ix][iy] == 0;
	}

	private int nearestVertex(Polygon shape, double[] p)
	{
		int best = 0;
		double bestDist = Double.MAX_VALUE;
		for (int i = 0; i < shape.npoints; i++)
		{
			double dx = shape.xpoints[i] - p[0];
			double dy = shape.ypoints[i] - p[1];
			if (dx * dx + dy * dy < bestDist)
			{
				bestDist = dx * dx + dy * dy;
				best = i;
			}
		}
		return best;
	}

	/**
	 * Fits the outer edge of the symbol along one side of the outline. Each sample walks inward
	 * from outside the side to the first dark pixel. The edge is the outermost line that many of
	 * those hits share: every hit of a solid L side, about half of a clock track's. The angle is
	 * found in table steps and then refined by least squares. Returns {x, y, dx, dy} or null.
	 */
	private double[] fitEdge(double ax, double ay, double bx, double by, double cx, double cy,
		int side)
	{
		double len = Math.hypot(bx - ax, by - ay);
		if (len < 4)
			return null;
		double ux = (bx - ax) / len, uy = (by - ay) / len;
		double nx = -uy, ny = ux;
		double inward = (cx - ax) * nx + (cy - ay) * ny;
		if (inward < 0)
		{
			nx = -nx;
			ny = -ny;
			inward = -inward;
		}
		int samples = Math.max(24, (int) len);
		double outside = 3;
		double maxDepth = outside + inward * 0.7;
		double[] hx = new double[samples];
		double[] hy = new double[samples];
		int hits = 0;
		for (int i = 0; i < samples; i++)
		{
			double t = 0.06 + 0.88 * i / (samples - 1);
			double sx = ax + (bx - ax) * t - nx * outside;
			double sy = ay + (by - ay) * t - ny * outside;
			for (double d = 0; d < maxDepth; d += 0.5)
			{
				if (isDark(sx + nx * d, sy + ny * d))
				{
					hx[hits] = sx + nx * d;
					hy[hits] = sy + ny * d;
					hits++;
					break;
				}
			}
		}
		if (hits < 6)
			return null;
		// coarse search: the normal's table angle and the steps around it
		double step = Math.PI / TABLE_SIZE;
		int k0 = (int) Math.round(Math.atan2(ny, nx) / step);
		double tol = 1.5 + len * 0.008;
		int support = Math.max(3, hits / 8);
		int bestCount = 0;
		double bestPos = 0, bestNx = nx, bestNy = ny;
		double[] proj = new double[hits];
		for (int k = k0 - 6; k <= k0 + 6; k++)
		{
			int idx = ((k % (2 * TABLE_SIZE)) + 2 * TABLE_SIZE) % (2 * TABLE_SIZE);
			double tx = COS_TABLE[idx], ty = SIN_TABLE[idx];
			for (int i = 0; i < hits; i++)
				proj[i] = hx[i] * tx + hy[i] * ty;
			Arrays.sort(proj);
			// the outermost window that holds enough hits
			int end = 0;
			for (int start = 0; start < hits; start++)
			{
				while (end < hits && proj[end] <= proj[start] + tol)
					end++;
				if (end - start >= support)
				{
					if (end - start > bestCount)
					{
						bestCount = end - start;
						bestPos = proj[start];
						bestNx = tx;
						bestNy = ty;
					}
					break;
				}
			}
		}
		if (bestCount == 0)
			return null;
		// fine fit in the side's own frame: s along the side, t along the inward normal
		double[] line = null;
		double lo = bestPos - 0.5, hi = bestPos + 1.5;
		for (int pass = 0; pass < 2; pass++)
		{
			LeastSquaresFit fit = new LeastSquaresFit();
			int used = 0;
			for (int i = 0; i < hits; i++)
			{
				boolean keep;
				if (line == null)
				{
					double p = hx[i] * bestNx + hy[i] * bestNy;
					keep = p >= lo && p <= hi;
				}
				else
					keep = Math.abs(residual(line, hx[i], hy[i])) <= 1.2;
				if (keep)
				{
					fit.addSample((hx[i] - ax) * ux + (hy[i] - ay) * uy,
						(hx[i] - ax) * nx + (hy[i] - ay) * ny);
					used++;
				}
			}
			if (used < 3)
				return null;
			double slope = fit.slope();
			double icpt = fit.intercept();
			if (Double.isNaN(slope) || Double.isInfinite(slope))
				return null;
			double dx = ux + nx * slope, dy = uy + ny * slope;
			double dl = Math.hypot(dx, dy);
			line = new double[] {ax + nx * icpt, ay + ny * icpt, dx / dl, dy / dl};
		}
		int onLine = 0;
		for (int i = 0; i < hits; i++)
			if (Math.abs(residual(line, hx[i], hy[i])) <= 1.2)
				onLine++;
		solidness[side] = (double) onLine / samples;
		return line;
	}

	private double residual(double[] line, double x, double y)
	{
		return (x - line[0]) * -line[3] + (y - line[1]) * line[2];
	}

	private double[] intersect(double[] a, double[] b)
	{
		double det = a[2] * b[3] - a[3] * b[2];
		if (Math.abs(det) < 0.3)
			return null;
		double t = ((b[0] - a[0]) * b[3] - (b[1] - a[1]) * b[2]) / det;
		return new double[] {a[0] + a[2] * t, a[1] + a[3] * t};
	}

	/**
	 * Reads the symbol with its corners named as seen upright: the L runs down the left and along
	 * the bottom. Tries every size whose shape fits the outline and keeps the one whose finder and
	 * clock modules read best.
	 */
	private boolean decodeOriented(double[] tl, double[] tr, double[] bl, double[] br)
	{
		double across = (Math.hypot(tr[0] - tl[0], tr[1] - tl[1])
			+ Math.hypot(br[0] - bl[0], br[1] - bl[1])) / 2;
		double down = (Math.hypot(bl[0] - tl[0], bl[1] - tl[1])
			+ Math.hypot(br[0] - tr[0], br[1] - tr[1])) / 2;
		int[] best = null;
		double bestScore = MIN_FINDER_MATCH;
		for (int s = 0; s < SIZES.length; s++)
		{
			int[] size = SIZES[s];
			double ratio = (across / size[1]) / (down / size[0]);
			// modules must be near square, and no smaller than a pixel and a half
			if (ratio < 0.75 || ratio > 1.33 || across / size[1] < 1.5)
				continue;
			int matched = 0, total = 0;
			for (int row = 0; row < size[0]; row++)
				for (int col = 0; col < size[1]; col++)
				{
					int want = finderModule(size, row, col);
					if (want < 0)
						continue;
					total++;
					if (want == (sample(tl, tr, bl, br, size, row, col) ? 1 : 0))
						matched++;
				}
			double score = (double) matched / total;
			if (score > bestScore)
			{
				bestScore = score;
				best = size;
			}
		}
		if (best == null)
			return false;
		boolean[][] grid = new boolean[best[0]][best[1]];
		for (int row = 0; row < best[0]; row++)
			for (int col = 0; col < best[1]; col++)
				grid[row][col] = sample(tl, tr, bl, br, best, row, col);
		int[] codewords = readCodewords(grid, best);
		if (!correct(codewords, best))
			return false;
		String decoded = decodeData(codewords, best[4]);
		if (decoded == null)
			return false;
		text = decoded;
		complete = true;
		return true;
	}

	/**
	 * The expected colour of a finder or clock module, 1 dark or 0 light, or -1 for a data
	 * module. Each data region has a solid left column and bottom row and clock tracks along its
	 * top and right that start dark at the L.
	 */
	private int finderModule(int[] size, int row, int col)
	{
		int r = row % (size[2] + 2);
		int c = col % (size[3] + 2);
		if (r == size[2] + 1 || c == 0)
			return 1;
		if (r == 0)
			return (c % 2 == 0) ? 1 : 0;
		if (c == size[3] + 1)
			return ((size[2] + 1 - r) % 2 == 0) ? 1 : 0;
		return -1;
	}

	/**
	 * Samples a module at its centre and four points a fifth of a module away, by majority.
	 */
	private boolean sample(double[] tl, double[] tr, double[] bl, double[] br, int[] size,
		int row, int col)
	{
		int dark = 0;
		for (int k = 0; k < 5; k++)
		{
			double u = (col + 0.5 + (k == 1 ? -0.2 : k == 2 ? 0.2 : 0)) / size[1];
			double v = (row + 0.5 + (k == 3 ? -0.2 : k == 4 ? 0.2 : 0)) / size[0];
			double x = tl[0] * (1 - u) * (1 - v) + tr[0] * u * (1 - v)
				+ bl[0] * (1 - u) * v + br[0] * u * v;
			double y = tl[1] * (1 - u) * (1 - v) + tr[1] * u * (1 - v)
				+ bl[1] * (1 - u) * v + br[1] * u * v;
			if (isDark(x, y))
				dark++;
		}
		return dark >= 3;
	}

	/**
	 * Strips the finder and clock borders into the mapping matrix and reads its codewords in the
	 * ECC200 placement order.
	 */
	private int[] readCodewords(boolean[][] grid, int[] size)
	{
		int regionRows = size[2], regionCols = size[3];
		int nrow = size[0] / (regionRows + 2) * regionRows;
		int ncol = size[1] / (regionCols + 2) * regionCols;
		int[][] place = placement(nrow, ncol);
		int[] codewords = new int[size[4] + size[5]];
		for (int r = 0; r < nrow; r++)
			for (int c = 0; c < ncol; c++)
			{
				int bit = place[r][c];
				if (bit < 0 || bit / 8 >= codewords.length)
					continue;
				int row = r / regionRows * (regionRows + 2) + 1 + r % regionRows;
				int col = c / regionCols * (regionCols + 2) + 1 + c % regionCols;
				if (grid[row][col])
					codewords[bit / 8] |= 0x80 >> (bit % 8);
			}
		return codewords;
	}

	/**
	 * Builds the module placement of an nrow by ncol mapping matrix: each entry is codeword * 8 +
	 * bit (bit 0 the most significant), or -1 for the fixed corner modules.
	 */
	private int[][] placement(int nrow, int ncol)
	{
		int[][] place = new int[nrow][ncol];
		for (int r = 0; r < nrow; r++)
			Arrays.fill(place[r], -2);
		int row = 4, col = 0, chr = 0;
		do
		{
			if (row == nrow && col == 0)
				corner(place, nrow, ncol, chr++, new int[] {nrow - 1, 0, nrow - 1, 1, nrow - 1, 2,
					0, ncol - 2, 0, ncol - 1, 1, ncol - 1, 2, ncol - 1, 3, ncol - 1});
			if (row == nrow - 2 && col == 0 && ncol % 4 != 0)
				corner(place, nrow, ncol, chr++, new int[] {nrow - 3, 0, nrow - 2, 0, nrow - 1, 0,
					0, ncol - 4, 0, ncol - 3, 0, ncol - 2, 0, ncol - 1, 1, ncol - 1});
			if (row == nrow - 2 && col == 0 && ncol % 8 == 4)
				corner(place, nrow, ncol, chr++, new int[] {nrow - 3, 0, nrow - 2, 0, nrow - 1, 0,
					0, ncol - 2, 0, ncol - 1, 1, ncol - 1, 2, ncol - 1, 3, ncol - 1});
			if (row == nrow + 4 && col == 2 && ncol % 8 == 0)
				corner(place, nrow, ncol, chr++, new int[] {nrow - 1, 0, nrow - 1, ncol - 1,
					0, ncol - 3, 0, ncol - 2, 0, ncol - 1, 1, ncol - 3, 1, ncol - 2, 1, ncol - 1});
			// sweep up and to the right
			do
			{
				if (row < nrow && col >= 0 && place[row][col] == -2)
					utah(place, nrow, ncol, row, col, chr++);
				row -= 2;
				col += 2;
			}
			while (row >= 0 && col < ncol);
			row += 1;
			col += 3;
			// then down and to the left
			do
			{
				if (row >= 0 && col < ncol && place[row][col] == -2)
					utah(place, nrow, ncol, row, col, chr++);
				row += 2;
				col -= 2;
			}
			while (row < nrow && col >= 0);
			row += 3;
			col += 1;
		}
		while (row < nrow || col < ncol);
		for (int r = 0; r < nrow; r++)
			for (int c = 0; c < ncol; c++)
				if (place[r][c] == -2)
					place[r][c] = -1;
		return place;
	}

	// the usual L-shaped codeword whose last bit sits at (row, col)
	private void utah(int[][] place, int nrow, int ncol, int row, int col, int chr)
	{
		int[] cells = {row - 2, col - 2, row - 2, col - 1, row - 1, col - 2, row - 1, col - 1,
			row - 1, col, row, col - 2, row, col - 1, row, col};
		for (int bit = 0; bit < 8; bit++)
		{
			int r = cells[bit * 2], c = cells[bit * 2 + 1];
			// modules off the top or left wrap round to the other side
			if (r < 0)
			{
				r += nrow;
				c += 4 - ((nrow + 4) % 8);
			}
			if (c < 0)
			{
				c += ncol;
				r += 4 - ((ncol + 4) % 8);
			}
			place[r][c] = chr * 8 + bit;
		}
	}

	private void corner(int[][] place, int nrow, int ncol, int chr, int[] cells)
	{
		for (int bit = 0; bit < 8; bit++)
			place[cells[bit * 2]][cells[bit * 2 + 1]] = chr * 8 + bit;
	}

	/**
	 * Corrects the codewords in place, block by block. Codeword i belongs to block i mod blocks,
	 * among the data and the check codewords alike.
	 */
	private boolean correct(int[] codewords, int[] size)
	{
		int dataCount = size[4], checkCount = size[5], blocks = size[6];
		int checkPerBlock = checkCount / blocks;
		for (int b = 0; b < blocks; b++)
		{
			int dataInBlock = (dataCount - b + blocks - 1) / blocks;
			int[] block = new int[dataInBlock + checkPerBlock];
			int n = 0;
			for (int i = b; i < codewords.length; i += blocks)
				block[n++] = codewords[i];
			if (!correctBlock(block, checkPerBlock))
				return false;
			n = 0;
			for (int i = b; i < dataCount; i += blocks)
				codewords[i] = block[n++];
		}
		return true;
	}

	private int mul(int a, int b)
	{
		if (a == 0 || b == 0)
			return 0;
		return EXP[LOG[a] + LOG[b]];
	}

	private int div(int a, int b)
	{
		if (a == 0)
			return 0;
		return EXP[LOG[a] + 255 - LOG[b]];
	}

	// evaluates a polynomial given lowest power first
	private int evaluate(int[] poly, int x)
	{
		int result = 0;
		for (int i = poly.length - 1; i >= 0; i--)
			result = mul(result, x) ^ poly[i];
		return result;
	}

	/**
	 * Reed-Solomon correction of one block, first codeword the highest power. The generator's
	 * roots are alpha^1 .. alpha^checks. Berlekamp-Massey gives the error locator, a Chien search
	 * its roots and Forney's formula the error values.
	 */
	private boolean correctBlock(int[] block, int checks)
	{
		int n = block.length;
		int[] syndromes = new int[checks];
		boolean clean = true;
		for (int j = 0; j < checks; j++)
		{
			int s = 0;
			int x = EXP[j + 1];
			for (int i = 0; i < n; i++)
				s = mul(s, x) ^ block[i];
			syndromes[j] = s;
			if (s != 0)
				clean = false;
		}
		if (clean)
			return true;
		int[] locator = new int[checks + 1];
		int[] previous = new int[checks + 1];
		locator[0] = previous[0] = 1;
		int errors = 0, shift = 1, lastDelta = 1;
		for (int k = 0; k < checks; k++)
		{
			int delta = syndromes[k];
			for (int i = 1; i <= errors; i++)
				delta ^= mul(locator[i], syndromes[k - i]);
			if (delta == 0)
			{
				shift++;
				continue;
			}
			int[] saved = locator.clone();
			int factor = div(delta, lastDelta);
			for (int i = 0; i + shift <= checks; i++)
				locator[i + shift] ^= mul(factor, previous[i]);
			if (2 * errors <= k)
			{
				errors = k + 1 - errors;
				previous = saved;
				lastDelta = delta;
				shift = 1;
			}
			else
				shift++;
		}
		if (2 * errors > checks)
			return false;
		int[] omega = new int[checks];
		for (int i = 0; i < checks; i++)
			for (int j = 0; j <= i && j <= errors; j++)
				omega[i] ^= mul(locator[j], syndromes[i - j]);
		int found = 0;
		for (int i = 0; i < n; i++)
		{
			int power = n - 1 - i;
			int inverse = EXP[(255 - power) % 255];
			if (evaluate(locator, inverse) != 0)
				continue;
			int derivative = 0;
			for (int j = 1; j <= errors; j += 2)
				derivative ^= mul(locator[j], EXP[(LOG[inverse] * (j - 1)) % 255]);
			if (derivative == 0)
				return false;
			block[i] ^= div(evaluate(omega, inverse), derivative);
			found++;
		}
		if (found != errors)
			return false;
		for (int j = 0; j < checks; j++)
		{
			int s = 0;
			int x = EXP[j + 1];
			for (int i = 0; i < n; i++)
				s = mul(s, x) ^ block[i];
			if (s != 0)
				return false;
		}
		return true;
	}

	/**
	 * Decodes the data codewords through the ASCII, C40, Text, X12, EDIFACT and Base 256
	 * encodations. Returns null for a codeword no encodation allows.
	 */
	private String decodeData(int[] cw, int count)
	{
		StringBuffer out = new StringBuffer();
		String trailer = "";
		int pos = 0;
		boolean upper = false;
		while (pos < count)
		{
			int c = cw[pos++];
			if (c == 0 || c > 241)
				return null;
			if (c <= 128)
			{
				out.append((char) (c - 1 + (upper ? 128 : 0)));
				upper = false;
			}
			else if (c == 129)
				break; // pad: the message has ended
			else if (c <= 229)
			{
				int pair = c - 130;
				out.append((char) ('0' + pair / 10)).append((char) ('0' + pair % 10));
			}
			else if (c == 230 || c == 239)
				pos = decodeTriplets(cw, pos, count, out, c == 239 ? 1 : 0);
			else if (c == 238)
				pos = decodeTriplets(cw, pos, count, out, 2);
			else if (c == 240)
				pos = decodeEdifact(cw, pos, count, out);
			else if (c == 231)
				pos = decodeBase256(cw, pos, count, out);
			else if (c == 232)
			{
				// FNC1 first marks GS1 data; elsewhere it separates fields
				if (pos > 1 && !(structuredAppend != null && pos == 5))
					out.append((char) 29);
			}
			else if (c == 233)
			{
				if (pos + 3 > count)
					return null;
				int sequence = cw[pos];
				structuredAppend = new int[] {sequence >> 4, 17 - (sequence & 15), cw[pos + 1] * 256 + cw[pos + 2]};
				pos += 3;
			}
			else if (c == 235)
				upper = true;
			else if (c == 236 || c == 237)
			{
				out.append("[)>\u001E").append(c == 236 ? "05" : "06").append('\u001D');
				trailer = "\u001E\u0004";
			}
			else if (c == 241)
			{
				// ECI: a designator of one to three codewords, told by its first, which is skipped
				if (pos < count)
					pos += cw[pos] < 128 ? 1 : cw[pos] < 192 ? 2 : 3;
			}
			// 234, reader programming, carries no data
		}
		return out.append(trailer).toString();
	}

	// C40 (set 0), Text (set 1) and X12 (set 2) basic characters for values 3 to 39
	private static final String C40_BASIC = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String TEXT_BASIC = " 0123456789abcdefghijklmnopqrstuvwxyz";
	private static final String SHIFT2 = "!\"#$%&'()*+,-./:;<=>?@[\\]^_";

	/**
	 * C40, Text and X12 pack three values of 0..39 into two codewords. Returns the position after
	 * the segment: after an unlatch (254, which may stand last alone), or where a single codeword
	 * remains.
	 */
	private int decodeTriplets(int[] cw, int pos, int count, StringBuffer out, int set)
	{
		int shift = 0;
		boolean upper = false;
		int[] values = new int[3];
		while (pos < count)
		{
			if (cw[pos] == 254)
				return pos + 1;
			if (pos + 1 == count)
				break;
			int v = cw[pos] * 256 + cw[pos + 1] - 1;
			pos += 2;
			values[0] = v / 1600;
			values[1] = v / 40 % 40;
			values[2] = v % 40;
			for (int k = 0; k < 3; k++)
			{
				int value = values[k];
				int ch = -1;
				if (set == 2)
				{
					if (value == 0)
						ch = 13;
					else if (value == 1)
						ch = '*';
					else if (value == 2)
						ch = '>';
					else
						ch = C40_BASIC.charAt(value - 3);
				}
				else if (shift == 0)
				{
					if (value < 3)
						shift = value + 1;
					else
						ch = (set == 1 ? TEXT_BASIC : C40_BASIC).charAt(value - 3);
				}
				else if (shift == 1)
				{
					ch = value;
					shift = 0;
				}
				else if (shift == 2)
				{
					if (value < SHIFT2.length())
						ch = SHIFT2.charAt(value);
					else if (value == 27)
						ch = 29;
					else if (value == 30)
						upper = true;
					shift = 0;
				}
				else
				{
					if (set == 0)
						ch = value + 96;
					else if (value == 0)
						ch = '`';
					else if (value <= 26)
						ch = 'A' + value - 1;
					else
						ch = value + 96;
					shift = 0;
				}
				if (ch >= 0)
				{
					out.append((char) (ch + (upper ? 128 : 0)));
					upper = false;
				}
			}
		}
		return pos;
	}

	/**
	 * EDIFACT packs four 6-bit values into three codewords. Value 31 unlatches, and the rest of
	 * its codeword is padding.
	 */
	private int decodeEdifact(int[] cw, int pos, int count, StringBuffer out)
	{
		int bit = pos * 8;
		while (bit + 6 <= count * 8)
		{
			int value = 0;
			for (int k = 0; k < 6; k++, bit++)
				value = (value << 1) | ((cw[bit / 8] >> (7 - bit % 8)) & 1);
			if (value == 31)
				break;
			out.append((char) (value < 32 ? value + 64 : value));
		}
		return (bit + 7) / 8;
	}

	/**
	 * Base 256: a length field of one or two codewords, then the bytes, each randomised by its
	 * 1-based position in the data.
	 */
	private int decodeBase256(int[] cw, int pos, int count, StringBuffer out)
	{
		if (pos >= count)
			return pos;
		int length = unrandomize(cw[pos], pos + 1);
		pos++;
		if (length == 0)
			length = count - pos;
		else if (length >= 250 && pos < count)
		{
			length = (length - 249) * 250 + unrandomize(cw[pos], pos + 1);
			pos++;
		}
		for (int i = 0; i < length && pos < count; i++, pos++)
			out.append((char) unrandomize(cw[pos], pos + 1));
		return pos;
	}

	private int unrandomize(int value, int position)
	{
		int v = value - ((149 * position) % 255 + 1);
		return v < 0 ? v + 256 : v;
	}
}
