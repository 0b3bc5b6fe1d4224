package lorvitra.bars;

import java.awt.image.BufferedImage;

/**
 * BYTE_INDEXED images: one byte per pixel, an index into the image's palette.
 */
final class IndexedImageable extends PackedImageable {

  IndexedImageable(BufferedImage image) {
    super(image);
  }
}
