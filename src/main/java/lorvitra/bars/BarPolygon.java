/*
 * Polygon with tests for point containment, rectangle overlap and polygon overlap, plus an
 * equality that ignores which vertex the outline starts from. Each overlap test first rejects
 * shapes whose bounding boxes are disjoint, then probes corners or vertices with Polygon.contains.
 * overlapsPolygon reads vertices 0 and 2, so it needs at least three points.
 */
package lorvitra.bars;

import java.awt.Polygon;
import java.awt.Rectangle;

// Quadrilateral area with overlap tests

class BarPolygon extends Polygon {

	BarPolygon(int[] xCords, int[] yCords, int count) {
		super(xCords, yCords, count);
	}


	/**
	 * Coordinates are cast to int, dropping the fractional part, before the Polygon hit test.
	 */
	boolean containsPoint(BarPoint p) {
		return contains((int)p.x, (int)p.y);
	}


	/**
	 * True when the polygon's bounding box lies wholly inside r, or when a corner of r lies inside
	 * both that box and the polygon itself.
	 */
	boolean overlapsRectangle(Rectangle r) {
		Rectangle t = getBounds();
		if (!t.intersects(r)) {
			return false;
		} else if (t.intersection(r).equals(t)) {
			return true;   // Polygon bounds fully inside rectangle
		} else if (t.contains(r.x, r.y)  && contains(r.x, r.y)) {
			return true;
		} else if (t.contains(r.x + r.width, r.y)  && contains(r.x + r.width, r.y)) {
			return true;
		} else if (t.contains(r.x, r.y + r.height)  && contains(r.x, r.y + r.height)) {
			return true;
		} else if (t.contains(r.x + r.width, r.y + r.height)  &&
					  contains(r.x + r.width, r.y + r.height))
		{
			return true;
		} else {
			return false;
		}
	}


	boolean overlapsPolygon(BarPolygon p) {
		if (!getBounds().intersects(p.getBounds())) {
			return false;
		}

		for (int i = 0;  i < npoints;  i++) {
			if (p.contains(xpoints[i], ypoints[i])) return true;
		}
		for (int i = 0;  i < p.npoints;  i++) {
			if (contains(p.xpoints[i], p.ypoints[i])) return true;
		}
		// Midpoint of the diagonal from vertex 0 to vertex 2: catches overlaps, such as two
		// crossing shapes, where no vertex of either shape lies inside the other.
		if (p.contains((xpoints[0] + xpoints[2])/2, (ypoints[0] + ypoints[2])/2)) {
			return true;
		}
		if (contains((p.xpoints[0] + p.xpoints[2])/2,
						(p.ypoints[0] + p.ypoints[2])/2)) return true;
		return false;
	}


	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BarPolygon)) return false;
		BarPolygon p = (BarPolygon)o;

		if (!p.getBounds().equals(getBounds())) {
			return false;
		}
		if (p.npoints != npoints) {
			return false;
		}

		int i;
		// Finds where this polygon's first vertex occurs in p, with wraparound after that, so
		// (A,B,C,D) equals (C,D,A,B): i = 2, and this polygon's vertex 1 (B) is checked against
		// p's index 3.
		for (i = 0;  i < npoints;  i++) {
			if (p.xpoints[i] == xpoints[0]  &&  p.ypoints[i] == ypoints[0]) {
				break;
			}
		}
		if (i == npoints) {
			return false;
		}

		int j, k;
		for (j = 1;  j < npoints;  j++) {
			k = i + j;
			if (k >= npoints) k -= npoints;
			if (p.xpoints[k] != xpoints[j]  ||  p.ypoints[k] != ypoints[j]) {
				break;
			}
		}
		if (j == npoints) {
			return true;
		}

		for (j = npoints - 1;  j >= 0;  j--) {
			k = i + j;
			if (k >= npoints) k -= npoints;
			if (p.xpoints[k] != xpoints[j]  ||  p.ypoints[k] != ypoints[j]) {
				return false;
			}
		}
		return true;
	}


	@Override
	public int hashCode() {
		// A sum over all vertices, so cyclic shifts that equals matches hash alike.
		int h = 0;
		for (int i = 0;  i < npoints;  i++) {
			h += xpoints[i] * ypoints[i];
		}
		return h;
	}


	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		for (int i = 0;  i < npoints;  i++) {
			b.append("  (" + xpoints[i] + "," + ypoints[i] + ")");
		}
		return new String(b);
	}

}
