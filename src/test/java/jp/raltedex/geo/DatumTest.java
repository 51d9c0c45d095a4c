/*
 * Checks that DatumJGD2000 with zone 9, and DatumUTM with the zone that calcZone picks, project
 * one fixed latitude and longitude to expected x and y. It also checks that both constructors
 * throw IllegalArgumentException for zones outside their range.
 */
package jp.raltedex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class DatumTest {
	private static final double TOKYO_LAT = 35.681236;
	private static final double TOKYO_LON = 139.767125;

	@Test
	public void tokyoStationInPlaneZone9AndUtm54() {
		PointF p = new PointF();
		new DatumJGD2000(9).toXY(p, TOKYO_LAT, TOKYO_LON);
		assertEquals(-35363.24, p.x, 0.05);
		assertEquals(-5992.92, p.y, 0.05);

		int zone = DatumUTM.calcZone(TOKYO_LON);
		assertEquals(54, zone);
		new DatumUTM(zone).toXY(p, TOKYO_LAT, TOKYO_LON);
		// x gets a tolerance ten times wider than y because its value runs into the millions.
		assertEquals(3949293.98, p.x, 0.5);
		assertEquals(388435.69, p.y, 0.05);
	}

	@Test
	public void zonesOutsideTheirRangeAreRefused() {
		// calcZone gives 1 at both -180 and 180, so the 180 meridian wraps to the first zone.
		assertEquals(1, DatumUTM.calcZone(-180));
		assertEquals(1, DatumUTM.calcZone(180));
		for (int zone : new int[] { 0, 20 }) {
			try {
				new DatumJGD2000(zone);
				fail("plane zone " + zone);
			} catch (IllegalArgumentException expected) {
			}
		}
		for (int zone : new int[] { 0, 61 }) {
			try {
				new DatumUTM(zone);
				fail("UTM zone " + zone);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
