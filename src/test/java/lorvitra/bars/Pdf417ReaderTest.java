/*
 * Renders PDF417 symbols with okapibarcode and checks that the reader decodes text, numeric and
 * byte data and reports its error-correction level and scan direction. It must correct a few
 * blotted codewords, give up beyond its level, and still decode with broken edges, no stop pattern
 * or ink-widened bars. macro draws the parts of one Macro PDF417 message side by side, to check
 * structured-append positions and joining through BarCode.joinSequences. The pixel offsets place
 * the symbol's corner at 20, 20, with 17-module cells and rows 3 modules tall.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Pdf417;

class Pdf417ReaderTest {

  static final String SHORT = "PDF417 test";

  static Pdf417 pdf417(String text, int level) {
    Pdf417 p = new Pdf417();
    p.setPreferredEccLevel(level);
    p.setContent(text);
    return p;
  }

  static BarCode[] read(BufferedImage image) {
    return TestImages.read(image, TestImages.options("codePDF417"));
  }

  /** Fills codeword cells (data column, row) of a symbol drawn by TestImages.render at scale. */
  static void blot(BufferedImage image, int scale, int[][] cells) {
    Graphics2D g = image.createGraphics();
    g.setColor(java.awt.Color.WHITE);
    // Cell c starts 17 + 17 * c modules in, past the 17-module start pattern, so c = 0 is the left
    // row indicator and c = 1 the first data column; painting it white leaves that codeword
    // unreadable.
    for (int[] c : cells)
      g.fillRect(20 + (17 + 17 * c[0]) * scale, 20 + 3 * scale * c[1], 17 * scale, 3 * scale);
    g.dispose();
  }

  @Test
  void readsTextNumbersAndBytes() {
    StringBuilder bytes = new StringBuilder();
    // Repeats the accented sentence until the text has at least 200 characters.
    while (bytes.length() < 200)
      bytes.append("Crème brûlée à la façade, Ærø Øst ¿señor? ");
    String[] texts = {SHORT, "1234567890123456789012345678901234567890", bytes.toString()};
    for (int i = 0; i < texts.length; i++) {
      // The level rises with the index, from 2 to 4, and the reported level must match it.
      BarCode[] codes = read(TestImages.render(pdf417(texts[i], 2 + i), 3));
      assertEquals("PDF417:" + texts[i], TestImages.texts(codes));
      assertEquals(2 + i, codes[0].getErrorCorrectionLevel());
    }
  }

  @Test
  void readsEachScanDirection() {
    BufferedImage image = TestImages.render(pdf417(SHORT, 2), 3);
    int[] directions = {90, 180, 270, 360};
    for (int i = 0; i < 4; i++) {
      ReadOptions ro = TestImages.options("codePDF417");
      // Each pass turns the image by 90 * i degrees and enables only one direction; the expected
      // read directions pair east with 90, south with 180, west with 270 and north with 360, not
      // 0.
      ro.readEast = i == 0;
      ro.readSouth = i == 1;
      ro.readWest = i == 2;
      ro.readNorth = i == 3;
      BarCode[] codes = new BarReader(TestImages.rotate(image, 90 * i)).readBars(ro);
      assertEquals("PDF417:" + SHORT, TestImages.texts(codes));
      assertEquals(directions[i], codes[0].getReadDirection());
    }
  }

  @Test
  void correctsBlottedCodewords() {
    // Two of the 16 codewords erased; level 2 (8 check codewords) mends up to 3.
    BufferedImage image = TestImages.render(pdf417(SHORT, 2), 3);
    // Cells (1,1) and (2,4): the first and second data columns in rows 1 and 4.
    blot(image, 3, new int[][] {{1, 1}, {2, 4}});
    assertEquals("PDF417:" + SHORT, TestImages.texts(read(image)));
  }

  @Test
  void rejectsDamageBeyondItsLevel() {
    // Five unread codewords, then four read as other codewords of their row (cells swapped).
    BufferedImage erased = TestImages.render(pdf417(SHORT, 2), 3);
    // Five erased cells are more than level 2 mends.
    blot(erased, 3, new int[][] {{1, 1}, {2, 4}, {1, 5}, {2, 6}, {2, 7}});
    BufferedImage swapped = TestImages.render(pdf417(SHORT, 2), 3);
    // Swaps the cells of data columns 1 and 2 in rows 1 and 4; at scale 3 each cell is 51 by 9
    // pixels, at x = 20 + 34 * 3 and 20 + 51 * 3.
    for (int row : new int[] {1, 4}) {
      int y = 20 + 9 * row;
      BufferedImage left = swapped.getSubimage(20 + 34 * 3, y, 51, 9);
      // The left cell is copied out first because getSubimage shares pixels with swapped, and the
      // next drawImage overwrites them.
      BufferedImage copy = new BufferedImage(51, 9, BufferedImage.TYPE_INT_RGB);
      copy.createGraphics().drawImage(left, 0, 0, null);
      Graphics2D g = swapped.createGraphics();
      g.drawImage(swapped.getSubimage(20 + 51 * 3, y, 51, 9), 20 + 34 * 3, y, null);
      g.drawImage(copy, 20 + 51 * 3, y, null);
    }
    for (BufferedImage image : new BufferedImage[] {erased, swapped})
      assertEquals("", TestImages.texts(read(image)));
  }

  static final String MESSAGE = "Macro PDF417 splits one message over several symbols; this one over three.";

  /** The Macro PDF417 parts of MESSAGE with the given positions, side by side in one image. */
  static BufferedImage macro(int... positions) {
    Pdf417 template = new Pdf417();
    // Three data columns and ten rows spread MESSAGE over three symbols, which the size check
    // confirms.
    template.setDataColumns(3);
    template.setRows(10);
    template.setStructuredAppendFileId("017053");
    List<Pdf417> parts = Pdf417.createStructuredAppendSymbols(MESSAGE, template);
    assertEquals(3, parts.size());
    // Each part gets a 300-pixel-wide slot in an image 100 pixels high.
    BufferedImage image = new BufferedImage(300 * positions.length, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(java.awt.Color.WHITE);
    g.fillRect(0, 0, image.getWidth(), 100);
    for (int i = 0; i < positions.length; i++)
      g.drawImage(TestImages.render(parts.get(positions[i]), 2), 300 * i, 0, null);
    g.dispose();
    return image;
  }

  @Test
  void readsMacroPartsAndJoinsThem() {
    BarCode[] codes = read(macro(0, 1, 2));
    assertEquals(3, codes.length);
    int[] seen = new int[3];
    for (BarCode c : codes) {
      BarCode.StructuredAppend sa = c.getStructuredAppend();
      seen[sa.position]++;
      // Only the last part, at position 2, carries the total of 3; the other parts report 0.
      assertEquals(sa.position == 2 ? 3 : 0, sa.total);
    }
    assertArrayEquals(new int[] {1, 1, 1}, seen);
    // The three parts of one file join into a single code holding the whole MESSAGE.
    List joined = BarCode.joinSequences(Arrays.asList(codes));
    assertEquals(1, joined.size());
    assertEquals(MESSAGE, ((BarCode) joined.get(0)).getString());
  }

  @Test
  void leavesOutMacroGroupWithPartMissing() {
    BarCode[] codes = read(macro(0, 2));
    assertEquals(2, codes.length);
    // With position 1 absent, the group is not joined and nothing is returned.
    assertTrue(BarCode.joinSequences(Arrays.asList(codes)).isEmpty());
  }

  @Test
  void spansWholeSymbolWithBrokenEdges() {
    // A band wiped across the start and stop patterns leaves two pieces of each edge; the code
    // still spans the whole symbol.
    BufferedImage image = TestImages.render(pdf417("Both edges of this symbol are broken in two", 2), 3);
    int mid = image.getHeight() / 2;
    Graphics2D g = image.createGraphics();
    g.setColor(java.awt.Color.WHITE);
    // Wipes a 30-pixel band at mid-height over the first 51 pixels after the margin, the 17-module
    // start pattern at scale 3.
    g.fillRect(20, mid - 15, 51, 30);
    // The last 54 pixels before the 20-pixel right margin are the 18-module stop pattern.
    g.fillRect(image.getWidth() - 74, mid - 15, 54, 30);
    BarCode[] codes = read(image);
    assertEquals("PDF417:Both edges of this symbol are broken in two", TestImages.texts(codes));
    Rectangle r = codes[0].getBoundingRect();
    // The rectangle must reach from the top margin to the bottom one, which holds only if the
    // pieces above and below the band were joined into one symbol.
    assertTrue(r.y <= 20 && r.y + r.height >= image.getHeight() - 21, r.toString());
  }

  @Test
  void readsWithoutStopPattern() {
    // With no stop edge the far side is placed from the row-indicator counts.
    BufferedImage image = TestImages.render(pdf417("No stop pattern", 2), 2);
    Graphics2D g = image.createGraphics();
    g.setColor(java.awt.Color.WHITE);
    // The last 56 pixels are the 20-pixel margin plus the 18-module stop pattern at scale 2, so
    // the whole stop pattern is wiped.
    g.fillRect(image.getWidth() - 56, 0, 56, image.getHeight());
    assertEquals("PDF417:No stop pattern", TestImages.texts(read(image)));
  }

  @Test
  void readsBarsWidenedByInk() {
    // Every bar 2 pixels wider on each side at 5 pixels a module.
    BufferedImage clean = TestImages.render(pdf417("Ink spread on every bar of this symbol", 2), 5);
    BufferedImage image = new BufferedImage(clean.getWidth(), clean.getHeight(), BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < clean.getHeight(); y++)
      for (int x = 0; x < clean.getWidth(); x++) {
        boolean dark = false;
        // A pixel turns dark if any pixel within 2 columns on its row has a blue channel below
        // 128. Each bar gains 4 pixels, so a 1-module space of 5 pixels shrinks to 1.
        for (int d = Math.max(0, x - 2); d <= Math.min(clean.getWidth() - 1, x + 2); d++)
          dark |= (clean.getRGB(d, y) & 0xff) < 128;
        image.setRGB(x, y, dark ? 0 : 0xffffff);
      }
    assertEquals("PDF417:Ink spread on every bar of this symbol", TestImages.texts(read(image)));
  }
}
