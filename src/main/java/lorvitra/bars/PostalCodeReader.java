package lorvitra.bars;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the height-modulated postal codes: Postnet (21), Planet (20), RM4SCC (22), Australia Post
 * (25) and Intelligent Mail (26). Where a scan line crosses the band every bar of a code covers, it
 * sees evenly pitched bars; their ends at quiet zones become start and stop edges. For each linked
 * pair of edges, matchSegments samples the bars itself through the BarReader and measures how far
 * each bar reaches above and below the line. Each bar becomes one value: 0 full, 1 ascender,
 * 2 descender, 3 tracker (for Postnet and Planet 1 tall, 0 short), so votes are taken per bar and
 * formatText decodes the voted bars as a whole.
 */
class PostalCodeReader extends BarReader2 {

  /** RM4SCC: the two of four bars that carry an ascender (or descender), first bar highest, by value 0-5. */
  private static final int[] RM4SCC_PAIRS = {3, 5, 6, 9, 10, 12};

  private static final String RM4SCC_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

  /** Australia Post table N: digit d is the two bars AUS_N[d]. */
  private static final String[] AUS_N = {"00", "01", "02", "10", "11", "12", "20", "21", "22", "30"};

  /** Australia Post table C: AUS_C_CHARS[i] is the three bars AUS_C[i]. */
  private static final String AUS_C_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 #";
  private static final String[] AUS_C = {
    "000", "001", "002", "010", "011", "012", "020", "021", "022", "100", "101", "102", "110",
    "111", "112", "120", "121", "122", "200", "201", "202", "210", "211", "212", "220", "221",
    "023", "030", "031", "032", "033", "103", "113", "123", "130", "131", "132", "133", "203",
    "213", "223", "230", "231", "232", "233", "303", "313", "323", "330", "331", "332", "333",
    "222", "300", "301", "302", "310", "311", "312", "320", "321", "322", "003", "013"
  };

  /**
   * Intelligent Mail: bar b's descender is bit IMB_DESC[b] % 13 of character IMB_DESC[b] / 13
   * (characters A-J are 0-9), its ascender bit IMB_ASC[b] likewise.
   */
  private static final int[] IMB_DESC = {
    93, 23, 129, 70, 113, 1, 31, 56, 81, 48, 76, 109, 127, 92, 45, 3, 82, 14, 101, 52, 80, 115,
    125, 32, 66, 25, 94, 73, 58, 43, 108, 102, 78, 6, 27, 74, 63, 122, 42, 7, 16, 88, 111, 37, 8,
    54, 75, 120, 83, 99, 65, 29, 90, 50, 112, 69, 18, 118, 107, 91, 59, 12, 35, 86, 49
  };
  private static final int[] IMB_ASC = {
    55, 0, 34, 89, 40, 77, 21, 128, 114, 97, 17, 38, 2, 85, 61, 110, 33, 126, 67, 47, 4, 13, 51,
    98, 62, 87, 104, 124, 36, 5, 72, 22, 123, 60, 41, 116, 79, 95, 15, 26, 53, 44, 121, 71, 103,
    105, 39, 9, 30, 20, 57, 10, 119, 19, 100, 11, 28, 64, 84, 46, 96, 24, 117, 68, 106
  };

  /** Intelligent Mail: codeword of each 13-bit character with 5 or 2 bits set, else -1. */
  private static final int[] IMB_CODEWORD = new int[8192];

  /** Australia Post Reed-Solomon arithmetic over GF(64), x^6 + x + 1. */
  private static final int[] GF_EXP = new int[128];
  private static final int[] GF_LOG = new int[64];

  static {
    java.util.Arrays.fill(IMB_CODEWORD, -1);
    fillCodewords(5, 0, 1287);
    fillCodewords(2, 1287, 78);
    int v = 1;
    for (int i = 0; i < 63; i++) {
      GF_EXP[i] = GF_EXP[i + 63] = v;
      GF_LOG[v] = i;
      v <<= 1;
      if ((v & 64) != 0) v ^= 0x43;
    }
  }

  /**
   * The n-of-13 table of the Intelligent Mail specification: characters in rising order, each with
   * its bit mirror next to it; characters that are their own mirror fill the table from the top.
   */
  private static void fillCodewords(int n, int base, int length) {
    int low = 0, high = length - 1;
    for (int c = 0; c < 8192; c++) {
      if (Integer.bitCount(c) != n) continue;
      int mirror = Integer.reverse(c) >>> 19;
      if (mirror < c) continue;
      if (mirror == c) IMB_CODEWORD[c] = base + high--;
      else {
        IMB_CODEWORD[c] = base + low++;
        IMB_CODEWORD[mirror] = base + low++;
      }
    }
  }

