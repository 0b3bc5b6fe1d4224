package lorvitra.bars;

/**
 * Reads the GS1-128 symbology: Code 128 whose first data character is FNC1.
 */
class GS1128Reader extends Code128Reader {

    private static final boolean DEBUG = false;

    GS1128Reader(BarImageConfig image, int threads, boolean noChecksum, int quietZoneMode, boolean strictEdges) {
        super(image, threads, noChecksum, quietZoneMode, strictEdges);
    }

    /*
     * @package-private
     */
    @Override
    int getSymbology() {
        return BarCode.GS1_128;
    }

    /**
     * @package-private
     */
    @Override
    protected int scanSequences(int x, int y, int runCount, int[] pixelCounts,
                                int direction, int bwBound, int task){
        // count always advances by 2, so the windows start on every other entry.
        int count = ((pixelCounts[0] == 0) ? 3 : 1);
        int sum = pixelCounts[count];
        // sum is the width of the six counts from count to count+5. It is kept as a sliding
        // window: the first two counts are dropped and the next two added.
        for (int i = 1; i < 6; i++) sum += pixelCounts[count + i];
        int lownum = Integer.MAX_VALUE;
        int tol = 2 * quietZoneMode;
        while (count + 6 <= runCount) {
            // A start code (103-105) followed by FNC1 (102).
            if ((count == 1 || pixelCounts[count - 1] > sum / tol) && pixelCounts[count + 6] < sum / 2) {
                int match = matchPattern(pixelCounts, count, 6, 11, 103, 105, 0);
                // The start character must be followed at once by FNC1 (102) in the next six
                // counts, and those counts must lie within the line.
                if (match >= 103 && match <= 105 && count + 12 <= runCount
                        && matchPattern(pixelCounts, count + 6, 6, 11, 102, 102, 0) == 102) {
                    findOrCreateBar(x, y, pixelCounts, count, 6, direction, match,
                            true, bwBound, task);
                    if (sum < lownum) lownum = sum;
                }
            }
            // The stop code (106).
            if (pixelCounts[count - 1] < sum && (count + 7 == runCount - 1
                    || pixelCounts[count + 7] > (sum + pixelCounts[count + 6]) / tol)) {
                int match = matchPattern(pixelCounts, count, 7, 13, 106, 106, 0);
                if (match == 106) {
                    findOrCreateBar(x, y, pixelCounts, count, 7, direction, match,
                            false, bwBound, task);
                    if (sum < lownum) lownum = sum;
                }
            }
            int rest = sum - (pixelCounts[count] + pixelCounts[count + 1]);
            count += 2;
            sum = rest + (pixelCounts[count + 4] + pixelCounts[count + 5]);
        }
        // Returns the smallest window width that produced a match, or Integer.MAX_VALUE if nothing
        // matched.
        return lownum;
    }

    @Override
    String decode(String charString) {

        // The checksum is checked only when noChecksum is false.
        if (!noChecksum && !isValidChecksum(charString))
            return null;

        // Decode into ASCII.
        StringBuffer sb;
        sb = new StringBuffer();

        // The start character selects the initial code set: 'g' = A, 'h' = B, 'i' = C.
        char mode = charString.charAt(0);

        int cShiftedNextOneChar = 0; // 1 -> the next char is read in the other code set (shift)

        // The start character and the last two characters are not data.
        for ( int i = 1; i < charString.length() - 2; i++ ){

            char c = charString.charAt( i );

            // The first data char must be FNC1 ('f').
            if ( i == 1 && c != 'f' ) return null;
            
            // A shift in code set B reads exactly one character as set A, and a shift in set A
            // reads one as set B.
            if ( ( cShiftedNextOneChar == 0 && mode == 'g' ) || ( cShiftedNextOneChar == 1 && mode == 'h' ) ) {

                // code set A

                cShiftedNextOneChar = 0;

                // Values 0–63 map to ASCII 32–95, so 33 gives 'A'. Values 64–95 map to control
                // characters 0–31. FNC1 ('f', 102) and other unlisted values add nothing.
                if ( c < 64 ) {
                    sb.append((char) (c + 32));
                } else if ( c < 96 ) {
                    sb.append((char) (c - 64));
                } else if (c == 'b') { // shift the next char
                    cShiftedNextOneChar = 1;
                } else if (c == 'c') { // switch to code set C
                    mode = 'i';
                } else if (c == 'd') { // switch to code set B
                    mode = 'h';
                }

            } else if ( (cShiftedNextOneChar == 0 && mode == 'h') || (cShiftedNextOneChar == 1 && mode == 'g') ) {

                // code set B

                cShiftedNextOneChar = 0;

                // Values 0–95 map to ASCII 32–127, so 65 gives 'a'.
                if ( c < 96 ) {
                    sb.append((char) (c + 32));
                } else if ( c == 'b'  ) { // shift the next char
                    cShiftedNextOneChar = 1;
                } else if ( c == 'c' ) { // switch to code set C
                    mode = 'i';
                } else if ( c == 'e' ) { // switch to code set A
                    mode = 'g';
                }

            } else if ( mode == 'i' ) {

            	// code set C

                if ( c < 100 ) {
                    // Each value 0–99 gives two digits, so 7 gives "07".
                    sb.append((char)('0' + ((c) / 10)));
                    sb.append((char)('0' + ((c) % 10)));
                } else if ( c == 'd' ) { // switch to code set B
                    mode = 'h';
                } else if ( c == 'e' ) { // switch to code set A
                    mode = 'g';
                }

            }

        }

        return new String(sb);
    }



}
