/*
 * Checks the Micro QR reader on four kinds of input: symbols drawn by okapibarcode at four pixels
 * a module, a turned image, two hand-drawn module grids, and an image with a Micro QR symbol next
 * to a full QR symbol. A full QR symbol on its own must give no Micro QR code. draw builds an
 * image straight from rows of 0 and 1, so module layouts from other encoders can be fed in without
 * the renderer.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.MicroQrCode;

class MicroQrReaderTest {

  /**
   * Fixing the version and error level L keeps the symbol size tied to the version alone.
   */
  static MicroQrCode micro(String text, int version) {
    MicroQrCode q = new MicroQrCode();
    q.setPreferredVersion(version);
    q.setEccMode(MicroQrCode.EccMode.L);
    q.setContent(text);
    return q;
  }

  static String read(BufferedImage image, ReadOptions ro) {
    return TestImages.texts(TestImages.read(image, ro));
  }

  @Test
  void readsM1M2AndM4() {
    // M1 holds "1234" here: okapibarcode 0.4.9 draws five-digit M1 symbols whose check codewords
    // do not match their data.
    String[] texts = {"1234", "HELLO", "hello micro"};
    int[] versions = {1, 2, 4};
    for (int i = 0; i < 3; i++) {
      MicroQrCode q = micro(texts[i], versions[i]);
      // A Micro QR symbol is 9 + 2 * version modules wide: 11, 13 and 17 for M1, M2 and M4.
      assertEquals(9 + 2 * versions[i], q.getWidth());
      assertEquals("MICROQR:" + texts[i], read(TestImages.render(q, 4), TestImages.options("codeMicroQR")));
    }
  }

  @Test
  void readsRotated90() {
    BufferedImage image = TestImages.rotate(TestImages.render(micro("HELLO", 2), 4), 90);
    assertEquals("MICROQR:HELLO", read(image, TestImages.options("codeMicroQR")));
  }

  /** The module grid (1 = dark) drawn at 4 pixels a module inside a 4-module quiet zone. */
  static BufferedImage draw(String... rows) {
    // Four pixels a module plus a 4-module, 16-pixel quiet zone on each side; 11 rows give a
    // 76-pixel square.
    int side = 4 * rows.length + 32;
    BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < side; y++)
      for (int x = 0; x < side; x++) {
        // Converts a pixel to a module index less the 4-module margin; a negative or too-large
        // index falls in the quiet zone and stays white.
        int row = y / 4 - 4, col = x / 4 - 4;
        // Columns are bounded by the row count, so every row string must be as long as there are
        // rows.
        boolean dark = row >= 0 && col >= 0 && row < rows.length && col < rows.length
            && rows[row].charAt(col) == '1';
        image.setRGB(x, y, dark ? 0 : 0xFFFFFF);
      }
    return image;
  }

  @Test
  void readsLastHalfCodewordAsHighHalfOfAByte() {
    // M1 "12345" and M3-L "ABCDEFGHIJKLMN" as zint and qrencode draw them: the last data
    // codeword's 4 bits are not zero and count as the high half of a byte in the check codewords.
    BufferedImage m1 = draw("11111110101", "10000010110", "10111010100", "10111010000",
        "10111010111", "10000010011", "11111110100", "00000000011", "11001110011", "01010001100",
        "11110000011");
    BufferedImage m3 = draw("111111101010101", "100000100011010", "101110100100110",
        "101110100010001", "101110101001111", "100000101110101", "111111101011010",
        "000000001100101", "111101100100001", "011000010100101", "101011010101100",
        "011100000111000", "111011011100110", "001100110010111", "101111110000101");
    assertEquals("MICROQR:12345", read(m1, TestImages.options("codeMicroQR")));
    assertEquals("MICROQR:ABCDEFGHIJKLMN", read(m3, TestImages.options("codeMicroQR")));
  }

  @Test
  void qrDmReportsQrAndMicroQrOnceEach() {
    // A QR symbol at three pixels a module on the left, an M3 Micro QR symbol at four on the
    // right.
    BufferedImage image = QrReaderTest.sideBySide(QrReaderTest.qr("QR PART", 3),
        TestImages.render(micro("micro", 3), 4));
    // With QR-DM set and both fields on, exactly two codes must come back, one of each type.
    BarCode[] codes = TestImages.read(image, TestImages.options("codeQR codeMicroQR", "QR-DM", "true"));
    assertEquals(2, codes.length);
    String texts = " " + TestImages.texts(codes) + " ";
    assertTrue(texts.contains(" QR:QR PART ") && texts.contains(" MICROQR:micro "), texts);
  }

  @Test
  void qrSymbolGivesNoMicroQrCode() {
    // The codeMicroQR field alone must yield no code from a full QR symbol.
    assertEquals(0, TestImages.read(QrReaderTest.qr("HELLO WORLD", 4),
        TestImages.options("codeMicroQR")).length);
  }
}
