/*
 * Keeps running sums of x, y, xy and x squared from added samples, then fits y = slope*x +
 * intercept by least squares.
 */
package lorvitra.bars;

/**
 * Performs a least squares linear regression on two dimensional points.
 *
 */
class LeastSquaresFit {

    private int count = 0;
    private double sumX = 0.0;
    private double sumY = 0.0;
    private double sumXY = 0.0;
    private double sumX2 = 0.0;
    
	void addSample(int xi, int yi) {
		double x = xi;
		double y = yi;
		sumX += x;
		sumY += y;
		sumXY += x * y;
		sumX2 += x * x;
		count += 1;
	}

	void addSample(double x, double y) {
		sumX += x;
		sumY += y;
		sumXY += x * y;
		sumX2 += x * x;
		count += 1;
	}
	
	void addSample(double x, double y, int multiplicity) {
		sumX += multiplicity * x;
		sumY += multiplicity * y;
		sumXY += multiplicity * x * y;
		sumX2 += multiplicity * x * x;
		count += multiplicity;
	}

	/**
	 * Example: (0,1),(1,3) gives (2*3-1*4)/(2*1-1) = 2; intercept (1*4-3*1)/1 = 1. Samples sharing
	 * one x make the denominator 0.
	 */
	double slope() {
		return ((double) count * sumXY - sumX * sumY)
		/ ((double) count * sumX2 - sumX * sumX);
	}

	double intercept() {
		return (sumX2 * sumY - sumXY * sumX)
		/ ((double) count * sumX2 - sumX * sumX);
	}
}
