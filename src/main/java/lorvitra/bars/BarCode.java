package lorvitra.bars;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Represents a bar code detected in an image: the decoded string, the
 * symbology, the start and end edges of the bars, the direction in which
 * it was scanned, and its bounding shape.
 */
public class BarCode {
    private static final boolean DEBUG = false;

    /*
     * Symbology constants
     */
    public static final int CODABAR = 0;
    public static final int CODE11 = 1;
    public static final int CODE128 = 2;
    public static final int CODE39 = 3;
    public static final int CODE93 = 4;
    public static final int DATAMATRIX = 5;
    public static final int EAN13 = 6;
    public static final int EAN8 = 7;
    public static final int I2OF5 = 8;
    public static final int PATCH = 9;
    public static final int PDF417 = 10;
    public static final int PLUS2 = 11;
    public static final int PLUS5 = 12;
    public static final int TELEPEN = 13;
    public static final int UPCA = 14;
    public static final int UPCE = 15;
    public static final int CODE32 = 16;
    public static final int QR = 17;
    public static final int RSS14 = 18;
    public static final int RSSLIMITED = 19;
    public static final int PLANET = 20;
    public static final int POSTNET = 21;
    public static final int RM4SCC = 22; // Royal Mail (UK)
    public static final int ITF14 = 23;
    public static final int MICROQR = 24;
    public static final int AUSTRALIAPOST = 25;
    public static final int INTELLIGENTMAIL = 26;
    public static final int GS1_128 = 27;

    /**
     * Indexed by the symbology constants above, so the order must match them exactly. A new
     * constant needs its name at the same index, or getSymbologyAsString will throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] symbologyNames = { "CODABAR",
            "CODE11", "CODE128", "CODE39", "CODE93", "DATAMATRIX", "EAN13",
            "EAN8", "I2OF5", "PATCH", "PDF417", "PLUS2", "PLUS5", "TELEPEN",
            "UPCA", "UPCE", "CODE32", "QR", "RSS14", "RSSLIMITED", "PLANET",
            "POSTNET", "RM4SCC", "ITF14", "MICROQR", "AUSTRALIAPOST", "INTELLIGENTMAIL", "GS1-128"};

    /**
     * Marks a character position that was not read. matchesPrevious and decode skip such
     * positions.
     */
    static final char EMPTY_CHAR = (char)0xffff;

    private int checkCharPos;
    private int errorCorrectionLevel;
    private BarImageConfig config;
    private String string;
    private int symbology;
    private BarEdge startEdge, endEdge;
    private int scanCount;
    private int readDirection;
    private Rectangle boundingRect;
    private BarPolygon polygon;
    private BarCode supplemental;
    /**
     * Maps each distinct encoding read to the number of times it was read. It is null once decode
     * has run, and it is never set by the polygon constructor.
     */
    private HashMap symbolCounts;
    /**
     * Length of the first encoding. Every later encoding is compared position by position against
     * this length.
     */
    private int length;
    private StructuredAppend structuredAppend;
    private Properties customProperties;


    /**
     * The string field is not set here, so getString returns null until decode or setString runs.
     * boundingRect and polygon stay null until computeBounds runs.
     */
    BarCode(String string, int checkCharPos, int errorCorrectionLevel,
            BarEdge startEdge, BarEdge endEdge, int symbology, BarImageConfig config) {

        this.checkCharPos = checkCharPos;
        this.errorCorrectionLevel = errorCorrectionLevel;
        this.startEdge = startEdge;
        this.endEdge = endEdge;
        this.symbology = symbology;
        this.scanCount = 1;
        this.supplemental = null;
        this.readDirection = startEdge.getDirection();
        this.config = config;
        this.symbolCounts = new HashMap();
        symbolCounts.put(string, new Integer(1));
        this.length = string.length();
    }

