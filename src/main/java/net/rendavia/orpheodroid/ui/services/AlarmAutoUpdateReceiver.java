/*
 * Opens SiteDownloadDataActivity as a full update, with UPDATE true and PartialMode false.
 */
package net.rendavia.orpheodroid.ui.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.rendavia.orpheodroid.ui.download.SiteDownloadDataActivity;

/**
 * Alarme quotidienne (SiteAutoUpdate) : lance la mise a jour du site.
 */
public class AlarmAutoUpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("DEBUG", "onReceive AlarmAutoUpdateReceiver");
		Intent update = new Intent(context, SiteDownloadDataActivity.class);
		// A receiver's Context is not an Activity, so Android requires a new task to start one
		// from here.
		update.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		update.putExtra("UPDATE", true);
		update.putExtra("PartialMode", false);
		context.startActivity(update);
	}
}
