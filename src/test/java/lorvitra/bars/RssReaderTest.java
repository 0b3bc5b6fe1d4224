package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.DataBar14;
import uk.org.okapibarcode.backend.DataBarLimited;

class RssReaderTest {

  static BufferedImage rss14(String gtin) {
    DataBar14 c = new DataBar14();
    c.setContent(gtin);
    return TestImages.render(c, 3);
  }

  static BufferedImage rssLimited(String gtin) {
    DataBarLimited c = new DataBarLimited();
    c.setContent(gtin);
    return TestImages.render(c, 3);
  }

  @Test
  void readsRss14() {
    assertEquals("RSS14:09501101530010",
        TestImages.texts(TestImages.read(rss14("0950110153001"), TestImages.options("codeRSS14"))));
    assertEquals("RSS14:20012345678909",
        TestImages.texts(TestImages.read(rss14("2001234567890"), TestImages.options("codeRSS14"))));
  }

  @Test
  void readsRssLimited() {
    assertEquals("RSSLIMITED:09501101530010",
        TestImages.texts(TestImages.read(rssLimited("0950110153001"), TestImages.options("codeRSSLimited"))));
    assertEquals("RSSLIMITED:15012345678907",
        TestImages.texts(TestImages.read(rssLimited("1501234567890"), TestImages.options("codeRSSLimited"))));
    // Odd widths are ranked among all combinations, even ones without those lacking a 1-module
    // element; the other way round, the left character 122569 read as 121001.
    assertEquals("RSSLIMITED:02468024680246",
        TestImages.texts(TestImages.read(rssLimited("0246802468024"), TestImages.options("codeRSSLimited"))));
  }

  @Test
  void readsRssLimitedWhenPairSumsMissTheParity() {
    // At 2.2 pixels a module, turned 10 degrees, scans whose widths rebuilt from pair sums fail
    // the parity check are retried with all 14 widths normalized from the runs.
    DataBarLimited c = new DataBarLimited();
    c.setContent("0950110153001");
    BufferedImage image = TestImages.rotate(TestImages.render(c, 2.2), 10);
    assertEquals("RSSLIMITED:09501101530010",
        TestImages.texts(TestImages.read(image, TestImages.options("codeRSSLimited"))));
  }

  @Test
  void readsRssLimitedWithIndicatorOneAsEncoded() {
    // GTIN 1501234567890 as ISO/IEC 24724 encodes it: 2 015 133 531 096 + 501 234 567 890 split
    // into left 1249704 and right 366002, with check character 2 between them. Drawn from module
    // widths (guard bar, left, check, right, space, guard bar), since the renderer puts the
    // indicator digit into the value itself.
    BufferedImage image = Code128ReaderTest.drawn("1" + "21211224113141" + "11111111133111"
        + "11222311521113" + "11");
    assertEquals("RSSLIMITED:15012345678907",
        TestImages.texts(TestImages.read(image, TestImages.options("codeRSSLimited"))));
  }

  @Test
  void eachReaderKeepsToItsOwnSymbology() {
    assertEquals(0, TestImages.read(rss14("0950110153001"), TestImages.options("codeRSSLimited")).length);
    assertEquals(0, TestImages.read(rssLimited("0950110153001"), TestImages.options("codeRSS14")).length);
  }
}
