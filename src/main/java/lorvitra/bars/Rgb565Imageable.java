/*
 * Reads 16-bit 5-6-5 pixels from the short array behind the raster and returns the integer mean of
 * red, green and blue levels, each looked up in tables built once from the image's color model.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;

final class Rgb565Imageable extends AbstractBarImageable {
	private final short[] pixels;
  private final int[] redLumCache;
  private final int[] greenLumCache;
  private final int[] blueLumCache;

	Rgb565Imageable(BufferedImage image) {
		super(image);
    pixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
    // Blue sits in bits 0 to 4, green in 5 to 10 and red in 11 to 15, so each table index is
    // shifted into its field before asking the color model for that channel.
    redLumCache = new int[32];
    greenLumCache = new int[64];
    blueLumCache = new int[32];
    DirectColorModel cm = (DirectColorModel) image.getColorModel();
    for (int i = 0; i < 32; i++) {
      blueLumCache[i] = cm.getBlue(i);
      redLumCache[i] = cm.getRed((i << 11));
    }
    for (int i = 0; i < 64; i++) greenLumCache[i] = cm.getGreen((i << 5));
	}

  public final int getIntensity(int x, int y) {
    if (x < 0 || y < 0 || x >= width || y >= height) return 255;

    //convert from signed to unsigned
    int rgb = pixels[baseOffset + (scanlineStride * y) + x];
    if (rgb < 0) rgb += 65536;

    int b = blueLumCache[(rgb) & 0x1f];
    rgb = rgb >> 5;
    int g = greenLumCache[(rgb) & 0x3f];
    int r = redLumCache[(rgb >> 6) & 0x1f];

    return (r + g + b) / 3;
  }

  public void getRowIntensities(int y, int[] row) {
    int w = getWidth();
    int base0 = baseOffset + (scanlineStride * y);
    int rgb, b, r, g;
    for (int x = 0; x < w; x++) {
      // No unsigned conversion is needed here: the masks after the shifts drop the sign-extended
      // high bits, so e.g. 0xF800 still gives red index 31 and green and blue 0.
      rgb = pixels[base0++];
      b = blueLumCache[(rgb) & 0x1f];
      rgb = rgb >> 5;
      g = greenLumCache[(rgb) & 0x3f];
      r = redLumCache[(rgb >> 6) & 0x1f];
      row[x] = ((r + g + b) / 3);
    }
  }

  public void getColumnIntensities(int x, int[] column) {
    int h = getHeight();
    int base0 = baseOffset + x;
    int rgb, b, r, g;
    for (int y = 0; y < h; y++) {
      rgb = pixels[base0];
      b = blueLumCache[(rgb) & 0x1f];
      rgb = rgb >> 5;
      g = greenLumCache[(rgb) & 0x3f];
      r = redLumCache[(rgb >> 6) & 0x1f];
      column[y] = ((r + g + b) / 3);
      base0 += scanlineStride;
    }
  }
}
