package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

/** The extended options that BarReader.readBars reads from ReadOptions.xOptions. */
class XOptionsTest {

  /** The image with dark pixels painted dark and light ones light. */
  static BufferedImage recolour(BufferedImage image, int dark, int light) {
    BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < image.getHeight(); y++)
      for (int x = 0; x < image.getWidth(); x++) {
        int v = (image.getRGB(x, y) & 0xff) < 128 ? dark : light;
        out.setRGB(x, y, v * 0x10101);
      }
    return out;
  }

  @Test
  void readsGreyOnGreyAtTheAdaptiveLevel() {
    BufferedImage grey = recolour(CodabarReaderTest.codabar("A40156B"), 150, 230);
    assertEquals("CODABAR:A40156B", TestImages.texts(TestImages.read(grey, TestImages.options("codeCodabar"))));
  }

  @Test
  void optionsThatKeepTheSameCodes() {
    BufferedImage image = CodabarReaderTest.codabar("A40156B");
    String[][] options = {{"threads", "0"}, {"threads", "1"}, {"defaultIntensityGetter", "true"},
        {"bitonal", "true"}, {"debug", "true"}};
    for (String[] o : options)
      assertEquals("CODABAR:A40156B", TestImages.texts(TestImages.read(image,
          TestImages.options("codeCodabar", o[0], o[1]))), o[0] + "=" + o[1]);
  }

  @Test
  void regexDropsCodesThatDoNotMatch() {
    BufferedImage image = CodabarReaderTest.codabar("A40156B");
    assertEquals(0, TestImages.read(image, TestImages.options("codeCodabar", "regex", "C.*")).length);
    assertEquals("CODABAR:A40156B",
        TestImages.texts(TestImages.read(image, TestImages.options("codeCodabar", "regex", "A4.*"))));
  }

  @Test
  void inverseImageReadsLightOnDark() {
    BufferedImage image = recolour(CodabarReaderTest.codabar("A40156B"), 255, 0);
    assertEquals(0, TestImages.read(image, TestImages.options("codeCodabar")).length);
    assertEquals("CODABAR:A40156B", TestImages.texts(TestImages.read(image,
        TestImages.options("codeCodabar", "inverseImage", "true"))));
  }

  @Test
  void despeckleMoreReadsThroughSpecks() {
    BufferedImage image = CodabarReaderTest.codabar("A40156B");
    for (int y = 20; y < image.getHeight() - 20; y++)
      for (int x = 1 + 6 * (y % 3); x < image.getWidth(); x += 18)
        image.setRGB(x, y, (image.getRGB(x, y) & 0xff) < 128 ? 0xffffff : 0);
    assertEquals(0, TestImages.read(image, TestImages.options("codeCodabar")).length);
    assertEquals("CODABAR:A40156B", TestImages.texts(TestImages.read(image,
        TestImages.options("codeCodabar", "despeckleMore", "true"))));
  }

  @Test
  void despeckleMoreCountsOnlyTheRuns() {
    BufferedImage row = new BufferedImage(12, 1, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 12; x++)
      row.setRGB(x, 0, x >= 3 && x < 8 ? 0 : 0xffffff);
    BarReader reader = new BarReader(row);
    reader.readBars(TestImages.options("codeCodabar", "despeckleMore", "true"));
    int[] runs = new int[16];
    assertEquals(3, reader.buildRuns(0, 0, runs, 128, 90, new int[12], null));
    assertArrayEquals(new int[] {3, 5, 4}, java.util.Arrays.copyOf(runs, 3));
  }
}
