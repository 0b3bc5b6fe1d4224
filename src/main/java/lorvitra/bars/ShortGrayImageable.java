/*
 * Reads a pixel's grey level straight from a 16-bit grey raster's sample array, answering white
 * (255) anywhere off the image.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

/**
 * 16-bit grey (USHORT_GRAY); the high byte is the intensity.
 */
final class ShortGrayImageable extends AbstractBarImageable {
  private final short[] pixels;

  ShortGrayImageable(BufferedImage image) {
    super(image);
    pixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
  }

  public final int getIntensity(int x, int y) {
    if (x < 0 || y < 0 || x >= width || y >= height) return 255;
    // Shorts sign-extend, so the mask matters: sample 0xABCD shifts to 0xFFAB and masks to 0xAB
    // (171).
    return (pixels[baseOffset + (scanlineStride * y) + x] >> 8) & 0xff;
  }
}
