/*
 * Renders POSTNET, PLANET, Royal Mail 4-state, Australia Post and Intelligent Mail symbols with
 * okapibarcode and checks the text each reader reports. The cases cover check digits the renderer
 * appends and the Australia Post customer-information tables picked by the australiaTable option.
 * They also cover slight skews and half turns, and check that the PLANET reader ignores a POSTNET
 * symbol.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.AustraliaPost;
import uk.org.okapibarcode.backend.Postnet;
import uk.org.okapibarcode.backend.RoyalMail4State;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.backend.UspsOneCode;

class PostalCodeReaderTest {

  static BufferedImage image(Symbol s, String content, int scale) {
    s.setContent(content);
    return TestImages.render(s, scale);
  }

  /**
   * xOptions are extra name and value pairs passed on to TestImages.options, such as
   * "australiaTable", "C".
   */
  static String read(BufferedImage image, String field, String... xOptions) {
    return TestImages.texts(TestImages.read(image, TestImages.options(field, xOptions)));
  }

  @Test
  void readsPostnet() {
    // The trailing 5 is the check digit: 1+2+3+4+5 = 15, and 5 brings the sum to 20; for
    // 12345678901 the sum 46 takes a 4.
    assertEquals("POSTNET:123455", read(image(new Postnet(), "12345", 3), "codePostnet"));
    assertEquals("POSTNET:123456789014", read(image(new Postnet(), "12345678901", 3), "codePostnet"));
  }

  @Test
  void readsPlanet() {
    assertEquals("PLANET:123456789014", read(image(new Postnet(Postnet.Mode.PLANET), "12345678901", 3), "codePlanet"));
    assertEquals("PLANET:12345678901239", read(image(new Postnet(Postnet.Mode.PLANET), "1234567890123", 3), "codePlanet"));
  }

  @Test
  void readsRm4scc() {
    for (String text : new String[] {"SN34RD1A", "W1J0TR01"})
      assertEquals("RM4SCC:" + text, read(image(new RoyalMail4State(), text, 4), "codeRM4SCC"));
  }

  @Test
  void readsAustraliaPost() {
    assertEquals("AUSTRALIAPOST:39987520", read(image(new AustraliaPost(), "39987520", 4), "codeAustraliaPost"));
    BufferedImage info = image(new AustraliaPost(), "39987520AB123", 4);
    // With table C, the customer information after the 8-digit ID comes back as AB123; without the
    // option it is reported as a longer string of digits.
    assertEquals("AUSTRALIAPOST:39987520AB123", read(info, "codeAustraliaPost", "australiaTable", "C"));
    assertEquals("AUSTRALIAPOST:399875200000013003013023", read(info, "codeAustraliaPost"));
    BufferedImage digits = image(new AustraliaPost(), "3998752012345678", 4);
    assertEquals("AUSTRALIAPOST:3998752012345678", read(digits, "codeAustraliaPost", "australiaTable", "N"));
  }

  @Test
  void readsIntelligentMail() {
    for (String routing : new String[] {"", "012345678"}) {
      // The routing code follows a hyphen only when there is one; the reader returns it with no
      // hyphen.
      BufferedImage image = image(new UspsOneCode(), "01234567094987654321" + (routing.isEmpty() ? "" : "-" + routing), 4);
      assertEquals("INTELLIGENTMAIL:01234567094987654321" + routing, read(image, "codeIntelligentMail"));
    }
  }

  @Test
  void readsSkewedAndTurnedCodes() {
    // Small skews of 3 and -4 degrees and a half turn.
    for (double angle : new double[] {3, -4, 180}) {
      BufferedImage postnet = TestImages.rotate(image(new Postnet(), "12345", 3), angle);
      assertEquals("POSTNET:123455", read(postnet, "codePostnet"), "angle " + angle);
    }
    BufferedImage rm4scc = TestImages.rotate(image(new RoyalMail4State(), "SN34RD1A", 4), 180);
    assertEquals("RM4SCC:SN34RD1A", read(rm4scc, "codeRM4SCC"));
  }

  @Test
  void planetReaderSkipsPostnet() {
    // A POSTNET symbol must give nothing when only codePlanet is set.
    assertEquals("", read(image(new Postnet(), "12345678901", 3), "codePlanet"));
  }
}
