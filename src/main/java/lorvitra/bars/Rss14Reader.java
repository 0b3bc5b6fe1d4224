/*
 * Reads a two- or five-digit supplement beside a code that has already been found. decodeRow
 * samples lines along the code's end edge. On each line it seeks a wide run followed by a 1-1-2
 * guard and digit symbols separated by 1-1 delimiters, which decodeWidthPattern reads. A parity
 * check over the digits accepts or rejects each line. Accepted lines become bar hits, and the edge
 * with the most hits is traced into a BarCode. That BarCode replaces the code's supplemental
 * unless the existing one has a higher scan count. segmentCount sets run counts, format and
 * checks.
 */
package lorvitra.bars;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

class Rss14Reader extends BarReader2
{
   private static final boolean DEBUG = false;

   /**
    * Decoded value of a three-run group whose widths round to 1, 1 and 2 modules out of 4.
    */
   private static final int LEFT_GUARD = 112;
   /**
    * Returned by decodeWidthPattern for a two-run delimiter that rounds to 1 and 1 modules.
    */
   private static final int CHECK_PATTERN = 1100;
   /**
    * Each entry gives a digit's four run widths in modules, summing to 7, and its index is the
    * digit. Patterns in ODD_WIDTHS give the digit parity 'O', and those in EVEN_WIDTHS give it
    * 'E'.
    */
   private static final int[] ODD_WIDTHS = {3211, 2221, 2122, 1411, 1132,
                                            1231, 1114, 1312, 1213, 3112};
   private static final int[] EVEN_WIDTHS = {1123, 1222, 2212, 1141, 2311,
                                             1321, 4111, 2131, 3121, 2113};
   /**
    * Expected left-to-right parity of the five digits, indexed by the weighted digit sum modulo
    * 10.
    */
   private static final String[] PARITY_STRINGS = {"EEOOO", "EOEOO", "EOOEO", "EOOOE",
                                                   "OEEOO", "OOEEO", "OOOEE", "OEOEO",
                                                   "OEOOE", "OOEOE"};
   private static HashMap VALUE_MAP = null;

   /**
    * Keys are the width patterns read as decimal numbers. Odd-set digits map to 0 to 9 and
    * even-set digits to 10 to 19, so whether a value is at least 10 carries its parity.
    */
   static
   {
      VALUE_MAP = new HashMap();

      for (int i = 0; i < 10; i++)
      {
         VALUE_MAP.put(new Integer(ODD_WIDTHS[i]), new Integer(i));
      }

      for (int i = 0; i < 10; i++)
      {
         VALUE_MAP.put(new Integer(EVEN_WIDTHS[i]), new Integer(i + 10));
      }
   }

   /**
    * Number of digits, 2 or 5 as getFormat and getModulus expect. It sizes segmentOrder and picks
    * the run counts and checks.
    */
   private int segmentCount;

   Rss14Reader(int segmentCount, BarImageConfig hints)
   {
      super(hints, 0);
      this.segmentCount = segmentCount;
   }


