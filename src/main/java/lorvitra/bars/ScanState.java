package lorvitra.bars;

/**
 * Not yet written: a finder-pattern candidate of the QR reader.
 */
class ScanState {
  private boolean used;

  boolean isUsed() {
    return used;
  }

  void markUsed() {
    used = true;
  }

  int compareWith(ScanState end, ScanState center) {
    return 0;
  }
}
