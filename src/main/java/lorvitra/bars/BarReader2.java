package lorvitra.bars;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>Title: BarcodeReader</p>
 * <p>Description: Analyses a raster to find barcode images</p>
 */

abstract class BarReader2
{
	private static final boolean VERBOSE = false;
	protected static final int NO_INDEX = -1;

	protected BarImageConfig image;

	// Candidate barcode edges
	protected ArrayList bars;
	protected ArrayList reverseBars;
	private ArrayList codes;

	private boolean allowOverlap;

    // Runs of consistent barcode segments		image  scan #     runs
	private HashMap primaryRuns;
	private HashMap secondaryRuns;

    // Possible barcode runs, which we want to be continuous rather than have an image that is torn
    private HashMap primaryPending;
	private HashMap secondaryPending;

	BarReader2(BarImageConfig image, int simultaneousScans)
	{
		this(image, simultaneousScans, false);
	}

	BarReader2(BarImageConfig image, int simultaneousScans, boolean allowOverlap)
	{
		this.image = image;
		this.allowOverlap = allowOverlap;

		bars = new ArrayList();
		reverseBars = new ArrayList();
		codes = new ArrayList();

		primaryRuns = new HashMap();
		secondaryRuns = new HashMap();

		primaryPending = new HashMap();
		secondaryPending = new HashMap();

		// Zero scans is treated as one, so every map holds at least key 0.
		if (simultaneousScans == 0)
			simultaneousScans = 1;

		for (int i = 0; i < simultaneousScans; i++)
		{
			Integer index = new Integer(i);
			primaryRuns.put(index, new ArrayList());
			secondaryRuns.put(index, new ArrayList());
			primaryPending.put(index, new ArrayList());
			secondaryPending.put(index, new ArrayList());
		}
	}

	/** reset object for next image - clear internal state */
	void clearRuns()
	{
		// bars, reverseBars and codes are left untouched. Use clearCodes for codes.
		clearMap(primaryRuns);
		clearMap(secondaryRuns);

		clearMap(primaryPending);
		clearMap(secondaryPending);
	}

	private void clearMap(HashMap map)
	{
		// Keys must run contiguously from 0, as built in the constructor. The lists are emptied in
		// place, not replaced.
		for (int i=0, size=map.size(); i<size; i++)
			((ArrayList) map.get(new Integer(i))).clear();
	}

	// utility routine to find the largest (highest) value and return its position
	int indexOfMax(int[] values)
	{
		// Values of Integer.MIN_VALUE+1 or less are never chosen. An empty or all-minimal array
		// returns NO_INDEX.
		int imax = NO_INDEX;
		int max = Integer.MIN_VALUE+1;

		for (int i=0; i<values.length; i++)
		{
			if (values[i] > max)
			{
				max = values[i];
				imax = i;
			}
		}

		return imax;
	}

	/**
	 * The mean width of count characters of width runs each, step runs apart from offset, or -1
	 * when any character is further than a fifth of the mean plus 5 from it.
	 */
	protected final int meanCharacterWidth(int[] segments, int offset, int count, int width, int step)
	{
		int[] sums = new int[count];
		int avg = 0;
		for (int k = 0; k < count; k++)
		{
			for (int j = 0; j < width; j++)
				sums[k] += segments[offset + step * k + j];
			avg += sums[k];
		}
		avg /= count;
		for (int k = 0; k < count; k++)
			if (Math.abs(sums[k] - avg) > avg / 5 + 5)
				return -1;
		return avg;
	}

	/** @returns whether this object is capable of decoding barcodes */
	abstract boolean canDecode();

	abstract int decodeDigit(int x, int y, int runCount, int[] runs, int direction, int bwBound,
		int task);

    /** @returns whether this object can decode the given one-dimensional block */
	abstract boolean matchSegments(int n, int[] runs, BarEdge startEdge, BarEdge endEdge,
		ArrayList segmentWidths, HashMap bandWidthMap);

