/*
 * Makes the battery read as plugged into AC at start, unless a test already supplied a battery
 * state.
 */
package net.rendavia.orpheodroid;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * The application on the test device (robolectric.properties): a charging battery, the sticky
 * ACTION_BATTERY_CHANGED that Robolectric lacks, unless a test gave one before OrpheoApplication
 * starts.
 */
public class ChargingApplication extends OrpheoApplication {
	@Override
	public void onCreate() {
		// registerReceiver with a null receiver returns the current sticky Intent, or null when
		// none was sent, so an unplugged sticky one sent by a test is kept.
		if (registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) == null) {
			Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
			battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
			sendStickyBroadcast(battery);
		}
		super.onCreate();
	}
}
