package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * One int per pixel (INT_RGB, INT_ARGB, INT_ARGB_PRE, INT_BGR); the intensity is the mean of the
 * three colour bytes, whatever their order.
 */
final class IntRgbImageable extends AbstractBarImageable {
  private final int[] pixels;

  IntRgbImageable(BufferedImage image) {
    super(image);
    pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
  }

  public final int getIntensity(int x, int y) {
    if (x < 0 || y < 0 || x >= width || y >= height) return 255;
    int rgb = pixels[baseOffset + (scanlineStride * y) + x];
    return (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
  }
}
