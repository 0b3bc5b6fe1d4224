/*
 * Renders QR symbols with okapibarcode and reads them back with the codeQR field. The cases cover
 * each data mode, rotations, damaged modules, two symbols in one image, the regex filter, noise
 * with no symbol, and Kanji and ECI text. One case drives CodeBuilder.correct directly to check
 * how many wrong codewords can be corrected. qr and sideBySide are also used by MicroQrReaderTest.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.QrCode;

class QrReaderTest {

  static final String URL = "https://example.com/docs/reader?lang=en";

  /**
   * scale is pixels a module; the symbol version is left to the renderer.
   */
  static BufferedImage qr(String text, int scale) {
    QrCode q = new QrCode();
    q.setContent(text);
    return TestImages.render(q, scale);
  }

  static String read(BufferedImage image, ReadOptions ro) {
    return TestImages.texts(TestImages.read(image, ro));
  }

  /**
   * The lower image is padded with white below it, so both symbols sit on a white background.
   */
  static BufferedImage sideBySide(BufferedImage a, BufferedImage b) {
    BufferedImage out = new BufferedImage(a.getWidth() + b.getWidth(),
        Math.max(a.getHeight(), b.getHeight()), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, out.getWidth(), out.getHeight());
    g.drawImage(a, 0, 0, null);
    g.drawImage(b, a.getWidth(), 0, null);
    g.dispose();
    return out;
  }

  @Test
  void readsEachMode() {
    StringBuilder longText = new StringBuilder();
    // Appends numbered phrases until the text has at least 200 characters.
    while (longText.length() < 200)
      longText.append("Reader test ").append(longText.length()).append(", ");
    String digits = "";
    // Sixty digits.
    for (int i = 0; i < 6; i++)
      digits += "1234567890";
    String[] texts = {"HELLO WORLD", digits, URL, longText.toString()};
    for (String text : texts)
      assertEquals("QR:" + text, read(qr(text, 3), TestImages.options("codeQR")));
    // The long text needs version 7 or larger: 45 modules and more, with version information.
    assertTrue(qr(texts[3], 1).getWidth() >= 45 + 40);
  }

  @Test
  void readsRotated() {
    // 30 degrees checks a turn that is not a multiple of 90.
    for (double degrees : new double[] {90, 30})
      assertEquals("QR:" + URL, read(TestImages.rotate(qr(URL, 4), degrees),
          TestImages.options("codeQR")));
  }

  @Test
  void readsWithModulesBlotted() {
    BufferedImage image = qr("HELLO WORLD", 4);
    Graphics2D g = image.createGraphics();
    // Module (column, row) pairs, each drawn at 20 + 4 * index. Even columns are painted black and
    // odd ones white, so a module changes only where it had the other colour.
    int[][] modules = {{10, 10}, {12, 14}, {14, 11}, {11, 16}, {16, 13}};
    for (int[] m : modules) {
      g.setColor(m[0] % 2 == 0 ? Color.BLACK : Color.WHITE);
      g.fillRect(20 + 4 * m[0], 20 + 4 * m[1], 4, 4);
    }
    g.dispose();
    assertEquals("QR:HELLO WORLD", read(image, TestImages.options("codeQR")));
  }

  @Test
  void readsTwoSymbols() {
    ReadOptions ro = TestImages.options("codeQR");
    // scanBarsToRead is set to 2, and both symbols must then be found.
    ro.scanBarsToRead = 2;
    BarCode[] codes = TestImages.read(sideBySide(qr("FIRST", 4), qr(URL, 3)), ro);
    assertEquals(2, codes.length);
    // Spaces around the joined text let contains match whole entries in whatever order the codes
    // come.
    String texts = " " + TestImages.texts(codes) + " ";
    assertTrue(texts.contains(" QR:FIRST ") && texts.contains(" QR:" + URL + " "), texts);
  }

  @Test
  void regexDropsCodeThatDoesNotMatch() {
    BufferedImage image = qr("HELLO WORLD", 3);
    // HELLO WORLD has no digit, so [0-9]+ drops the code; HELLO.* keeps it.
    assertEquals("", read(image, TestImages.options("codeQR", "regex", "[0-9]+")));
    assertEquals("QR:HELLO WORLD", read(image, TestImages.options("codeQR", "regex", "HELLO.*")));
  }

  @Test
  void noSymbolGivesNoCode() {
    BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    // The fixed seed gives the same noise on every run, with about one pixel in four black.
    java.util.Random random = new java.util.Random(5);
    for (int y = 0; y < 200; y++)
      for (int x = 0; x < 300; x++)
        image.setRGB(x, y, random.nextInt(4) == 0 ? 0 : 0xFFFFFF);
    assertEquals(0, TestImages.read(image, TestImages.options("codeQR")).length);
  }

  @Test
  void readsKanjiAndEciText() {
    // Kanji mode (after ECI 20), both Shift JIS ranges (茗 is 0xE4AD); UTF-8 bytes after ECI 26.
    for (String text : new String[] {"漢字茗テスト", "Grüße Ωmega"})
      assertEquals("QR:" + text, read(qr(text, 3), TestImages.options("codeQR")));
  }

  @Test
  void correctsErrorsUpToHalfTheCheckWords() {
    // Version 1-H holds 17 check words, so 8 wrong codewords are corrected and 9 are not.
    int[] block = new int[26];
    for (int wrong = 8; wrong <= 9; wrong++) {
      int[] copy = block.clone();
      for (int i = 0; i < wrong; i++)
        copy[3 * i] ^= 0x5A;
      try {
        // Corrects in place using 17 check codewords, or throws DecodeException; the test passes
        // only if 8 errors are corrected and 9 throw.
        CodeBuilder.correct(copy, 17);
        assertArrayEquals(block, copy);
        assertEquals(8, wrong);
      } catch (DecodeException e) {
        assertEquals(9, wrong);
      }
    }
  }
}
