/*
 * Picks the intensity source from the sample model: packed models with at most 8 bits per pixel
 * get PackedImageable, all others ComponentImageable.
 */
package lorvitra.bars;

import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

/**
 * Returns a BarImageable subclass for the given RenderedImage.
 * 
 */
class BarImageFactory {
	
	BarImageable create(RenderedImage image) {
		BarImageable imageable;
		SampleModel sampleModel = image.getSampleModel();
		if (sampleModel instanceof MultiPixelPackedSampleModel
		&& ((MultiPixelPackedSampleModel) sampleModel).getPixelBitStride() <= 8)
			imageable = new PackedImageable(image);
		else
			imageable = new ComponentImageable(image);
		return imageable;
	}

}
