/*
 * Renders Data Matrix symbols with the encoder library and checks that the reader returns the
 * exact text or nothing at all. Some images are altered first, with blots, rotation, shading or a
 * second symbol, and some reads set options such as embossed, threads or regex. The helpers fix
 * the symbology option and turn the codes found into one text such as "DATAMATRIX:Hello".
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.DataMatrix;

/** Data Matrix (ECC200) through readBars: DataMatrixReader, BarCodeLocator and BarMatch. */
class DataMatrixReaderTest {

  /**
   * Exactly 120 characters, as the first test checks; long enough to need large symbols.
   */
  static final String LONG_TEXT = "Data Matrix keeps 120 characters: lower case, digits 0123456789, "
      + "and punctuation (.,;:!?-) in one square symbol. Right?!";

  /**
   * A preferred size of 0 or less leaves the size to the encoder.
   */
  static DataMatrix symbol(String text, int preferredSize) {
    DataMatrix d = new DataMatrix();
    if (preferredSize > 0)
      d.setPreferredSize(preferredSize);
    d.setContent(text);
    return d;
  }

  /**
   * Extra options follow as name and value pairs, as in "threads", "0".
   */
  static String read(BufferedImage image, String... xOptions) {
    return TestImages.texts(TestImages.read(image, TestImages.options("codeDataMatrix", xOptions)));
  }

  @Test
  void readsPrintedSymbols() {
    assertEquals(120, LONG_TEXT.length());
    String[] texts = {"Hello", "0123456789012345", LONG_TEXT, "RECT 12x36"};
    for (String text : texts) {
      // Preferred size 28 for the RECT text gives a symbol 36 modules wide, as checked next.
      DataMatrix d = symbol(text, text.startsWith("RECT") ? 28 : 0);
      if (text.startsWith("RECT"))
        assertEquals(36, d.getActualWidth());
      BarCode[] codes = TestImages.read(TestImages.render(d, 4), TestImages.options("codeDataMatrix"));
      assertEquals(1, codes.length, text);
      assertEquals(BarCode.DATAMATRIX, codes[0].getSymbologyInt());
      assertEquals(text, codes[0].getString());
    }
  }

  @Test
  void readsLargeSymbolsAtWideModules() {
    // 144x144: blocks of 156 and 155 data codewords. 88x88 at 5 px a module: the edge fit must
    // keep to the outer row of modules.
    int[][] sizes = {{24, 144, 3}, {19, 88, 5}};
    for (int[] s : sizes) {
      DataMatrix d = symbol(LONG_TEXT, s[0]);
      assertEquals(s[1], d.getActualWidth());
      assertEquals("DATAMATRIX:" + LONG_TEXT, read(TestImages.render(d, s[2])), s[1] + "x" + s[1]);
    }
  }

  @Test
  void readsRotatedThirtyDegreesOnOneThread() {
    BufferedImage image = TestImages.rotate(TestImages.render(symbol("0123456789012345", 0), 5), 30);
    // The 30-degree turn leaves the symbol's edges off the scan axes.
    assertEquals("DATAMATRIX:0123456789012345", read(image, "threads", "0"));
  }

  @Test
  void reedSolomonCorrectsBlots() {
    BufferedImage image = TestImages.render(symbol("0123456789012345", 0), 6);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    // Blots are placed in steps of 6 pixels, the scale passed to render, starting from (20, 20):
    // first a 12x12 white square, then a 12x6 black bar.
    g.fillRect(20 + 6 * 4, 20 + 6 * 5, 12, 12);
    g.setColor(Color.BLACK);
    g.fillRect(20 + 6 * 8, 20 + 6 * 3, 12, 6);
    assertEquals("DATAMATRIX:0123456789012345", read(image));
    // Half the data gone is past what the check codewords can mend: no code, not a wrong one.
    g.setColor(Color.WHITE);
    g.fillRect(20 + 6, 20 + 6, 6 * 12, 6 * 6);
    g.dispose();
    assertEquals("", read(image));
  }

