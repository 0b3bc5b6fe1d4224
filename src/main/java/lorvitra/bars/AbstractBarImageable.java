/*
 * Wraps a BufferedImage and, at construction, caches its size, row stride and a base offset that
 * subclasses can use to index raw sample data. Subclasses supply getIntensity, and the row and
 * column readers call it once per pixel.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;

/**
 * Base for BarImageable implementations backed by a BufferedImage.
 * 
 */
abstract class AbstractBarImageable implements BarImageable {

	/**
	 * Taken from whichever of the three handled sample model types applies; any other model leaves
	 * it 0, which also zeroes the stride term of baseOffset.
	 */
	protected final int scanlineStride;
	protected final int originX;
	protected final int originY;
	protected final int baseOffset;
	protected final int width;
	protected final int height;

	private BufferedImage image;

	AbstractBarImageable(BufferedImage image) {
		this.image = image;
		width = this.image.getWidth();
		height = this.image.getHeight();
		Raster raster = image.getRaster();
		// Raster translation of the sample model; baseOffset negates it.
		originX = raster.getSampleModelTranslateX();
		originY = raster.getSampleModelTranslateY();
		SampleModel sampleModel = image.getSampleModel();
		if (sampleModel instanceof SinglePixelPackedSampleModel)
			scanlineStride = ((SinglePixelPackedSampleModel) sampleModel)
					.getScanlineStride();
		else if (sampleModel instanceof ComponentSampleModel)
			scanlineStride = ((ComponentSampleModel) sampleModel)
					.getScanlineStride();
		else if (sampleModel instanceof MultiPixelPackedSampleModel)
			scanlineStride = ((MultiPixelPackedSampleModel) sampleModel)
					.getScanlineStride();
		else
			scanlineStride = 0;
		// Stays 1 unless the image is one of the 4-byte ABGR types (4) or 3-byte BGR (3).
		int bytesPerPixel = 1;
		int imageType = image.getType();
		if (imageType == BufferedImage.TYPE_4BYTE_ABGR
				|| imageType == BufferedImage.TYPE_4BYTE_ABGR_PRE)
			bytesPerPixel = 4;
		else if (imageType == BufferedImage.TYPE_3BYTE_BGR)
			bytesPerPixel = 3;
		// Example: translate (-10,-20), stride 400, 3 bytes per pixel gives 20*400 + 10*3 = 8030.
		baseOffset = -originY * scanlineStride - originX * bytesPerPixel;
	}
	
	public abstract int getIntensity(int theX, int theY);
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * intensities needs at least getWidth() entries.
	 */
	public void getRowIntensities(int theY, int[] intensities) {
		 // No bounds check: an array shorter than the width throws ArrayIndexOutOfBoundsException.
		 int max = getWidth();
		 for ( int x = 0; x < max; x++) {
			 intensities[x] = getIntensity(x, theY);
		 }
	}

	/**
	 * intensities needs at least getHeight() entries.
	 */
	public void getColumnIntensities(int theX, int[] intensities) {
		int max = getHeight();
		for (int y = 0; y < max; y++) {
			intensities[y] = getIntensity(theX, y);
		}
	}	
}
