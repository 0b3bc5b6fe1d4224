package lorvitra.bars;

import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

/**
 * Any other RenderedImage: each pixel's colour comes from the image's colour model, and the
 * intensity is the mean of red, green and blue.
 */
class ComponentImageable implements BarImageable {
  protected final Raster raster;
  private final ColorModel cm;

  ComponentImageable(RenderedImage image) {
    raster = image.getData();
    cm = image.getColorModel();
  }

  public int getIntensity(int x, int y) {
    if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) return 255;
    Object pixel = raster.getDataElements(raster.getMinX() + x, raster.getMinY() + y, null);
    return (cm.getRed(pixel) + cm.getGreen(pixel) + cm.getBlue(pixel)) / 3;
  }

  public void getRowIntensities(int y, int[] buf) {
    for (int x = 0; x < getWidth(); x++) buf[x] = getIntensity(x, y);
  }

  public void getColumnIntensities(int x, int[] buf) {
    for (int y = 0; y < getHeight(); y++) buf[y] = getIntensity(x, y);
  }

  public int getWidth() {
    return raster.getWidth();
  }

  public int getHeight() {
    return raster.getHeight();
  }
}