   /**
    * Traces one sample line per step along the code's end edge and decodes a supplement on each.
    * widthBuffer is reused for every traced line. When no hit survives, code is left unchanged.
    */
   void decodeRow(BarCode code, BarReader reader,
               int[] widthBuffer, BarImageConfig hints)
   {
      char[] segmentOrder = new char[segmentCount];
      int readDir = code.getReadDirection();
      BarPoint start = code.getEndEdge().getStart();
      BarPoint end = code.getEndEdge().getEnd();
      double gradient = code.getEndEdge().getGradient();
      double yIntercept = code.getEndEdge().getIntercept();
      int segmentWidth = code.getEndEdge().getWidth();
      Rectangle rect = code.getBoundingRect();
      int barHeight = Math.max(rect.width, rect.height);
      // sinTheta and cosTheta belong to the end edge's slope. For example, gradient 0.75 gives hyp
      // 1.25, sine 0.6 and cosine 0.8.
      double hyp = Math.sqrt(gradient * gradient + 1);
      double sinTheta = gradient / hyp;
      double cosTheta = 1 / hyp;
      // xHeight and yHeight split barHeight times cosTheta into the two parts of the offset from a
      // sample point to the end of its trace. segHeight projects the edge width the same way.
      int xHeight = (int) (barHeight * cosTheta * cosTheta);
      int yHeight = (int) (barHeight * cosTheta * sinTheta);
      int segHeight = (int) (segmentWidth * cosTheta);
      boolean swapped = true;
      int xStart;
      int xEnd;
      int bwBound = code.getEndEdge().getBwBound();

      // Directions 360 and 180 step the scan along x and exchange the two offset parts with one
      // sign change. 270 negates xHeight, 90 negates yHeight, and any other value keeps y stepping
      // unchanged.
      switch(readDir)
      {
         case 360:
         swapped = false;
         int xHeightH = xHeight;
         xHeight = yHeight;
         yHeight = -xHeightH;
         break;
         case 270:
         xHeight = -xHeight;
         break;
         case 180:
         swapped = false;
         int xHeightA = xHeight;
         xHeight = -yHeight;
         yHeight = xHeightA;
         break;
         case 90:
         yHeight = -yHeight;
         break;
         default:
      }

      // The trace reaches one and a half times xHeight on the first coordinate, for example 40
      // becomes 60, while yHeight is used unscaled.
      int height = xHeight + xHeight / 2;

      // Swapped scans step over the edge's y range, and the others step over its x range.
      if (swapped)
      {
         xStart = (int) start.getY();
         xEnd= (int) end.getY();
      }
      else
      {
         xStart = (int) start.getX();
         xEnd = (int) end.getX();
      }

      int k = 0;
      int yl;


      // The other coordinate comes from the edge line gradient times the step plus the intercept,
      // which gives a trace start point on the edge.
      for (int i = xStart; i <= xEnd; i++)
      {
         if (swapped)
         {
            k = i;
            yl = (int) (gradient * k + yIntercept);
         }
         else
         {
            yl = i;
            k = (int) (gradient * yl  + yIntercept);
         }

         // The returned count bounds every widthBuffer index used below. The end edge's bwBound is
         // passed twice.
         int barCount = reader.traceRuns(yl, k, yl + height, k + yHeight, widthBuffer,
                                          bwBound,
                                          bwBound);
         // 13 runs for two digits (3 guard, 4 per digit, 2 delimiter) and 31 for five (3 + 5 times
         // 4 + 4 times 2), all following the wide run.
         int targetBarCount = (segmentCount == 2) ? 13 : 31;
         int checkBarIndex;
         //find bar near lead edge of box containing the best lead guard

         if (barCount < targetBarCount + 1)
         {
            continue;
         }

         // checkBarIndex becomes the first run whose cumulative width reaches half of segHeight.
         // accumulatedWidth keeps that distance for placing the hit later.
         int accumulatedWidth = 0;

         for (checkBarIndex = 0; checkBarIndex < barCount; checkBarIndex++)
         {
            accumulatedWidth += widthBuffer[checkBarIndex];

            if (accumulatedWidth >= segHeight / 2)
            {
               break;
            }
         }
         // No run reaches that distance on this line.
         if (checkBarIndex == barCount)
         {
            continue;
         }
         // The wide run must sit at an odd index and be at least a third of segHeight. It must be
         // followed by targetBarCount + 1 more runs, and the run after the last digit must be at
         // least a quarter of segHeight.
         if ((checkBarIndex % 2) == 0 || widthBuffer[checkBarIndex] < (segHeight / 3) ||
             ((checkBarIndex + targetBarCount + 2) > barCount) ||
            (widthBuffer[checkBarIndex + targetBarCount + 1] < (segHeight / 4)))
         {
            continue;
         }

         //check for a lead guard
         int barIndex;

         // Stops at the first following run wider than segHeight. Reaching targetBarCount + 1
         // means none is.
         for(barIndex = 1; barIndex < targetBarCount + 1; barIndex++)
         {
            if (widthBuffer[checkBarIndex + barIndex] > (segHeight))
            {
               break;
            }
         }

         int firstSegment;

         // Each symbol's summed widths are capped by the wide run's width. The guard starts one
         // run after the wide run and the first digit four runs after it.
         if( barIndex < targetBarCount + 1 ||
           (decodeWidthPattern(0, widthBuffer[checkBarIndex],
                                widthBuffer, checkBarIndex + 1) != LEFT_GUARD) ||
          ((firstSegment = decodeWidthPattern(1, widthBuffer[checkBarIndex],
                                              widthBuffer, checkBarIndex + 4)) < 0))
         {
            continue;
         }
         // Values 10 to 19 are even-set digits, so subtracting 10 gives the digit itself.
         int value = (firstSegment < 10) ? firstSegment : firstSegment - 10;
         segmentOrder[0] = firstSegment < 10 ? 'O' : 'E';

         int segment2;

         // The delimiter is at offset 8 and the second digit at 10. Each further pair sits six
         // runs later, at 14/16, 20/22 and 26/28.
         if ((decodeWidthPattern(2, widthBuffer[checkBarIndex], widthBuffer, checkBarIndex + 8) != CHECK_PATTERN) ||
             ((segment2 = decodeWidthPattern(3, widthBuffer[checkBarIndex], widthBuffer,
                                      checkBarIndex + 10)) < 0))
         {
            continue;
         }
         // value accumulates digits most significant first, e.g. 3 then 7 gives 37.
         value = value * 10 + (segment2 < 10 ? segment2 : segment2 - 10);
         segmentOrder[1] = segment2 < 10 ? 'O' : 'E';

         if (segmentCount == 5)
         {
            int segment3;

            if ((decodeWidthPattern(4, widthBuffer[checkBarIndex], widthBuffer, checkBarIndex + 14) != CHECK_PATTERN) ||
                ((segment3 = decodeWidthPattern(5, widthBuffer[checkBarIndex], widthBuffer,
                                      checkBarIndex + 16)) < 0))
            {
               continue;
            }
            value = value * 10 + (segment3 < 10 ? segment3 : segment3 - 10);
            segmentOrder[2] = segment3 < 10 ? 'O' : 'E';

            int segment4;
            int segment5;

            if ((decodeWidthPattern(6, widthBuffer[checkBarIndex], widthBuffer, checkBarIndex + 20) != CHECK_PATTERN) ||
                ((segment4 = decodeWidthPattern(7, widthBuffer[checkBarIndex], widthBuffer, checkBarIndex + 22)) < 0))
            {
               continue;
            }
            value = value * 10 + (segment4 < 10 ? segment4 : segment4 - 10);
            segmentOrder[3] = segment4 < 10 ? 'O' : 'E';
            if ((decodeWidthPattern(8, widthBuffer[checkBarIndex], widthBuffer, checkBarIndex + 26) != CHECK_PATTERN) ||
                ((segment5 = decodeWidthPattern(9, widthBuffer[checkBarIndex], widthBuffer, checkBarIndex + 28)) < 0))
            {
               continue;
            }
            segmentOrder[4] = segment5 < 10 ? 'O' : 'E';
            value = value * 10 + (segment5 < 10 ? segment5 : segment5 - 10);
         }

         boolean valid = false;

         if (segmentCount == 2)
         {
            // the value modulo 4 fixes the parity of both segments
            int rem = value % 4;
            // For example, value 42 gives 2, so the first digit must be even-set and the second
            // odd-set.
            if ( (rem == 0 && segmentOrder[0] == 'O' && segmentOrder[1] == 'O') ||
                 (rem == 1 && segmentOrder[0] == 'O' && segmentOrder[1] == 'E') ||
                 (rem == 2 && segmentOrder[0] == 'E' && segmentOrder[1] == 'O') ||
                 (rem == 3 && segmentOrder[0] == 'E' && segmentOrder[1] == 'E'))
            {
               valid = true;
            }
         }
         else
         {
            // weighted digit sum selects the expected parity pattern
            int rem = value;
            // odds sums the first, third and fifth digits from the left, and evens sums the second
            // and fourth. For 12345 these are 9 and 6, and 3 times 9 plus 9 times 6 is 81, which
            // selects entry 1, EOEOO.
            int odds = rem % 10;
            rem = rem / 10;
            int evens = rem % 10;
            rem = rem / 10;
            odds += rem % 10;
            rem = rem / 10;
            evens += rem % 10;
            rem = rem / 10;
            odds += rem % 10;
            if (PARITY_STRINGS[(3 * odds + 9 * evens) % 10].equals(new String(segmentOrder)))
            {
               valid = true;
            }
         }

         if (valid)
         {
            // Splits accumulatedWidth by 1 / (1 + |gradient|). For example, 30 with gradient 0.5
            // gives 20 and 10, with the larger part going to adjX when swapped and to adjY
            // otherwise. The signs then follow xHeight and yHeight.
            int adjX = 0;
            int adjY = 0;
            if (swapped)
            {
               adjX = (int)(accumulatedWidth / (1 + Math.abs(gradient)));
               adjY = accumulatedWidth - adjX;
            }
            else
            {
               adjY = (int)(accumulatedWidth / (1 + Math.abs(gradient)));
               adjX = accumulatedWidth - adjY;
            }
            if (xHeight < 0)
            {
               adjX = -adjX;
            }
            if (yHeight < 0)
            {
               adjY = -adjY;
            }

            // Registers the hit at the shifted point with the decoded value, starting from the run
            // just after the wide one.
            findOrCreateBar(yl + adjX, k + adjY, widthBuffer,
                         checkBarIndex + 1, 7, readDir, value, true, bwBound, 0);
         }
      }
      // Runs only after every sample line has been tried, gathering and then filtering the
      // recorded hits.
      collectBars(true, readDir, bwBound);

      filterByFormat(-1);

      // With no edge left, the code keeps whatever supplement it already had.
      if (getBars().size() == 0)
      {
         return;
      }
      int largest = 0;
      int edgeIndex = 0;

      // Picks the edge with the most rectangles. On a tie the earlier edge wins because the test
      // is strictly greater.
      for (int idx = 0; idx < getBars().size(); idx++)
      {
         int rCount = ((BarEdge)getBars().get(idx)).getRectangles().size();
         if (rCount > largest)
         {
            largest = rCount;
            edgeIndex = idx;
         }
      }

      BarEdge supplementalEdge = (BarEdge) getBars().get(edgeIndex);

      // Only the chosen edge stays in the bar list before it is fixed and traced again with the
      // same width buffer.
      getBars().clear();
      getBars().add(supplementalEdge);
      supplementalEdge.fixWidth();
      supplementalEdge.trace(reader, widthBuffer, false, hints);
      BarEdge empty = new BarEdge(segmentCount, supplementalEdge);
      // The edge's band index becomes the text, zero-padded by formatText.
      String digitString = formatText(supplementalEdge.getBandIndex() + "");
      BarCode supplement = new BarCode(digitString, -1, -1, supplementalEdge,
                                        empty,
                                        getFormat(),
                                       hints);
      supplement.setString(digitString);
      // The scan count is the chosen edge's rectangle count.
      supplement.setScanCount(largest);
      supplement.computeBounds();

      // An existing supplement survives only with a strictly higher scan count, so on a tie the
      // new one replaces it.
      if (code.getSupplemental() != null)
      {
         if (code.getSupplemental().getScanCount() > supplement.getScanCount())
         {
            return;
         }
      }

      code.setSupplemental(supplement);
   }

