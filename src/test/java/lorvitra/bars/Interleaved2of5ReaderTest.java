/*
 * Renders Interleaved 2 of 5 and ITF-14 symbols at three pixels a module and checks what the I2OF5
 * and ITF14 readers report under different option fields. The cases cover plain reads, an enforced
 * check digit, the 14-digit length that ITF-14 needs, and a wide inner space that must not be
 * taken as a quiet zone.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Code2Of5;

class Interleaved2of5ReaderTest {

  /**
   * In ITF14 mode the renderer is given 13 digits and appends the check digit, as the expected
   * texts show.
   */
  static BufferedImage itf(Code2Of5.ToFMode mode, String digits) {
    Code2Of5 c = new Code2Of5(mode);
    c.setContent(digits);
    return TestImages.render(c, 3);
  }

  static String read(BufferedImage image, String fields) {
    return TestImages.texts(TestImages.read(image, TestImages.options(fields)));
  }

  @Test
  void readsI2of5() {
    for (String text : new String[] {"12345670", "0123456789"})
      assertEquals("I2OF5:" + text, read(itf(Code2Of5.ToFMode.INTERLEAVED, text), "codeI2of5"));
  }

  @Test
  void enforcedChecksumDropsWrongCheckDigit() {
    assertEquals("I2OF5:12345670", read(itf(Code2Of5.ToFMode.INTERLEAVED, "12345670"), "codeI2of5 enforceChecksum"));
    // For 1234567, the digits weighted 3,1,3,... from the left sum to 60, so the check digit is 0;
    // a final 8 fails and enforceChecksum yields nothing.
    assertEquals("", read(itf(Code2Of5.ToFMode.INTERLEAVED, "12345678"), "codeI2of5 enforceChecksum"));
  }

  @Test
  void readsItf14() {
    for (String text : new String[] {"15400141288763", "00012345678905"})
      assertEquals("ITF14:" + text, read(itf(Code2Of5.ToFMode.ITF14, text.substring(0, 13)), "codeITF14"));
  }

  @Test
  void itf14IsI2of5WhenOnlyI2of5IsAsked() {
    // With only codeI2of5 set, an ITF-14 symbol is still read, reported as I2OF5 with all 14
    // digits.
    assertEquals("I2OF5:15400141288763", read(itf(Code2Of5.ToFMode.ITF14, "1540014128876"), "codeI2of5"));
  }

  @Test
  void shortSymbolIsNotItf14() {
    // Eight digits are too few for ITF-14, so the codeITF14 field alone finds nothing.
    assertEquals("", read(itf(Code2Of5.ToFMode.INTERLEAVED, "12345670"), "codeITF14"));
  }

  @Test
  void wideSpaceInsideIsNoQuietZone() {
    // ITF-14 halves the quiet zone; "0044" after a wide space must still not start a read of "31"
    assertEquals("I2OF5:11004477", read(itf(Code2Of5.ToFMode.INTERLEAVED, "11004477"), "codeI2of5 codeITF14"));
  }
}
