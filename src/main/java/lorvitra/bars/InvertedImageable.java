/*
 * Delegates every read to the wrapped source and then flips each value to 255 minus it; width and
 * height pass through unchanged.
 */
package lorvitra.bars;

/**
 * Reads another BarImageable with each intensity inverted (255 - intensity), so light-on-dark
 * symbols scan as dark-on-light.
 */
final class InvertedImageable implements BarImageable {
  private final BarImageable source;

  InvertedImageable(BarImageable source) {
    this.source = source;
  }

  public int getIntensity(int x, int y) {
    return 255 - source.getIntensity(x, y);
  }

  public void getRowIntensities(int y, int[] buf) {
    source.getRowIntensities(y, buf);
    // Inverts only the first getWidth() entries in place, so buf must hold at least the width, and
    // any later entries keep the source's values.
    for (int x = 0; x < getWidth(); x++) buf[x] = 255 - buf[x];
  }

  public void getColumnIntensities(int x, int[] buf) {
    source.getColumnIntensities(x, buf);
    for (int y = 0; y < getHeight(); y++) buf[y] = 255 - buf[y];
  }

  public int getWidth() {
    return source.getWidth();
  }

  public int getHeight() {
    return source.getHeight();
  }
}
