/*
 * Renders Codabar symbols with the encoder library and checks that each reads back as its full
 * text, start and stop letters included.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Codabar;

class CodabarReaderTest {

  /**
   * Also builds the shared symbol in BarReaderTest.
   */
  static BufferedImage codabar(String text) {
    Codabar c = new Codabar();
    c.setContent(text);
    return TestImages.render(c, 3);
  }

  @Test
  void readsCodabar() {
    for (String text : new String[] {"A40156B", "C1234-5678D"}) {
      BarCode[] codes = TestImages.read(codabar(text), TestImages.options("codeCodabar"));
      assertEquals("CODABAR:" + text, TestImages.texts(codes));
    }
  }
}