	/** format a symbol for printing */
	abstract String formatText(String symbol);

	/** @returns whether the algorithm permits re-scans or modifications of image data */
	protected boolean allowsRetry()
	{
		return false;
	}

	/** @returns whether this algorithm allows points used in previous reading to be re-used */
	protected boolean isOverlapAllowed()
	{
		return allowOverlap;
	}

	/** @returns the format ID */
	abstract int getFormat();

	/** @returns the modulus value for the code that represents values in this cluster */
	abstract int getModulus(int modNum);

	abstract double getBarScale();

	abstract double getMinScale();

	final ArrayList getBars()
	{
		return bars;
	}

	final ArrayList getReverseBars()
	{
		return reverseBars;
	}

	final ArrayList getCodes()
	{
		return codes;
	}

	/** reset codes array to allow an image to be re-scanned */
	void clearCodes()
	{
		codes.clear();
	}

	/** Add a barcode that does not intersect any existing ones */
	protected final boolean addUnique(BarCode barcode, ArrayList barcodes)
	{
		boolean unique = true;
		Rectangle rect = barcode.getBoundingRect();

		// Locking the list makes the intersection test and the add one step for threads sharing
		// it. If any bounding rectangle intersects, the list is left unchanged and false is
		// returned.
		synchronized (barcodes)
		{
			for (Iterator i=barcodes.iterator(); i.hasNext();)
			{
				BarCode code = (BarCode) i.next();
				if (code.getBoundingRect().intersects(rect))
				{
					unique = false;
					break;
				}
			}

			if (unique)
				barcodes.add(barcode);
		}

		return unique;
	}

	/* Find an existing BarEdge with the given parameters or create a new one
	   The parameters must pass similarity rules to be appended to an
	   existing BarEdge */
	protected final BarEdge findOrCreateBar(int rasterCoord, int position,
		int[] bandLengths, int idx, int barWidth, int direction, int bandIndex, boolean primaries,
		int bwBound, int scanCount)
	{
		// The width is the sum of barWidth bands from idx. The offset is the sum of the bands
		// before idx. For bandLengths {3,4,5,6}, idx 2 and barWidth 2, width is 11 and offset is
		// 7. With direction 360 the rectangle covers position-17 to position-7.
		boolean found = false;
		int width = 0;

		for (int i = 0; i < barWidth; i++)
			width += bandLengths[idx + i];

		int offset = 0;

		// formats 11 and 12 take no offset from the preceding bands
		switch (getFormat())
		{
		case BarCode.PLUS2:
		case BarCode.PLUS5:
			break;
		default:
			for (int i = 0; i < idx; i++)
				offset += bandLengths[i];
			break;
		}

		Rectangle rect = null;

		switch (direction)
		{
		case 360:
			rect = new Rectangle(rasterCoord, position - offset - width + 1, 1, width);
			break;

		case 90:
			rect = new Rectangle(rasterCoord + offset, position, width, 1);
			break;

		case 180:
			rect = new Rectangle(rasterCoord, position + offset, 1, width);
			break;

		default:
			rect = new Rectangle(rasterCoord - offset - width + 1, position, width, 1);
			break;
		}

		// Look for an existing BarEdge to which this can be added
		ArrayList runs = (primaries ?
			(ArrayList) primaryRuns.get(new Integer(scanCount)) :
			(ArrayList) secondaryRuns.get(new Integer(scanCount)));
		ArrayList pending = (primaries ?
			(ArrayList) primaryPending.get(new Integer(scanCount)) :
			(ArrayList) secondaryPending.get(new Integer(scanCount)));

		BarEdge barEdge = null;

		// Newest pending edges are tried first. An edge that matches none starts a new pending
		// edge, so this never returns null.
		for (int i = pending.size() - 1; i >= 0; i--)
		{
			barEdge = (BarEdge) pending.get(i);

			// Rules for adding an EDGE to an existing bar:
			// - the line must run in the same direction
			// - it must be in the same band
			// - the two edges must be roughly the same length
			// - they must fit in the line
			if (barEdge.getDirection() == direction
				&& barEdge.getBandIndex() == bandIndex
				&& barEdge.getBwBound() == bwBound
				&& barEdge.getWidth() > width * 2 / 3
				&& barEdge.getWidth() < width * 3 / 2
				&& (getFormat() == BarCode.PLUS2 || getFormat() == BarCode.PLUS5
					|| barEdge.fits(rect, isOverlapAllowed())))
			{
				barEdge.addRectangle(rect);
				found = true;
				break;
			}
		}

		if (!found)
		{
			barEdge = new BarEdge(direction, bandIndex, rect, primaries,
				(primaries ? getBarScale() : getMinScale()), barWidth, bwBound, image);
			pending.add(barEdge);
		}

		return barEdge;
	}

