/*
 * Reads 8-bit gray levels straight from the byte array behind a BufferedImage raster, using the
 * inherited baseOffset, scanlineStride, width and height to locate pixel (x, y).
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

final class ByteGrayImageable extends AbstractBarImageable {
  private final byte[] pixels;

  ByteGrayImageable(BufferedImage image) {
    super(image);
    pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
  }

  public final int getIntensity(int x, int y) {
    if (x < 0 || y < 0 || x >= width || y >= height) return 255;
    int intensity = pixels[baseOffset + (scanlineStride * y) + x];
    // Java bytes are signed, so adding 256 maps e.g. -1 back to 255.
    if (intensity < 0) intensity += 256;
    return intensity;
  }

  public void getRowIntensities(int y, int[] row) {
    int w = getWidth();
    int intensity;
    int base0 = baseOffset + (scanlineStride * y);
    for (int x = 0; x < w; x++) {
      intensity = pixels[base0++];
      if (intensity < 0) intensity += 256;
      row[x] = intensity;
    }
  }

  /**
   * Walks down one column by stepping scanlineStride per row, and unlike getIntensity it checks no
   * bounds, so x and the array length must fit the image.
   */
  public void getColumnIntensities(int x, int[] column) {
    int h = getHeight();
    int intensity;
    int base0 = baseOffset + x;
    for (int y = 0; y < h; y++) {
      intensity = pixels[base0];
      if (intensity < 0) intensity += 256;
      column[y] = intensity;
      base0 += scanlineStride;
    }
  }
}
