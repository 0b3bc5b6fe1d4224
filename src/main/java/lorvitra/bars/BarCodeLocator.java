package lorvitra.bars;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

// Locates two dimensional codes in an image by looking for areas of
// high contrast, then estimating their angle and outline.

class BarCodeLocator
  extends BarReader2
{
  private final static boolean DEBUG = false;
  
  private final static int SAMPLE_COUNT = 100;
  private final static int SCAN_STEP = 1;
  /**
   * Index i stands for the angle PI*i/SAMPLE_COUNT, so the 200 entries step 1.8 degrees over a
   * full turn. Index 50 is a right angle, and index i+100 points opposite to index i.
   */
  private final static double[] SIN_TABLE = new double[SAMPLE_COUNT*2];
  private final static double[] COS_TABLE = new double[SAMPLE_COUNT*2];
  private final static double[] TAN_TABLE = new double[SAMPLE_COUNT*2];

  static
  {
    for (int i = 0; i < SAMPLE_COUNT*2; i++)
    {
      SIN_TABLE[i] = Math.sin(Math.PI * i / (double)SAMPLE_COUNT);
      COS_TABLE[i] = Math.cos(Math.PI * i / (double)SAMPLE_COUNT);
      TAN_TABLE[i] = Math.tan(Math.PI * i / (double)SAMPLE_COUNT);
    }

    // set up BarMatch static variables too
    BarMatch.TABLE_SIZE = SAMPLE_COUNT;
    // BarMatch is handed these same arrays, not copies, so this block must run before any BarMatch
    // reads them.
    BarMatch.SIN_TABLE = SIN_TABLE;
    BarMatch.COS_TABLE = COS_TABLE;
    BarMatch.TAN_TABLE = TAN_TABLE;
  }

  private int width, height;    // size of the image we're looking at
  private int cellWidth, cellHeight;    // size of a detection "window" or element

  // orientation bits
  final static int EDGE_LEFT = 3;
  final static int EDGE_TOP = 0;
  final static int EDGE_RIGHT = 1;
  final static int EDGE_BOTTOM = 2;
  final static int EDGE_DIAGONAL = 4;
  private static final int MIN_LEVEL = 50;
  
  BarCodeLocator(int width, int height, int averageField, BarImageConfig image)
  { 
    super(image, 0);
    this.width = width;
    this.height = height;
    // With averageField 15 the cells become 30 pixels. Images under 300 pixels on both sides
    // always use 10, whatever averageField is.
    cellWidth = cellHeight = 20; // default
    if (averageField > 10)
      cellWidth = cellHeight = averageField * 2;
    if  (width < 300 && height < 300)
      cellWidth = cellHeight = 10; 
  }

  @Override
  int getFormat() { return BarCode.DATAMATRIX; }
  @Override
  boolean canDecode() { return true; }
  // the line decoding hooks do nothing here
  @Override
  double getBarScale() { return 0; }
  @Override
  double getMinScale() { return 0; }
  @Override
  int getModulus(int moduleWidth) { return -1; }
  @Override
  String formatText(String s) { return ""; }
  @Override
  final int decodeDigit(int x, int y, int runCount,
    int[] runs, int direction, int bwBound, int task) 
  { return Integer.MAX_VALUE; }
  
  @Override
  boolean matchSegments(int n, int[] runs, 
    BarEdge startEdge, BarEdge endEdge, ArrayList list, HashMap map) 
  { return false; }
    
  void scan(BarReader reader, int threshold, ArrayList list, BarLine line, 
      String regex)
  {  
    if (width < cellWidth || height < cellHeight)
      return; // can't be done
        
    // divide the image into cells
    int rows  = height / cellHeight;
    // A remainder of exactly 1 pixel gets no cell of its own. Sampling stops at height-1, so that
    // cell would hold no samples and its average would divide by zero. Height 205 with 20-pixel
    // cells gives 11 rows; height 201 gives 10.
    if (height % cellHeight > 1)
      rows++;
    int cols = width / cellWidth;
    if (width % cellWidth > 1)
      cols++;
    
    int[][] avg = new int[rows][cols];
    // The threshold may be replaced by the level the line suggests, and everything below uses the
    // returned value.
    threshold = fillBlockAverages(reader, threshold, rows, cols, avg, line);
        
    int[][] intensities = new int[rows][cols];
       
    // Metacells from 1x1 up to 10x10 cells, never larger than the grid's shorter side.
    int mx = Math.min(cols, rows); 
    if (mx > 10)
      mx = 10;
    for (int size = 1; size <= mx; size++)
      accumulateBlockMatches(avg, size, intensities);
         
    // Now that we've accumulated the intensities into metacells, step 
    // through picking out the highest of each group and growing a best bounding box for it.

    int prevX = -1, prevY = -1;
    Rectangle pageBounds = new Rectangle(0, 0, width, height);
    ArrayList outlines = new ArrayList();
    ArrayList regions = new ArrayList();
    for (;;)
    {
      // find the max in intensities
      if (prevX != -1)
        intensities[prevY][prevX] = 0; // make the next one clear
      Point p = findMaxPoint(intensities);
      prevX = p.x;
      prevY = p.y;
      if (intensities[prevY][prevX] == 0)
        break; // done scanning

      // Grow the interesting point into a region of cells.
      Rectangle region = growRegion(prevX, prevY, avg, line);

      // if no region found, it's been eliminated because 
      // every block inside is too high contrast.
      if (region == null)
        continue;

      // An empty rectangle means the best remaining window is nearly uniform. Every later pick
      // would score lower, so the whole scan stops rather than just this pick.
      if (region.width == 0 && region.height == 0)
        break; // found explicitly too dark
            
      // Make sure we haven't found this one before
      boolean foundBefore = false;
      for (Iterator it = regions.iterator(); it.hasNext();)
      {
        Rectangle rr = (Rectangle) it.next();
        if (rr.equals(region))
        {
          foundBefore = true;
          break;
        }
      }
      if (foundBefore)
        continue;
      regions.add(region);

      // We've found a possible interesting shape.

      Rectangle rPixelBounds = new Rectangle(
        region.x*cellWidth, region.y*cellHeight, 
        region.width*cellWidth, region.height*cellHeight);
      // Cells in the last partial row or column reach past the image, so the pixel box is clipped
      // to the page.
      rPixelBounds = rPixelBounds.intersection(pageBounds);
      
      // find the rough center.
      Point center = new Point(rPixelBounds.x+rPixelBounds.width/2, 
        rPixelBounds.y+rPixelBounds.height/2);
          
      int angle = estimateAngle(reader, threshold, rPixelBounds, center);
                   
      int histograms[][] = buildShapeHistograms(reader, threshold, angle, rPixelBounds, center);
       
      BarMatch match = null;
      BarPolygon outline = null;
      // The divisor for estimateModule's cutoff. 3 keeps weaker tail bins than 2, so the second
      // pass gives a slightly larger outline.
      for (int fudge = 2; fudge < 4; fudge++)
      {
        match = null;
        int harmonics[] = new int[histograms.length];
        for (int i = 0; i < harmonics.length; i++)
          harmonics[i] = estimateModule(histograms[i], fudge);
          
        // look for small outliers beyond the estimated edges
        boolean outlier = false;
        // Any dark pixel counted at or beyond an estimated edge means the box was too loose. The
        // extents are then measured again using only pixels inside the first quad.
        for (int i = 0; i < harmonics.length; i++)
        {
          for (int j = harmonics[i]; j < histograms[i].length; j++)
            if (histograms[i][j] > 0)
            {
              outlier = true;
              break;
            }
          if (outlier)
            break;
        }
          
        outline = buildQuad(center, angle, harmonics);
          
        if (outlier)
        {
          // measure again inside the outline and rebuild it
          int[][] shapeHistograms = buildShapeHistograms(reader, threshold, angle, outline, center);
          for (int i = 0; i < harmonics.length; i++)
            harmonics[i] = estimateModule(shapeHistograms[i], fudge);
          outline = buildQuad(center, angle, harmonics);
        }
          
        // cells covered by the outline need not be picked again
        Rectangle rect = new Rectangle(0, 0, cellWidth, cellHeight);
        // Cells under the outline are cleared even when the size checks below reject it, so the
        // same spot is not picked again.
        for (int col = 0; col < cols; col++)
          for (int row = 0; row < rows; row++)
          {
            rect.x = cellWidth * col;
            rect.y = cellHeight * row;
            if (outline.overlapsRectangle(rect))
              intensities[row][col] = 0;
          }
          
        // Extents on opposite sides add to a full size. Extents 30, 12, 28 and 14 give 58 along
        // the angle and 26 across it.
        int dim1 = harmonics[0] + harmonics[2];
        int dim2 = harmonics[1] + harmonics[3];
          
        if (dim1 < 10 || dim2 < 10)
          continue; // this is too close to an unresolvable cell.
          
        double ratio = (double)Math.max(dim1, dim2) / (double)(Math.min(dim1, dim2));
          
        // The same bands buildMatch uses: under 1.3 is square, 1.7 to 4.8 is the long kind, and
        // anything else is rejected.
        if ((ratio > 1.3 && ratio < 1.7) || ratio > 4.8)
          continue;
              
        for (int i = 0; i < outlines.size(); i++)
        {
          if (polygonsOverlap((Polygon)outlines.get(i), outline))
          {
            outline = null;
            break;
          }
        }
          
        if (outline == null)
          continue;    
          
        outline.getBounds();
          
        match = buildMatch(reader, threshold, outline);
          
        // Matches that are incomplete or carry no text are released before the next fudge value is
        // tried.
        if (match != null && (!match.isComplete()
            || match.text.length() == 0))
        {
          match.release();
          match = null;
        }
          
        if (match != null)
          break;
      }    
      
      // A non-empty regex must match the whole decoded text.
      if (match == null || (regex != null && regex.length() != 0 && !match.text.matches(regex)))
        continue;
      
      BarCode barCode = new BarCode(match.text, -1, outline, match.corner, 
        BarCode.DATAMATRIX, threshold, match.structuredAppend, image);
      
      // A code already in the list is skipped, and its outline is not added to outlines.
      if (!addUnique(barCode, list))
        continue;

      reader.readListener(barCode);
        
      // Don't process anything in this box any more.
      outlines.add(outline);
      // Zero averages fold to the lowest contrast, so later regions never grow into a code that
      // has been read.
      Rectangle rect = new Rectangle(0, 0, cellWidth, cellHeight);
      for (int col = 0; col < cols; col++)
        for (int row = 0; row < rows; row++)
        {
          rect.x = cellWidth * col;
          rect.y = cellHeight * row;
          if (outline.overlapsRectangle(rect))
            avg[row][col] = 0;
        }
      match.release();
      match = null; 
    } // main scanning loop 
     
    return; 
  } 
  
  private int[][] buildProjectionHistogram(
    BarReader reader, int threshold, Rectangle bounds, Point c)
  {
    int x0 = bounds.x;
    int y0 = bounds.y;
    int w = bounds.width;
    int h = bounds.height;
    int x1 = x0 + bounds.width;
    int y1 = y0 + bounds.height;
   
    int centerX = c.x;
    int centerY = c.y;
    
    // Find the furthest point away from the center in all directions
    
    int max = centerX - x0;
    if (x1 - centerX > max)
      max = x1 - centerX;
    if (centerY - y0 > max)
      max = centerY - y0;
    if (y1 - centerY > max)
      max = y1 - centerY;
    max++;
    
    int yOffset = -1;
    // Starts one pixel in from each border and ends one short, so the neighbour read at dx+xOffset
    // or dy+yOffset stays inside bounds.
    int dy = y0 + 1;
    int dx;
    
    int[][] histograms = new int[2 * SAMPLE_COUNT][max];
    for (; dy < y1 - 1; dy++)
    {
      if (dy == centerY)
        yOffset = 1; // Switch over to other side
      
      dx = x0 + 1;
      int xOffset = -1;
      for (; dx < x1 - 1; dx++)
      {
        if (dx == centerX)
          xOffset = 1; // Switch over to other side
        
        if (reader.getIntensity(dx, dy) >= threshold)
          continue;
        
        // Only dark pixels with a light neighbour on the side away from the center count, meaning
        // outward-facing edges.
        boolean xWhite = reader.getIntensity(dx + xOffset, dy) >= threshold;
        boolean yWhite = reader.getIntensity(dx, dy + yOffset) >= threshold;
          
        if (!xWhite && !yWhite)
          continue;
                    
        // Project the point onto N lines.
        for (int i = 0; i < SAMPLE_COUNT; i++)
        {
          double len = (dx - centerX) * COS_TABLE[i] 
            + (dy - centerY) * SIN_TABLE[i];
          
          int offset = 0;
          if (len < 0)
          {
            // Projections onto the negative side go into the opposite angle's bin, so 100
            // directions over half a turn fill all 200 rows.
            offset += SAMPLE_COUNT;
            len = -len;
          }
          offset = offset + i;
          
          if ((int)len < histograms[offset].length)
            histograms[offset][(int) len]++;
        }
      }
    }
    
    return histograms;
  }
    
  // Returns the angle. 0 to SIZE is a quarter of a circle.
  
  private int estimateAngle(
    BarReader reader, int threshold, Rectangle bounds, Point c)
  {
    return pickBestAngle(buildAngleHistograms(
        reader, threshold, bounds, c), bounds, false);
  }
  
  private int pickBestAngle(
      int[][][] histograms, Rectangle bounds, boolean doQuads)
  {
    // Each histograms[side] has 2*SAMPLE_COUNT rows, one per direction.
    int length = histograms[0].length;
    
    int hist[] = new int[length];
    int peak;
    int max;
    
    // take the peak of each angle's histogram, summed over the sides
    for (int side = 0; side < 4; side++)
    {
      for (int angle = 0; angle < histograms[side].length; angle++)
      {
        peak = 0;
        for (int module = 0; module < histograms[side][0].length; module++)
        {
          int val = histograms[side][angle][module];
          // An angle scores by the height of its tallest bin. A straight edge facing that
          // direction piles its pixels into one distance.
          if (peak < val)
            peak = val;
        }
        hist[angle] += peak;
      }
    }   
    
    max = 0;
    int tot_ind = 0;
    int bestAngle = 0;
    
    if (doQuads)
    {
      for (int i = 0; i < hist.length; i++)
      {
        if (hist[i] > max)
        {
          tot_ind = i;
          max = hist[tot_ind];
        }
      }
      
      bestAngle = tot_ind;
    }
    else
    {
      // fold the four quarter turns together
      for (int i = 0; i < hist.length/4; i++)
      {
        hist[i] += hist[i + hist.length/4] + hist[i + hist.length/2] + hist[i + 3*hist.length/4];
      }
      
      for (int i = 0; i < hist.length/4; i++)
      {
        // Strict comparison keeps the lowest index on ties, and an all-zero histogram returns 0.
        if (hist[i] > max)
        {
          bestAngle = i;
          max = hist[i];
        }
      }
    }
    
    // Pick the angle with the maximum overall value
    // (After angles were flattened together)
    return bestAngle;
  }
  
  // returns true if the given polygons intersect each other in some way
  private boolean polygonsOverlap(Polygon p1, Polygon p2)
  {
    // bounds are an easy test
    if (!p1.getBounds().intersects(p2.getBounds()))
      return false;
    
    // check by looking for any points that intersect
    for (int i = 0; i < p1.npoints; i++)
      if (p2.contains(p1.xpoints[i], p1.ypoints[i]))
        return true;
    for (int i = 0; i < p2.npoints; i++)
      if (p1.contains(p2.xpoints[i], p2.ypoints[i]))
        return true;
    
    // otherwise assume no intersection
    return false;
  }
   
  // Returns the size of the module in the harmonic histogram
  
  private int estimateModule(int[] histogram, int div)
  {
    int avg = histogram[0];
    int i = 1;
    
    for (; i < histogram.length; i++)
    {
      // A bin extends the run while it exceeds 1/25 of the mean so far, or the next bin does,
      // which bridges a one-bin gap. i starts at 1, so the division never sees zero.
      if (histogram[i] > avg / i / 25 || (i < histogram.length - 1 
      && histogram[i + 1] >= avg / i / 25))
        avg += histogram[i];
      else
        break;
    }
    
    // Example: bins 0..39 hold 100 each, then zeros. At i=40 the cutoff is 4000/40/25 = 4, so the
    // run stops with a mean of 100. With div 2, bin 39 (100) beats 50, so the result is 40.
    avg = avg / i;
    
    // Walk back to the last element that stands above the noise.
    while (--i >= 0 && histogram[i] <= avg / div)
      ;
    
    // One past the last strong bin, that is the extent from the center. 0 if no bin beats the
    // cutoff.
    return i + 1;
  }
  
  // Constructs a possible four sided bounding box given some starting 
  // module size guesses.
  
  private BarPolygon buildQuad(Point c, int ang, int[] modules)
  {
    int[] xpoints = new int[4];
    int[] ypoints = new int[4];
    
    double x;
    double y;
    
    // With u=(cos,sin) along the angle and v=(-sin,cos) across it, the corners are c+m0u+m1v,
    // c-m2u+m1v, c-m2u-m3v and c+m0u-m3v. They run around the quad, and the order matches the side
    // numbering of buildShapeHistograms.
    x = modules[0]*COS_TABLE[ang] - modules[1]*SIN_TABLE[ang];
    if (x < 0)
      xpoints[0] = c.x + (int) Math.floor(x);
    else
      xpoints[0] = c.x + (int) Math.ceil(x);
    
    y = modules[0]*SIN_TABLE[ang] + modules[1]*COS_TABLE[ang];
    if (y < 0)
      ypoints[0] = c.y + (int) Math.floor(y);
    else
      ypoints[0] = c.y + (int) Math.ceil(y);    
    
    x = - modules[1]*SIN_TABLE[ang] - modules[2]*COS_TABLE[ang];
    if (x < 0)
      xpoints[1] = c.x + (int) Math.floor(x);
    else
      xpoints[1] = c.x + (int) Math.ceil(x);
    
    y = modules[1]*COS_TABLE[ang] - modules[2]*SIN_TABLE[ang];
    if (y < 0)
      ypoints[1] = c.y + (int) Math.floor(y);
    else
      ypoints[1] = c.y + (int) Math.ceil(y);    
    
    x = - modules[2]*COS_TABLE[ang] + modules[3] * SIN_TABLE[ang];
    if (x < 0)
      xpoints[2] = c.x + (int) Math.floor(x);
    else
      xpoints[2] = c.x + (int) Math.ceil(x);
    
    y	= - modules[2]*SIN_TABLE[ang] - modules[3]*COS_TABLE[ang];
    if (y < 0)
      ypoints[2] = c.y + (int) Math.floor(y);
    else
      ypoints[2] = c.y + (int) Math.ceil(y);    
    
    x = modules[3] * SIN_TABLE[ang] + modules[0] * COS_TABLE[ang];
    if (x < 0)
      xpoints[3] = c.x + (int) Math.floor(x);
    else
      xpoints[3] = c.x + (int) Math.ceil(x);
    
    y = - modules[3]*COS_TABLE[ang] + modules[0] * SIN_TABLE[ang];
    if (y < 0)
      ypoints[3] = c.y + (int) Math.floor(y);
    else
      ypoints[3] = c.y + (int) Math.ceil(y);   
    
    return new BarPolygon(xpoints, ypoints, 4);
  }  
  
  /** Read the image and fill the array with average block intensities */
  private int fillBlockAverages(BarReader reader,
			int threshold,
			int rows,
			int cols,
			int [][] avg,
			BarLine line
			)
  {
    int x = 0;
    int y = 0;

    // this is where we actually read from the data, sampling every third pixel.
    boolean frozen = line.isFrozen();
    for (int row = 0; row < rows; row++)
    {
      for (int col = 0; col < cols; col++)
      {
        int pixels = 0;
        // Every third pixel in each direction. A 20-pixel cell takes 7 by 7 = 49 samples.
        for (int dy = 0; dy < cellHeight; dy += 3)
        {
          if (dy == 0)
            y = row * cellHeight;
          else
            y += 3;

          if (y >= height-1)
            break;
          for (int dx = 0; dx < cellWidth; dx += 3)
          {
            if (dx == 0)
            {
              x = col * cellWidth;
            }
            else
            {
              x += 3;
            }
            if (x >= width-1)
              break;
            pixels++;

            int intensity = reader.getIntensity(x, y);	// read it in
            // keep track of colors
            if (!frozen)
              line.histogram[intensity]++;
            // The average becomes the light share scaled to 0..255. 12 light samples out of 49
            // gives 12*255/49 = 62.
            if (intensity >= threshold)
              avg[row][col] += 255;
          }
        }
        avg[row][col] /= pixels;
      }
    }

    // freeze the colors
    if (!line.isFrozen())
    {
      line.freeze();
      // Runs at most once more. The recursive call finds the line frozen, so it neither refills
      // the histogram nor recurses again.
      if (line.isUsable() && line.levelFor(threshold) != threshold)
      {
        int newthresh = line.levelFor(threshold);
        // re-fill the averages with the adjusted threshold
        for (int row = 0; row < rows; row++)
          for (int col = 0; col < cols; col++)
            avg[row][col] = 0;
        return fillBlockAverages(reader, newthresh, rows, cols, avg, line);
      }
    }
    return threshold;
  }

  /** Accumulate metacell matches.
      Write into intensities array how well it looks like a barcode.
      @param avg array of average intensity per metacell
      @param size size of one metacell (1,2,3, etc)
      @param intensities array accumulator into which each match increases scores
  */
  private void accumulateBlockMatches(int[][] avg, int size, 
				      int[][] intensities)
  {
    int rows  = avg.length;
    int cols  = avg[0].length;

    // allocate details
    int [][]matches = new int[rows - size + 1][cols - size + 1];
    // allocate a workspace
    int [] sums  = new int[4];
    int [] cells = new int[4];

    // "area" is the area of the total window
    int area = size * size;

    // With half = size/2 the quadrants are uneven for odd sizes. Size 3 gives quadrants of 1, 2, 1
    // and 4 cells. Size 1 leaves quadrants 0 to 2 empty, hence the skip below.
    int half = size / 2;
    for (int row = 0; row <= rows - size; row++)
    {
      for (int col = 0; col <= cols - size; col++)
      {
        // clear detail info
        for (int i = 0; i < 4; i++)
          cells[i] = sums[i] = 0;

        // the window region is divided into four regions
        // 0 - 1
        // |   |
        // 2 - 3
	
        // upper half
        for (int ny = 0; ny < half; ny++)
        {
          int y = row + ny;
          for (int x = 0; x < half; x++)
          {
            sums[0] += avg[y][col + x];
            cells[0]++;
          }
          for (int x = half; x < size; x++)
          {
            sums[1] += avg[y][col + x];
            cells[1]++;
          }
        }
        // lower half
        for (int ny = half; ny < size; ny++)
        {
          int y = row + ny;
          for (int x = 0; x < size/2; x++)
          {
            sums[2] += avg[y][col + x];
            cells[2]++;
          }
          for (int x = half; x < size; x++)
          {
            sums[3] += avg[y][col + x];
            cells[3]++;
          }
        }

        // check to see if we have a match
        // the criterion is that no part is really dark or really light.
        boolean clear = true;
        for (int i = 0; i < 4; i++)
        {
          if (size == 1 && cells[i] == 0)
            continue;  // too small!
          int avgVal = sums[i] / cells[i]; // average brightness of this cell
          // Each quadrant must average between 50 and 205, meaning mixed light and dark rather
          // than plain paper or solid ink.
          if (avgVal < MIN_LEVEL || avgVal > 255 - MIN_LEVEL)
          {
            clear = false;
            break;
          }
          // add it into total accumulation
          matches[row][col] += sums[i];
        }
        // at the end of this, matches[][] is total intensity in window (if it
        // meets metacell disambiguation criteria)
        if (!clear)
          matches[row][col] = 0; // not actually a match
        else
        {
          matches[row][col] /= area;
          // treat the dark windows like the light ones
          if (matches[row][col] > 127)
            matches[row][col] = 0xFF - matches[row][col];
          // now matches[i][j] values range from 0-127
          int value = matches[row][col] / area;
          for (int dy = 0; dy < size; dy++)
          {
            int y = row + dy;
            for (int dx = 0; dx < size; dx++)
            {
              int x = col + dx;
              // add the value into the window's accumulator
              intensities[y][x] += value;
            }
          }
        }

      }
    }

  }

  private Point findMaxPoint(int[][] intensities)
  {
    int maxCol = 0, maxRow = 0, width = intensities[0].length;
    int highest = 0;
    int height = intensities.length;
    for (int row = 0; row < height; row++)
    {
      for (int col = 0; col < width; col++)
      {
        // Strict comparison keeps the first maximum in row order. The Point is (column, row).
        if (intensities[row][col] > highest)
        {
          maxRow = row;
          maxCol = col;
          highest = intensities[row][col];
        }
      }
    }
    return new Point(maxCol, maxRow);
  }
  
  // Grows a window of cells around the start cell toward the side with the
  // most contrast; returns null when rejected, an empty rectangle when too dark.
  
  private Rectangle growRegion(
      int startCol, int startRow, int[][] avg, BarLine line)
  {
    int rows  = avg.length;
    int cols  = avg[0].length;

    int x = startCol;
    int y = startRow;
    int w = 1;
    int h = 1;

    for (;;)
    {
      // sum up window
      int total = 0;
      for (int cy = y; cy < y + h; cy++)
        for (int cx = x; cx < x + w; cx++)
          total += avg[cy][cx];
      // Averages above 127 are folded, so center runs 0..127 and is high for a balanced mix.
      int center = total / (h * w);
      if (center > 127)  // normalize darkness
        center = 255 - center;   
      
      // evaluate each row and col adjacent to the window
      int[] edge = new int[4]; // right, bottom, left, top
      // evaluate the top and bottom
      for (int cx = x; cx < x + w; cx++)
      {
        // A strip beyond the grid edge sums to 0 and cannot win, so growth stops at the border and
        // the loop always ends.
        if (y > 0)
          edge[3] += avg[y-1][cx];
        if (y + h < rows)
          edge[1] += avg[y + h][cx];
      }
      edge[3] /= w;
      edge[1] /= w;
      // evaluate the left and right sides
      for (int cy = y; cy < y + h; cy++)
      {
        if (x > 0)
          edge[2] += avg[cy][x-1];
        if (x + w < cols)
          edge[0] += avg[cy][x + w];
      }
      edge[2] /= h;
      edge[0] /= h;

      // normalize edges
      for (int side = 0; side < edge.length; side++)
      {
        if (edge[side] > 127) // normalize darkness
          edge[side] = 255 - edge[side];
      }

      // now see which strip is the highest
      int biggest = 0;
      int winningSide = -1;
      for (int side = 0; side < edge.length; side++)
      {
        if (edge[side] > biggest)
        {
          biggest = edge[side];
          winningSide = side;
        }
      }

      // Growth stops once no adjacent strip reaches MIN_LEVEL. The window is then judged on its
      // own folded value.
      if (winningSide == -1 || edge[winningSide] < MIN_LEVEL)
      {
        // too dark in the middle
        if (center < 64){
          return new Rectangle(0, 0, 0, 0);
        }                
 
        // return a possible barcode if the center looks pretty good
        if (w > 5 && h > 5)
        {
          // Larger windows need a more balanced mix: 100 above 10 cells per side (90 when the line
          // is unusable), 85 above 5, otherwise 80.
          if (w > 10 && h > 10)
          {
            if (line.isUsable())
            {
              if (center < 100)
                return null;
            }
            else
            {
              if (center < 90)
                return null;
            }
          }
          else if (center < 85)
            return null;
        }
        else if (center < 80)
        {
          return null;
        }
	  
        // pull out the left side if possible
        if (x > 0  ) { x--; w++; }
        if (y > 0) { y--; h++;} 
        // pile the right side if there is room
        if (x + w < cols) w++;
        if (y + h < rows) h++;
        return  new Rectangle(x, y, w, h);
      }
       
      // Enlarge the box in the winning direction
      switch (winningSide)
      {
        case 0: // right
          w++;
          break;
        case 1: // bottom
          h++;
          break;
        case 2: // left
          x--;
          w++;
          break;
        case 3: // top
          y--;
          h++;
          break;
      }

      // and try again
    }
  }
  
  /** Refine a matched shape to fit the printed box
   * 
   * shape is the initial guess region.
   */
  
  private Polygon refineCorners(BarReader reader,
			  int threshold,
			  Polygon shape,
			  int barcodeSize)

  {
    int[] xpoints = new int[4];
    int[] ypoints = new int[4];

    for (int corner = 0; corner < 4; corner++)
    {
      // Granularity of test matrix.
      int grain;
      // Test shapes take a fraction of the way to the other corners: a third under 300 pixels,
      // otherwise 1/(size/100), so a 450-pixel code uses a quarter.
      if (barcodeSize < 300)
        grain = 3; 
      else
        grain = barcodeSize / 100;
      int[] points1x = new int[4];
      int[] points2x = new int[4];
      int[] points1y = new int[4];
      int[] points2y = new int[4];
      int[] points3x = new int[4];
      int[] points3y = new int[4];

      int c2, c3, c4;

      // c2, c3 and c4 are the other corners in cyclic order after this one.
      c2 = corner == 3 ? 0 : (corner + 1);
      c3 = c2 == 3 ? 0 : (c2 + 1);
      c4 = c3 == 3 ? 0 : (c3 + 1);
      // Generate a set of four points to test in 
      points1x[0] = shape.xpoints[corner];
      points1x[1] = shape.xpoints[corner] + (shape.xpoints[c2] 
				       - shape.xpoints[corner]) / grain;
      points1x[2] = shape.xpoints[corner] + (shape.xpoints[c3] 
				       - shape.xpoints[corner]) / grain;
      points1x[3] = shape.xpoints[corner] + (shape.xpoints[c4] 
				       - shape.xpoints[corner]) / grain;

      points1y[0] = shape.ypoints[corner];
      points1y[1] = shape.ypoints[corner] + (shape.ypoints[c2] 
				       - shape.ypoints[corner]) / grain;
      points1y[2] = shape.ypoints[corner] + (shape.ypoints[c3] 
				       - shape.ypoints[corner]) / grain;
      points1y[3] = shape.ypoints[corner] + (shape.ypoints[c4] 
				       - shape.ypoints[corner]) / grain;

      // Shifts all test points back by a tenth of the step toward the opposite corner, so the test
      // shapes start just outside the box.
      int ldiffx = (points1x[2] - points1x[0]) / 10;
      int ldiffy = (points1y[2] - points1y[0]) / 10;

      for (int i = 0; i < 4; i++)
      {
        points1x[i] -= ldiffx;
        points1y[i] -= ldiffy;
      }

      // Make up a couple shapes from the corner and the test points

      points2x[0] = points1x[0];
      points2y[0] = points1y[0];
      points2x[3] = (points1x[0] + points1x[1]) / 2;
      points2y[3] = (points1y[0] + points1y[1]) / 2;
      points2x[2] = (points1x[3] + points1x[2]) / 2;
      points2y[2] = (points1y[3] + points1y[2]) / 2;
      // The next point is a full size from the corner
      points2x[1] = points1x[3];
      points2y[1] = points1y[3];

      points3x[0] = points1x[0];
      points3y[0] = points1y[0];
      points3x[1] = points1x[1];
      points3y[1] = points1y[1];
      points3x[2] = (points1x[1] + points1x[2]) / 2;
      points3y[2] = (points1y[1] + points1y[2]) / 2;
      points3x[3] = (points1x[0] + points1x[3]) / 2;
      points3y[3] = (points1y[0] + points1y[3]) / 2; 

      BarPolygon poly1 = new BarPolygon(points2x, points2y, 4);
      BarPolygon poly2 = new BarPolygon(points3x, points3y, 4);

      // the scan starts from the middle of the first shape's far edge
      int startPtX = (points2x[2] + points2x[3]) / 2;
      int startPtY = (points2y[2] + points2y[3]) / 2;

      BarPoint pnt1 = estimateCenterOffset(
	  reader, threshold, poly1, startPtX, startPtY);

      BarPoint pnt2 = estimateCenterOffset(
	  reader, threshold, poly2, startPtX, startPtY);

      // Both offsets are measured from the same start point, and their sum moves it onto the
      // corner.
      xpoints[corner] = startPtX + (int) (pnt1.x + pnt2.x);
      ypoints[corner] = startPtY + (int) (pnt1.y + pnt2.y);
    }

    // the new polygon is now in xpoints, ypoints.
    return new Polygon(xpoints, ypoints, 4);
  } 

  /** Build a match given a bounding polygon.
   */
  private BarMatch buildMatch(BarReader reader,
			      int threshold,
			      Polygon shape
			      )
  {
    // verify aspect ratio
    BarPoint p1 = new BarPoint(shape.xpoints[0], shape.ypoints[0]);
    BarPoint p2 = new BarPoint(shape.xpoints[1], shape.ypoints[1]);
    BarPoint p3 = new BarPoint(shape.xpoints[2], shape.ypoints[2]);

    double e1 = p1.distanceTo(p2);
    double e2 = p2.distanceTo(p3);

    double ratio = Math.max(e1, e2) / Math.min(e1, e2);
    // check the aspect ratio
    // this checks that it's the about right shape
    boolean oblong;
    // Only the first two edges are compared. Under 1.3 is treated as square, 1.7 to 4.8 sets oblong,
    // and anything else is rejected.
    if (ratio < 1.3)
      oblong = false;
    else if (ratio < 1.7 || ratio > 4.8)
      return null;
    else
      oblong = true;

    // If the shape is big enough, refine its corners
    int barcodeSize = Math.max((int)e1, (int)e2);
        
    // Corners are refined only when the longer edge exceeds 100 pixels.
    if (barcodeSize > 100)
      shape = 
        refineCorners(reader, threshold, shape, barcodeSize);
    
    Rectangle shapeBounds = shape.getBounds();

    // make a bitmap: 0 for dark pixels inside the shape, 1 otherwise
    byte [][] bitmap = new byte[shapeBounds.width][];
    for (int x = 0; x < bitmap.length; x++)
      bitmap[x] = new byte[shapeBounds.height];
    
    for (int y = 0; y < shapeBounds.height; y++)
    {
      for (int x = 0; x < shapeBounds.width; x++)
      {
        if (reader.getIntensity(shapeBounds.x + x, shapeBounds.y + y) < threshold &&
            shape.contains(shapeBounds.x + x, shapeBounds.y + y)) 
          bitmap[x][y] = 0;
        else
          bitmap[x][y] = 1;
      }
    }  

    return new BarMatch(shape, bitmap, oblong, image);
  }
  
  private int[][][] buildAngleHistograms(
    BarReader reader, int threshold, Rectangle bounds, Point c)
  {
    int x0 = bounds.x;
    int y0 = bounds.y;
    int w = bounds.width;
    int h = bounds.height;
    int x1 = x0 + bounds.width;
    int y1 = y0 + bounds.height;
    
    int centerX = c.x;
    int centerY = c.y;
    
    // Half the diagonal plus one, so any pixel in the bounds projects within range. 60 by 80 gives
    // (100+1)/2+1 = 51.
    int max = ((int) Math.sqrt(w * w + h * h) + 1) / 2 + 1;
    int histograms[][][] = new int[4][2 * SAMPLE_COUNT][max];
    
    // To speed up scanning, rows away from the center only scan
    // a band around the center column.
    int bandHeight = 50 + (h / 2 - 50) / 12;
    int bandWidth = 50 + (w / 2 - 50) / 12;
    boolean narrow = h > 100 && w > 100;
    
    int yOffset = -1;
    // Edges facing left land in quad 2, right in 0, up in 3 and down in 1. The offsets flip at the
    // center so the neighbour tested always lies on the outer side.
    int remoteQuad = 3;
    for (int dy = y0; dy < y1; dy++)
    {
      int dY = dy - centerY;
      if (dY == 0)
      {
        // switch over to the other side
        yOffset = 1;
        remoteQuad = 1;
      }
      int nextY = dy + yOffset;
      
      int xOffset = -1;
      int quad = 2;
      
      int startX, endX;
      if (narrow && (dy < centerY - bandHeight || dy > centerY + bandHeight))
      {
        startX = centerX - bandWidth;
        endX = centerX + bandWidth;
      }
      else
      {
        startX = x0;
        endX = x1;
      }
      
      for (int dx = startX; dx < endX; dx++)
      {
        int dX = dx - centerX;
        if (dX == 0)
        {
          // switch over to the other side
          xOffset = 1;
          quad = 0;
        }
        
        if (reader.getIntensity(dx, dy) >= threshold)
          continue;             
        
        boolean xWhite = reader.getIntensity(dx + xOffset, dy) >= threshold;
        boolean yWhite = reader.getIntensity(dx, nextY) >= threshold;
        
        if (!xWhite && !yWhite)
        {
          continue;
        }
        
        // Project the point onto N lines.
        for (int ang = 0; ang < SAMPLE_COUNT; ang++)
        {
          double len = dX * COS_TABLE[ang] + dY * SIN_TABLE[ang];
          
          int offset = ang;
          if (len < 0)
          {
            len = -len;
            offset += SAMPLE_COUNT;
          }
          
          if ((int)len >= max)
            continue;          
          
          // A pixel with both neighbours light counts once in its horizontal quad and once in its
          // vertical one.
          if (xWhite)
            histograms[quad][offset / SCAN_STEP][(int) len]++;
          
          if (yWhite)
            histograms[remoteQuad][offset / SCAN_STEP][(int) len]++;
        } // Iterating over the angles
      } // Scanning the row
    } // Scanning all rows
    
    return histograms;
  }  
  
  // Finds the farthest intersection along the y/x, -y/x side

  private BarPoint estimateCenterOffset(BarReader reader, 
      int threshold, BarPolygon shape, int startX, int startY)
  {   
    int dX = shape.xpoints[0] - shape.xpoints[1];
    int dY = shape.ypoints[0] - shape.ypoints[1];

    // pick the side to scan from, depending on how the base edge lies
    int cornerBase;
      
    // A mostly horizontal base edge is scanned column by column, and a mostly vertical one row by
    // row. This branch is the first, so dX is nonzero for the atan below.
    if (Math.abs(dY) < Math.abs(dX))
    {
      if (shape.ypoints[3] > shape.ypoints[0])
        cornerBase = EDGE_LEFT;
      else
        cornerBase = EDGE_RIGHT;      
    }
    else
    {      
      if (shape.xpoints[3] > shape.xpoints[0])
        cornerBase = EDGE_BOTTOM;
      else
        cornerBase = EDGE_TOP;
    }
    
    BarPoint theCorners[] = null;
    
    Rectangle bnds = shape.getBounds();
        
    // One bin per pixel of the longer bounding side. Distances past that are dropped.
    int dist[] = new int[bnds.width > bnds.height?bnds.width:bnds.height];
    
    double xNorm = 0.0;
    double yNorm = 0.0;
    
    if (cornerBase == EDGE_BOTTOM || cornerBase == EDGE_TOP)
    {      
      // scan each row along x for the first white to black step
      int stX = (cornerBase == EDGE_BOTTOM? bnds.x:bnds.x + bnds.width - 1);
      int edX = (cornerBase == EDGE_TOP? bnds.x:bnds.x + bnds.width - 1);
      int inX = (cornerBase == EDGE_BOTTOM? 1:-1);
      
      double r = Math.atan((double)dX/(double)dY);

      xNorm = Math.cos(r);
      yNorm = Math.sin(r);
       
      // Project every step found onto the norm and count the distances
      for (int scanY = bnds.y; scanY < bnds.y + bnds.height; scanY++)
      {  
        int lastVal = 255;      
        for (int scanX = stX; scanX != edX; scanX += inX)
        {
          if (shape.contains(scanX, scanY))
          {
            int val = reader.getIntensity(scanX, scanY);
            // Only the first light-to-dark step in each line counts. lastVal starts at 255, so a
            // line whose first pixel inside the shape is already dark counts at once.
            if (val < threshold && lastVal >= threshold)
            {
              double nPt = (scanX - startX) * xNorm - (scanY - startY) * yNorm;
              if (nPt < 0)
              { nPt = -nPt;}                
              if ((int)nPt < dist.length)
                dist[(int)nPt]++;                  
              break;
            }
            lastVal = val;
          }
        }   
      }
    }
    else
    {
      // scan each column along y for the first white to black step
      int stY = (cornerBase == EDGE_LEFT? bnds.y:bnds.y + bnds.height - 1);
      int edY = (cornerBase == EDGE_RIGHT? bnds.y:bnds.y + bnds.height - 1);
      int inY = (cornerBase == EDGE_LEFT? 1:-1);
      
      double r = Math.atan((double)dY/(double)dX);
      
      xNorm = Math.cos(r);
      yNorm = Math.sin(r);
            
      for (int scanX = bnds.x; scanX < bnds.x + bnds.width; scanX++)
      {              
        int lastVal = 255;      
        for (int scanY = stY; scanY != edY; scanY += inY)
        {
          if (shape.contains(scanX, scanY))
          {
            int val = reader.getIntensity(scanX, scanY);  
            if (val < threshold && lastVal >= threshold)
            {
              double nPt = -(scanX - startX) * yNorm + (scanY - startY) * xNorm;
              
              if (nPt < 0)
              { nPt = -nPt;}  
              if ((int)nPt < dist.length)  
                dist[(int)nPt]++;                  
              break;
            }
            lastVal = val;
          }
        }
      }
    } 
    
    // Take the peak of the distribution, then the farthest distance
    // that still has a good share of it.
      
    int midPtRadius = indexOfMax(dist);
    // Take the farthest distance still above 35% of the peak. A peak of 20 counts lets any later
    // bin with more than 7 move the radius out.
    int midPtRadiusError = (dist[midPtRadius] * 35)/100;
    
    for (int i = midPtRadius + 1; i < dist.length; i++)
      if (dist[i] > midPtRadiusError)
        midPtRadius = i;
    
    if (cornerBase == EDGE_LEFT)
    {
      return new BarPoint(
          midPtRadius*yNorm, 
          -midPtRadius*xNorm);    
    }
    else if (cornerBase == EDGE_BOTTOM)
    {
      return new BarPoint(
          -midPtRadius*xNorm, 
          midPtRadius*yNorm);        
    }
    else if (cornerBase == EDGE_RIGHT)
    {
      return new BarPoint(
          -midPtRadius*yNorm, 
          midPtRadius*xNorm);        
    }    
    else if (cornerBase == EDGE_TOP)
    {
      return new BarPoint(
          midPtRadius*xNorm, 
          -midPtRadius*yNorm);    
    }  
    
    return null;
  }
  
  // Build a set of radial histograms. Two per side.
  private int[][] buildShapeHistograms(
    BarReader reader, int threshold, int a, Shape bounds, Point c)
  {
    int x0,y0,w,h,x1,y1,x,y,centerX,centerY,max;
    boolean withPoly=false;
    
    if (bounds instanceof Polygon)
    {
      Rectangle bNds = ((Polygon)bounds).getBounds();
      x0 = bNds.x;
      y0 = bNds.y;
      w = bNds.width;
      h = bNds.height;
      x1 = x0 + bNds.width;
      y1 = y0 + bNds.height;
      centerX = c.x;
      centerY = c.y;
      withPoly = true;
    }
    else
    {
      x0 = ((Rectangle)bounds).x;
      y0 = ((Rectangle)bounds).y;
      w = ((Rectangle)bounds).width;
      h = ((Rectangle)bounds).height;
      x1 = x0 + ((Rectangle)bounds).width;
      y1 = y0 + ((Rectangle)bounds).height;
      centerX = c.x;
      centerY = c.y;
      
    }
    
    // Same half-diagonal range as buildAngleHistograms.
    max = ((int) Math.sqrt(w * w + h * h) + 1) / 2 + 1;
    int histograms[][] = new int[4][max];
    int xpt,ypt;
    int quad;
    int ang1 = a;
    // 50 table steps is a right angle, so the second axis is perpendicular to the first. a is
    // 0..49 from estimateAngle, so a+50 stays within the tables.
    int ang2 = a + 50;
    double xx,xy,yx,yy,x1p,y1p,x2p,y2p;
        
    xx = COS_TABLE[ang1];
    xy = SIN_TABLE[ang1];
    yx = COS_TABLE[ang2];
    yy = SIN_TABLE[ang2];
    for (y = y0; y < y1; y++)
    {
      ypt = y - centerY;

      x1p = xy*ypt;
      y1p = yy*ypt;

      for (x = x0; x < x1; x++)
      {
        // Every dark pixel counts here, not only edges, by its distance from the center along each
        // of the four half-axes.
        if (reader.getIntensity(x, y) >= threshold)
          continue;
        if (withPoly)
        {
          // If we're just looking in the bounds, we can disregard anything not in the poly
          if (!((Polygon)bounds).contains(x,y))
            continue;
        }
      
        xpt = x - centerX;

        // project onto the first axis; negative distances count on the opposite side
        quad = 0;
        x2p = xpt*xx + x1p;
        if (x2p < 0)
        {
          x2p = -x2p;
          quad = 2;
          ang1 += SAMPLE_COUNT;
        }
        int b1 = (int)x2p;            
            
        if (Math.abs(b1) < max)
        {
          histograms[quad][b1]++;
        }

        // and onto the perpendicular axis
        y2p = xpt*yx + y1p;
        
        quad = 1;

        if (y2p < 0)
        {
          quad = 3;
          ang2 += SAMPLE_COUNT;
          y2p = -y2p;
        }
            
        b1 = (int)y2p;                
        if (Math.abs(b1) < max)
          histograms[quad][b1]++;
      }
    }    
    return histograms;
    
  }
}
