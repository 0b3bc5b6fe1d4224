package lorvitra.bars;

/**
 * Not yet written: stands as the members the package calls, correcting nothing.
 */
class ErrorCorrector {

  ErrorCorrector(int k) {
  }

  static boolean isValid(int[] readings, int elc) {
    return false;
  }

  int correct(int[] readings, int n, int budget) {
    return -1;
  }
}
