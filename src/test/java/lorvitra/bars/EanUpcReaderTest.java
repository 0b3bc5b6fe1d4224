/*
 * Renders EAN-13, EAN-8, UPC-A and UPC-E symbols with okapibarcode at two pixels a module. It
 * reads them back through TestImages with only the named option fields set, then compares the
 * joined "TYPE:text" output. Contents are passed without their check digit, which the renderer
 * appends, so 590123412345 is expected back as 5901234123457. Further cases cover 2- and 5-digit
 * add-ons, turned images, a bar inside the quiet zone, and a check digit that no longer matches
 * its data.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.backend.Upc;

class EanUpcReaderTest {

  /**
   * Sets the content on the given symbol, which changes that object, and draws it at two pixels a
   * module; each call passes a new symbol.
   */
  static BufferedImage image(Symbol symbol, String content) {
    symbol.setContent(content);
    return TestImages.render(symbol, 2);
  }

  /**
   * The found codes are joined as text, so an empty expected string means the reader returned
   * nothing.
   */
  static void assertReads(String expected, BufferedImage image, String fields) {
    assertEquals(expected, TestImages.texts(TestImages.read(image, TestImages.options(fields))));
  }

  @Test
  void readsEan13() {
    assertReads("EAN13:5901234123457", image(new Ean(), "590123412345"), "codeEAN13");
    assertReads("EAN13:4006381333931", image(new Ean(), "400638133393"), "codeEAN13");
  }

  @Test
  void readsEan8() {
    assertReads("EAN8:96385074", image(new Ean(Ean.Mode.EAN8), "9638507"), "codeEAN8");
    assertReads("EAN8:55123457", image(new Ean(Ean.Mode.EAN8), "5512345"), "codeEAN8");
  }

  @Test
  void readsUpca() {
    assertReads("UPCA:036000291452", image(new Upc(), "03600029145"), "codeUPCa");
    assertReads("UPCA:012345678905", image(new Upc(), "01234567890"), "codeUPCa");
  }

  /** Number systems 0 and 1, and each place the zeros of the expanded UPC-A can go. */
  @Test
  void readsUpce() {
    // Each text is a full 8-digit UPC-E code whose first digit is the number system; the first 7
    // characters are rendered and the 8th, the check digit, must come back from the reader.
    String[] texts = {"01234565", "12345670", "01234505", "01234531", "01234543"};
    for (String text : texts)
      assertReads("UPCE:" + text, image(new Upc(Upc.Mode.UPCE), text.substring(0, 7)), "codeUPCe");
  }

  /** An EAN-13 whose implied leading digit is 0 is a UPC-A; the EAN-13 reader keeps the 0. */
  @Test
  void ean13ReaderReadsUpcaWithLeadingZero() {
    // The Upc renderer draws 036000291452; the EAN-13 reader reports it with the implied leading 0
    // as a 13-digit code.
    assertReads("EAN13:0036000291452", image(new Upc(), "03600029145"), "codeEAN13");
  }

  @Test
  void readsAddOns() {
    // "+12" makes the renderer add a two-digit add-on, which comes back as the supplemental of the
    // first code rather than as a code of its own, so texts(codes) shows only the EAN-13.
    BarCode[] codes = TestImages.read(image(new Ean(), "590123412345+12"), TestImages.options("codeEAN13 plus2"));
    assertEquals("EAN13:5901234123457", TestImages.texts(codes));
    assertEquals("PLUS2:12", TestImages.texts(new BarCode[] {codes[0].getSupplemental()}));
    codes = TestImages.read(image(new Upc(), "03600029145+52495"), TestImages.options("codeUPCa plus5"));
    assertEquals("UPCA:036000291452", TestImages.texts(codes));
    assertTrue(codes[0].hasSupplemental());
    assertEquals("PLUS5:52495", TestImages.texts(new BarCode[] {codes[0].getSupplemental()}));
  }

  /** The add-on is traced from the end edge whichever way the code lies. */
  @Test
  void readsAddOnInEveryDirection() {
    // Turns of 90, 180 and 270 degrees; the unturned case is covered by readsAddOns.
    for (int degrees = 90; degrees < 360; degrees += 90) {
      BufferedImage image = TestImages.rotate(image(new Ean(Ean.Mode.EAN8), "9638507+12"), degrees);
      BarCode[] codes = TestImages.read(image, TestImages.options("codeEAN8 plus2"));
      assertEquals("EAN8:96385074", TestImages.texts(codes), "turned " + degrees);
      assertTrue(codes[0].hasSupplemental(), "turned " + degrees);
      assertEquals("12", codes[0].getSupplemental().getString());
    }
  }

  @Test
  void noSupplementalWithoutAddOnOption() {
    // The same symbol as in readsAddOns, but without plus5: the main code is still read and no
    // supplemental is attached.
    BarCode[] codes = TestImages.read(image(new Upc(), "03600029145+52495"), TestImages.options("codeUPCa"));
    assertEquals("UPCA:036000291452", TestImages.texts(codes));
    assertFalse(codes[0].hasSupplemental());
  }

  /** A bar 4 modules before the start guard is inside the quiet zone unless smallQuietZone. */
  @Test
  void startNeedsQuietZone() {
    BufferedImage image = image(new Ean(Ean.Mode.EAN8), "9638507");
    // Writes zero pixel values (black) into columns 10 and 11, a two-pixel bar ending 8 pixels, 4
    // modules at scale 2, before the symbol that starts at x = 20.
    image.setRGB(10, 0, 2, image.getHeight(), new int[2 * image.getHeight()], 0, 2);
    // With default options the bar inside the quiet zone stops the start guard from being
    // accepted.
    assertEquals("", TestImages.texts(new BarReader(image).readBars(TestImages.options("codeEAN8"))));
    // smallQuietZone set to true lets the same image read.
    ReadOptions ro = TestImages.options("codeEAN8", "smallQuietZone", "true");
    assertEquals("EAN8:96385074", TestImages.texts(new BarReader(image).readBars(ro)));
  }

  /** The check digit's modules of 4006381333931 drawn over 5901234123457 give 5901234123451. */
  @Test
  void wrongCheckDigitIsNotReported() {
    BufferedImage image = image(new Ean(), "590123412345");
    BufferedImage other = image(new Ean(), "400638133393");
    // Module 85 of the 95-module EAN-13 at scale 2, past the 20-pixel margin, is where the check
    // digit starts; its 7 modules are 14 pixels wide.
    int x = 20 + 2 * 85, h = image.getHeight();
    // Copies those 14 columns from the other symbol, so the right-half pattern of its check digit
    // 1 replaces the 7, giving 5901234123451.
    image.setRGB(x, 0, 14, h, other.getRGB(x, 0, 14, h, null, 0, 14), 0, 14);
    // A code whose check digit fails must be dropped, not reported.
    assertEquals("", TestImages.texts(new BarReader(image).readBars(TestImages.options("codeEAN13"))));
  }
}
