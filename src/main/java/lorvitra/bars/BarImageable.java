package lorvitra.bars;

/**
 * Source of pixel intensities for the bar code reader: an image of
 * [width] by [height] pixels with an intensity at each (X,Y) coordinate.
 */
public interface BarImageable {

    /**
     * Returns pixel's intensity at coordinate (x,y).
     * @param x  <code>int</code> x coordinate of the desired coordinate
     * @param y  <code>int</code> y coordinate of the desired coordinate
     * @return <code>int</code> Intensity at pixel (x,y).
     */
    public int getIntensity(int x, int y); 
    
    /**
     * Returns the intensities of a column.
     * @param p   <code>int</code> Column from which to obtain the data.
     * @param buf <code>int[]</code> Destination array for intensities for each coordinate.
     */
    public void getColumnIntensities(int p, int[] buf); 
    
    /**
     * Returns the intensities of a row.
     * @param p   <code>int</code> Row from which to obtain the data.
     * @param buf <code>int[]</code> Destination array for intensities for each coordinate.
     */
    public void getRowIntensities(int p, int[] buf); 

    /**
     * Returns width (size of row).
     * @return <code>int</code> Width in pixels.
     */
    public int getWidth(); 
    
	/**
	 * Returns height (size of column).
	 * @return <code>int</code> Height in pixels.
	 */
	public int getHeight();

}
