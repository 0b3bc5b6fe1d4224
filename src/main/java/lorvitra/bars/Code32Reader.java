package lorvitra.bars;

/**
 * Italian pharmacode: Code 39 bars holding six characters between the guards. They are the
 * base-32 digits of a nine-digit number whose last digit is a mod-10 check.
 */
class Code32Reader extends Code39Reader {

  /** Base-32 digits in Code 32: the decimal digits, then the consonants. */
  private static final String DIGITS = "0123456789BCDFGHJKLMNPQRSTUVWXYZ";

  Code32Reader(BarImageConfig image, int threads, int quietZoneMode) {
    super(image, threads, false, false, false, quietZoneMode, false);
  }

  int getFormat() {return BarCode.CODE32;}

  /** Only eight characters (the guards and six digits) in 79 runs. */
  int getModulus(int numBits) {
    return numBits == 79 ? 8 : -1;
  }

  /** The ninth digit is the check. */
  int checkPosition(int length) {
    return 8;
  }

  /**
   * Turns the six base-32 digits into nine decimal digits. Digits at odd indices count twice,
   * with the tens and units of the double added; the sum of the first eight, modulo 10, is the
   * ninth.
   */
  String formatText(String s) {
    String text = super.formatText(s);
    if (text == null || text.length() != 6) return null;
    long value = 0;
    for (int i = 0; i < 6; i++) {
      int d = DIGITS.indexOf(text.charAt(i));
      if (d < 0) return null;
      value = value * 32 + d;
    }
    if (value > 999999999L) return null;
    String digits = Long.toString(value + 1000000000L).substring(1);
    int sum = 0;
    for (int i = 0; i < 8; i++) {
      int d = digits.charAt(i) - '0';
      if (i % 2 == 1) d = d * 2 / 10 + d * 2 % 10;
      sum += d;
    }
    if (sum % 10 != digits.charAt(8) - '0') return null;
    return digits;
  }
}