   /**
    * Left-pads with zeros to segmentCount characters, so 7 becomes 07 for two digits. Longer
    * strings are returned unchanged.
    */
   @Override
   String formatText(String v)
   {
      String result = v;
      while (result.length() < segmentCount)
      {
         result = "0" + result;
      }
      return result;
   }

   @Override
   int getFormat()
   {
      return (segmentCount == 2)
              ?  BarCode.PLUS2
              :  BarCode.PLUS5;
   }

   /**
    * This and the hooks below return fixed values. This reader's symbols are read by
    * decodeWidthPattern inside decodeRow.
    */
   @Override
   boolean canDecode()
   {
      return false;
   }


   @Override
   double getBarScale()
   {
      return 0;
   }

   @Override
   double getMinScale()
   {
      return 0;
   }

   /**
    * Gives 2 only for 13 runs with two digits and 5 only for 31 runs with five digits, and -1 for
    * any other pairing.
    */
   @Override
   int getModulus(int i)
   {
      int mod = -1;

      if ((segmentCount == 2) && (i == 13))
      {
         mod = 2;
      }
      else if ((segmentCount == 5) && (i == 31))
      {
         mod = 5;
      }

      return mod;
   }

   @Override
   int decodeDigit(int x, int y, int runCount, int[] runs, int direction, int bwBound, int task)
   {
      return Integer.MAX_VALUE;
   }

