/*
 * Checks Code 93 and Code 11 reading. Rendered symbols must give their full text, while hand-drawn
 * symbols with wrong checks are read only when the checksum is not enforced.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Code11;
import uk.org.okapibarcode.backend.Code93;

class Code93ReaderTest {

  @Test
  void readsCode93() {
    for (String text : new String[] {"CODE93", "Test-93 $/+", "lower case!"}) {
      Code93 c = new Code93();
      c.setContent(text);
      assertEquals("CODE93:" + text, TestImages.texts(TestImages.read(TestImages.render(c, 3), TestImages.options("code93"))));
    }
  }

  @Test
  void enforcedChecksumRefusesWrongChecks() {
    // start, A, B, then 0 0 where C and K should be, stop and its closing bar
    BufferedImage image = Code39ReaderTest.draw("111141" + "211113" + "211212" + "131112" + "131112" + "111141" + "1");
    // Unenforced, the two closing characters are taken as the check pair and left out of the text
    // without being verified.
    assertEquals("CODE93:AB", TestImages.texts(TestImages.read(image, TestImages.options("code93"))));
    assertEquals(0, TestImages.read(image, TestImages.options("code93 enforceChecksum")).length);
  }

  @Test
  void readsCode11() {
    for (String text : new String[] {"123-45", "0123456789"})
      for (int checks = 1; checks <= 2; checks++) {
        Code11 c = new Code11();
        // One or two check digits, matching the human-readable text the encoder reports.
        c.setCheckDigitCount(checks);
        c.setContent(text);
        BufferedImage image = TestImages.render(c, 3);
        String read = TestImages.texts(TestImages.read(image, TestImages.options("code11")));
        assertEquals("CODE11:" + c.getHumanReadableText(), read);
        // Seven is the length of "CODE11:", so the text holds the data plus one or two check
        // digits.
        assertEquals(text.length() + checks, read.length() - 7);
        // enforced, the check position is that of C, whether K follows or not
        assertEquals(text.length(), TestImages.read(image, TestImages.options("code11 enforceChecksum"))[0].getCheckCharPos());
      }
  }

  @Test
  void enforcedChecksumRefusesWrongCheckDigit() {
    // * 1 2 1 *, where the check digit after 1 2 should be 4
    BufferedImage image = Code39ReaderTest.draw(Code39ReaderTest.widths("00110", "10001", "01001", "10001", "00110"));
    // Unenforced, the trailing digit is kept in the text as read.
    assertEquals("CODE11:121", TestImages.texts(TestImages.read(image, TestImages.options("code11"))));
    assertEquals(0, TestImages.read(image, TestImages.options("code11 enforceChecksum")).length);
  }
}
