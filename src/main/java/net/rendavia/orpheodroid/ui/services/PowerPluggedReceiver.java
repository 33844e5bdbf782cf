/*
 * Handles power connect and disconnect broadcasts by recording the plugged state on the
 * application object and, depending on boolean resources, switching Wi-Fi on or off. On connect it
 * can also restart SiteConfLoadingActivity after a one-second delay. Any other action is ignored.
 */
package net.rendavia.orpheodroid.ui.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;

/**
 * 
 * Receiver appele lors du branchement / debranchement de l'alimentation,<br/>
 * Applique OrpheoApplication.setPluggedPower<br/>
 * et selon les resources boolean active / desactive le wifi ou relance l'application<br/>
 * 
 *
 */
public class PowerPluggedReceiver extends BroadcastReceiver  {
	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.e("DEBUG","onReceive PowerPluggedReceiver "+intent.getAction());
		// The two action checks are separate ifs. An action matching neither does nothing.
		if(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
			//charge 
			((OrpheoApplication)context.getApplicationContext()).setPluggedPower(true);
			if(context.getResources().getBoolean(R.bool.SiteAutoWifiConnnectWhenPluggedPower) == true) {
				Log.e("DEBUG","enable wifi");
				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				wifiManager.setWifiEnabled(true);
			}
			// This is a separate resource from the Wi-Fi one, so restarting and enabling Wi-Fi can
			// be configured independently.
			if(context.getResources().getBoolean(R.bool.SiteRestartAppOnPluggedPower) == true) {
				/***   ACTION AU BRANCHEMENT DU POWER   ***/
				//relance la SiteConfLoadingActivity sur l'ecran principal
				new Handler().postDelayed(new Runnable() {
					// The Handler is bound to the looper of the thread running onReceive, so this
					// runs on that thread about 1000 ms after the broadcast.
					@Override
				    public void run() {
						Log.e("DEBUG","run postDelayed start SiteConfLoadingActivity");

						/* Create an Intent that will start the SiteConfLoadingActivity. */
						Intent mainIntent = new Intent(context,SiteConfLoadingActivity.class);
						// NEW_TASK is needed because this context need not be an Activity. With
						// CLEAR_TOP plus SINGLE_TOP, an existing instance is brought up and
						// receives the Intent instead of being recreated.
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mainIntent.putExtra("LOCK_SCREEN", true);
						context.startActivity(mainIntent);
				    }
				}, 1000);
			}
		}
		if(Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
			//decharge 
			((OrpheoApplication)context.getApplicationContext()).setPluggedPower(false);
			// Disconnect uses its own resource, so enabling Wi-Fi on connect does not imply
			// disabling it on disconnect.
			if(context.getResources().getBoolean(R.bool.SiteAutoWifiDisconnnectWhenUnpluggedPower) == true) {
				Log.e("DEBUG","disable wifi");
				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				wifiManager.setWifiEnabled(false);
			}
		}
	}
}
