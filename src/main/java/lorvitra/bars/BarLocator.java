/*
 * Bundles an image, an index and a line, all three set together by the constructor.
 */
package lorvitra.bars;

class BarLocator {
  protected BarImageable image;   // the image to be analyzed
  protected int index;
  protected BarLine line;

  BarLocator(BarImageable image, int index, BarLine line) {
    this.image = image;
    this.index = index;
    this.line = line;
  }
}