    /**
     * Builds a code from a four-cornered polygon. symbolCounts stays null, so addSymbol,
     * matchesPrevious and decode apply only to codes made by the other constructor.
     */
    BarCode(String string, int errorCorrectionLevel, BarPolygon polygon,
            int corner, int symbology, int direction,
            int[] structuredAppendValues,
            BarImageConfig config) {

        this.string = string;
        this.errorCorrectionLevel = errorCorrectionLevel;
        this.boundingRect = polygon.getBounds();
        this.symbology = symbology;
        this.config = config;
        this.polygon = polygon;
        this.checkCharPos = -1;
        this.readDirection = -1;

        // Corner indices wrap modulo 4. For example, corner 3 gives a start edge from vertex 3 to
        // 0 and an end edge from vertex 1 to 2. The polygon must have at least four points.
        this.startEdge = new BarEdge(new BarNode(polygon.xpoints[corner],
                polygon.ypoints[corner], polygon.xpoints[(corner + 1) % 4],
                polygon.ypoints[(corner + 1) % 4]), direction);
        this.endEdge = new BarEdge(new BarNode(polygon.xpoints[(corner + 2) % 4],
                polygon.ypoints[(corner + 2) % 4], polygon.xpoints[(corner + 3) % 4],
                polygon.ypoints[(corner + 3) % 4]), direction);

        // The array is read as {position, total, sequenceIdentifier}.
        if (structuredAppendValues != null) this.structuredAppend = new
            StructuredAppend(structuredAppendValues[0],structuredAppendValues[1],
                    structuredAppendValues[2]);
    }

    /**
     * Returns edge of the symbol farthest from the scan start position.
     * The coordinates of the edge found in the image are truncated to
     * integers.
     *
     * @return <code>Point[]</code> Pair of Points on the bar code's end edge.
     */
    public Point[] getBarsEndEdge() {
        // A new array is built on every call. The casts truncate toward zero, so 3.9 becomes 3 and
        // -0.5 becomes 0.
        Point[] points = new Point[2];
        BarNode line = endEdge.getLine();
        BarPoint start = line.getStart();
        points[0] = new Point((int) start.x, (int) start.y);
        BarPoint end = line.getEnd();
        points[1] = new Point((int) end.x, (int) end.y);
        return points;
    }

    /**
     * Returns edge of the symbol closest to the scan start position.
     * The coordinates of the edge found in the image are truncated to
     * integers.
     *
     * @return <code>Point[]</code> Pair of Points on the bar code's start edge.
     */
    public Point[] getBarsStartEdge() {
        Point[] points = new Point[2];
        BarNode line = startEdge.getLine();
        BarPoint start = line.getStart();
        points[0] = new Point((int) start.x, (int) start.y);
        BarPoint end = line.getEnd();
        points[1] = new Point((int) end.x, (int) end.y);
        return points;
    }

    /**
     * Returns a rectangle enclosing the bar code symbol.
     *
     * @return <code>Rectangle</code> Rectangle enclosing the symbol.
     * @see java.awt.Rectangle
     */
    public Rectangle getBoundingRect() {
        return boundingRect;
    }

    /**
     * Returns the quadrangle enclosing the bar code.
     *
     * @return <code>BarPolygon</code> Polygon enclosing the bar code.
     * @see java.awt.Polygon
     */
    BarPolygon getPolygon(){
        return polygon;
    }

    /**
     * Returns character position used as checksum.
     * Character position (string index) of the character used to validate
     * decoding.  -1 if no character is used in validation.
     *
     * @return <code>int</code> String index of the check character.  -1 if
     * no character is used in validation.
     */
    public int getCheckCharPos() {
        return checkCharPos;
    }

    /**
     * Returns level of error correction.
     *
     * @return <code>int</code> The error correction level.
     */
    public int getErrorCorrectionLevel() {
        return errorCorrectionLevel;
    }

    /**
     * Returns the direction in which the bar code was scanned, in degrees
     * (90 right, 180 down, 270 left, 360 up), or -1 if none applies.
     *
     * @return <code>int</code> Scan direction of the bar code (in degrees).
     */
    public int getReadDirection() {
        return readDirection;
    }

    /**
     * Returns the encoding of the bar code, or <code>null</code> if it has
     * not been decoded.
     *
     * @return <code>String</code> The encoded string.
     */
    public String getString() {
        return string;
    }

    /**
     * Returns the StructuredAppend object describing the position of this
     * symbol in a message spread over several symbols, or <code>null</code>
     * if there is none.
     *
     * @return <code>StructuredAppend</code> StructuredAppend object containing sequence
     * information.
     */
    public StructuredAppend getStructuredAppend() {
        return structuredAppend;
    }