  private int format;
  private int quietZoneMode;
  private BarReader reader;
  private String australiaTable;

  PostalCodeReader(BarImageConfig image, int threads, int format, int quietZoneMode, BarReader reader, String australiaTable) {
    super(image, threads);
    this.format = format;
    this.quietZoneMode = quietZoneMode;
    this.reader = reader;
    this.australiaTable = australiaTable;
  }

  int getFormat() {return format;}

  int getModulus(int numBits) {return -1;}

  boolean canDecode() {return false;}

  double getBarScale() {return 0;}

  double getMinScale() {return 0;}

  /** Bar counts a whole code of this format can have. */
  private boolean isBarCount(int n) {
    switch (format) {
      case BarCode.POSTNET: return n == 32 || n == 52 || n == 62;
      case BarCode.PLANET: return n == 62 || n == 72;
      case BarCode.RM4SCC: return n >= 10 && (n - 2) % 4 == 0;
      case BarCode.AUSTRALIAPOST: return n == 37 || n == 52 || n == 67;
      default: return n == 65;
    }
  }

  /**
   * Finds the groups of at least ten evenly pitched bars on the line. A group after a quiet zone
   * gives a start edge of its first four bars with their spaces; one before a quiet zone a stop edge
   * of its last five bars with the four spaces between them. The two windows average 8.5 elements,
   * the unit of BarEdge's postal span rule. A skewed code leaves the band where a line crosses
   * every bar, so a group need not span the whole code; the bar count is checked when the pair is
   * read. Returns the smallest pitch of a group of five or more bars: the band is thin, so the scan
   * steps row by row once it comes near.
   */
  int decodeDigit(int x, int y, int runCount, int[] runs, int direction, int bwBound, int task) {
    int best = Integer.MAX_VALUE;
    int i = runs[0] == 0 ? 3 : 1;
    while (i + 2 < runCount) {
      // grow the group while each pitch (bar and the space after it) keeps near the mean so far
      // and no bar takes over three quarters of a pitch
      int j = i, sum = 0, bars = 1;
      while (j + 2 < runCount) {
        int pitch = runs[j] + runs[j + 1];
        if (bars > 1 && Math.abs(pitch * (bars - 1) - sum) > sum / 4 + bars - 1) break;
        if (runs[j + 2] * 4 > pitch * 3) break;
        sum += pitch;
        bars++;
        j += 2;
      }
      if (bars >= 10) {
        int pitch = sum / (bars - 1);
        int quiet = 4 * pitch / (2 * quietZoneMode);
        int at = 0;
        for (int k = 0; k < i; k++) at += runs[k];
        if ((i == 1 || runs[i - 1] > quiet) && isClear(x, y, direction, at - 2 * pitch, at - pitch / 4 - 2, pitch, bwBound))
          findOrCreateBar(x, y, runs, i, 8, direction, format, true, bwBound, task);
        for (int k = i; k <= j; k++) at += runs[k];
        if ((j + 2 == runCount || (j + 1 < runCount && runs[j + 1] > quiet))
          && isClear(x, y, direction, at + pitch / 4 + 1, at + 2 * pitch, pitch, bwBound))
          findOrCreateBar(x, y, runs, j - 8, 9, direction, format, false, bwBound, task);
      }
      if (bars >= 5 && sum / (bars - 1) < best) best = sum / (bars - 1);
      i = j + 2;
    }
    return best;
  }

  /**
   * Whether the box from offset from to offset to along the line and across up to across pixels
   * either side is light. A line that leaves a skewed code's band through its side sees a gap
   * like a quiet zone, but the lines beside it still cross bars there.
   */
  private boolean isClear(int x, int y, int direction, int from, int to, int across, int bwBound) {
    for (int o = from; o <= to; o++)
      for (int a = -across; a <= across; a++) {
        int px = direction == 90 ? x + o : direction == 270 ? x - o : x + a;
        int py = direction == 180 ? y + o : direction == 360 ? y - o : y + a;
        if (reader.getBinaryPixel(px, py, bwBound) == 0) return false;
      }
    return true;
  }

