/*
 * Converts a grayscale BarImageable into a two-level image by local thresholding. The constructor
 * builds a byte mask once from the source's row intensities, and every later read returns 0 for a
 * marked (dark) pixel and 255 otherwise. The mask comes from separable box sums: a horizontal
 * running sum per row, then a vertical running sum of those row sums. Each pixel is therefore
 * compared with its (2n+1) by (2n+1) neighbourhood without rescanning it. Reads outside the image
 * report 255, so callers see a white border.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;

class AdaptiveThresholdImage implements BarImageable
{
	private static final boolean DEBUG = false;
	private byte mask[][];
	private int width, height;
	AdaptiveThresholdImage(BarImageable image, int neighborhoodSize, BarImageConfig config)
	{
		height = image.getHeight();
		width  = image.getWidth();
		// buildMask sizes its arrays from the width and height fields, so both must be assigned
		// before this call.
		mask = buildMask(image, neighborhoodSize, config);
	}

	private byte[][] buildMask(
		BarImageable image, int neighborhoodSize, BarImageConfig config)
	{
		// mark pixels darker than 95% of the mean of their surrounding box
		byte result[][] = new byte[height][width];
		int accumulator[][] = new int[height][width];
		int incoming[] = new int[width];
		int doubleBorder = neighborhoodSize * 2 + 1;
		// When the image is no wider or no taller than one box, the sliding window cannot fit.
		// Every pixel is then compared strictly with the whole image's integer average, with no
		// 95% factor.
		if (width <= doubleBorder || height <= doubleBorder)
		{
			// just use the image average
			int sum = 0;
			for (int row = 0; row < height; row++)
			{
				image.getRowIntensities(row, incoming);
				for (int col = 0; col < width; col++)
				{
					sum += incoming[col];
				}
			}
			int avg = sum / (width * height);
			for (int row = 0; row < height; row++)
			{
				image.getRowIntensities(row, incoming);
				for (int col = 0; col < width; col++)
				{
					if (incoming[col] < avg)
						result[row][col] = 1;
					else
						result[row][col] = 0;
				}
			}
			return result;
		}
		// First pass: accumulator[row][col] holds the sum of the 2n+1 pixels centred on col. The
		// first n columns and the last columns reuse the nearest full window, so edge pixels are
		// judged against a box shifted inward rather than a truncated one.
		for (int row = 0; row < height; row++)
		{
			image.getRowIntensities(row, incoming);
			int sum = 0;
			for (int col = 0; col < neighborhoodSize * 2 + 1; col++)
			{
				sum += incoming[col];
			}
			for (int col = 0; col < neighborhoodSize; col++)
			{
				accumulator[row][col] = sum;
			}
			int right = width - neighborhoodSize - 1;
			int j = 0;
			int k = neighborhoodSize * 2 + 1;
			// Each column's sum is stored before the window slides: the window drops
			// incoming[col-n] and adds incoming[col+n+1], ready for col+1. k reaches width-1 on
			// the last step.
			for (int col = neighborhoodSize; col < right; col++)
			{
				accumulator[row][col] = sum;
				sum -= incoming[j++];
				sum += incoming[k++];
			}
			for (int col = right; col < width; col++)
			{
				accumulator[row][col] = sum;
			}
		}
		// Second pass: rowAverages[col] is a vertical running sum of accumulator rows, so it holds
		// the full box sum and is never divided. It is seeded with rows 0 to 2n, which serve the
		// top n rows.
		int rowAverages[] = new int[width];
		int kernelArea = doubleBorder * doubleBorder;
		for (int row = 0; row < doubleBorder; row++)
		{
			for (int col = 0; col < width; col++)
			{
				rowAverages[col] += accumulator[row][col];
			}
		}

		for (int row = 0; row < neighborhoodSize; row++)
		{
			image.getRowIntensities(row, incoming);
			for (int col = 0; col < width; col++)
			{
				// Multiplying the pixel by the box area avoids a division. With n=1 (area 9) and a
				// box sum of 900, a pixel of 90 gives 810 < 855 and is marked; a pixel of 96 gives
				// 864 and is not.
				if (incoming[col] * kernelArea < (rowAverages[col] * 19) / 20)
				{
					result[row][col] = 1;
				}
			}
		}
		int j = 0;
		int k = neighborhoodSize * 2 + 1;
		int right = height - neighborhoodSize - 1;
		for (int row = neighborhoodSize; row < right; row++)
		{
			image.getRowIntensities(row, incoming);
			for (int col = 0; col < width; col++)
			{
				// The pixel is tested against the current window before the window slides one row
				// down; j trails the row by n and k leads it by n+1.
				if (incoming[col] * kernelArea < (rowAverages[col] * 19) / 20)
				{
					result[row][col] = 1;
				}
				rowAverages[col] -= accumulator[j][col];
				rowAverages[col] += accumulator[k][col];
			}
			j++;
			k++;
		}
		// The last rows reuse the final window, which covers rows height-2n-1 to height-1.
		for (int row = right; row < height; row++)
		{
			image.getRowIntensities(row, incoming);
			for (int col = 0; col < width; col++)
			{
				if (incoming[col] * kernelArea < (rowAverages[col] * 19) / 20)
				{
					result[row][col] = 1;
				}
			}
		}
		return result;
	}

	/**
	 * Fills the curSize by curSize block of img for grid cell (x, y) with one colour, so img must
	 * be curSize times the grid size in each dimension.
	 */
	private void paintBlock(int x, int y, int color, BufferedImage img, int curSize)
	{
		for (int k = 0; k < curSize; k++)
			for (int m = 0; m < curSize; m++)
				img.setRGB(x * curSize + m, y * curSize + k, color);
	}
	/**
	 * Picks the block colour by comparing luma with average: black below 95%, white above 105%,
	 * blue below the average, and red at or above it.
	 */
	private void paintShade(int x, int y, int luma, int average, BufferedImage img, int curSize)
	{
		int color;
		if (luma < (average * 19) / 20)
			color = 0x000000; // black
		else if (luma > (average * 21) / 20)
			color = 0xFFFFFF; // white
		else if (luma < average)
			color = 0x0000FF; // blue
		else if  (luma >= average)
			color = 0xFF0000; // red
		else
			color = 0x00FF00; // green
		for (int k = 0; k < curSize; k++)
			for (int m = 0; m < curSize; m++)
				img.setRGB(x * curSize + m, y * curSize + k, color);
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getIntensity(int x, int y)
	{
		if (x < 0 || y < 0 || x >= width || y >= height)
			return 255;
		if (mask[y][x] != 0)
			return 0;
		else
			return 255;
	}

	/**
	 * pixels must hold at least width entries, and it receives only 0 or 255.
	 */
	public void getRowIntensities(int row, int[] pixels)
	{
		for (int col = 0; col < width; col++)
			pixels[col] = getIntensity(col, row);
	}

	public void getColumnIntensities(int column, int[] pixels)
	{
		for (int row = 0; row < height; row++)
			pixels[row] = getIntensity(column, row);
	}
}
