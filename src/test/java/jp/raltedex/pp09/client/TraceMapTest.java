/*
 * Drives the trace map end to end. The phone walks with a destination set until TrackService has
 * stored at least four rows, then the map button opens the map, which the tests render into a
 * bitmap and check pixel by pixel. The first test expects the stored track under its nodes and
 * segment midpoints, the compass colour at the average location, a centre that follows the phone
 * until a drag, and re-centring from the position and destination buttons. The second picks rows
 * on the settings screen and expects the map to repaint differently.
 */
package jp.raltedex.pp09.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.raltedex.map.PolygonMapView;
import jp.raltedex.pp09.client.beans.TrackData;
import jp.raltedex.sys.CancellableTimerTask;
import phone.Phone;
import phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class TraceMapTest {
	/**
	 * The ARGB value the test expects under every drawn part of the track, compared with
	 * Bitmap.getPixel results.
	 */
	private static final int TRACK = 0xFFA03820;
	/**
	 * Destination in microdegrees, the unit GeoPoint stores; the destination button must centre
	 * the map on exactly this point.
	 */
	private static final GeoPoint DEST = new GeoPoint(35003784, 135769302);

	/** Moving on foot (a fix recorded every 2 s) with a destination, then on the trace map. */
	private static PolygonMapView walkToTheMap(Phone phone, String login, float accuracy) {
		phone.fixes(true, accuracy);
		Fixture.signedIn(login);
		final TrackService service = phone.service(TrackService.class);
		// The transport is looked up under the key "walk" and DEST goes in as the last argument,
		// so the destination button below has a point to show.
		service.setOperation((short) 1, service.getTransportMap().get("walk"), null, null, null, DEST);
		phone.walk(0.0004, 0.0004);
		// Waits until at least four rows are stored so the tests have several segments to check;
		// stored is called again on each poll.
		phone.until(() -> stored(service).size() >= 4, 20000);
		// Stops the walk before the map opens, so later fixes no longer move the phone away from
		// the stored track.
		phone.walk(0, 0);
		phone.click(R.id.main_btn_map);
		phone.run(2500);
		return (PolygonMapView) phone.view(R.id.tracemap_view);
	}

	private static LinkedList<TrackData> stored(TrackService service) {
		// Reads the stored rows, passing a timer task whose run does nothing and the fixed bounds
		// 0, 100, null, 0, 1000; both tests read through this one call so they see the same rows.
		return service.getTrackDataList(new CancellableTimerTask() {
			@Override
			public void run() {
			}
		}, 0, 100, null, 0, 1000);
	}

	/** The running threads of java.util.Timer; a post may start one. */
	private static long timerThreads() {
		// Threads started by java.util.Timer get default names of the form "Timer-n", so this
		// counts the timers alive at the moment of the call.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	private static int pixel(Bitmap bmp, GeoPoint geo, PolygonMapView map) {
		Point p = map.getProjection().toPixels(geo, null);
		return bmp.getPixel(p.x, p.y);
	}

	private static Bitmap draw(PolygonMapView map) {
		// ARGB_8888 at the map's own size, so every pixel read back is an exact 32-bit colour to
		// compare against constants.
		Bitmap bmp = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bmp));
		return bmp;
	}

	@Test
	public void theMapDrawsTheStoredTrackAndFollowsThePhone() {
		final Phone phone = Phone.get();
		final PolygonMapView map = walkToTheMap(phone, "mapper01", 8f);
		TrackService service = phone.service(TrackService.class);
		LinkedList<TrackData> track = stored(service);
		Bitmap bmp = draw(map);
		Point compass = map.getProjection().toPixels(service.getAvgLoc(), null);
		// For each pair of neighbouring rows, both the start node and the segment midpoint must be
		// painted with the track colour.
		for (int i = 0; i + 1 < track.size(); i++) {
			GeoPoint node = track.get(i).geo;
			GeoPoint next = track.get(i + 1).geo;
			// The midpoint averages the microdegree integers, so 35000000 and 35000400 give
			// 35000200; integer division drops any half.
			GeoPoint middle = new GeoPoint((node.getLatitudeE6() + next.getLatitudeE6()) / 2,
					(node.getLongitudeE6() + next.getLongitudeE6()) / 2);
			for (GeoPoint p : new GeoPoint[] { node, middle }) {
				Point px = map.getProjection().toPixels(p, null);
				// Points closer than 24 pixels to the compass are left unchecked, because the
				// compass colour is expected at that spot instead.
				if (Math.hypot(px.x - compass.x, px.y - compass.y) > 24) {
					assertEquals(TRACK, bmp.getPixel(px.x, px.y));
				}
			}
		}
		assertEquals(0xFF1040E0, bmp.getPixel(compass.x, compass.y));
		// GeoPoint.equals compares both microdegree integers, so the centre must equal the
		// service's average location exactly.
		assertEquals(service.getAvgLoc(), map.getMapCenter());
		long timers = timerThreads();
		phone.run(4000);
		// While the map runs for 4000, at most one new Timer thread may appear, so repeated
		// updates must not pile up timers.
		assertTrue(timerThreads() <= timers + 1);

		phone.drag(map, 160, 200, 80, 80);
		// Dragging must switch location follow off.
		assertFalse(map.isLocationFollow());
		GeoPoint dragged = map.getMapCenter();
		phone.run(1500);
		// After a further 1500 the centre is still where the drag left it, so location updates no
		// longer move the map.
		assertEquals(dragged, map.getMapCenter());
		phone.click(R.id.tracemap_btn_curpos);
		assertTrue(map.isLocationFollow());
		// The current-position button turns follow back on, and within 3000 the centre must catch
		// up with the average location.
		phone.until(() -> map.getMapCenter().equals(phone.service(TrackService.class).getAvgLoc()), 3000);

		phone.click(R.id.tracemap_btn_destpos);
		assertEquals(DEST, map.getMapCenter());

		// An image that does not decode leaves the map without a compass.
		map.setCompassImage(R.layout.tracemap);
		map.setAngle(45f);
		map.getController().setCenter(service.getAvgLoc());
		assertNotEquals(0xFF1040E0, pixel(draw(map), service.getAvgLoc(), map));
	}

	@Test
	public void settingsChangeWhatTheMapShows() {
		final Phone phone = Phone.get();
		// Same walk as the first test, but fixes come with an accuracy of 60 instead of 8, and
		// another login is used.
		final PolygonMapView map = walkToTheMap(phone, "mapper02", 60f);
		GeoPoint first = stored(phone.service(TrackService.class)).getFirst().geo;
		// Centring on the first stored row puts that point inside the drawn area before the
		// settings change.
		map.getController().setCenter(first);
		assertEquals(TRACK, pixel(draw(map), first, map));

		assertTrue(phone.menu(R.id.tracemap_menuitem_setting));
		// Rows 0, 1, 4 and then 0 again are picked on the settings screen in this order.
		phone.row(0);
		phone.row(1);
		phone.row(4);
		phone.row(0);
		phone.back();
		// Back from the settings must return to TraceMap, not to another screen.
		assertTrue(phone.activity() instanceof TraceMap);
		phone.run(1500);
		map.getController().setCenter(first);
		Bitmap bmp = draw(map);
		// 0xFF3B5B3B is the satellite colour of the MapView class shown here, so after the
		// settings the corner shows satellite mode and no track is painted over the first stored
		// point.
		assertEquals(0xFF3B5B3B, bmp.getPixel(2, 2));
		assertEquals(0xFF3B5B3B, pixel(bmp, first, map));
	}
}
