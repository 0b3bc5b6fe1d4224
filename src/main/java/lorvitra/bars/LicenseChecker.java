package lorvitra.bars;

/**
 * Stand-in for the licence check that BarReader can start on a thread of its own. It holds the
 * manifest name, the settings file name and the refusal message it is given, and grants no
 * licence: nothing is ever unlocked by it.
 */
class LicenseChecker implements Runnable {
  private final String manifest;
  private final String settings;
  private final String refusal;
  private boolean licensed = false;

  LicenseChecker(String manifest, String settings, String refusal) {
    this.manifest = manifest;
    this.settings = settings;
    this.refusal = refusal;
  }

  public void run() {
    licensed = false;
  }
}
