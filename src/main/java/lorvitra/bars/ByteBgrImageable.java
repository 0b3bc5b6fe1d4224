/*
 * Reads 3BYTE_BGR intensities straight from the image's backing byte array, as the mean of a
 * pixel's three bytes.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Three bytes per pixel (3BYTE_BGR); the intensity is their mean.
 */
final class ByteBgrImageable extends AbstractBarImageable {
  private final byte[] pixels;

  ByteBgrImageable(BufferedImage image) {
    super(image);
    pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
  }

  public final int getIntensity(int x, int y) {
    // Pixels off the image read as 255, the lightest value.
    if (x < 0 || y < 0 || x >= width || y >= height) return 255;
    // Example: offset 0, stride 30, x=2, y=1 gives index 36.
    int i = baseOffset + (scanlineStride * y) + 3 * x;
    return ((pixels[i] & 0xff) + (pixels[i + 1] & 0xff) + (pixels[i + 2] & 0xff)) / 3;
  }
}