  /**
   * Traces three lines from the start edge to the stop edge, at a quarter, half and three quarters
   * of their length, and adds the bars of each line that decodes.
   */
  boolean matchSegments(int n, int[] runs, BarEdge startEdge, BarEdge endEdge, ArrayList list, HashMap map) {
    boolean read = false;
    for (int t = 1; t <= 3; t++) {
      ArrayList values = readLine(startEdge, endEdge, t / 4.0, runs);
      if (values == null) continue;
      StringBuffer sb = new StringBuffer();
      for (int k = 0; k < values.size(); k++) sb.append((char) ((Integer) values.get(k)).intValue());
      String text = formatText(sb.toString());
      if (text == null) continue;
      int check = format == BarCode.PLANET || format == BarCode.POSTNET ? text.length() - 1 : -1;
      findOrAddCode(values, check, -1, startEdge, endEdge);
      read = true;
    }
    return read;
  }

  /**
   * The bar values along the line at fraction f of both edges, or null when the line does not
   * cross a number of bars the format allows or their heights do not fall into clear classes.
   */
  private ArrayList readLine(BarEdge startEdge, BarEdge endEdge, double f, int[] runs) {
    double px = startEdge.getStart().getX() + f * (startEdge.getEnd().getX() - startEdge.getStart().getX());
    double py = startEdge.getStart().getY() + f * (startEdge.getEnd().getY() - startEdge.getStart().getY());
    double qx = endEdge.getStart().getX() + f * (endEdge.getEnd().getX() - endEdge.getStart().getX());
    double qy = endEdge.getStart().getY() + f * (endEdge.getEnd().getY() - endEdge.getStart().getY());
    double len = Math.sqrt((qx - px) * (qx - px) + (qy - py) * (qy - py));
    double dx = (qx - px) / len, dy = (qy - py) / len;
    // start and end half a pitch (an eighth of the start window) outside the edges
    double half = startEdge.getWidth() / 8.0;
    int ax = (int) Math.round(px - dx * half), ay = (int) Math.round(py - dy * half);
    int bx = (int) Math.round(qx + dx * half), by = (int) Math.round(qy + dy * half);
    int size = Math.abs(bx - ax) + Math.abs(by - ay) + 3;
    if (runs == null || runs.length < size) runs = new int[size];
    int bw = startEdge.getBwBound();
    int count = reader.traceRuns(ax, ay, bx, by, runs, bw, endEdge.getBwBound());
    // traceRuns puts dark runs at even indices; the line starts and ends light
    int bars = count / 2 - 1;
    if (runs[0] != 0 || count % 2 != 0 || !isBarCount(bars)) return null;
    double pitch = len / (bars - 1);
    int total = 0;
    for (int k = 0; k < count; k++) total += runs[k];
    // the code's up is the scan direction turned a quarter to the left
    double ux = dy, uy = -dx;
    int limit = (int) (len / 3);
    int[] up = new int[bars], down = new int[bars];
    int pos = runs[0] + runs[1];
    for (int k = 0; k < bars; k++) {
      double c = (pos + runs[2 * k + 2] / 2.0) / (total - 1);
      double cx = ax + c * (bx - ax), cy = ay + c * (by - ay);
      up[k] = extent(cx, cy, ux, uy, bw, limit);
      down[k] = extent(cx, cy, -ux, -uy, bw, limit);
      if (up[k] < 0) return null;
      pos += runs[2 * k + 2] + runs[2 * k + 3];
    }
    int upCut = cut(up, pitch);
    if (upCut < 0) return null;
    int downCut = 0;
    if (format != BarCode.PLANET && format != BarCode.POSTNET) {
      downCut = cut(down, pitch);
      if (downCut < 0) return null;
    }
    ArrayList values = new ArrayList();
    for (int k = 0; k < bars; k++) {
      boolean tall = up[k] > upCut;
      int v;
      if (format == BarCode.PLANET || format == BarCode.POSTNET) v = tall ? 1 : 0;
      else {
        boolean low = down[k] > downCut;
        v = tall ? (low ? 0 : 1) : (low ? 2 : 3);
      }
      values.add(new Integer(v));
    }
    return values;
  }

  /** Dark pixels from (x, y) along (ux, uy) up to limit, or -1 if (x, y) itself is light. */
  private int extent(double x, double y, double ux, double uy, int bw, int limit) {
    for (int s = 0; s <= limit; s++)
      if (reader.getBinaryPixel((int) Math.round(x + ux * s), (int) Math.round(y + uy * s), bw) != 0)
        return s - 1;
    return limit;
  }

