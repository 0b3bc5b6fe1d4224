/*
 * Checks Code 39 and Code 32 on encoder-rendered symbols, and Code 39 without '*' guards on bars
 * drawn from wide/narrow patterns. It covers the mod 43 check character, enforcing that check, and
 * Code 32's check digit. The draw and widths helpers also serve Code93ReaderTest.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Code32;
import uk.org.okapibarcode.backend.Code3Of9;

class Code39ReaderTest {

  static BufferedImage code39(String text, boolean mod43) {
    Code3Of9 c = new Code3Of9();
    if (mod43) c.setCheckDigit(Code3Of9.CheckDigit.MOD43);
    c.setContent(text);
    return TestImages.render(c, 3);
  }

  static BufferedImage code32(String number) {
    Code32 c = new Code32();
    c.setContent(number);
    return TestImages.render(c, 3);
  }

  /** Bars and spaces of the given module widths, bar first, 3 pixels a module, 15-module margins. */
  static BufferedImage draw(String widths) {
    // The 30 extra modules are the two 15-module margins, so drawing starts at x 45, 3 pixels a
    // module.
    int modules = 30;
    for (char c : widths.toCharArray()) modules += c - '0';
    BufferedImage image = new BufferedImage(modules * 3, 60, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, image.getWidth(), 60);
    g.setColor(Color.BLACK);
    // charAt(i++) in the update advances x by the element just drawn or skipped before moving on;
    // even indexes are bars.
    for (int i = 0, x = 45; i < widths.length(); x += 3 * (widths.charAt(i++) - '0'))
      if (i % 2 == 0) g.fillRect(x, 10, 3 * (widths.charAt(i) - '0'), 40);
    g.dispose();
    return image;
  }

  /** Module widths of wide/narrow patterns (1 wide = 2 modules) joined by one-module gaps. */
  static String widths(String... patterns) {
    StringBuilder sb = new StringBuilder();
    // The 1-to-2 replace must come first, or the narrow 1s made from the 0s would turn wide. For
    // example, "100001001" becomes "211112112", and a "1" gap joins each character to the one
    // before.
    for (String p : patterns) sb.append(sb.length() == 0 ? "" : "1").append(p.replace('1', '2').replace('0', '1'));
    return sb.toString();
  }

  @Test
  void readsCode39() {
    assertEquals("CODE39:CODE39", TestImages.texts(TestImages.read(code39("CODE39", false), TestImages.options("code39"))));
    assertEquals("CODE39:HELLO-123 $/+%", TestImages.texts(TestImages.read(code39("HELLO-123 $/+%", false), TestImages.options("code39"))));
    // With the mod 43 option the encoder appends W, which stays in the text.
    assertEquals("CODE39:CODE39W", TestImages.texts(TestImages.read(code39("CODE39", true), TestImages.options("code39"))));
  }

  @Test
  void enforcedChecksumNeedsTheCheckCharacter() {
    ReadOptions ro = TestImages.options("code39 enforceChecksum");
    assertEquals(0, TestImages.read(code39("CODE39", false), ro).length);
    BarCode[] codes = TestImages.read(code39("CODE39", true), ro);
    assertEquals("CODE39:CODE39W", TestImages.texts(codes));
    // The check character sits after the six data characters, at index 6.
    assertEquals(6, codes[0].getCheckCharPos());
  }

  @Test
  void readsCode32() {
    assertEquals("CODE32:123456701", TestImages.texts(TestImages.read(code32("12345670"), TestImages.options("code32"))));
    assertEquals("CODE32:000000000", TestImages.texts(TestImages.read(code32("00000000"), TestImages.options("code32"))));
  }

  @Test
  void code32ReadsAsCode39WithOnlyCode39() {
    // Without the code32 option the same bars read as their Code 39 characters.
    assertEquals("CODE39:3PRM5X", TestImages.texts(TestImages.read(code32("12345670"), TestImages.options("code39"))));
  }

  @Test
  void code32NeedsItsCheckDigit() {
    // 3PRM5Y stands for 123456702, whose check digit should be 1
    assertEquals(0, TestImages.read(code39("3PRM5Y", false), TestImages.options("code32")).length);
  }

  @Test
  void noGuardReadsWithoutStars() {
    // A B 1 2 with no '*' at either end, read eastwards only
    BufferedImage image = draw(widths("100001001", "001001001", "100100001", "001100001"));
    // Plain Code 39 needs the '*' guards, so nothing is read.
    assertEquals(0, new BarReader(image).readBars(TestImages.options("code39")).length);
    for (String option : new String[] {"code39NoGuard", "code39NoGuardFFNX"})
      assertEquals("CODE39:AB12", TestImages.texts(new BarReader(image).readBars(TestImages.options("code39", option, "true"))));
  }
}