	void flushPending(int line, boolean primaries, int scanCount)
	{
		ArrayList runs = (primaries ?
			(ArrayList) primaryRuns.get(new Integer(scanCount)) :
			(ArrayList) secondaryRuns.get(new Integer(scanCount)));
		ArrayList pending = (primaries ?
			(ArrayList) primaryPending.get(new Integer(scanCount)) :
			(ArrayList) secondaryPending.get(new Integer(scanCount)));

		// Flush all data that are out of line range
		for (int i=0; i<pending.size(); i++)
		{
			BarEdge edge = (BarEdge) pending.get(i);
			if (!edge.isWithin(line))
			{
				// Decrementing i keeps the element shifted into slot i from being skipped.
				pending.remove(i--);
				runs.add(edge);
			}
		}
	}

	protected final void collectBars(boolean primaries, int direction, int bwBound)
	{
		HashMap runs = (primaries ? primaryRuns : secondaryRuns);
		HashMap pending = (primaries ? primaryPending : secondaryPending);
		ArrayList collector = (primaries ? bars : reverseBars);

		if (runs != null)
		{
			// move finished runs into the collection of bars and carry
			// continuing pending ones forward to the next scan
			int countSize = runs.size();
			ArrayList carried = new ArrayList();

			// Every scan except the last is matched against scan+1. The last scan has nothing to
			// join, so its runs and pending edges are only collected below.
			for (int scanCount=0; scanCount<countSize-1; scanCount++)
			{
				// add bars that were already splintered/continued
				for (Iterator it = ((ArrayList) runs.get(new Integer(scanCount))).iterator(); it.hasNext();)
				{
					BarEdge barEdge = (BarEdge) it.next();
					if (!barEdge.getRectangles().isEmpty())
						addIfValid(collector, barEdge);
				}

				// try to make still-continuing bars join onto the next scan's ones
				for (Iterator it = ((ArrayList) pending.get(new Integer(scanCount))).iterator(); it.hasNext();)
				{
					BarEdge edge = (BarEdge) it.next();
					if (edge.getDirection() != direction || edge.getBwBound() != bwBound
						|| edge.getRectangles().isEmpty())
						continue;

					int idx = edge.getBandIndex();
					int sz = edge.getWidth();

					// A pending edge that absorbs a next-scan run is collected now and also
					// carried forward. One that joins only a next-scan pending edge is carried
					// forward uncollected. One that joins neither is collected here.
					boolean continu = extendBar(runs, scanCount, direction, bwBound, idx, sz, edge);

					if (continu)
						addIfValid(collector, edge);

					if (!continu)
						continu = extendBar(pending, scanCount, direction, bwBound, idx, sz, edge);

					if (!continu)
						addIfValid(collector, edge);
					else
						carried.add(edge);
				}

				((ArrayList) pending.get(new Integer(scanCount+1))).addAll(carried);
				carried.clear();
			}

			// processing for the last scan
			for (Iterator it = ((ArrayList) runs.get(new Integer(countSize-1))).iterator();
				it.hasNext();)
			{
				BarEdge barEdge = (BarEdge) it.next();
				if (!barEdge.getRectangles().isEmpty())
					addIfValid(collector, barEdge);
			}

			for (Iterator it = ((ArrayList) pending.get(new Integer(countSize-1))).iterator();
				it.hasNext();)
			{
				BarEdge barEdge = (BarEdge) it.next();
				if (!barEdge.getRectangles().isEmpty())
					addIfValid(collector, barEdge);
			}
		}
	}

