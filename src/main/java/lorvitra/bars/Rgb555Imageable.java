/*
 * Turns a 16-bit pixel with 5-bit red, green and blue fields into an intensity: the constructor
 * fills three 32-entry tables from the colour model, and getIntensity averages the three lookups.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;

/**
 * Reads 16-bit 5-5-5 pixels; per-field tables give each field's 8-bit value from the image's color
 * model.
 */
final class Rgb555Imageable extends AbstractBarImageable {
  private final short[] pixels;
  private final int[] redLumCache = new int[32];
  private final int[] greenLumCache = new int[32];
  private final int[] blueLumCache = new int[32];

  Rgb555Imageable(BufferedImage image) {
    super(image);
    pixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
    DirectColorModel cm = (DirectColorModel) image.getColorModel();
    // Each index is shifted into its field's bit position so that the colour model scales that
    // field alone.
    for (int i = 0; i < 32; i++) {
      blueLumCache[i] = cm.getBlue(i);
      greenLumCache[i] = cm.getGreen(i << 5);
      redLumCache[i] = cm.getRed(i << 10);
    }
  }

  public final int getIntensity(int x, int y) {
    // Points outside the image read as white, 255.
    if (x < 0 || y < 0 || x >= width || y >= height) return 255;
    int rgb = pixels[baseOffset + (scanlineStride * y) + x];
    // The 0x1f masks drop bit 15 and the sign extension of the short.
    return (redLumCache[(rgb >> 10) & 0x1f] + greenLumCache[(rgb >> 5) & 0x1f] + blueLumCache[rgb & 0x1f]) / 3;
  }
}
