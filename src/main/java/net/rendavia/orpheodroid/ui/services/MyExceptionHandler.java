/*
 * Installed as a thread's uncaught exception handler; the held activity serves only as the Context
 * for the restart Intent.
 */
package net.rendavia.orpheodroid.ui.services;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;

/**
 * Sur une exception non traitee, relance l'application a SiteConfLoadingActivity et termine le
 * processus.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Activity mActivity;

	public MyExceptionHandler(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("DEBUG", "uncaught exception, restart app", ex);
		Intent intent = new Intent(mActivity, SiteConfLoadingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
		// The kill comes last, after the restart request has been handed to the system, so the app
		// comes back in a new process at SiteConfLoadingActivity.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
