package lorvitra.bars;

import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;

/**
 * An image whose pixels are palette indices of at most 8 bits (a packed sample model, BYTE_BINARY
 * or BYTE_INDEXED); the intensity of each index is the mean of its colour.
 */
class PackedImageable extends ComponentImageable {
  private final int[] lum;

  PackedImageable(RenderedImage image) {
    super(image);
    ColorModel cm = image.getColorModel();
    lum = new int[1 << raster.getSampleModel().getSampleSize(0)];
    for (int i = 0; i < lum.length; i++)
      lum[i] = (cm.getRed(i) + cm.getGreen(i) + cm.getBlue(i)) / 3;
  }

  public int getIntensity(int x, int y) {
    if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) return 255;
    return lum[raster.getSample(raster.getMinX() + x, raster.getMinY() + y, 0)];
  }
}