   @Override
   boolean matchSegments(int n, int[] runs, BarEdge startEdge, BarEdge endEdge, ArrayList list, HashMap map)
   {
      return false;
   }

   /**
    * Field 0 reads a three-run guard scaled to 4 modules, even fields read a two-run delimiter
    * scaled to 2, and odd fields read a four-run digit scaled to 7. height caps the summed raw
    * widths. Returns LEFT_GUARD, CHECK_PATTERN, a VALUE_MAP value from 0 to 19, or -1.
    */
   private final int decodeWidthPattern(int field, int height, int[] widths, int startIndex)
   {
      int segmentsPerBar;
      int moduleCount;
      if (field == 0)
      {
         segmentsPerBar = 3;
         moduleCount = 4;
      }
      else if ( (field % 2) == 0)
      {
         segmentsPerBar = 2;
         moduleCount = 2;
      }
      else
      {
         segmentsPerBar = 4;
         moduleCount = 7;
      }
      int total = 0;
      int[] expanded = new int[segmentsPerBar];

      for (int i = 0; i < segmentsPerBar; i++)
      {
         expanded[i] = moduleCount * widths[startIndex + i];
         total += widths[startIndex + i];
         // Checked after each run, so a group wider than height fails before any rounding.
         if (total > height)
         {
            return -1;
         }
      }

      int[] raw = new int[segmentsPerBar];
      int[] quotient = new int[segmentsPerBar];
      int[] remainder = new int[segmentsPerBar];
      for (int i = 0; i < segmentsPerBar; i++)
      {
         raw[i] = expanded[i];
      }

      // Uses the same carry-forward rounding as lookupSymbol. For example, digit widths 6,4,2,2
      // give total 14 and shares 42,28,14,14. These round to 3,2,1,1, giving key 3211, which is
      // odd-set digit 0.
      for (int i = 0; i < segmentsPerBar; i++)
      {
         quotient[i] = raw[i] / total;
         remainder[i] = raw[i] % total;
         if (quotient[i] == 0 || remainder[i] > (total / 2))
         {
            quotient[i] += 1;
            remainder[i] -= total;
         }
         if (i < segmentsPerBar - 1)
         {
            raw[i+1] = raw[i+1] + remainder[i];
         }
         raw[i] = quotient[i];
      }

      Object sv;

      // Guards and delimiters get only this one rounding. For example, guard widths 2,3,5 scale to
      // 8,12,20 over a total of 10 and round to 1,1,2.
      if (field == 0)
      {
         return (raw[0] * 100 + raw[1] * 10 + raw[2]) == LEFT_GUARD
                 ? LEFT_GUARD
                 : -1;
      }
      else if ( (field % 2) == 0)
      {
         return (raw[0] * 10 + raw[1]) == 11
                 ? CHECK_PATTERN
                 : -1;
      }
      else if ((sv = VALUE_MAP.get(new Integer(raw[0] * 1000 + raw[1] * 100 +
              raw[2] * 10 + raw[3]))) != null)
      {
         return ((Integer)sv).intValue();
      }

      // retry with other roundings until a known symbol comes out
      int maxRemainderIndex = 0;
      // Flips the largest absolute leftover among indices 0 to 2. Unlike lookupSymbol, this pass
      // rewrites remainder.
      int remainderMax = Math.abs(remainder[0]);
      for (int idx = 1; idx < segmentsPerBar - 1; idx++)
      {
         if (Math.abs(remainder[idx]) > remainderMax)
         {
            remainderMax = Math.abs(remainder[idx]);
            maxRemainderIndex = idx;
         }
      }

      for (int i = 0; i < segmentsPerBar; i++)
      {
         raw[i] = expanded[i];
      }

      for (int i = 0; i < segmentsPerBar; i++)
      {
         quotient[i] = raw[i] / total;
         remainder[i] = raw[i] % total;
         // Zero shares still round up. The chosen index rounds up at or below half and stays down
         // above it, the reverse of the half rule.
         if (quotient[i] == 0)
         {
            quotient[i] += 1;
            remainder[i] -= total;
         }
         else if (i == maxRemainderIndex)
         {
            if (remainder[i] <= (total / 2))
            {
               quotient[i] += 1;
               remainder[i] -= total;
            }
         }
         else
         {
            if (remainder[i] > (total / 2))
            {
               quotient[i] += 1;
               remainder[i] -= total;
            }
         }
         if (i < segmentsPerBar - 1)
         {
            raw[i+1] = raw[i+1] + remainder[i];
         }
         raw[i] = quotient[i];
      }

      if ((sv = VALUE_MAP.get(new Integer(raw[0] * 1000 + raw[1] * 100 +
              raw[2] * 10 + raw[3]))) != null)
      {
         return ((Integer)sv).intValue();
      }

      for (int i = 0; i < segmentsPerBar; i++)
      {
         raw[i] = expanded[i];
      }

      // Third try applies the half rule right to left, carrying each leftover into the run on its
      // left.
      for (int i = segmentsPerBar - 1; i >= 0; i--)
      {
         quotient[i] = raw[i] / total;
         remainder[i] = raw[i] % total;
         if (quotient[i] == 0 || remainder[i] > (total / 2))
         {
            quotient[i] += 1;
            remainder[i] -= total;
         }
         if (i > 0)
         {
            raw[i - 1] = raw[i - 1] + remainder[i];
         }
         raw[i] = quotient[i];
      }

      if ((sv = VALUE_MAP.get(new Integer(raw[0] * 1000 + raw[1] * 100 +
              raw[2] * 10 + raw[3]))) != null)
      {
         return ((Integer)sv).intValue();
      }
      // Fourth try flips the largest absolute third-pass leftover among indices 3 down to 1.
      maxRemainderIndex = segmentsPerBar - 1;
      remainderMax = Math.abs(remainder[segmentsPerBar - 1]);
      for (int idx = segmentsPerBar - 1; idx > 0; idx--)
      {
         if (Math.abs(remainder[idx]) > remainderMax)
         {
            remainderMax = Math.abs(remainder[idx]);
            maxRemainderIndex = idx;
         }
      }

      for (int i = 0; i < segmentsPerBar; i++)
      {
         raw[i] = expanded[i];
      }

      for (int i = segmentsPerBar - 1; i >= 0; i--)
      {
         quotient[i] = raw[i] / total;
         remainder[i] = raw[i] % total;
         if (quotient[i] == 0)
         {
            quotient[i] += 1;
            remainder[i] -= total;
         }
         else if (i == maxRemainderIndex)
         {
            if (remainder[i] <= (total / 2))
            {
               quotient[i] += 1;
               remainder[i] -= total;
            }
         }
         else
         {
            if (remainder[i] > (total / 2))
            {
               quotient[i] += 1;
               remainder[i] -= total;
            }
         }
         if (i > 0)
         {
            raw[i - 1] = raw[i -1] + remainder[i];
         }
         raw[i] = quotient[i];
      }

      if ((sv = VALUE_MAP.get(new Integer(raw[0] * 1000 + raw[1] * 100 +
              raw[2] * 10 + raw[3]))) != null)
      {
         return ((Integer)sv).intValue();
      }

      // No rounding produced a pattern found in VALUE_MAP.
      return -1;
   }
}