    /**
     * Returns the supplemental bar code associated with this bar code.
     *
     * @return <code>BarCode</code> The supplemental bar code, or null if not
     * associated with another barcode.
     */
    public BarCode getSupplemental() {
        return supplemental;
    }

    /**
     * Returns the name of the symbology of the bar code.
     *
     * @return <code>String</code> The symbology name.
     */
    public String getSymbologyAsString() {
        return symbologyNames[symbology];
    }

    /**
     * Returns the bar code as an integer representing one of the symbologies.
     * For a list of the supported symbologies, see the integer constants
     * defined in this class.
     *
     * @return <code>int</code> The symbology.
     */
    public int getSymbologyInt() {
        return symbology;
    }

    /**
     * Determines if bar code is accompanied by another bar code (a supplemental).
     *
     * @return <code>boolean</code> True if bar code is accompanied by another bar code.
     */
    public boolean hasSupplemental() {
        return supplemental != null;
    }


    /**
     * Returns a text representation of the bar code generated by the
     * <code>BarCode</code> class. Includes information about the check
     * character, string, symbology, start and end edges, and bounding
     * rectangle.  Begins with the name of this class.
     *
     * @return <code>String</code> String representation of the bar code.
     */
    @Override
    public String toString() {
        // Check position description.
        String cpos;
        // Requires a non-null string. The position is described relative to the end of the string.
        if (getCheckCharPos() == -1) cpos = "";
        else if (getCheckCharPos() == getString().length() - 1) 
            cpos = "  (last char is";
        else if (getCheckCharPos() == getString().length() - 2) 
            cpos = "  (last two chars are";
        else cpos = "  (char at index " + getCheckCharPos() + " is";
        if (cpos.length() > 0) cpos += " checksum)";

        String direction = null;
        // No scan direction is reported for DataMatrix.
        if (getSymbologyInt() == BarCode.DATAMATRIX) direction = "";
        else {
            direction = "  scanned: ";
            // Any other value, such as -1, leaves "  scanned: " with nothing after it.
            if (getReadDirection() == 90)   direction += "right";
            else if (getReadDirection() == 180) direction += "down";
            else if (getReadDirection() == 270) direction += "left";
            else if (getReadDirection() == 360) direction += "up";
        }

        String newline = "";
        // 10 is the line feed character. An encoding that spans lines is put on lines of its own.
        if (getString().indexOf(10) != -1) newline = "\n";

        StructuredAppend sax = getStructuredAppend();
        String saxdesc = "";
        if (sax != null) {
            saxdesc = "\n  Structured Append: position = "+sax.position +
                    " of "+sax.total+" with sequence identifier: "+
                    sax.sequenceIdentifier;
        }

        // Requires boundingRect to be set, either by computeBounds or by the polygon constructor.
        return "lorvitra.bars.BarCode " + " encoding: "+newline+ getString()+newline+cpos+"  symbology: " + getSymbologyAsString()   +
                "  supplemental: " + hasSupplemental() + direction + "  separatorIntensity: " +
                startEdge.getBwBound() + "-" + endEdge.getBwBound() + "\n" + "  boundingRect: " +
                getBoundingRect().toString() + "  start edge: ("+getBarsStartEdge()[0].x+","+getBarsStartEdge()[0].y+")-("+getBarsStartEdge()[1].x+","+getBarsStartEdge()[1].y+")"+
                "  end edge: ("+getBarsEndEdge()[0].x+","+getBarsEndEdge()[0].y+")-("+getBarsEndEdge()[1].x+","+getBarsEndEdge()[1].y+")"+
                saxdesc;
    }

    /**
     * Returns the start edge.
     *
     * @package-private
     */
    BarEdge getStartEdge() {
        return startEdge;
    }

    /**
     * Returns the end edge.
     *
     * @package-private
     */
    BarEdge getEndEdge() {
        return endEdge;
    }

    /**
     * Get the number of times this barcode has been read successfully.
     *
     * @package-private
     */
    int getScanCount() {
        return scanCount;
    }

    /**
     * Modifies the number of times this barcode has been read successfully.
     */
    void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    /**
     * Set the associated supplemental bar code.
     *
     * @package-private
     */
    void setSupplemental(BarCode supplemental) {
        this.supplemental = supplemental;
    }

