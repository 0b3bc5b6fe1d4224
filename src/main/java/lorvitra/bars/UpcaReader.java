package lorvitra.bars;

/**
 * UPC-A is an EAN-13 whose implied leading digit is 0 (all six left digits odd); the 12 digits
 * after it are the text.
 */
class UpcaReader extends Ean13Reader {

  UpcaReader(BarImageConfig image, int threads, int quietZoneMode) {
    super(image, threads, quietZoneMode, 6, 6, 11);
  }

  int getFormat() {return BarCode.UPCA;}

  String formatText(String s) {
    String text = super.formatText(s);
    if (text == null || text.charAt(0) != '0') return null;
    return text.substring(1);
  }
}
