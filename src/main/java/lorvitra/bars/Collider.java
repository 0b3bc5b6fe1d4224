package lorvitra.bars;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Collects regions of interest per row and joins regions that touch across consecutive rows into
 * groups, each emitted as one region.
 */
class Collider {
  private int slots;
  private int[] bars;
  private int[] spaces;
  private ArrayList rows;
  private BarImageConfig owner;
  private final static boolean DEBUG = false;

  Collider(int numRows, int slots, int[] bars, int[] spaces, BarImageConfig owner) {
    this.slots = slots;
    this.bars = bars;
    this.spaces = spaces;
    this.owner = owner;
    rows = new ArrayList();
    for (int i = 0; i < numRows; i++) {
      rows.add(new ArrayList());
    }
  }

  //is synchronized so that the segments can be added from several threads
  synchronized void add(int row, RegionOfInterest rs) {
    ((ArrayList) rows.get(row)).add(rs);
  }

  /**
   * Row r's alternative points fill altRow, and row r+1's points fill testRow. A slot set in both
   * links the two regions in graph, and a link bridging two groups merges them. Regions of row r
   * that are in no group are emitted alone, and so are those of row r+1 with no alternative points
   * or in the last row. With fewer than two rows nothing is grouped or emitted.
   */
  void emit(int shape, ArrayList candidates, boolean processPartialCodes) {
    int numRows = rows.size();
    RegionOfInterest[] altRow = new RegionOfInterest[slots]; //region per slot
    RegionOfInterest[] testRow = new RegionOfInterest[slots]; //region per slot
    RegionOfInterest rs;
    ArrayList graph = new ArrayList();
    //Group connecting segments
    for (int r = 0; r < numRows - 1; r++) {
      if (r != 0) {
        Arrays.fill(altRow, null); //clear row array
        Arrays.fill(testRow, null); //clear row2 array
      }

      //fill altRow with alternatives
      Iterator i, j;
      ArrayList alts;
      for (i = ((ArrayList) rows.get(r)).iterator(); i.hasNext();) {
        alts = ((rs = (RegionOfInterest) i.next()).getAltPoints());
        if (alts != null) {
          for (j = alts.iterator(); j.hasNext();) {
            // Points come as min,max pairs of inclusive slot indices, which must lie in
            // 0..slots-1.
            int min = ((Integer) j.next()).intValue();
            int max = ((Integer) j.next()).intValue();
            for (int k = min; k <= max; k++) altRow[k] = rs;
          }
        }
      }

      //fill testRow with alternatives
      for (i = ((ArrayList) rows.get(r + 1)).iterator(); i.hasNext();) {
        alts = ((rs = (RegionOfInterest) i.next()).getPoints());
        if (alts != null) {
          for (j = alts.iterator(); j.hasNext();) {
            int min = ((Integer) j.next()).intValue();
            int max = ((Integer) j.next()).intValue();
            for (int k = min; k <= max; k++) testRow[k] = rs;
          }
        }
      }

      RegionOfInterest rs1 = null, rs2 = null;
      for (int n = 0; n < slots; n++) {
        //if there are two alternatives
        if (altRow[n] != null && testRow[n] != null) {
          // Consecutive slots linking the same pair are handled once.
          if (altRow[n] != rs1 || testRow[n] != rs2) {
            rs1 = altRow[n];
            rs2 = testRow[n];

            ArrayList g1 = null, g2 = null;
            for (Iterator l = graph.iterator(); l.hasNext();) {
              ArrayList g = (ArrayList) l.next();
              if (g.contains(rs1)) g1 = g;
              if (g.contains(rs2)) g2 = g;
              if (g1 != null && g2 != null) {
                break;
              }
            }
            if (g1 == null && g2 == null) {
              //both nulls, just create new subset
              g1 = new ArrayList();
              g1.add(rs1);
              g1.add(rs2);
              graph.add(g1);
            }
            else {
              if (g1 != g2) {
                if (g1 == null) {
                  g2.add(rs1);
                }
                else if (g2 == null) {
                  g1.add(rs2);
                }
                else {
                  // The link bridges two groups, so the second is folded into the first.
                  g1.addAll(g2);
                  graph.remove(g2);
                }
              }
            }
          }
        }
      }

      //Find dead ends
      RegionOfInterest rs3 = null, rs4 = null;
      for (int n = 0; n < slots; n++) {
        // rs3 only skips adjacent slots of the same region; a region reappearing after a gap is
        // checked again.
        if (altRow[n] != null && altRow[n] != rs3) {
          rs3 = altRow[n];
          boolean standAlone = true;
          for (Iterator l = graph.iterator(); l.hasNext();) {
            ArrayList g = (ArrayList) l.next();
            if (g.contains(rs3)) {
              standAlone = false;
              break;
            }
          }
          if (standAlone) {
            rs3.addIfValid(shape, candidates, processPartialCodes);
          }
        }
        // A region of row r+1 with alternative points waits for the next pass, which knows all
        // its links.
        if (testRow[n] != null && testRow[n] != rs4
            && (testRow[n].getAltPoints() == null || r == numRows - 2)) {
          rs4 = testRow[n];
          boolean standAlone = true;
          for (Iterator l = graph.iterator(); l.hasNext();) {
            ArrayList g = (ArrayList) l.next();
            if (g.contains(rs4)) {
              standAlone = false;
              break;
            }
          }
          if (standAlone) {
            rs4.addIfValid(shape, candidates, processPartialCodes);
          }
        }
      }
    }
    //merge each group into its first region and emit it
    for (Iterator i = graph.iterator(); i.hasNext();) {
      // The first region of each group absorbs the rest before it is validated.
      rs = null;
      for (Iterator j = ((ArrayList) i.next()).iterator(); j.hasNext();) {
        if (rs == null) {
          rs = (RegionOfInterest) j.next();
          continue;
        }
        rs.mergeWith((RegionOfInterest) j.next());
      }
      if (rs.addIfValid(shape, candidates, processPartialCodes)) rs = null;
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("Collider:");
    return new String(sb);
  }
}
