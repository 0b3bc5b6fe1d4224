/*
 * Marks, in a caller's row or column intensity buffer, the pixels inside any of a list of bar code
 * polygons by writing 255 over the span between the first and last covered pixel. It also tells
 * whether any rectangle of an edge overlaps one of those polygons. The constructor keeps the list
 * by reference, so codes added to it later are also seen, and each element must be a BarCode.
 */
package lorvitra.bars;

import java.awt.Rectangle;
import java.util.ArrayList;

class BarFilter {
  private ArrayList barCodes;

  BarFilter(ArrayList barCodes) {
    this.barCodes = barCodes;
  }

  /**
   * For each code whose bounding rectangle spans this row, scans inward from both sides to the
   * first and last columns inside the polygon, then fills from minX up to and including maxX. If
   * no column is inside, minX ends above maxX and nothing is written.
   */
  void fillRow(int row, int[] byteRow) {
    int i;
    for (i = 0; i < barCodes.size(); i++) {
      BarCode barCode = (BarCode) barCodes.get(i);
      Rectangle boundingRect = barCode.getBoundingRect();
      // Codes whose bounding rectangle misses this row are skipped before any polygon test, and
      // the bottom edge y + height is exclusive.
      if (row < boundingRect.y
        || row >= boundingRect.y + boundingRect.height) {
        continue;
      }
      BarPolygon polygon = barCode.getPolygon();
      int minX = boundingRect.x;
      int maxX = boundingRect.x + boundingRect.width - 1;
      while (minX < boundingRect.x + boundingRect.width) {
        if (polygon.contains(minX, row)) {
          break;
        }
        minX++;
      }
      while (maxX >= boundingRect.x) {
        if (polygon.contains(maxX, row)) {
          break;
        }
        maxX--;
      }
      // Clamping keeps the fill inside byteRow when the polygon reaches past the buffer, e.g. a
      // first inside column of -3 starts the fill at 0.
      if (minX < 0) {
        minX = 0;
      }
      if (maxX >= byteRow.length) {
        maxX = byteRow.length - 1;
      }
      while (minX <= maxX) {
        byteRow[minX++] = 255;
      }
    }
  }

  /**
   * Same scan as fillRow turned to a column: the topmost and bottommost rows inside the polygon
   * bound the span set to 255, and nothing is written when no row is inside.
   */
  void fillColumn(int col, int[] byteColumn) {
    int i;
    for (i = 0; i < barCodes.size(); i++) {
      BarCode barCode = (BarCode) barCodes.get(i);
      Rectangle boundingRect = barCode.getBoundingRect();
      if (col < boundingRect.x
        || col >= boundingRect.x + boundingRect.width) {
        continue;
      }
      BarPolygon polygon = barCode.getPolygon();
      int minY = boundingRect.y;
      int maxY = boundingRect.y + boundingRect.height - 1;
      while (minY < boundingRect.y + boundingRect.height) {
        if (polygon.contains(col, minY)) {
          break;
        }
        minY++;
      }
      while (maxY >= boundingRect.y) {
        if (polygon.contains(col, maxY)) {
          break;
        }
        maxY--;
      }
      if (minY < 0) {
        minY = 0;
      }
      if (maxY >= byteColumn.length) {
        maxY = byteColumn.length - 1;
      }
      while (minY <= maxY) {
        byteColumn[minY++] = 255;
      }
    }
  }

  /**
   * Returns true at the first edge rectangle that overlaps any code's polygon, and false when none
   * do or the list is empty.
   */
  boolean intersects(BarEdge edge) {
    int i;
    int j;
    for (i = 0; i < barCodes.size(); i++) {
      BarCode barCode = (BarCode) barCodes.get(i);
      BarPolygon polygon = barCode.getPolygon();
      ArrayList rectangles = edge.getRectangles();
      for (j = 0; j < rectangles.size(); j++) {
        Rectangle r = (Rectangle) rectangles.get(j);
        if (polygon.overlapsRectangle(r)) {
          return true;
        }
      }
    }
    return false;
  }
}
