package lorvitra.bars;

/**
 * PDF417 Reed-Solomon over GF(929). A symbol of n codewords is the polynomial whose coefficient
 * of x^(n-1-i) is readings[i]; it is valid when it vanishes at 3^1..3^k, k being the number of
 * error-correction codewords.
 */
class ErrorCorrector {
  private static final int MOD = 929;
  /** POW[i] = 3^i mod 929; 3 generates the 928 non-zero elements. */
  private static final int[] POW = new int[MOD - 1];
  private static final int[] LOG = new int[MOD];

  static {
    int v = 1;
    for (int i = 0; i < MOD - 1; i++) {
      POW[i] = v;
      LOG[v] = i;
      v = v * 3 % MOD;
    }
  }

  private final int k;

  ErrorCorrector(int k) {
    this.k = k;
  }

  /** Level elc has 2^(elc+1) correction codewords; a level below 1 still checks 2. */
  static boolean isValid(int[] readings, int elc) {
    int k = 2;
    for (int i = 0; i < elc; i++)
      k *= 2;
    return isZero(syndromes(readings, readings.length, k));
  }

  private static boolean isZero(int[] s) {
    for (int j = 0; j < s.length; j++)
      if (s[j] != 0) return false;
    return true;
  }

  /** s[j] is the value of the first n readings at 3^(j+1). */
  private static int[] syndromes(int[] readings, int n, int k) {
    int[] s = new int[k];
    for (int j = 0; j < k; j++) {
      int a = POW[(j + 1) % (MOD - 1)];
      int v = 0;
      for (int i = 0; i < n; i++)
        v = (v * a + readings[i]) % MOD;
      s[j] = v;
    }
    return s;
  }

  private static int mul(int a, int b) {
    return a * b % MOD;
  }

  private static int inverse(int a) {
    return POW[(MOD - 1 - LOG[a]) % (MOD - 1)];
  }

  /** p(x) for coefficients p[0] + p[1] x + ... */
  private static int evaluate(int[] p, int x) {
    int v = 0;
    for (int i = p.length - 1; i >= 0; i--)
      v = (mul(v, x) + p[i]) % MOD;
    return v;
  }

  /**
   * Corrects the first n readings in place. Returns the number of errors mended, or -1 when twice
   * that number exceeds budget or the errors cannot be located.
   */
  int correct(int[] readings, int n, int budget) {
    int[] s = syndromes(readings, n, k);
    if (isZero(s)) return 0;
    // Berlekamp-Massey: the shortest locator c with sum c[i]*s[r-i] = 0 for every r.
    int[] c = new int[k + 1];
    int[] b = new int[k + 1];
    c[0] = b[0] = 1;
    int errors = 0;
    int shift = 1;
    int lastDiscrepancy = 1;
    for (int r = 0; r < k; r++) {
      int d = s[r];
      for (int i = 1; i <= errors; i++)
        d = (d + mul(c[i], s[r - i])) % MOD;
      if (d == 0) {
        shift++;
        continue;
      }
      int factor = mul(d, inverse(lastDiscrepancy));
      int[] before = c.clone();
      for (int i = 0; i + shift <= k; i++)
        c[i + shift] = (c[i + shift] + MOD - mul(factor, b[i])) % MOD;
      if (2 * errors <= r) {
        errors = r + 1 - errors;
        b = before;
        lastDiscrepancy = d;
        shift = 1;
      }
      else shift++;
    }
    if (2 * errors > budget) return -1;
    // omega = s(x)*c(x) mod x^k, with s(x) = s[0] + s[1] x + ...
    int[] omega = new int[k];
    for (int i = 0; i < k; i++)
      for (int j = 0; i + j < k && j <= errors; j++)
        omega[i + j] = (omega[i + j] + mul(s[i], c[j])) % MOD;
    int[] derivative = new int[errors];
    for (int i = 1; i <= errors; i++)
      derivative[i - 1] = mul(i, c[i]);
    int found = 0;
    for (int i = 0; i < n; i++) {
      // Position i stands for X = 3^(n-1-i); it is in error when c(1/X) = 0.
      int xInverse = inverse(POW[(n - 1 - i) % (MOD - 1)]);
      if (evaluate(c, xInverse) != 0) continue;
      int denominator = evaluate(derivative, xInverse);
      if (denominator == 0) return -1;
      int e = mul(evaluate(omega, xInverse), inverse(denominator));
      readings[i] = (readings[i] + e) % MOD;
      found++;
    }
    if (found != errors) return -1;
    if (!isZero(syndromes(readings, n, k))) return -1;
    return errors;
  }
}