	private boolean extendBar(HashMap edgesByScan, int scanCount, int direction, int bwBound, int idx, int sz, BarEdge edge)
	{
		boolean continu = false;

		for (Iterator it = ((ArrayList) edgesByScan.get(
			new Integer(scanCount+1))).iterator();
			it.hasNext(); )
		{
			BarEdge next = (BarEdge) it.next();
			if (next.getDirection() != direction || next.getBwBound() != bwBound)
				continue;

			ArrayList nextRects = next.getRectangles();
			if (nextRects.isEmpty())
				continue;

			int sz2 = next.getWidth();
			Rectangle rect = (Rectangle) nextRects.get(0);

			// Same width tolerance as findOrCreateBar. For other formats, fit is tested only
			// against the candidate's first rectangle. Only the first matching edge is absorbed.
			if (next.getBandIndex() == idx && sz2 > sz * 2 / 3
				&& sz2 < sz * 3 / 2
				&& (getFormat() == BarCode.PLUS2 || getFormat() == BarCode.PLUS5
					|| edge.fits(rect, isOverlapAllowed())))
			{
				for (int j = 0; j < nextRects.size(); j++)
				{
					rect = (Rectangle) nextRects.get(j);
					edge.addRectangle(rect);
				}

				next.reset();
				continu = true;
				break;
			}
		}

		return continu;
	}

	private void addIfValid(ArrayList collector, BarEdge barEdge)
	{
		if (barEdge.fitLine(getFormat()))
			collector.add(barEdge);
	}

	final void filterByFormat(int format)
	{
		// perform various pruning and filtering
		ArrayList temp = new ArrayList();

		for (Iterator i=bars.iterator(); i.hasNext();)
		{
			BarEdge bar = (BarEdge) i.next();
			if (bar.fitLine(format))
				temp.add(bar);
		}

		// The lists are replaced, not filtered in place. Lists obtained earlier from getBars or
		// getReverseBars keep the old contents.
		bars = temp;

		temp = new ArrayList();

		for (Iterator i=reverseBars.iterator(); i.hasNext();)
		{
			BarEdge bar = (BarEdge) i.next();
			if (bar.fitLine(format))
				temp.add(bar);
		}

		reverseBars = temp;
	}

	void linkBars(int pass)
	{
		// Link each bar to the matching bars in the other direction
		if (pass == 1 || pass == 2)
		{
			for (Iterator it = bars.iterator(); it.hasNext();)
				((BarEdge) it.next()).clearNeighbours();

			for (Iterator it = reverseBars.iterator(); it.hasNext();)
				((BarEdge) it.next()).clearNeighbours();
		}

		for (Iterator it2 = bars.iterator(); it2.hasNext();)
		{
			BarEdge bar = (BarEdge) it2.next();

			for (Iterator it = reverseBars.iterator(); it.hasNext();)
			{
				BarEdge barEdge = (BarEdge) it.next();

				if (bar.isContinuation(barEdge, getFormat(), pass, image))
				{
					// Links are always made in both directions.
					bar.addNeighbour(barEdge);
					barEdge.addNeighbour(bar);
				}
			}
		}

      // for format 10, bars without neighbours are linked to themselves
      if (getFormat() == BarCode.PDF417)
      {
          for (Iterator it = bars.iterator(); it.hasNext();)
          {
              BarEdge bar = (BarEdge)it.next();
              // A null neighbour list means no link was added in this or an earlier pass.
              if (bar.getNeighbours() == null)
              {
		          bar.addNeighbour(bar);
              }
          }
      }
	}

