/*
 * Draws four vertical bars, each wide or narrow, on a white 200-pixel square. It checks that the
 * patch reader reports the sheet type each wide-bar pattern stands for, and finds nothing when all
 * bars are narrow.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class PatchCodeReaderTest {

  /** Four bars left to right, 1 wide (15 px) and 0 narrow (6 px), 12 px apart, 120 px tall. */
  static BufferedImage patch(String wide) {
    BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 200, 200);
    g.setColor(Color.BLACK);
    // Bars start at x = 60; "1010" puts them at 60, 87, 105 and 132.
    for (int i = 0, x = 60; i < 4; i++) {
      int w = wide.charAt(i) == '1' ? 15 : 6;
      g.fillRect(x, 40, w, 120);
      x += w + 12;
    }
    g.dispose();
    return image;
  }

  static String read(BufferedImage image) {
    return TestImages.texts(TestImages.read(image, TestImages.options("codePatch")));
  }

  @Test
  void readsPatchTypes() {
    String[][] sheets = {{"1010", "2"}, {"1100", "3"}, {"0110", "T"}};
    for (String[] sheet : sheets)
      assertEquals("PATCH:" + sheet[1], read(patch(sheet[0])));
  }

  @Test
  void equalBarsAreNotPatch() {
    assertEquals("", read(patch("0000")));
  }
}