    /**
     * Set the representation of this bar code.
     *
     * @param s String that represents the decoded bar string.
     *
     * @package-private
     */
    void setString(String s) {
        this.string = s;
    }

    /**
     * Add an encoded value to the map of read values.
     *
     * @package-private
     */
    void addSymbol(String encoding) {
        // scanCount counts every read, including repeats. symbolCounts is keyed by the exact
        // string.
        this.scanCount++;
        Object count = symbolCounts.get(encoding);
        if (count == null) symbolCounts.put(encoding, new Integer(1));
        else symbolCounts.put(encoding, new Integer(((Integer) count).
                intValue() + 1));
    }

    /**
     * Does the given encoding match one already in the map? It does match if
     * the strings are equal, or they are of the same length and the number
     * of equal non-empty characters, summed over all stored encodings,
     * reaches half the length.
     *
     * @package-private
     */
    boolean matchesPrevious(String encoding) {
        // The count of equal characters accumulates over all stored encodings, not per encoding.
        // With length 10 the threshold is 10/2 = 5, so two stored encodings that match 3
        // characters each give 6 and the encoding matches. A different length never matches. With
        // a length of 0, an empty encoding always matches.
        int equal = 0;
        if (encoding.length() != length) return false;
        Iterator i = symbolCounts.keySet().iterator();
        while (i.hasNext()) {
            String s = (String) i.next();
            if (s.equals(encoding)) return true;
            // Check if sufficiently equal.
            for (int index = 0; index < length; index++) {
                // A position holding EMPTY_CHAR in either string never counts.
                if (encoding.charAt(index) != EMPTY_CHAR && s.charAt(index) != EMPTY_CHAR && s.charAt(index) == encoding.charAt(index)) equal++;
            }
        }
        return equal >= length/2;
    }

    /**
     * Decode the set of encodings tentatively using the given reader.
     * We create a set to represent the vote for each character
     * position.  For each encoding, we add that encoding
     * #occurrences times to the vote for that position.
     * Then a vote is formed using the most popular letters.
     *
     * @package-private
     */
    boolean decode(BarReader2 reader) {

        // Each read adds its character to its position's vote once per time it was read. For
        // example, "AB" read 3 times and "AC" read once give position 1 three votes for B and one
        // for C.
        boolean correct = false;

        // Create a vector of tallies for each character position.
        Tally[] tallies = new Tally[length];
        for (int i = 0; i < length; i++)
            tallies[i] = new Tally();
        // Insert the characters weighted by string increment values.
        Iterator i = symbolCounts.keySet().iterator();
        while (i.hasNext()) {
            String encoding = (String) i.next();
            int weight = ((Integer) symbolCounts.get(encoding)).intValue();
            for (int index = 0; index < length; index++) {
                char c = encoding.charAt(index);
                if (c != EMPTY_CHAR) {
                    for (int j = 0; j < weight; j++) {
                        tallies[index].increment(c);
                    }
                }
            }
        }
        // Pick a set of the most popular characters.
        boolean allOK = true;
        StringBuffer sb = new StringBuffer(length);
        for (int index = 0; index < length; index++) {
            try {
                // An exception while picking any position's character fails the whole vote. The
                // remaining positions are still tried.
                sb.append((char) tallies[index].mostFrequent());
            } catch (Exception e) {
                allOK = false;
            }
        }
        if (allOK == true) {
            // formatText returning null means the voted string is not accepted. In that case
            // string is left null.
            string = reader.formatText(new String(sb));
            if (string != null) correct = true;
        }

        /*
         * If the simple approach didn't work, try this
         */
        if (!correct && reader.canDecode()) {
            // Candidates are collected first and removed afterwards, because removing from the key
            // set while iterating it would throw ConcurrentModificationException. An encoding is
            // dropped if it has any unread position or if the reader cannot format it.
            i = symbolCounts.keySet().iterator();
            ArrayList toBeDeleted = new ArrayList();
            while (i.hasNext()) {
                String encoding = (String) i.next();
                if (encoding.indexOf(EMPTY_CHAR) != -1
                        || reader.formatText(encoding) == null)
                    toBeDeleted.add(encoding);
            }
            i = toBeDeleted.iterator();
            while (i.hasNext())
                symbolCounts.remove(i.next());
            // If anything is left, check if it is a dominant value.
            if (!symbolCounts.isEmpty()) {
                // Only an encoding read more than 10 times can win. Because the comparison is
                // strictly greater, a tie keeps whichever encoding the HashMap yields first, and
                // that order is unspecified.
                int max = 0;
                i = symbolCounts.keySet().iterator();
                while (i.hasNext()) {
                    String encoding = (String) i.next();
                    int count = ((Integer) symbolCounts.get(encoding)).intValue();

                                        /* Only accept encodings read more than ten times.  */
                                        if (count > 10) {
                                                if (count > max) {
                                                        max = count;
                                                        string = reader.formatText(encoding);
                                                        correct = true;
                                                }
                                        }
                }
            }
        }

        // Finished with the thing
        symbolCounts.clear();
        // After this point addSymbol, matchesPrevious and decode can no longer be called on this
        // object.
        symbolCounts = null;
        // The symbology is replaced by the reader's format even when decoding fails.
        symbology = reader.getFormat();

        return correct;

    }

