package lorvitra.bars;

import java.awt.image.BufferedImage;

/**
 * BYTE_BINARY images: 1, 2 or 4 bits per pixel, indices into the image's palette.
 */
final class BinaryImageable extends PackedImageable {

  BinaryImageable(BufferedImage image) {
    super(image);
  }
}
