package lorvitra.bars;

import java.util.ArrayList;

/**
 * Scan state of one read: counts pixel intensities until frozen, then derives one grey level that
 * splits the counts into a dark and a light class. The level is usable only where the fixed level
 * 128 lies outside both class means, so that 128 cannot separate them.
 */
class BarLine {
  int[] histogram = new int[256];
  BarImageConfig debugLog;
  private boolean frozen = false;
  private boolean usable = false;
  private int level = 128;

  boolean isFrozen() {
    return frozen;
  }

  boolean isPrimary() {
    return isFrozen();
  }

  /** Derives the level once; later calls change nothing. */
  void freeze() {
    if (frozen)
      return;
    frozen = true;
    long total = 0, sum = 0;
    for (int i = 0; i < 256; i++) {
      total += histogram[i];
      sum += (long) i * histogram[i];
    }
    if (total == 0)
      return;
    // The level that best separates the two classes (largest between-class variance).
    long darkCount = 0, darkSum = 0;
    double best = -1;
    for (int t = 1; t < 256; t++) {
      darkCount += histogram[t - 1];
      darkSum += (long) (t - 1) * histogram[t - 1];
      long lightCount = total - darkCount;
      if (darkCount == 0 || lightCount == 0)
        continue;
      double darkMean = (double) darkSum / darkCount;
      double lightMean = (double) (sum - darkSum) / lightCount;
      double between = (double) darkCount * lightCount * (lightMean - darkMean) * (lightMean - darkMean);
      if (between > best) {
        best = between;
        level = t;
        usable = lightMean - darkMean >= 32 && (darkMean >= 128 || lightMean < 128);
      }
    }
  }

  void finishPass() {
    freeze();
  }

  boolean isUsable() {
    return usable;
  }

  boolean isAdaptive() {
    return isUsable();
  }

  int levelFor(int threshold) {
    return usable ? level : threshold;
  }

  int adjust(int threshold) {
    return levelFor(threshold);
  }

  void merge(BarLine other) {
    for (int i = 0; i < 256; i++)
      histogram[i] += other.histogram[i];
  }

  /** The further grey levels to scan at when the first level finds too little. */
  ArrayList getLevels() {
    ArrayList levels = new ArrayList();
    for (int i = 0; i < BarReader.levelTable.length; i++)
      levels.add(new Integer(BarReader.levelTable[i]));
    return levels;
  }
}
