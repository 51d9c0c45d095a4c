/*
 * Stand-in for the phone's start of the app's process: the device is set up (Phone) before the
 * app's own Application class, AppBean, starts and reads it. Named in robolectric.properties.
 */
package phone;

import jp.raltedex.pp09.client.AppBean;

public class PhoneApp extends AppBean {
	@Override
	public void onCreate() {
		Phone.current = new Phone(this);
		super.onCreate();
	}
}
