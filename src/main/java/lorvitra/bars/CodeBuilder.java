package lorvitra.bars;

/**
 * Not yet written: builds a QR code from its three finder patterns.
 */
class CodeBuilder {

  CodeBuilder(BarImageable image, BarImageable separated, int rowHeight, ScanState start,
      ScanState end, ScanState center, BarImageConfig hints) throws DecodeException {
    throw new DecodeException("not written");
  }

  BarCode getCode() {
    return null;
  }
}