  /** The midpoint between the shortest and the longest extent, or -1 if they differ by under half a pitch. */
  private int cut(int[] ext, double pitch) {
    int min = Integer.MAX_VALUE, max = 0;
    for (int k = 0; k < ext.length; k++) {
      if (ext[k] < min) min = ext[k];
      if (ext[k] > max) max = ext[k];
    }
    if (max - min < pitch / 2) return -1;
    return (min + max) / 2;
  }

  /** Decodes the bar values of a whole code, or returns null when they do not form a valid one. */
  String formatText(String s) {
    int n = s.length();
    if (!isBarCount(n)) return null;
    int[] b = new int[n];
    for (int k = 0; k < n; k++) {
      b[k] = s.charAt(k);
      if (b[k] > 3 || (b[k] > 1 && (format == BarCode.PLANET || format == BarCode.POSTNET))) return null;
    }
    switch (format) {
      case BarCode.PLANET:
      case BarCode.POSTNET: return postnet(b);
      case BarCode.RM4SCC: return rm4scc(b);
      case BarCode.AUSTRALIAPOST: return australiaPost(b);
      default: return intelligentMail(b);
    }
  }

  /**
   * Postnet and Planet: tall frame bars around digits of five bars weighted 7, 4, 2, 1, 0 with two
   * tall bars (7 + 4 is 0); Planet swaps tall and short. The last digit makes the sum a multiple of
   * 10 and is kept.
   */
  private String postnet(int[] b) {
    int n = b.length;
    if (b[0] != 1 || b[n - 1] != 1) return null;
    int[] weights = {7, 4, 2, 1, 0};
    StringBuffer sb = new StringBuffer();
    int sum = 0;
    for (int k = 1; k + 5 < n; k += 5) {
      int tall = 0, digit = 0;
      for (int m = 0; m < 5; m++)
        if ((b[k + m] == 1) == (format == BarCode.POSTNET)) {
          tall++;
          digit += weights[m];
        }
      if (tall != 2) return null;
      if (digit == 11) digit = 0;
      sum += digit;
      sb.append((char) ('0' + digit));
    }
    return sum % 10 == 0 ? sb.toString() : null;
  }

  /**
   * RM4SCC: an ascender bar starts it and a full bar stops it. Each character is four bars, two with
   * an ascender (its row) and two with a descender (its column); the last character checks the
   * sums of rows and of columns modulo 6 and is dropped.
   */
  private String rm4scc(int[] b) {
    int n = b.length;
    if (b[0] != 1 || b[n - 1] != 0) return null;
    StringBuffer sb = new StringBuffer();
    int rows = 0, cols = 0;
    for (int k = 1; k + 1 < n; k += 4) {
      int top = 0, bottom = 0;
      for (int m = 0; m < 4; m++) {
        top = top * 2 + (b[k + m] <= 1 ? 1 : 0);
        bottom = bottom * 2 + (b[k + m] % 2 == 0 ? 1 : 0);
      }
      int row = indexOf(RM4SCC_PAIRS, top), col = indexOf(RM4SCC_PAIRS, bottom);
      if (row < 0 || col < 0) return null;
      if (k + 5 == n) {
        if ((rows + 5) % 6 != row || (cols + 5) % 6 != col) return null;
      }
      else {
        rows += row + 1;
        cols += col + 1;
        sb.append(RM4SCC_CHARS.charAt(row * 6 + col));
      }
    }
    return sb.toString();
  }

  private static int indexOf(int[] a, int v) {
    for (int i = 0; i < a.length; i++)
      if (a[i] == v) return i;
    return -1;
  }

  /**
   * Australia Post: bars 1 3 at both ends; three bars make one GF(64) symbol, and the last four
   * symbols are Reed-Solomon parity with roots a^1 to a^4. The 2-digit format code and the 8-digit
   * DPID use table N. Codes of 52 and 67 bars carry customer information, given as australiaTable
   * selects: "N" digits by table N, "C" characters by table C, otherwise ("B") the bar values.
   * Returns the DPID followed by the customer information.
   */
  private String australiaPost(int[] b) {
    int n = b.length;
    if (b[0] != 1 || b[1] != 3 || b[n - 2] != 1 || b[n - 1] != 3) return null;
    for (int r = 1; r <= 4; r++) {
      int acc = 0;
      for (int k = 2; k < n - 2; k += 3) {
        if (acc != 0) acc = GF_EXP[GF_LOG[acc] + r];
        acc ^= b[k] * 16 + b[k + 1] * 4 + b[k + 2];
      }
      if (acc != 0) return null;
    }
    StringBuffer bars = new StringBuffer();
    for (int k = 0; k < n; k++) bars.append((char) ('0' + b[k]));
    String fcc = tableN(bars.substring(2, 6)), dpid = tableN(bars.substring(6, 22));
    if (fcc.length() != 2 || dpid.length() != 8) return null;
    if (n == 37) return dpid;
    String info = bars.substring(22, n - 14);
    if ("N".equals(australiaTable)) return dpid + tableN(info);
    if (!"C".equals(australiaTable)) return dpid + info;
    StringBuffer sb = new StringBuffer();
    for (int k = 0; k + 3 <= info.length(); k += 3) {
      String bar3 = info.substring(k, k + 3);
      if (bar3.equals("333") && info.substring(k).replace('3', ' ').trim().length() == 0) break;
      for (int c = 0; c < AUS_C.length; c++)
        if (AUS_C[c].equals(bar3)) sb.append(AUS_C_CHARS.charAt(c));
    }
    return dpid + sb;
  }

