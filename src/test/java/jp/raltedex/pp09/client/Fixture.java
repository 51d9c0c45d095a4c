package jp.raltedex.pp09.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;

import jp.raltedex.pp09.client.beans.PPUser;
import phone.Phone;
import server.SurveyServer;

/** What the app's tests share: the server, an account, and reading the screen. */
final class Fixture {
	static final String SURVEY = "京都まち歩き調査";

	static SurveyServer server() {
		try {
			return SurveyServer.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** An account that the server has, with password "secret" and answer "京都". */
	static SurveyServer.User serverUser(String login, String deviceId) {
		SurveyServer.User u = new SurveyServer.User();
		u.hashPass = PPUser.calcHashPassword(login, "secret");
		u.question = "好きな駅";
		u.answer = "京都";
		u.deviceId = deviceId;
		server().users.put(login, u);
		return u;
	}

	/** An account that the server has and the app has saved, as after registering. */
	static void account(String login) {
		SurveyServer.User u = serverUser(login, Phone.ANDROID_ID);
		PPUser user = new PPUser();
		user.loginId = login;
		user.hashPass = u.hashPass;
		SharedPreferences.Editor ed = ((AppBean) Phone.get().app).getOptionPreferences().edit();
		user.savePreference(ed);
		ed.commit();
	}

	/** The app started with an account, a second after its main screen shows the survey. */
	static Phone signedIn(String login) {
		account(login);
		final Phone phone = Phone.get();
		phone.launch();
		phone.until(() -> SURVEY.equals(text(phone, R.id.main_txt_surveyname)), 10000);
		phone.run(1000);
		return phone;
	}

	/** Whether an exception that nothing catches, on a thread of the app, reaches the system's handler. */
	static boolean crashReachesTheSystem(Phone phone) {
		final RuntimeException e = new IllegalStateException("uncaught");
		Thread t = new Thread(() -> {
			throw e;
		});
		t.start();
		try {
			t.join();
		} catch (InterruptedException ie) {
			throw new IllegalStateException(ie);
		}
		return phone.crashes.contains(e);
	}

	/** The text that a SimpleItemView shows. */
	static String item(Phone phone, int itemId) {
		return ((TextView) phone.view(itemId).findViewById(jp.raltedex.lib.R.id.simpleitem_txt_category)).getText().toString();
	}

	/** The text of a view in the topmost window, or null if there is no such view. */
	static String text(Phone phone, int id) {
		TextView v = (TextView) phone.view(id);
		return v == null ? null : v.getText().toString();
	}

	/** The text of the service's status bar notification. */
	static String status(Phone phone) {
		Notification n = Shadows.shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(0);
		return n == null ? null : String.valueOf(Shadows.shadowOf(n).getContentText());
	}

	/**
	 * Runs until the server has n records of a kind from this login, then a second more, in which
	 * the app takes the reply: a post asked for while another is under way waits for the next
	 * round, so the tests, like a user, do not rush on.
	 */
	static List<String> sent(Phone phone, final String kind, final String login, final int n) {
		phone.until(() -> records(kind, login).size() >= n, 10000);
		phone.run(1000);
		return records(kind, login);
	}

	/** The records the server received from this login, by kind (LOC, ACC, OPE, ENTRY). */
	static List<String> records(String kind, String login) {
		List<String> list = new ArrayList<String>();
		synchronized (server().records) {
			for (String r : server().records) {
				if (r.startsWith(kind + " " + login + " ")) {
					list.add(r);
				}
			}
		}
		return list;
	}
}
