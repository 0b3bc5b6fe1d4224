/*
 * Exercises the extended options passed as key and value strings through ReadOptions.xOptions,
 * reading a rendered Code 128 symbol of "ABC-123" with only that symbology on and comparing the
 * joined "SYMBOLOGY:text" result. Several tests first read without the option to show nothing is
 * found, then with it to show the code is recovered. The image is altered first by recolouring, by
 * an extra bar near the start, or by specks.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

/** The extended options that BarReader.readBars reads from ReadOptions.xOptions. */
class XOptionsTest {

  static final String CODE = "CODE128:ABC-123";

  static BufferedImage code() {
    return Code128ReaderTest.code128("ABC-123");
  }

  static String read(BufferedImage image, String... xOptions) {
    return TestImages.texts(TestImages.read(image, TestImages.options("code128", xOptions)));
  }

  /** The image with dark pixels painted dark and light ones light. */
  static BufferedImage recolour(BufferedImage image, int dark, int light) {
    BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
    // A pixel counts as dark when its low (blue) byte is below 128; multiplying the grey level by
    // 0x10101 copies it into red, green and blue, so 150 becomes 0x969696.
    for (int y = 0; y < image.getHeight(); y++)
      for (int x = 0; x < image.getWidth(); x++)
        out.setRGB(x, y, ((image.getRGB(x, y) & 0xff) < 128 ? dark : light) * 0x10101);
    return out;
  }

  @Test
  void readsGreyOnGreyAtFurtherLevels() {
    // Bars at grey 150 on a 230 background differ by only 80 levels, yet the default read must
    // still decode them.
    assertEquals(CODE, read(recolour(code(), 150, 230)));
  }

  @Test
  void optionsThatKeepTheSameCodes() {
    // Each pair changes how the reader works but must leave the one decoded code unchanged; the
    // key and value label a failing assertion.
    String[][] options = {{"threads", "0"}, {"threads", "1"}, {"defaultIntensityGetter", "true"},
        {"bitonal", "true"}, {"debug", "true"}, {"strictEdges", "true"}};
    for (String[] o : options)
      assertEquals(CODE, read(code(), o[0], o[1]), o[0] + "=" + o[1]);
  }

  @Test
  void regexDropsCodesThatDoNotMatch() {
    // One reader serves all three reads, so the last read shows that options from an earlier call
    // are not kept.
    BarReader reader = new BarReader(code());
    // "X.*" does not match "ABC-123", so the code is dropped and the result is empty.
    assertEquals("", TestImages.texts(reader.readBars(TestImages.options("code128", "regex", "X.*"))));
    assertEquals(CODE, read(code(), "regex", "ABC-\\d+"));
    // The next call without xOptions keeps none of them.
    assertEquals(CODE, TestImages.texts(reader.readBars(TestImages.options("code128"))));
  }

  @Test
  void inverseImageReadsLightOnDark() {
    // Dark pixels become 255 and light ones 0, giving light bars on a dark ground.
    BufferedImage image = recolour(code(), 255, 0);
    assertEquals("", read(image));
    assertEquals(CODE, read(image, "inverseImage", "true"));
  }

  @Test
  void quietZoneOptionsAcceptABarCloserToTheStart() {
    // The array is indexed by modules minus one, and the null entry skips the three-module case.
    String[] needed = {"noQuietZone", "tinyQuietZone", null, "smallQuietZone"};
    for (int modules = 1; modules <= 4; modules++) {
      if (needed[modules - 1] == null)
        continue;
      BufferedImage image = code();
      java.awt.Graphics2D g = image.createGraphics();
      g.setColor(java.awt.Color.BLACK);
      // The symbol starts at x = 20. A 4-pixel bar is drawn ending 2 * modules pixels before it,
      // so for modules = 4 it covers x 12 to 15.
      g.fillRect(20 - 2 * modules - 4, 20, 4, image.getHeight() - 40);
      g.dispose();
      ReadOptions east = TestImages.options("code128");
      assertEquals("", TestImages.texts(new BarReader(image).readBars(east)), modules + " modules");
      ReadOptions ro = TestImages.options("code128", needed[modules - 1], "true");
      assertEquals(CODE, TestImages.texts(new BarReader(image).readBars(ro)), needed[modules - 1]);
    }
  }

  @Test
  void despeckleMoreReadsThroughSpecks() {
    uk.org.okapibarcode.backend.Code128 symbol = new uk.org.okapibarcode.backend.Code128();
    symbol.setContent("ABC-123");
    BufferedImage image = TestImages.render(symbol, 3);
    // From y = 20 to the height minus 20, every 18th pixel is flipped, starting at x = 1, 7 or 13
    // as y % 3 cycles, so the specks are staggered.
    for (int y = 20; y < image.getHeight() - 20; y++)
      for (int x = 1 + 6 * (y % 3); x < image.getWidth(); x += 18)
        image.setRGB(x, y, (image.getRGB(x, y) & 0xff) < 128 ? 0xffffff : 0);
    assertEquals("", read(image));
    assertEquals(CODE, read(image, "despeckleMore", "true"));
  }

  @Test
  void despeckleMoreCountsOnlyTheRuns() {
    BufferedImage row = new BufferedImage(12, 1, BufferedImage.TYPE_INT_RGB);
    // Pixels 3 to 7 are black, giving runs of 3 white, 5 black and 4 white.
    for (int x = 0; x < 12; x++)
      row.setRGB(x, 0, x >= 3 && x < 8 ? 0 : 0xffffff);
    BarReader reader = new BarReader(row);
    // readBars runs with despeckleMore on before buildRuns is called directly on row 0 of the same
    // reader.
    reader.readBars(TestImages.options("codeCodabar", "despeckleMore", "true"));
    int[] runs = new int[16];
    assertEquals(3, reader.buildRuns(0, 0, runs, 128, 90, new int[12], null));
    assertArrayEquals(new int[] {3, 5, 4}, java.util.Arrays.copyOf(runs, 3));
  }
}
