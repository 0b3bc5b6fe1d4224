/*
 * Checks Code 128 reading on three kinds of input: encoder-rendered symbols turned through all
 * four directions, a hand-drawn symbol with a wrong check character, and the GS1-128 option, which
 * accepts only GS1 data.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Code128;
import uk.org.okapibarcode.backend.Symbol;

class Code128ReaderTest {

  static BufferedImage code128(String text) {
    Code128 c = new Code128();
    c.setContent(text);
    return TestImages.render(c, 2);
  }

  /** Bars and spaces of the given module widths, bar first, 2 pixels a module. */
  static BufferedImage drawn(String widths) {
    int modules = 0;
    for (int i = 0; i < widths.length(); i++)
      modules += widths.charAt(i) - '0';
    // The 80 extra pixels leave 40-pixel white margins on each side; bars run 40 high from y 20.
    BufferedImage image = new BufferedImage(2 * modules + 80, 80, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(java.awt.Color.WHITE);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    g.setColor(java.awt.Color.BLACK);
    int x = 40;
    for (int i = 0; i < widths.length(); i++) {
      int w = 2 * (widths.charAt(i) - '0');
      // Even indexes are bars; odd ones are spaces and stay white.
      if (i % 2 == 0)
        g.fillRect(x, 20, w, 40);
      x += w;
    }
    g.dispose();
    return image;
  }

  @Test
  void readsCode128InEachDirection() {
    for (String text : new String[] {"ABC-123", "hello world", "0123456789", "Ab12345678"}) {
      BufferedImage image = code128(text);
      for (int turn = 0; turn < 360; turn += 90) {
        ReadOptions ro = TestImages.options("code128");
        // Only the flag matching the turn is on, so each orientation must be read in its own
        // direction.
        ro.readEast = turn == 0;
        ro.readSouth = turn == 90;
        ro.readWest = turn == 180;
        ro.readNorth = turn == 270;
        BarCode[] codes = new BarReader(TestImages.rotate(image, turn)).readBars(ro);
        assertEquals("CODE128:" + text, TestImages.texts(codes), text + " turned " + turn);
      }
    }
  }

  @Test
  void wrongCheckCharacterIsReportedOnlyWithNoChecksum() {
    // Start B, 'A' (33), 'B' (34), then 'C' (35) where the check (104 + 33 + 2*34) % 103 = 102
    // belongs, and the stop.
    BufferedImage image = drawn("211214" + "111323" + "131123" + "131321" + "2331112");
    // The checksum is enforced unless noChecksum is set, so nothing is read here. With noChecksum
    // set, the character in the check place is dropped and AB remains.
    assertEquals(0, TestImages.read(image, TestImages.options("code128")).length);
    BarCode[] codes = TestImages.read(image, TestImages.options("code128", "noChecksum", "true"));
    assertEquals("CODE128:AB", TestImages.texts(codes));
  }

  @Test
  void readsGs1128() {
    Code128 c = new Code128();
    c.setDataType(Symbol.DataType.GS1);
    c.setContent("[01]09501101530003[17]140704");
    BarCode[] codes = TestImages.read(TestImages.render(c, 2), TestImages.options("codeGs1128"));
    // Application identifiers 01 and 17 come back as bare digits, with no brackets.
    assertEquals("GS1-128:010950110153000317140704", TestImages.texts(codes));
    // Plain Code 128 data is not reported as GS1-128.
    assertEquals(0, TestImages.read(code128("ABC-123"), TestImages.options("codeGs1128")).length);
  }
}
