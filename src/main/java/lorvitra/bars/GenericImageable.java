/*
 * Computes gray intensity from any BufferedImage through getRGB, as the integer mean of red, green
 * and blue; points outside read as 255.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;

final class GenericImageable extends AbstractBarImageable {
  private final BufferedImage image;

	GenericImageable(BufferedImage image) {
		super(image);
    this.image = image;
	}

  public final int getIntensity(int x, int y) {
    if (x < 0 || y < 0 || x >= width || y >= height) return 255;
    int argb = image.getRGB(x, y);
    return (((argb & 0xff0000) >> 16) + ((argb & 0xff00) >> 8) + (argb & 0xff)) / 3;
  }
}