    /**
     * Compute the bounding box for the shape defined by the start and end
     * edge.
     */
    void computeBounds() {
        // The vertices go start.start, end.start, end.end, start.end. When both edges point the
        // same way, this traces the quadrangle without crossing itself.
        boundingRect = startEdge.getBounds().union(endEdge.getBounds());
        int[] x = new int[4];
        int[] y = new int[4];
        x[0] = (int) startEdge.getStart().getX();
        y[0] = (int) startEdge.getStart().getY();
        x[1] = (int) endEdge.getStart().getX();
        y[1] = (int) endEdge.getStart().getY();
        x[2] = (int) endEdge.getEnd().getX();
        y[2] = (int) endEdge.getEnd().getY();
        x[3] = (int) startEdge.getEnd().getX();
        y[3] = (int) startEdge.getEnd().getY();
        polygon = new BarPolygon(x, y, 4);
    }

    /**
     * Check if the symbol overlaps the other symbol.
     *
     * @package-private
     */
    boolean overlaps(BarCode other) {
        // Check simple identity
        if (startEdge == other.startEdge || endEdge == other.endEdge)
            return true;
        // Check containment of centers for Patch codes (best we can do for
        // arbitrary quadrangles)
        if (getSymbologyInt() == PATCH) {
            // Requires both bounding rectangles to be set. The centre uses integer division, so x
            // 10 with width 5 gives 12.
            Rectangle r = getBoundingRect();
            Point p = new Point(r.x + r.width/2, r.y + r.height/2);
            Rectangle r2 = other.getBoundingRect();
            if (r2.contains(p)) return true;
        }
        // Check nearness
        if (startEdge.isNear(other.startEdge) && endEdge.isNear(other.endEdge))
            return true;
        // A code read in the opposite direction has its start and end edges swapped.
        if (startEdge.isNear(other.endEdge) && endEdge.isNear(other.startEdge))
            return true;
        return false;
    }

    /**
     * Sets the structured append information of this bar code.
     *
     * @param sxpos position (count starts at 0) in this structured append sequence
     * @param sxtotal total number of barcodes, e.g. 2 if there are two barcodes in the sequence
     * @param sxcollection list identifying the sequence; its hash code is the
     * sequence identifier
     * @package-private
     */
    void setStructuredAppend(int sxpos, int sxtotal, ArrayList sxcollection) {
        // The sequence identifier becomes the list's hashCode, so it depends on the list's
        // contents.
        structuredAppend = new StructuredAppend(sxpos, sxtotal, sxcollection);
    }

    /**
     * Set custom property values to this barcode.
     * 
     * @param customProperties the properties to associate with this barcode
     */
    public void setCustomProperties(Properties customProperties) {
    	this.customProperties = customProperties;
    }

    /**
     * Get custom property values associated with this barcode that was found.
     * 
     * @return Properties
     */
    public Properties getCustomProperties() {
    	return this.customProperties;
    }

    /**
     * Structured Append information: the position of a symbol within a
     * message spread over several symbols.
     */
    public class StructuredAppend {
        /**
         * joinSequences groups parts by this list. ArrayList equality follows its contents, so
         * separate lists with equal elements fall into one group. Changing a list while it is a
         * HashMap key breaks the lookup.
         */
        private ArrayList codeList;
        public int sequenceIdentifier;
        public int position;
        public int total;

