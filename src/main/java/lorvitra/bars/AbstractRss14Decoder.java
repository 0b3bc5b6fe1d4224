/*
 * Converts a run of measured widths into a symbol value. It scales the widths to a fixed number of
 * modules, rounds them, and looks the rounded pattern up in a table supplied by the constructor.
 * lookupSymbol tries up to four roundings in turn: a left-to-right carry, the same carry with its
 * largest leftover flipped, a right-to-left carry, and that one flipped. It stops at the first
 * table hit whose value lies in the caller's range. The caller's scratch arrays carry the
 * arithmetic from one pass to the next.
 */
package lorvitra.bars;

import java.util.HashMap;

abstract class AbstractRss14Decoder extends BarReader2
{
   private static final boolean DEBUG = false;

   /**
    * Maps an Integer whose decimal digits are the rounded module sizes, with the first element
    * most significant, to an Integer symbol value. A key that is not in the map counts as no
    * match.
    */
   private HashMap valueTable;

   AbstractRss14Decoder(HashMap vmap, BarImageConfig hints, int threads)
   {
      super(hints, threads);
      this.valueTable = vmap;
   }

   /**
    * expanded, quotient and remainder are caller-owned scratch arrays of at least bsCount entries.
    * They are overwritten here and are left holding whichever pass ran last. Returns the symbol
    * value, or -1 when no pass gives a value within min to max inclusive.
    */
   protected final int lookupSymbol(final int[] widths, final int offset, final int bsCount, final int multiplier,
                                    final int min, final int max,
                                    int[] expanded, int[]quotient, int[] remainder)
   {
      // Each width is scaled by multiplier while total sums the unscaled widths, so expanded[i] /
      // total is that element's share of the modules. If all widths are zero, total is zero and
      // the divisions below throw ArithmeticException.
      int total = 0;
      for (int idx = 0; idx < bsCount; idx++)
      {
         expanded[idx] = multiplier * widths[offset + idx];
         total = total + widths[offset + idx];
      }
      int[] raw = new int[bsCount];
      for (int idx = 0; idx < bsCount; idx++)
      {
         raw[idx] = expanded[idx];
      }

      for (int idx = 0; idx < bsCount; idx++)
      {
         quotient[idx] = raw[idx] / total;
         remainder[idx] = raw[idx] % total;
         // Rounds up when the share is under one module or the leftover exceeds half, so every
         // element gets at least one module. The leftover, which may now be negative, is carried
         // into the next element. Example: widths 2,2,4,1 with multiplier 7 give total 9 and
         // shares 14,14,28,7, which round to 2,1,3,1.
         if (quotient[idx] == 0 || remainder[idx] > (total / 2))
         {
            quotient[idx] += 1;
            remainder[idx] -= total;
         }
         if (idx < bsCount - 1)
         {
            raw[idx+1] = raw[idx+1] + remainder[idx];
         }
         raw[idx] = quotient[idx];
      }

      Object ts;
      int value = -1;

      ts = null;

      int check = 1;
      int key1 = 0;
      // Packs the rounded sizes as decimal digits with the last element as units, so 2,1,3,1
      // becomes key 2131.
      for(int idx = 0; idx < bsCount; idx++)
      {
         key1 += raw[bsCount - idx - 1] * check;
         check = check * 10;
      }

      ts = valueTable.get(new Integer(key1));

      if (ts != null)
      {
         value = ((Integer)ts).intValue();
      }

      // A missing key leaves value at -1, which fails this test for any min of zero or more.
      if (value >= min && value <= max)
      {
         return value;
      }

      // retry with other roundings until a value in range comes out
      int maxRemainderIndex = 0;
      int remainderMax = Math.abs(remainder[0]);
      // Scans indices 0 to bsCount-2 for the largest absolute first-pass leftover, since the last
      // element carries nothing forward.
      for (int idx = 1; idx < bsCount - 1; idx++)
      {
         if (Math.abs(remainder[idx]) > remainderMax)
         {
            remainderMax = Math.abs(remainder[idx]);
            maxRemainderIndex = idx;
         }
      }

      for (int idx = 0; idx < bsCount; idx++)
      {
         raw[idx] = expanded[idx];
      }

      for (int idx = 0; idx < bsCount; idx++)
      {
         quotient[idx] = raw[idx] / total;
         int rest = raw[idx] % total;
         // A zero share still rounds up. The chosen element rounds up at or below half and stays
         // down above it, the reverse of the half rule. Leftovers go to the local rest, so
         // remainder keeps its first-pass values.
         if (quotient[idx] == 0)
         {
            quotient[idx] += 1;
            rest -= total;
         }
         else if (idx == maxRemainderIndex)
         {
            if (rest <= (total / 2))
            {
               quotient[idx] += 1;
               rest -= total;
            }
         }
         else
         {
            if (rest > (total / 2))
            {
               quotient[idx] += 1;
               rest -= total;
            }
         }
         if (idx < bsCount - 1)
         {
            raw[idx+1] = raw[idx+1] + rest;
         }
         raw[idx] = quotient[idx];
      }

      check = 1;
      int key2 = 0;
      for(int idx = 0; idx < bsCount; idx++)
      {
         key2 = key2 + raw[bsCount - idx - 1] * check;
         check = check * 10;
      }

      ts = valueTable.get(new Integer(key2));
      if (ts != null)
      {
         value = ((Integer)ts).intValue();
      }

      if (value >= min && value <= max)
      {
         return value;
      }
      for (int idx = 0; idx < bsCount; idx++)
      {
         raw[idx] = expanded[idx];
      }

      // Restarts from the scaled widths and walks right to left, carrying each leftover into the
      // element on its left. This pass refreshes remainder for the pass after it.
      for (int idx = bsCount - 1; idx >= 0; idx--)
      {
         quotient[idx] = raw[idx] / total;
         remainder[idx] = raw[idx] % total;
         if (quotient[idx] == 0 || remainder[idx] > (total / 2))
         {
            quotient[idx] += 1;
            remainder[idx] -= total;
         }
         if (idx > 0)
         {
            raw[idx - 1] = raw[idx - 1] + remainder[idx];
         }
         raw[idx] = quotient[idx];
      }

      check = 1;
      int key3 = 0;
      for(int idx = 0; idx < bsCount; idx++)
      {
         key3 = key3 + raw[bsCount - idx - 1] * check;
         check = check * 10;
      }

      ts = valueTable.get(new Integer(key3));

      if (ts != null)
      {
         value = ((Integer)ts).intValue();
      }

      if (value >= min && value <= max)
      {
         return value;
      }
      // Takes the largest absolute third-pass leftover among indices bsCount-1 down to 1, because
      // index 0 carries nothing.
      maxRemainderIndex = bsCount - 1;
      remainderMax = Math.abs(remainder[bsCount - 1]);
      for (int idx = bsCount - 1; idx > 0; idx--)
      {
         if (Math.abs(remainder[idx]) > remainderMax)
         {
            remainderMax = Math.abs(remainder[idx]);
            maxRemainderIndex = idx;
         }
      }

      for (int idx = 0; idx < bsCount; idx++)
      {
         raw[idx] = expanded[idx];
      }

      for (int idx = bsCount - 1; idx >= 0; idx--)
      {
         quotient[idx] = raw[idx] / total;
         int rest = raw[idx] % total;
         if (quotient[idx] == 0)
         {
            quotient[idx] += 1;
            rest -= total;
         }
         else if (idx == maxRemainderIndex)
         {
            if (rest <= (total / 2))
            {
               quotient[idx] += 1;
               rest -= total;
            }
         }
         else
         {
            if (rest > (total / 2))
            {
               quotient[idx] += 1;
               rest -= total;
            }
         }
         if (idx > 0)
         {
            raw[idx - 1] = raw[idx -1] + rest;
         }
         raw[idx] = quotient[idx];
      }

      check = 1;
      int key4 = 0;
      for(int idx = 0; idx < bsCount; idx++)
 {
   key4 = key4 + raw[bsCount - idx - 1] * check;
   check = check * 10;
}

      ts = valueTable.get(new Integer(key4));

      if (ts != null)
      {
         value = ((Integer)ts).intValue();
      }

      if (value >= min && value <= max)
      {
         return value;
      }

      // None of the four roundings hit the table within min to max.
      return -1;
   }

}
