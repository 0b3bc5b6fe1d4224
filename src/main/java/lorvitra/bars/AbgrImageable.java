package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Four bytes per pixel (4BYTE_ABGR, 4BYTE_ABGR_PRE); the alpha byte comes first and is skipped,
 * the intensity is the mean of the other three.
 */
final class AbgrImageable extends AbstractBarImageable {
  private final byte[] pixels;

  AbgrImageable(BufferedImage image) {
    super(image);
    pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
  }

  public final int getIntensity(int x, int y) {
    if (x < 0 || y < 0 || x >= width || y >= height) return 255;
    int i = baseOffset + (scanlineStride * y) + 4 * x;
    return ((pixels[i + 1] & 0xff) + (pixels[i + 2] & 0xff) + (pixels[i + 3] & 0xff)) / 3;
  }
}
