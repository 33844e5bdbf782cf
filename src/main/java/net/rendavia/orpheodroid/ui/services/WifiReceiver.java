/*
 * On every broadcast it receives, asks OrpheoApplication.isWifiConnected and rebroadcasts
 * BROADCAST_WIFI_CONNECT only when Wi-Fi is connected; other states send nothing.
 */
package net.rendavia.orpheodroid.ui.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.rendavia.orpheodroid.ui.OrpheoApplication;

/**
 * Changement d'etat du wifi : previent l'application quand le wifi est connecte.
 */
public class WifiReceiver extends BroadcastReceiver {
	public static final String BROADCAST_WIFI_CONNECT = "net.rendavia.orpheodroid.WIFI_CONNECT";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (OrpheoApplication.isWifiConnected(context)) {
			Log.e("DEBUG", "wifi connected");
			context.sendBroadcast(new Intent(BROADCAST_WIFI_CONNECT));
		}
	}
}
