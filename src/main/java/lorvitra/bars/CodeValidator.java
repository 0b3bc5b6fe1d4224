package lorvitra.bars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * The QR reader: finds finder patterns at the grey level, joins them three at a time into
 * candidate symbols and builds each in a CandidateTask, on the executor when there is one.
 */
class CodeValidator extends BarReader2 {

  /** At most this many finder patterns (those found on most rows) are joined into triples. */
  private static final int MAX_PATTERNS = 40;

  private int scanInterval;

  CodeValidator(int width, int height, int scanInterval, BarImageConfig debugLog) {
    super(debugLog, 0);
    this.scanInterval = scanInterval;
  }

  void scanMatrix(BarReader reader, BarImageable image, BarImageable separated, int level,
      boolean autoSeparation, ArrayList found, BarLine scanState, String regex, int threads,
      ExecutorService es) {
    ArrayList states = ScanState.scan(separated, level, scanInterval);
    Collections.sort(states, new Comparator() {
      public int compare(Object a, Object b) {
        return ((ScanState) b).count - ((ScanState) a).count;
      }
    });
    int n = Math.min(states.size(), MAX_PATTERNS);
    ArrayList tasks = new ArrayList();
    for (int i = 0; i < n; i++)
      for (int j = i + 1; j < n; j++)
        for (int k = j + 1; k < n; k++) {
          ScanState[] s = {(ScanState) states.get(i), (ScanState) states.get(j),
              (ScanState) states.get(k)};
          for (int c = 0; c < 3; c++) {
            ScanState a = s[(c + 1) % 3], b = s[(c + 2) % 3];
            int order = a.compareWith(b, s[c]);
            if (order != 0)
              tasks.add(new CandidateTask(this, reader, image, separated, level,
                  order > 0 ? a : b, order > 0 ? b : a, s[c], regex, found, this.image));
          }
        }
    if (es != null && threads > 0)
      try {
        es.invokeAll(tasks);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    else
      for (int i = 0; i < tasks.size(); i++)
        ((CandidateTask) tasks.get(i)).call();
  }

  /** Adds the code to found unless a code there already covers its place; thread-safe. */
  boolean accept(BarCode code, ArrayList found) {
    return addUnique(code, found);
  }

  int getFormat() {return BarCode.QR;}

  int getModulus(int numBits) {return -1;}

  boolean canDecode() {return false;}

  double getBarScale() {return 0;}

  double getMinScale() {return 0;}

  int decodeDigit(int x, int y, int runCount, int[] runs, int direction, int bwBound, int task) {
    return Integer.MAX_VALUE;
  }

  boolean matchSegments(int n, int[] runs, BarEdge startEdge, BarEdge endEdge, ArrayList list, HashMap map) {
    return false;
  }

  String formatText(String s) {return s;}
}
