package lorvitra.bars;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Properties;

import uk.org.okapibarcode.backend.HumanReadableLocation;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.graphics.Color;
import uk.org.okapibarcode.output.Java2DRenderer;

/** Renders symbols in memory and reads them back, for the tests. */
final class TestImages {

  private TestImages() {
  }

  /** The symbol drawn black on white at scale pixels a module, with a margin of 20 pixels. */
  static BufferedImage render(Symbol symbol, double scale) {
    symbol.setHumanReadableLocation(HumanReadableLocation.NONE);
    BufferedImage image = new BufferedImage((int) (symbol.getWidth() * scale) + 40,
        (int) (symbol.getHeight() * scale) + 40, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(java.awt.Color.WHITE);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    g.translate(20, 20);
    new Java2DRenderer(g, scale, Color.WHITE, Color.BLACK).render(symbol);
    g.dispose();
    return image;
  }

  /** The image turned clockwise by the given degrees about its centre, on a white canvas. */
  static BufferedImage rotate(BufferedImage image, double degrees) {
    double r = Math.toRadians(degrees);
    int w = image.getWidth(), h = image.getHeight();
    int nw = (int) Math.ceil(Math.abs(w * Math.cos(r)) + Math.abs(h * Math.sin(r)));
    int nh = (int) Math.ceil(Math.abs(h * Math.cos(r)) + Math.abs(w * Math.sin(r)));
    BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    g.setColor(java.awt.Color.WHITE);
    g.fillRect(0, 0, nw, nh);
    AffineTransform t = new AffineTransform();
    t.translate(nw / 2.0, nh / 2.0);
    t.rotate(r);
    t.translate(-w / 2.0, -h / 2.0);
    g.drawImage(image, t, null);
    g.dispose();
    return out;
  }

  /** Options with only the given symbology fields set and the given xOptions (key, value, ...). */
  static ReadOptions options(String fields, String... xOptions) {
    ReadOptions ro = new ReadOptions();
    try {
      for (String f : fields.split(" "))
        ReadOptions.class.getDeclaredField(f).setBoolean(ro, true);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(e);
    }
    if (xOptions.length > 0) {
      ro.xOptions = new Properties();
      for (int i = 0; i < xOptions.length; i += 2)
        ro.xOptions.setProperty(xOptions[i], xOptions[i + 1]);
    }
    return ro;
  }

  /** Reads the image with the options, all directions on. */
  static BarCode[] read(BufferedImage image, ReadOptions ro) {
    ro.readEast = ro.readSouth = ro.readWest = ro.readNorth = true;
    return new BarReader(image).readBars(ro);
  }

  /** The texts read, each as "SYMBOLOGY:text", in order. */
  static String texts(BarCode[] codes) {
    StringBuilder sb = new StringBuilder();
    for (BarCode c : codes)
      sb.append(sb.length() == 0 ? "" : " ").append(c.getSymbologyAsString()).append(':').append(c.getString());
    return sb.toString();
  }
}