  @Test
  void readsEmbossedThroughBarCodeLocator() {
    // With embossed on, the printed symbol must still read.
    assertEquals("DATAMATRIX:Hello", read(TestImages.render(symbol("Hello", 0), 5), "embossed", "true"));
  }

  @Test
  void joinsStructuredAppend() {
    BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 400, 200);
    String[] parts = {"First half, ", "second half."};
    for (int i = 0; i < 2; i++) {
      DataMatrix d = new DataMatrix();
      // Positions are set as 1 and 2 here but come back as 0 and 1 below.
      d.setStructuredAppendPosition(i + 1);
      d.setStructuredAppendTotal(2);
      // Both parts carry the same file id and total.
      d.setStructuredAppendFileId(77);
      d.setContent(parts[i]);
      g.drawImage(TestImages.render(d, 5), 200 * i, 0, null);
    }
    g.dispose();
    BarCode[] codes = TestImages.read(image, TestImages.options("codeDataMatrix"));
    assertEquals(2, codes.length);
    for (BarCode c : codes) {
      // Only the first part's text starts with F.
      int position = c.getString().startsWith("F") ? 0 : 1;
      assertEquals(position, c.getStructuredAppend().position);
      assertEquals(2, c.getStructuredAppend().total);
    }
    // Joining the two parts gives one code whose text is both halves in order.
    List joined = BarCode.joinSequences(Arrays.asList(codes));
    assertEquals(1, joined.size());
    assertEquals("First half, second half.", ((BarCode) joined.get(0)).getString());
  }

  @Test
  void noSymbolGivesNoCode() {
    BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 200, 200);
    g.setColor(Color.BLACK);
    g.fillRect(40, 40, 60, 60);
    // A filled square and an outlined square give strong edges but no module pattern, and no code
    // may come of them.
    g.drawRect(120, 120, 50, 50);
    g.dispose();
    assertEquals(0, TestImages.read(image, TestImages.options("codeDataMatrix")).length);
  }

  @Test
  void readsOnAShadedBackgroundWithAutoSeparation() {
    BufferedImage symbol = TestImages.render(symbol("Hello", 0), 4);
    int w = symbol.getWidth(), h = symbol.getHeight();
    BufferedImage image = new BufferedImage(w + 160, h + 40, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < image.getHeight(); y++)
      for (int x = 0; x < image.getWidth(); x++) {
        // the background darkens from 250 to 50 across the symbol, whose modules are 60% of it
        int bg = Math.max(50, Math.min(250, 250 - 200 * (x - 80) / w));
        boolean dark = x >= 80 && x < 80 + w && y >= 20 && y < 20 + h
            && (symbol.getRGB(x - 80, y - 20) & 0xff) < 128;
        // Multiplying by 0x10101 copies the level into red, green and blue: 150 gives 0x969696.
        image.setRGB(x, y, (dark ? bg * 3 / 5 : bg) * 0x10101);
      }
    // Without autoSeparation nothing is read; with it the symbol is.
    assertEquals("", read(image));
    assertEquals("DATAMATRIX:Hello", read(image, "autoSeparation", "true"));
  }

  @Test
  void readsEachEncodation() {
    String[] texts = {"HELLO WORLD 2024 DATA MATRIX CODE", // C40
        "ABC123XYZ*>ABC*>DEF456GHI789*>JKLMN", // X12
        "ABCD.EFGH/IJKL:MNOP;QRST-UVWX.ABCD:EFGH", // EDIFACT
        "caf\u00e9 \u00e0 \u00e9\u00e8\u00ea\u00eb\u00ee\u00ef\u00f4\u00f9\u00fb\u00fc\u00e7"}; // Base 256
    for (String text : texts)
      assertEquals("DATAMATRIX:" + text, read(TestImages.render(symbol(text, 0), 4)));
  }

  @Test
  void regexKeepsOnlyMatchingTexts() {
    BufferedImage image = TestImages.render(symbol("Hello", 0), 4);
    // The regex filters the texts found, so a non-matching pattern leaves none.
    assertEquals("", read(image, "regex", "X.*"));
    assertEquals("DATAMATRIX:Hello", read(image, "regex", "H.*"));
  }
}
