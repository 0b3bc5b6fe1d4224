package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.MicroQrCode;

class MicroQrReaderTest {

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
      assertEquals(9 + 2 * versions[i], q.getWidth());
      assertEquals("MICROQR:" + texts[i], read(TestImages.render(q, 4), TestImages.options("codeMicroQR")));
    }
  }

  @Test
  void readsRotated90() {
    BufferedImage image = TestImages.rotate(TestImages.render(micro("HELLO", 2), 4), 90);
    assertEquals("MICROQR:HELLO", read(image, TestImages.options("codeMicroQR")));
  }

  @Test
  void readsFullM3WithItsHalfCodeword() {
    // 23 digits fill M3-L's 84 data bits, so the last data codeword's 4 bits carry digits.
    String digits = "12345678901234567890123";
    MicroQrCode q = micro(digits, 3);
    assertEquals(15, q.getWidth());
    assertEquals("MICROQR:" + digits, read(TestImages.render(q, 4), TestImages.options("codeMicroQR")));
  }

  @Test
  void qrDmReportsQrAndMicroQrOnceEach() {
    BufferedImage image = QrReaderTest.sideBySide(QrReaderTest.qr("QR PART", 3),
        TestImages.render(micro("micro", 3), 4));
    BarCode[] codes = TestImages.read(image, TestImages.options("codeQR codeMicroQR", "QR-DM", "true"));
    assertEquals(2, codes.length);
    String texts = " " + TestImages.texts(codes) + " ";
    assertTrue(texts.contains(" QR:QR PART ") && texts.contains(" MICROQR:micro "), texts);
  }

  @Test
  void qrSymbolGivesNoMicroQrCode() {
    assertEquals(0, TestImages.read(QrReaderTest.qr("HELLO WORLD", 4),
        TestImages.options("codeMicroQR")).length);
  }
}
