/*
 * Exercises the small 2D geometry types: whether segments cross and where, vector norm,
 * normalising and cross product, and the ratio at which a point projects onto a LinkF. It also
 * covers the point at a given ratio, circle containment and GeoTool.calcNorm. Each test builds its
 * values by hand and compares them with numbers worked out from the coordinates.
 */
package jp.raltedex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class GeometryTest {
	@Test
	public void crossingSegmentsCrossInEitherOrder() {
		Line2DF a = new Line2DF(0, 0, 2, 2);
		Line2DF b = new Line2DF(0, 2, 2, 0);
		assertTrue(a.isCross(b));
		assertTrue(b.isCross(a));
		// The diagonals of the square (0,0)-(2,2) meet at (1,1), whichever segment is given first.
		PointF ab = Line2DF.getCrossPoint(a, b);
		PointF ba = Line2DF.getCrossPoint(b, a);
		assertEquals(1f, ab.x, 1e-6f);
		assertEquals(1f, ab.y, 1e-6f);
		assertEquals(1f, ba.x, 1e-6f);
		assertEquals(1f, ba.y, 1e-6f);
	}

	@Test
	public void parallelApartAndSameSegmentsDoNotCross() {
		Line2DF a = new Line2DF(0, 0, 2, 2);
		assertFalse(a.isCross(new Line2DF(0, 1, 2, 3)));
		// This segment lies on x+y=3, which meets a's line at (1.5,1.5), outside the segment
		// itself, so there is no crossing and getCrossPoint returns null.
		assertFalse(a.isCross(new Line2DF(3, 0, 5, -2)));
		// A segment compared with itself does not count as crossing.
		assertFalse(a.isCross(a));
		assertNull(Line2DF.getCrossPoint(a, new Line2DF(3, 0, 5, -2)));
		// Touching only at the shared end point (2,2) counts as a crossing.
		assertTrue(a.isCross(new Line2DF(2, 2, 3, 0)));
	}

	@Test
	public void vectorsLinksAndCircles() {
		Vec2D v = new Vec2D(3, 4);
		assertEquals(5f, v.getNorm(), 1e-5f);
		Vec2D unit = Vec2D.getNormalize(v);
		assertEquals(0.6f, unit.x, 1e-5f);
		// getNormalize gives a separate vector and leaves v at (3,4).
		assertEquals(3f, v.x, 0f);
		// The cross product is 1*(-4) - 2*3 = -10.
		assertEquals(-10f, Vec2D.getCross(new Vec2D(1, 2), new Vec2D(3, -4)), 1e-6f);
		Vec2D zero = new Vec2D(0, 0);
		// Normalising a zero vector leaves it at zero rather than producing NaN.
		zero.normalize();
		assertEquals(0f, zero.x, 0f);

		PointF s = new PointF(0, 0);
		PointF e = new PointF(2, 0);
		LinkF link = new LinkF(s, e);
		// Point (3,1) projects to x=3 on the link from (0,0) to (2,0), a ratio of 3/2 = 1.5;
		// getPosOnLink returns the end PointF objects themselves for ratios past either end.
		assertEquals(1.5, link.calcPerpendicularRatio(new PointF(3, 1)), 1e-9);
		assertSame(e, link.getPosOnLink(1.5));
		assertSame(s, link.getPosOnLink(-0.5));
		assertEquals(0.5f, link.getPosOnLink(0.25).x, 1e-6f);

		CircleF c = new CircleF(1, 1, 2);
		// (3,1) lies exactly on the radius-2 circle and counts as inside, while (2.5,2.5) is
		// sqrt(4.5), about 2.12, from the centre.
		assertTrue(c.contains(3, 1));
		assertFalse(c.contains(2.5f, 2.5f));
		assertEquals(5f, GeoTool.calcNorm(-3, 4), 1e-5f);
	}
}