  /** Digits of table N read two bars at a time, up to the first pair that is not a digit (filler). */
  private static String tableN(String bars) {
    StringBuffer sb = new StringBuffer();
    for (int k = 0; k + 2 <= bars.length(); k += 2) {
      int d = java.util.Arrays.asList(AUS_N).indexOf(bars.substring(k, k + 2));
      if (d < 0) break;
      sb.append((char) ('0' + d));
    }
    return sb.toString();
  }

  /**
   * Intelligent Mail: 65 bars hold ten 13-bit characters. A character with 8 or 11 bits set is
   * inverted, which carries one bit of the 11-bit frame check; codeword A carries the eleventh.
   * The codewords give a 102-bit number: routing code, then the 20 tracking digits, the second of
   * which is below 5. Returns the tracking digits followed by the routing digits.
   */
  private String intelligentMail(int[] b) {
    int[] chars = new int[10];
    for (int k = 0; k < 65; k++) {
      if (b[k] <= 1) chars[IMB_ASC[k] / 13] |= 1 << (IMB_ASC[k] % 13);
      if (b[k] % 2 == 0) chars[IMB_DESC[k] / 13] |= 1 << (IMB_DESC[k] % 13);
    }
    int fcs = 0;
    int[] cw = new int[10];
    for (int i = 0; i < 10; i++) {
      int bits = Integer.bitCount(chars[i]);
      if (bits == 8 || bits == 11) {
        fcs |= 1 << i;
        chars[i] = ~chars[i] & 0x1fff;
      }
      cw[i] = IMB_CODEWORD[chars[i]];
      if (cw[i] < 0) return null;
    }
    if (cw[0] >= 659) {
      fcs |= 1 << 10;
      cw[0] -= 659;
    }
    if (cw[0] >= 659 || cw[9] % 2 != 0 || cw[9] >= 1272) return null;
    BigInteger v = BigInteger.valueOf(cw[0]);
    for (int i = 1; i < 9; i++) v = v.multiply(BigInteger.valueOf(1365)).add(BigInteger.valueOf(cw[i]));
    v = v.multiply(BigInteger.valueOf(636)).add(BigInteger.valueOf(cw[9] / 2));
    if (crc11(v) != fcs) return null;
    char[] track = new char[20];
    for (int i = 19; i >= 0; i--) {
      int base = i == 1 ? 5 : 10;
      BigInteger[] qr = v.divideAndRemainder(BigInteger.valueOf(base));
      track[i] = (char) ('0' + qr[1].intValue());
      v = qr[0];
    }
    if (v.bitLength() > 40) return null;
    long r = v.longValue();
    String routing;
    if (r == 0) routing = "";
    else if (r <= 100000L) routing = pad(r - 1, 5);
    else if (r <= 1000100000L) routing = pad(r - 100001L, 9);
    else if (r <= 101000100000L) routing = pad(r - 1000100001L, 11);
    else return null;
    return new String(track) + routing;
  }

  private static String pad(long v, int digits) {
    String s = "00000000000" + v;
    return s.substring(s.length() - digits);
  }

  /** The Intelligent Mail frame check: CRC-11, polynomial 0xF35, over the 102 bits, high bit first. */
  private static int crc11(BigInteger v) {
    int fcs = 0x7ff;
    for (int bit = 101; bit >= 0; bit--) {
      int in = v.testBit(bit) ? 0x400 : 0;
      fcs = ((fcs ^ in) & 0x400) != 0 ? (fcs << 1) ^ 0xf35 : fcs << 1;
      fcs &= 0x7ff;
    }
    return fcs;
  }
}
