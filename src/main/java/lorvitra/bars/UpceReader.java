package lorvitra.bars;

/**
 * UPC-E: six digits between the start guard and a 6-run end guard, no centre guard. Their
 * parities give the number system (0 or 1) and the check digit, which must match the check digit
 * of the zero-expanded UPC-A. The text is the eight digits: number system, six digits, check.
 */
class UpceReader extends Ean13Reader {

  /** Parities for number system 0, indexed by check digit; number system 1 swaps 'O' and 'E'. */
  private static final String[] CHECK_PARITIES = {
    "EEEOOO", "EEOEOO", "EEOOEO", "EEOOOE", "EOEEOO",
    "EOOEEO", "EOOOEE", "EOEOEO", "EOEOOE", "EOOEOE"
  };

  UpceReader(BarImageConfig image, int threads, int quietZoneMode) {
    super(image, threads, quietZoneMode, 6, 0, 7);
  }

  int getFormat() {return BarCode.UPCE;}

  String formatText(String s) {
    String d = digitsOf(s);
    if (d == null) return null;
    String parity = parityOf(s);
    for (int check = 0; check < 10; check++) {
      for (int system = 0; system < 2; system++) {
        String p = CHECK_PARITIES[check];
        if (system == 1) p = p.replace('O', 'o').replace('E', 'O').replace('o', 'E');
        if (!parity.equals(p)) continue;
        // The last digit says where the zeros go: 123456 expands to 12345 0000 6.
        String upca;
        char last = d.charAt(5);
        if (last <= '2') upca = d.substring(0, 2) + last + "0000" + d.substring(2, 5);
        else if (last == '3') upca = d.substring(0, 3) + "00000" + d.substring(3, 5);
        else if (last == '4') upca = d.substring(0, 4) + "00000" + d.charAt(4);
        else upca = d.substring(0, 5) + "0000" + last;
        if (!hasCheckDigit(system + upca + check)) return null;
        return "" + system + d + check;
      }
    }
    return null;
  }
}
