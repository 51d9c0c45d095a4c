/*
 * Exercises TrackService's post cycle against the fixture's SurveyServer. The first test checks
 * the configuration loaded at sign-in, lets location and accuracy rows gather, posts them and
 * expects the server to hold them while the local location count drops to zero. The second sets
 * one server-side refusal at a time, restoring each before the next, and expects its message as
 * status and toast, RegUserMenu for the user refusals and an outside intent for an app update. The
 * third holds the server's records lock so one post fails, then expects the next post to go
 * through.
 */
package jp.raltedex.pp09.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import jp.raltedex.sys.CancellableTimerTask;
import phone.Phone;
import phone.PhoneRunner;
import server.Survey;
import server.SurveyServer;

@RunWith(PhoneRunner.class)
public class TrackingTest {
	@Test
	public void postCycleSendsRowsDropsTheAcknowledgedAndTakesTheSurvey() {
		final Phone phone = Fixture.signedIn("tracker01");
		final TrackService service = phone.service(TrackService.class);
		// The first key of the transport map must be "walk", so the order of getTransportMap's
		// keys is checked, not just its content.
		assertEquals("walk", service.getTransportMap().keySet().iterator().next());
		assertTrue(service.getFacilityMap().containsKey("99999"));
		assertEquals(3, service.getCategoryMap().size());
		assertEquals("交通手段", service.getPPConfig().labelTransDep);
		assertTrue(Fixture.text(phone, R.id.main_txt_message).contains("調査へのご協力ありがとうございます"));

		phone.moveTo(35.0, 135.75);
		phone.until(() -> service.getLocCount() >= 2, 15000);
		assertTrue(service.getAccCount() > 0);
		// Fixes are turned off before posting, so no new row arrives while the test waits for the
		// location count to reach 0.
		phone.fixes(false, 8f);
		phone.run(200);
		service.requestPostData();
		phone.until(() -> service.getLocCount() == 0, 10000);
		// The first LOC record on the server for this login must contain the point set by moveTo,
		// " 35.0,135.75 ".
		assertTrue(Fixture.records("LOC", "tracker01").get(0).contains(" 35.0,135.75 "));
		assertFalse(Fixture.records("ACC", "tracker01").isEmpty());
		// Rows the server acknowledged leave the location count, yet getTrackDataList must still
		// return stored track data afterwards.
		assertFalse(service.getTrackDataList(new CancellableTimerTask() {
			@Override
			public void run() {
			}
		}, 0, 10, null, 0, 100).isEmpty());
	}

	@Test
	public void eachRefusalStopsRecordingWithItsMessage() {
		final Phone phone = Fixture.signedIn("tracker02");
		final TrackService service = phone.service(TrackService.class);
		SurveyServer server = Fixture.server();
		Survey survey = server.survey;
		// The finally block puts the survey and minAppVersion back even when an assertion fails
		// partway.
		try {
			server.survey = null;
			refused(phone, R.string.trackservice_postres_err_nosurvey);

			server.survey = survey;
			long end = survey.endMsec;
			// An end one second in the past makes the survey term invalid; the old end is restored
			// at once, so each later refusal has a single cause.
			survey.endMsec = System.currentTimeMillis() - 1000;
			refused(phone, R.string.trackservice_postres_err_invalidterm);
			survey.endMsec = end;

			// The server now holds a different device for this login; after the refusal the app
			// must show RegUserMenu, and back leaves it.
			server.users.get("tracker02").deviceId = "another phone";
			refused(phone, R.string.trackservice_postres_err_invaliduser);
			assertTrue(phone.activity() instanceof RegUserMenu);
			phone.back();

			server.users.remove("tracker02");
			refused(phone, R.string.trackservice_postres_err_nouser);
			assertTrue(phone.activity() instanceof RegUserMenu);
			phone.back();

			// The account is set up again, so the next refusal can only come from the required app
			// version of 99.
			Fixture.account("tracker02");
			survey.minAppVersion = 99;
			refused(phone, R.string.trackservice_postres_err_appupdate);
			// The last intent sent outside the app must carry the update address.
			Intent update = phone.outside.get(phone.outside.size() - 1);
			assertEquals(Uri.parse("http://track-server.example/pp09/"), update.getData());
		} finally {
			server.survey = survey;
			survey.minAppVersion = 9;
		}
	}

	@Test
	public void aPostTheServerLeavesUnansweredFailsAndTheNextOneGoes() {
		final Phone phone = Fixture.signedIn("tracker03");
		final TrackService service = phone.service(TrackService.class);
		phone.until(() -> service.getLocCount() >= 1, 15000);
		final String failure = phone.app.getString(R.string.trackservice_postdata_failure);
		// The server takes the post, then waits for its records, which the test holds.
		synchronized (Fixture.server().records) {
			// The post is requested while the lock is held, so the failure toast must appear
			// within 30000 before the lock is released.
			service.requestPostData();
			phone.until(() -> ShadowToast.showedToast(failure), 30000);
		}
		phone.run(1000);
		// With the lock released, a fresh post must drain the location count to 0 within 10000.
		service.requestPostData();
		phone.until(() -> service.getLocCount() == 0, 10000);
	}

	private static void refused(final Phone phone, int message) {
		// Waits up to 10000 for the status to show the refusal text, then checks the same text was
		// shown as a toast at some point.
		final String text = phone.app.getString(message);
		phone.service(TrackService.class).requestPostData();
		phone.until(() -> text.equals(Fixture.status(phone)), 10000);
		assertTrue(ShadowToast.showedToast(text));
	}
}
