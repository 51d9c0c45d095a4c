/*
 * Checks conversions between decimal degrees and NMEA or DMS text, the sentence checksum, and
 * NmeaParser.parseRMC on one fixed RMC sentence, including the inputs for which it returns null.
 */
package jp.raltedex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class NmeaTest {
	private static final String RMC = "$GPRMC,123519.50,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W,A";

	@Test
	public void degreesToNmeaTextAndBack() throws Exception {
		// 35.1 degrees is 35 degrees plus 0.1*60 = 6 minutes, written 3506 with the hemisphere
		// after a comma; a negative longitude gives W.
		assertEquals("3506.0000,N", NmeaTool.latToDm(35.1, 4));
		assertEquals("13946.02,W", NmeaTool.lonToDm(-139.76712, 2));
		assertEquals("350600.00", GeoTool.degToDMS(35.1, 2));
		assertEquals("-353000", GeoTool.degToDMS(-35.5, 0));
		// 3530.5 is 35 degrees 30.5 minutes, which is 35 + 30.5/60 = 35.508333.
		assertEquals(35.508333f, NmeaTool.dmToDeg("3530.5"), 1e-5f);
		assertEquals("2C", NmeaTool.calcCheckSum(RMC));

		NmeaTool.RmcData rmc = new NmeaTool.NmeaParser().parseRMC(RMC);
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The time 123519.50 and the date 230394 combine into one UTC instant, with the .50 kept
		// as 500 ms.
		assertEquals("1994-03-23 12:35:19.500", utc.format(rmc.recmsec));
		// 4807.038 N is 48 + 7.038/60 = 48.1173.
		assertEquals(48.1173f, rmc.geo.lat, 1e-4f);
		assertEquals(11.516667f, rmc.geo.lon, 1e-4f);
	}

	@Test
	public void rmcNeedsAValidFixAndThirteenFields() {
		NmeaTool.NmeaParser parser = new NmeaTool.NmeaParser();
		// The sentence has 13 comma-separated fields. A V status, a sentence cut to 12 fields, or
		// a date that is not all digits each give null; S makes the latitude negative.
		assertNull(parser.parseRMC(RMC.replace(",A,", ",V,")));
		assertNull(parser.parseRMC(RMC.substring(0, RMC.lastIndexOf(','))));
		assertNull(parser.parseRMC(RMC.replace("230394", "2303xx")));
		assertEquals(-48.1173f, parser.parseRMC(RMC.replace(",N,", ",S,")).geo.lat, 1e-4f);
	}
}
