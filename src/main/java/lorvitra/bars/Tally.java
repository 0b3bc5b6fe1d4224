/*
 * Counts how often each integer is passed to increment and reports the one with the highest count.
 */
package lorvitra.bars;

import java.util.HashMap;
import java.util.Iterator;

class Tally {
  private HashMap hashMap;

  Tally() {
    hashMap = new HashMap();
  }

  void increment(int number) {
    Integer currentNumber = new Integer(number);
    if (!hashMap.containsKey(currentNumber)) {
      hashMap.put(currentNumber, new Integer(1));
    }
    else {
      int n = ((Integer) hashMap.get(currentNumber)).intValue();
      hashMap.put(currentNumber, new Integer(n + 1));
    }
  }

  /**
   * Throws when nothing was counted, and on a tie the key met first in HashMap iteration order
   * wins, since only a strictly greater count replaces it.
   */
  int mostFrequent() throws Exception {
    if (hashMap.isEmpty()) throw new Exception();
    int highestValue = -1, mostFrequent = -1;
    for (Iterator i = hashMap.keySet().iterator(); i.hasNext();) {
      Integer number = ((Integer) i.next());
      int frequency = ((Integer) hashMap.get(number)).intValue();
      if (frequency > highestValue) {
        highestValue = frequency;
        mostFrequent = number.intValue();
      }
    }
    return mostFrequent;
  }
}
