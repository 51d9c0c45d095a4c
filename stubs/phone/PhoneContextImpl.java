/*
 * Stand-in for the phone's service manager, seen from the app's contexts: starting, binding,
 * unbinding and stopping a service goes to Phone, which runs the service as Android would.
 * Named in robolectric.properties.
 */
package phone;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class PhoneContextImpl extends ShadowContextImpl {
	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		ComponentName name = super.startService(service);
		Phone.current.startService(service);
		return name;
	}

	@Implementation
	@Override
	protected boolean stopService(Intent service) {
		super.stopService(service);
		return Phone.current.stopService(service);
	}

	@Implementation
	@Override
	protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
		return Phone.current.bindService(service, conn, flags);
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection conn) {
		Phone.current.unbindService(conn);
	}
}
