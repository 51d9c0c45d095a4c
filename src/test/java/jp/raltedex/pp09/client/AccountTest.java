/*
 * Drives the account screens against the survey server: registering, logging in from another
 * device, resetting the password, and the errors raised by the form and by the server. form
 * presses a menu button and fills the registration form; a null second password marks the login
 * form, which has only the login and password fields. Each test waits for the survey name on the
 * main screen or for a toast, then checks the user record the server holds.
 */
package jp.raltedex.pp09.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import jp.raltedex.pp09.client.beans.PPUser;
import phone.Phone;
import phone.PhoneRunner;
import server.SurveyServer;

@RunWith(PhoneRunner.class)
public class AccountTest {
	private final Phone mPhone = Phone.get();
	/**
	 * The tests read and change this server's users map directly, both to set up accounts and to
	 * check what the app sent.
	 */
	private final SurveyServer mServer = Fixture.server();

	private void form(int button, String login, String pass1, String pass2, String question, String answer) {
		mPhone.click(button);
		mPhone.type(R.id.reguserform_edit_loginid, login);
		mPhone.type(R.id.reguserform_edit_passwd1, pass1);
		// Only registering and resetting fill in the second password, question and answer; login
		// passes null and skips them.
		if (pass2 != null) {
			mPhone.type(R.id.reguserform_edit_passwd2, pass2);
			mPhone.type(R.id.reguserform_edit_question, question);
			mPhone.type(R.id.reguserform_edit_answer, answer);
		}
		mPhone.click(R.id.reguserform_btn_regist);
	}

	private void toast(int message) {
		final String text = mPhone.app.getString(message);
		// A toast can follow a server reply, so this polls for up to ten seconds rather than
		// checking once.
		mPhone.until(() -> ShadowToast.showedToast(text), 10000);
	}

	@Test
	public void registeringOpensTheMainScreenWithTheSurvey() {
		mPhone.launch();
		form(R.id.regusermenu_btn_new, "newcomer01", "pass1", "pass1", "好きな駅", "京都");
		mPhone.until(() -> Fixture.SURVEY.equals(Fixture.text(mPhone, R.id.main_txt_surveyname)), 15000);
		SurveyServer.User u = mServer.users.get("newcomer01");
		// The server holds the hash that calcHashPassword gives for this login and password, along
		// with the phone's Android id.
		assertEquals(PPUser.calcHashPassword("newcomer01", "pass1"), u.hashPass);
		assertEquals(Phone.ANDROID_ID, u.deviceId);
	}

	@Test
	public void loggingInOnAnotherInstallThenResettingThePassword() {
		// The account starts bound to another device id, and logging in moves it to this phone.
		SurveyServer.User u = Fixture.serverUser("walker0001", "an older phone");
		mPhone.launch();
		form(R.id.regusermenu_btn_login, "walker0001", "secret", null, null, null);
		mPhone.until(() -> Fixture.SURVEY.equals(Fixture.text(mPhone, R.id.main_txt_surveyname)), 15000);
		assertEquals(Phone.ANDROID_ID, u.deviceId);

		mPhone.menu(R.id.main_menuitem_account);
		// Once an account is on the phone, the reset button is enabled and the form opens with the
		// login already filled in.
		assertTrue(mPhone.view(R.id.regusermenu_btn_reset).isEnabled());
		mPhone.click(R.id.regusermenu_btn_reset);
		assertEquals("walker0001", Fixture.text(mPhone, R.id.reguserform_edit_loginid));
		mPhone.type(R.id.reguserform_edit_question, "好きな駅");
		mPhone.type(R.id.reguserform_edit_answer, "京都");
		mPhone.type(R.id.reguserform_edit_passwd1, "new22");
		mPhone.type(R.id.reguserform_edit_passwd2, "new22");
		mPhone.click(R.id.reguserform_btn_regist);
		mPhone.until(() -> mPhone.activity() instanceof Main, 10000);
		assertEquals(PPUser.calcHashPassword("walker0001", "new22"), u.hashPass);
	}

	@Test
	public void formChecksShowTheirErrorAndSendNothing() {
		mPhone.launch();
		// The login id check refuses "short". Each form error shows as a toast, and nothing
		// reaches the server.
		form(R.id.regusermenu_btn_new, "short", "pass1", "pass1", "q", "a");
		toast(R.string.reguserform_err_loginid_invalid);
		mPhone.back();
		form(R.id.regusermenu_btn_new, "checker01", "pass1", "pass2", "q", "a");
		toast(R.string.reguserform_err_passwd2_invalid);
		mPhone.type(R.id.reguserform_edit_passwd2, "pass1");
		// An empty answer is refused even when the two passwords match; the form stays open and no
		// user is stored.
		mPhone.type(R.id.reguserform_edit_answer, "");
		mPhone.click(R.id.reguserform_btn_regist);
		toast(R.string.reguserform_err_answer_invalid);
		assertTrue(mPhone.activity() instanceof RegUserForm);
		assertFalse(mServer.users.containsKey("checker01"));
	}

	@Test
	public void serverRefusalsShowItsMessageAndTheFormStays() {
		// taken0001 exists with password secret and answer 京都. Registering it again fails, a wrong
		// password fails, and a reset that answers 大阪 fails.
		Fixture.serverUser("taken0001", "another phone");
		mPhone.launch();
		form(R.id.regusermenu_btn_new, "taken0001", "pass1", "pass1", "q", "a");
		toast(R.string.reguserform_res_loginid_unavailable);
		assertTrue(mPhone.activity() instanceof RegUserForm);
		mPhone.back();
		form(R.id.regusermenu_btn_login, "taken0001", "wrong", null, null, null);
		toast(R.string.reguserform_res_login_failure);
		mPhone.type(R.id.reguserform_edit_passwd1, "secret");
		mPhone.click(R.id.reguserform_btn_regist);
		mPhone.until(() -> mPhone.activity() instanceof Main, 10000);
		mPhone.menu(R.id.main_menuitem_account);
		form(R.id.regusermenu_btn_reset, "taken0001", "pass1", "pass1", "好きな駅", "大阪");
		toast(R.string.reguserform_res_reset_failure);
		assertTrue(mPhone.activity() instanceof RegUserForm);
	}
}
