package lorvitra.bars;

/**
 * EAN-8: four odd-parity digits, the centre guard and four right digits; the last is the check
 * digit.
 */
class Ean8Reader extends Ean13Reader {

  Ean8Reader(BarImageConfig image, int threads, int quietZoneMode) {
    super(image, threads, quietZoneMode, 4, 4, 7);
  }

  int getFormat() {return BarCode.EAN8;}

  String formatText(String s) {
    String text = digitsOf(s);
    if (text == null || !parityOf(s).equals("OOOOOOOO") || !hasCheckDigit(text)) return null;
    return text;
  }
}
