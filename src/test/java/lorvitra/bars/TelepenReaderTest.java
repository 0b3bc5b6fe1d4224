/*
 * Checks that Telepen symbols drawn by the Okapi library, in normal and numeric modes, are read
 * back as one "TELEPEN:text" string at three pixels a module.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Telepen;

class TelepenReaderTest {

  static String read(Telepen.Mode mode, String text) {
    Telepen t = new Telepen(mode);
    t.setContent(text);
    return TestImages.texts(TestImages.read(TestImages.render(t, 3), TestImages.options("codeTelepen")));
  }

  @Test
  void readsTelepen() {
    for (String text : new String[] {"Telepen", "ABC-123"})
      assertEquals("TELEPEN:" + text, read(Telepen.Mode.NORMAL, text));
  }

  @Test
  void readsNumericModeAsDigits() {
    // Numeric mode must still come back as the plain digit string.
    assertEquals("TELEPEN:1234567890", read(Telepen.Mode.NUMERIC, "1234567890"));
  }
}
