package lorvitra.bars;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Reads printed Data Matrix symbols. Each image row is a stripe: its dark runs, with the short
 * light gaps between them bridged, become regions of interest. The Collider joins regions that
 * touch from row to row, RegionOfInterest checks each joined region and fits its outline, and
 * BarMatch decodes the symbol inside.
 */
class DataMatrixReader extends BarReader2
{
	static
	{
		// the angle tables BarMatch reads, unless BarCodeLocator has filled them already
		if (BarMatch.SIN_TABLE == null)
		{
			int size = 100;
			double[] sin = new double[size * 2];
			double[] cos = new double[size * 2];
			for (int i = 0; i < size * 2; i++)
			{
				sin[i] = Math.sin(Math.PI * i / size);
				cos[i] = Math.cos(Math.PI * i / size);
			}
			BarMatch.TABLE_SIZE = size;
			BarMatch.COS_TABLE = cos;
			BarMatch.SIN_TABLE = sin;
		}
	}

	private int width, height;

	DataMatrixReader(int width, int height, int scanInterval, BarImageConfig debugLog)
	{
		super(debugLog, 0);
		this.width = width;
		this.height = height;
	}

	/**
	 * Finds and decodes the symbols whose modules are darker than level in separated (the image
	 * itself, or its AdaptiveThresholdImage when autoSeparation is on). Codes go into found once
	 * each; regex, when not empty, must match the whole text.
	 */
	void scanMatrix(BarReader reader, BarImageable image, BarImageable separated, int level,
		boolean autoSeparation, ArrayList found, BarLine scanState, String regex, int threads,
		ExecutorService es)
	{
		if (width < 20 || height < 20)
			return;
		int gap = estimateGap(separated, level);
		Collider collider = new Collider(height, width, null, null, this.image);
		ArrayList tasks = new ArrayList();
		for (int y = 0; y < height; y++)
			tasks.add(new Stripe(separated, y, scanState, level, gap, collider));
		if (es != null)
		{
			try
			{
				es.invokeAll(tasks);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
		else
			for (Iterator it = tasks.iterator(); it.hasNext();)
				((Stripe) it.next()).call();
		ArrayList candidates = new ArrayList();
		collider.emit(5, candidates, false);
		for (Iterator it = candidates.iterator(); it.hasNext();)
		{
			RegionOfInterest roi = (RegionOfInterest) it.next();
			BarPolygon quad = roi.getQuad();
			BarMatch match = buildMatch(separated, level, quad, !roi.isCompact());
			if (match.isComplete() && match.text.length() != 0
				&& (regex == null || regex.length() == 0 || match.text.matches(regex)))
			{
				BarCode code = new BarCode(match.text, -1, quad, match.corner,
					BarCode.DATAMATRIX, level, match.structuredAppend, this.image);
				if (addUnique(code, found))
					reader.readListener(code);
			}
			match.release();
		}
	}

	/**
	 * The widest light gap bridged inside a row: twice the commonest dark run plus two pixels, so
	 * that gaps of a module or two between the dark modules of one symbol are crossed.
	 */
	private int estimateGap(BarImageable image, int level)
	{
		int[] counts = new int[64];
		int[] row = new int[width];
		for (int y = 0; y < height; y += 4)
		{
			image.getRowIntensities(y, row);
			int run = 0;
			for (int x = 0; x <= width; x++)
			{
				if (x < width && row[x] < level)
					run++;
				else
				{
					if (run >= 2 && run < counts.length)
						counts[run]++;
					run = 0;
				}
			}
		}
		int common = indexOfMax(counts);
		if (common <= 0 || counts[common] == 0)
			common = 3;
		return 2 * common + 2;
	}

	/**
	 * Copies the dark pixels under an outline widened a little about its centre, so that an
	 * outline cut from the extreme dark pixels loses no edge of the symbol.
	 */
	private BarMatch buildMatch(BarImageable image, int level, BarPolygon quad, boolean oblong)
	{
		double cx = 0, cy = 0;
		for (int i = 0; i < 4; i++)
		{
			cx += quad.xpoints[i] / 4.0;
			cy += quad.ypoints[i] / 4.0;
		}
		int[] xs = new int[4];
		int[] ys = new int[4];
		for (int i = 0; i < 4; i++)
		{
			double dx = quad.xpoints[i] - cx, dy = quad.ypoints[i] - cy;
			double d = Math.hypot(dx, dy);
			double grow = d == 0 ? 0 : (3 + 0.1 * d) / d;
			xs[i] = (int) Math.round(quad.xpoints[i] + dx * grow);
			ys[i] = (int) Math.round(quad.ypoints[i] + dy * grow);
		}
		BarPolygon shape = new BarPolygon(xs, ys, 4);
		Rectangle b = shape.getBounds();
		byte[][] bitmap = new byte[b.width][b.height];
		for (int x = 0; x < b.width; x++)
			for (int y = 0; y < b.height; y++)
				bitmap[x][y] = (byte) (image.getIntensity(b.x + x, b.y + y) < level
					&& shape.contains(b.x + x, b.y + y) ? 0 : 1);
		return new BarMatch(shape, bitmap, oblong, this.image);
	}

	/**
	 * One row of the image: its dark runs, grouped where the light between them is at most gap
	 * wide. Each group is a region whose first and last line is this row. Until the scan state is
	 * frozen, the row's intensities also go into its histogram.
	 */
	private class Stripe extends BarLocator implements Callable
	{
		private int level, gap;
		private Collider collider;

		Stripe(BarImageable image, int index, BarLine line, int level, int gap, Collider collider)
		{
			super(image, index, line);
			this.level = level;
			this.gap = gap;
			this.collider = collider;
		}

		public Object call()
		{
			int width = image.getWidth();
			int[] row = new int[width];
			image.getRowIntensities(index, row);
			if (!line.isFrozen())
			{
				int[] counts = new int[256];
				for (int x = 0; x < width; x++)
					counts[Math.max(0, Math.min(255, row[x]))]++;
				synchronized (line)
				{
					for (int i = 0; i < 256; i++)
						line.histogram[i] += counts[i];
				}
			}
			RegionOfInterest region = null;
			int groupStart = 0, groupEnd = -1;
			int x = 0;
			while (x < width)
			{
				if (row[x] >= level)
				{
					x++;
					continue;
				}
				int start = x;
				while (x < width && row[x] < level)
					x++;
				if (region != null && start - groupEnd - 1 > gap)
				{
					close(region, groupStart, groupEnd);
					region = null;
				}
				if (region == null)
				{
					region = new RegionOfInterest(DataMatrixReader.this.image);
					groupStart = start;
				}
				region.addSpan(start, x - 1, index);
				groupEnd = x - 1;
			}
			if (region != null)
				close(region, groupStart, groupEnd);
			return null;
		}

		private void close(RegionOfInterest region, int start, int end)
		{
			region.addPoint(start, end);
			region.addAltPoint(start, end);
			collider.add(index, region);
		}
	}

	@Override
	int getFormat() { return BarCode.DATAMATRIX; }
	@Override
	boolean canDecode() { return true; }
	// the line decoding hooks do nothing here
	@Override
	double getBarScale() { return 0; }
	@Override
	double getMinScale() { return 0; }
	@Override
	int getModulus(int moduleWidth) { return -1; }
	@Override
	String formatText(String s) { return s; }
	@Override
	int decodeDigit(int x, int y, int runCount, int[] runs, int direction, int bwBound, int task)
	{ return Integer.MAX_VALUE; }
	@Override
	boolean matchSegments(int n, int[] runs, BarEdge startEdge, BarEdge endEdge, ArrayList list,
		HashMap map)
	{ return false; }
}
