/*
 * Runs the whole reader on one rendered Codabar symbol, A40156B, and checks the exact text that
 * comes back. The symbol is handed over as many kinds of image source, turned through each
 * direction, stacked with a second symbol, or written to a PNG for the command-line example. Other
 * tests check the messages thrown for bad options and how overlapping codes are pruned.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/** The reader as a whole, on Codabar symbols: sources, directions, options and errors. */
class BarReaderTest {

  /**
   * Built once and shared by five of the tests.
   */
  static final BufferedImage CODE = CodabarReaderTest.codabar("A40156B");

  /**
   * Copies image into a new one of the given type by drawing it, so the same symbol reaches the
   * reader through a different raster layout.
   */
  static BufferedImage convert(BufferedImage image, int type) {
    BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), type);
    Graphics2D g = out.createGraphics();
    g.drawImage(image, 0, 0, null);
    g.dispose();
    return out;
  }

  /**
   * Joined text of the codes found, such as "CODABAR:A40156B", or "" when none is found, as the
   * assertions below show.
   */
  static String read(BarReader reader, ReadOptions ro) {
    return TestImages.texts(reader.readBars(ro));
  }

  @Test
  void readsEveryImageSource() {
    ReadOptions ro = TestImages.options("codeCodabar");
    // Thirteen layouts: packed int, interleaved byte, binary, grey, indexed, and 16-bit packed
    // colour and grey; each must yield the same text.
    int[] types = {BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB,
        BufferedImage.TYPE_INT_ARGB_PRE, BufferedImage.TYPE_INT_BGR, BufferedImage.TYPE_3BYTE_BGR,
        BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_4BYTE_ABGR_PRE,
        BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_BYTE_GRAY,
        BufferedImage.TYPE_BYTE_INDEXED, BufferedImage.TYPE_USHORT_555_RGB,
        BufferedImage.TYPE_USHORT_565_RGB, BufferedImage.TYPE_USHORT_GRAY};
    for (int type : types)
      assertEquals("CODABAR:A40156B", read(new BarReader(convert(CODE, type)), ro), "type " + type);
    // RenderedImages that are not BufferedImages: a packed and a component sample model
    for (int type : new int[] {BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_3BYTE_BGR}) {
      BufferedImage image = convert(CODE, type);
      // The proxy implements only RenderedImage and forwards every call to the BufferedImage, so
      // the reader cannot treat it as a BufferedImage.
      RenderedImage rendered = (RenderedImage) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class[] {RenderedImage.class}, (p, m, a) -> m.invoke(image, a));
      assertEquals("CODABAR:A40156B", read(new BarReader(rendered), ro), "rendered " + type);
    }
    // A source built on the reader's own interface: it takes the low (blue) byte of each RGB pixel
    // as the intensity, and white (255) off the image.
    BarImageable own = new BarImageable() {
      public int getIntensity(int x, int y) {
        return x < 0 || y < 0 || x >= getWidth() || y >= getHeight() ? 255 : CODE.getRGB(x, y) & 0xff;
      }
      // buf must hold at least getWidth() entries; the column method likewise needs getHeight().
      public void getRowIntensities(int y, int[] buf) {
        for (int x = 0; x < getWidth(); x++) buf[x] = getIntensity(x, y);
      }
      public void getColumnIntensities(int x, int[] buf) {
        for (int y = 0; y < getHeight(); y++) buf[y] = getIntensity(x, y);
      }
      public int getWidth() {
        return CODE.getWidth();
      }
      public int getHeight() {
        return CODE.getHeight();
      }
    };
    assertEquals("CODABAR:A40156B", read(new BarReader(own), ro));
  }

  @Test
  void refusesBadOptions() {
    BarReader reader = new BarReader(CODE);
    // A fresh ReadOptions selects no symbology. Messages are compared exactly, so rewording one in
    // the reader breaks this test.
    ReadOptions none = new ReadOptions();
    assertEquals("No symbology specified.",
        assertThrows(IllegalArgumentException.class, () -> reader.readBars(none)).getMessage());
    ReadOptions noDirection = TestImages.options("codeCodabar");
    // options("codeCodabar") turns on east alone, as this assertion shows, so clearing it leaves
    // no direction.
    noDirection.readEast = false;
    assertEquals("No read direction specified.",
        assertThrows(IllegalArgumentException.class, () -> reader.readBars(noDirection)).getMessage());
    ReadOptions interval = TestImages.options("codeCodabar");
    interval.scanInterval = 0;
    assertEquals("ReadOptions.scanInterval out of allowed range (>=1).",
        assertThrows(IllegalArgumentException.class, () -> reader.readBars(interval)).getMessage());
  }

  @Test
  void readsEachDirection() {
    String[] fields = {"readSouth", "readWest", "readNorth"};
    // A turn of 90*(i+1) degrees pairs with fields[i]: 90 with south, 180 with west, 270 with
    // north.
    for (int i = 0; i < 3; i++) {
      BufferedImage image = TestImages.rotate(CODE, 90 * (i + 1));
      ReadOptions east = TestImages.options("codeCodabar");
      // East alone finds nothing once the image is turned, so the direction flag is what makes the
      // next read succeed.
      assertEquals("", read(new BarReader(image), east), "east alone, turned " + 90 * (i + 1));
      ReadOptions ro = TestImages.options("codeCodabar " + fields[i]);
      ro.readEast = false;
      assertEquals("CODABAR:A40156B", read(new BarReader(image), ro), fields[i]);
    }
  }

  @Test
  void reportsSeveralCodesToTheListener() {
    BufferedImage second = CodabarReaderTest.codabar("C1234-5678D");
    BufferedImage image = new BufferedImage(Math.max(CODE.getWidth(), second.getWidth()),
        CODE.getHeight() + second.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(java.awt.Color.WHITE);
    // A new TYPE_INT_RGB image starts black, so without this fill the strip beside the narrower
    // symbol would stay dark.
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    g.drawImage(CODE, 0, 0, null);
    g.drawImage(second, 0, CODE.getHeight(), null);
    g.dispose();
    List<String> heard = new ArrayList<>();
    // The override records each code the reader reports while scanning.
    BarReader reader = new BarReader(image) {
      protected void readListener(BarCode bar) {
        heard.add(bar.getString());
      }
    };
    ReadOptions ro = TestImages.options("codeCodabar");
    // Asks for as many codes as the image holds.
    ro.scanBarsToRead = 2;
    List<String> texts = new ArrayList<>();
    for (BarCode c : reader.readBars(ro))
      texts.add(c.getString());
    // Both lists are sorted because the test does not fix the order in which codes are found or
    // reported.
    texts.sort(null);
    heard.sort(null);
    assertEquals(List.of("A40156B", "C1234-5678D"), texts);
    // The listener must have heard exactly the returned codes.
    assertEquals(texts, heard);
  }

  @Test
  void overlappingCodesKeepThoseReadMostOften() {
    // a shares its start edge with b, read more often, and its end edge with c, read less often;
    // b and c do not overlap, so both stay.
    BarEdge[] e = new BarEdge[4];
    // Vertical edges at x 0, 40, 80 and 120, all 50 high: a spans 0 to 80, b 0 to 120, c 40 to 80.
    for (int i = 0; i < 4; i++)
      e[i] = new BarEdge(new BarNode(40 * i, 0, 40 * i, 50), 128);
    BarCode a = new BarCode("A", -1, -1, e[0], e[2], BarCode.CODE128, null);
    BarCode b = new BarCode("B", -1, -1, e[0], e[3], BarCode.CODE128, null);
    BarCode c = new BarCode("C", -1, -1, e[1], e[2], BarCode.CODE128, null);
    a.setScanCount(2);
    b.setScanCount(3);
    BarReader2 reader = new Code128Reader(null, 0, false, 1, false);
    for (BarCode code : new BarCode[] {a, b, c}) {
      code.computeBounds();
      reader.getCodes().add(code);
    }
    reader.removeOverlappingCodes();
    // Pruning nulls a's slot rather than shrinking the list, so b and c keep indexes 1 and 2.
    assertEquals(java.util.Arrays.asList(null, b, c), reader.getCodes());
  }

  @Test
  void blankImageGivesNoCode() {
    BufferedImage blank = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    blank.createGraphics().fillRect(0, 0, 300, 200);
    // A plain filled image must give no code at all rather than a spurious one.
    assertEquals(0, TestImages.read(blank, TestImages.options("codeCodabar")).length);
  }

  @Test
  void exampleReadsAPng() throws Exception {
    File png = File.createTempFile("codabar", ".png");
    png.deleteOnExit();
    ImageIO.write(CODE, "png", png);
    // This is the launcher of the JDK running the tests. It runs examples/ReadBarcodes.java as a
    // source file, so the working directory must be the project root for both relative paths to
    // resolve.
    String java = System.getProperty("java.home") + "/bin/java";
    Process p = new ProcessBuilder(java, "-cp", "target/classes", "examples/ReadBarcodes.java",
        png.getPath(), "codeCodabar").redirectErrorStream(true).start();
    // Output is read to the end before waitFor, so the child cannot stall on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
    assertTrue(out.startsWith("CODABAR A40156B "), out);
    p = new ProcessBuilder(java, "-cp", "target/classes", "examples/ReadBarcodes.java",
        png.getPath()).redirectErrorStream(true).start();
    // Error output is merged, so the trimmed output must be the message alone; the exit code is
    // not checked here.
    assertEquals("No symbology specified.", new String(p.getInputStream().readAllBytes()).trim());
  }
}