        // create a new structuredappend object
        StructuredAppend(int sxposition, int sxtotal, int sxsequenceIdentifier) {
            this.sequenceIdentifier = sxsequenceIdentifier;
            this.position = sxposition;
            this.total = sxtotal;
            this.codeList = new ArrayList();
            // Wrapping the identifier in a one-element list lets it be grouped like the list-based
            // form. A list holding only that same Integer joins the same group.
            this.codeList.add(new Integer(sxsequenceIdentifier));
        }

        // create a new structuredappend object
        StructuredAppend(int sxposition, int sxtotal, ArrayList sxcodeList) {
            this.sequenceIdentifier = sxcodeList.hashCode();
            this.position = sxposition;
            this.total = sxtotal;
            this.codeList = sxcodeList;
        }
    }

    /**
     * Joins the bar codes that belong to the same structured append sequence
     * into one bar code whose string is the concatenation of the parts in
     * position order. Bar codes without structured append information are
     * passed through unchanged; incomplete sequences are left out.
     *
     * @param list a list of BarCodes
     * @return list of BarCodes with the structured append sequences joined.
     */
    public static List joinSequences(List list) {
        // Codes without structured append come first, in input order. Joined codes follow in
        // HashMap order, which is unspecified.
        ArrayList newlist = new ArrayList();
        // Lists of structured append bars, keyed by the code list of their sequence
        HashMap sxonly = new HashMap();
        // Iterate through the bars in the sequence
        Iterator iter = list.iterator();
        BarCode bar = null;
        while(iter.hasNext()) {
            bar = (BarCode) iter.next();
            StructuredAppend sax = bar.getStructuredAppend();
            if (sax != null) { // Add to sx-only list of barcodes
                ArrayList sublist = null;
                Object key = sax.codeList;
                if (sxonly.containsKey(key)) {
                    sublist = (ArrayList)sxonly.get(key);
                } else {
                    sublist = new ArrayList();
                    sxonly.put(key, sublist);
                }
                sublist.add(bar);
            }
            else { // Just add regular barcodes to the new list
                newlist.add(bar);
            }
        }
        // Reorder and create minimum list of barcodes from those collected, if possible.
        // Iterate through each collection.
        Collection coll = sxonly.values();
        Iterator i = coll.iterator();
        while(i.hasNext()) {
            ArrayList sublist = (ArrayList) i.next();
            // The array is sized by how many parts were collected, not by the declared total.
            String[] words = new String[sublist.size()];
            BarCode chosenBar = null;
            // Iterate through the collection and place each string at its position.
            Iterator j = sublist.iterator();
            while (j.hasNext()) {
                BarCode curBar = (BarCode)j.next();
                int index = curBar.getStructuredAppend().position;
                // The first part is chosen before the checks below, so it is picked even if the
                // group later fails.
                if (index == 0) {
                    chosenBar = curBar;
                }
                // Any bad part stops placement and leaves a null slot, which drops the whole
                // group. A bad part is one whose position is out of range or repeated, or which
                // fills the last slot while its total disagrees with the group size. For example,
                // 3 parts declaring a total of 4 fail at position 2.
                if (index < 0 || index >= words.length) break;
                if (words[index] != null) break;
                if (index == words.length - 1 && index + 1 != curBar.getStructuredAppend().total) break;
                words[index] = curBar.getString();
            }
            // Check for success.
            int k;
            // The group succeeds only if every slot is filled.
            for (k = 0; k < words.length; k++)
                if (words[k] == null) break;
            // Add the corresponding minimum bar code to the barcode list.
            if (k == words.length && chosenBar != null) {
                StringBuffer newString = new StringBuffer();
                for (k = 0; k < words.length; k++) {
                    if (words[k] == null) break;
                    newString.append(words[k]);
                }
                // The part at position 0 is changed in place and returned. The other parts are
                // discarded.
                chosenBar.setString(newString.toString());
                chosenBar.structuredAppend = null;
                newlist.add(chosenBar);
            }
        }
        return newlist;
    }
    
    
    
}