	void pruneCodes()
	{
		for (Iterator i=codes.iterator(); i.hasNext();)
		{
			BarCode code = (BarCode) i.next();
			// A zero scan count marks a code for removal in the final pass.
			if (!code.decode(this))
				code.setScanCount(0);
		}

		// where two codes share both edges, zero the scan count of the one
		// with fewer scans
		for (Iterator i=codes.iterator(); i.hasNext();)
		{
			BarCode code1 = (BarCode) i.next();
			if (code1.getScanCount() == 0)
				continue;

			BarEdge startBar1 = code1.getStartEdge();
			BarEdge endBar1 = code1.getEndEdge();
			int scanCount1 = code1.getScanCount();

			for (Iterator j=codes.iterator(); j.hasNext();)
			{
				BarCode code2 = (BarCode) j.next();
				if (code2.getScanCount() == 0 || code1 == code2)
					continue;

				BarEdge startBar2 = code2.getStartEdge();
				BarEdge endBar2 = code2.getEndEdge();
				int scanCount2 = code2.getScanCount();

				if (startBar2 == startBar1 && endBar2 == endBar1)
				{
					// On equal scan counts, code2 is zeroed. The outer loop then skips it, so
					// exactly one of the pair survives.
					if (scanCount1 < scanCount2)
						code1.setScanCount(0);
					else
						code2.setScanCount(0);
				}
			}
		}

		ArrayList temp = new ArrayList();

		for (Iterator i=codes.iterator(); i.hasNext();)
		{
			BarCode code = (BarCode) i.next();
			if (code.getScanCount() != 0)
				temp.add(code);
		}

		codes = temp;
	}

	final BarCode findOrAddCode(ArrayList candidate, int checkCharPos, int errorCorrectionLevel, BarEdge startEdge,
		BarEdge endEdge)
	{
		BarCode thisCode = null;

		// add this scanLine to a previous matching BarCode or create new
		boolean found = false;

		StringBuffer buf = new StringBuffer(candidate.size());

		for (int i=0; i<candidate.size(); i++)
		{
			Integer obj = (Integer) candidate.get(i);
			// Each Integer is narrowed to a 16-bit char, so values must lie in 0..65535 to
			// round-trip.
			buf.append((char) obj.intValue());
		}

		String str = new String(buf);

		// search from the most recently added code
		synchronized (codes)
		{
			for (int i=codes.size()-1; i>=0; i--)
			{
				thisCode = (BarCode) codes.get(i);

				// Edges are compared by identity. A code is extended only when both edges are the
				// same objects and the symbol string continues it.
				if (thisCode.getStartEdge() == startEdge && thisCode.getEndEdge() == endEdge
					&& thisCode.matchesPrevious(str))
				{
					thisCode.addSymbol(str);
					found = true;
					break;
				}
			}

			if (!found)
			{
				thisCode = new BarCode(str, checkCharPos, errorCorrectionLevel, startEdge, endEdge, getFormat(), image);
				codes.add(thisCode);
			}

			return thisCode;
		}
	}

	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	void removeOverlappingCodes()
	{
		for (int i = 0; i < codes.size(); i++)
		{
			BarCode code = (BarCode) codes.get(i);

			if (code != null)
			{
				for (int j = i + 1; j < codes.size(); j++)
				{
					BarCode thisBarcode = (BarCode) codes.get(j);

					if (thisBarcode != null)
					{
						if (code.getBoundingRect().intersects(thisBarcode.getBoundingRect()))
						{
							if (code.overlaps(thisBarcode))
							{
								// Entries are nulled, not removed, so indices i and j stay valid
								// and the list keeps its size. Readers of codes must skip nulls.
								// On equal scan counts, the earlier code is dropped.
								if (code.getScanCount() > thisBarcode.getScanCount())
									codes.set(j, null);
								else
								{
									codes.set(i, null);
									break;
								}
							}
						}
					}
				}
			}
		}
	}
}
