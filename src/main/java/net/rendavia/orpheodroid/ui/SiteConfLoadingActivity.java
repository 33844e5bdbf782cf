/*
 * First screen of the app: it loads the site configuration model and then opens either the UDP
 * screen or the download options screen. createModel, called through getModel during the base
 * onCreate, may first ask for device admin rights, and then waitAdmin holds back the hand-over
 * until onActivityResult sees acceptance. modelDidFinishLoad stores the conf on the application,
 * applies the configured brightness and crash handler, and calls startNextActivity unless admin is
 * pending. LOCK_SCREEN and SKIP_UDP_ACTIVITY come from the launching intent or the saved state;
 * the first is passed on and the second picks the next screen.
 */
package net.rendavia.orpheodroid.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;
import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.IModel;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.ui.download.NotificationHelper;
import net.rendavia.orpheodroid.ui.download.SiteDownloadOptionsActivity;
import net.rendavia.orpheodroid.ui.services.MyExceptionHandler;

/**
 * Charge la configuration du site (SiteConf) puis demarre l'activite suivante.
 * 
 * @see SiteConf
 */
public class SiteConfLoadingActivity extends LoadingFragment {
	private String registrationId;
	private boolean lockScreen = false;
	private ActivityManager activityManager;
	private ComponentName compName;

	private DevicePolicyManager deviceManager;

	private static final int RESULT_ENABLE = 1;
	private Context mContext;
	/**
	 * Set when the admin request starts; while it is true, modelDidFinishLoad does not start the
	 * next activity and onActivityResult does it instead.
	 */
	private boolean waitAdmin = false;
	/**
	 * When true, startNextActivity goes to the download options even if UDP is enabled; the home
	 * button in LoadingFragment sets it.
	 */
	private boolean skipUDPActivity = false;
	private NotificationHelper mNotificationHelper;

	@Override
	protected IModel createModel() {

		if (getResources()
				.getBoolean(R.bool.SiteDeviceAdminAutoTurnOffScreen)) {

			deviceManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

			compName = new ComponentName(this, MyAdmin.class);

			// A remove_admin file in the app's external files directory reverses the check: admin
			// rights are removed if held, and no request is made.
			File removeAdmin = new File(getExternalFilesDir(null)
					+ "/remove_admin");

			if (removeAdmin.exists()) {
				Log.e("DEBUG", "remove admin requested by file");
				if (deviceManager.isAdminActive(compName)) {
					// DO SOMETHING: Now that I have been activated as an Admin
					// , I am going to remove myself
					Log.e("DEBUG", "remove admin ....");
					deviceManager.removeActiveAdmin(compName);

				} else {
					Log.e("DEBUG", "device is not in admin mode");
				}
			} else {
				// Without admin rights, the system admin screen opens and its answer comes back to
				// onActivityResult with code RESULT_ENABLE; meanwhile the model is still created
				// and returned below.
				if (deviceManager.isAdminActive(compName)) {
					Log.e("DEBUG", "device is already admin");
				} else {
					Log.e("DEBUG", "ADMIN NOT ENABLED");
					waitAdmin = true;
					Intent adminIntent = new Intent(
							DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
							compName);
					adminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
							"Accepter pour demarrer l'appli");
					startActivityForResult(adminIntent, RESULT_ENABLE);
				}
			}

		}

		Log.e("DEBUG", "createModel SiteConfLoadingActivity");
		SiteConf siteConf = new SiteConf(
				(OrpheoApplication) getApplicationContext());
		Log.e("DEBUG", "model SiteConfLoadingActivity created");
		return siteConf;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (getResources()
				.getBoolean(R.bool.SiteDeviceAdminAutoTurnOffScreen)) {
			Log.e("DEBUG", "onActivityResult ");
			Log.e("DEBUG", "requestCode " + requestCode);
			Log.e("DEBUG", "resultCode " + resultCode);

			switch (requestCode) {
			case RESULT_ENABLE:
				// Acceptance starts the next activity only if one is still waiting and the conf is
				// set on the application; before that, modelDidFinishLoad starts it. Refusal closes
				// this screen, so the app does not go past it without admin rights.
				if (resultCode == Activity.RESULT_OK) {
					Log.e("DeviceAdminSample", "Admin enabled!");
					if (waitAdmin) {
						waitAdmin = false;
						if (((OrpheoApplication) getApplicationContext()).getConf() == getModel())
							startNextActivity();
					}

				} else {
					Log.e("DeviceAdminSample", "Admin enable FAILED!");
					finish();
				}
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e("DEBUG", "onCreate siteConfLoadingActivity");
		mContext = this;

		// check id hockeyApp

		String hockeyAppID = getResources().getString(R.string.HockeyAppID);

		// Crash and update reporting is registered only when the ID is set, not empty and not the
		// text "null".
		if (hockeyAppID != null && !hockeyAppID.equals("")
				&& !hockeyAppID.equals("null")) {
			CrashManager.register(this, hockeyAppID);
			UpdateManager.register(this, hockeyAppID);
		}

		// With this flag set, a device whose model string differs from the one checked ends the
		// whole process at once.
		if (getResources().getBoolean(R.bool.SiteWorkOnlyForNeo)) {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			Log.e("DEBUG", "manufacturer " + manufacturer);
			Log.e("DEBUG", "model " + model);
			if (!model.equals("YP-GI1")) {
				Log.e("DEBUG", "ERROR : DEVICE IS NOT NEO 3 - EXIT");
				System.exit(0);
			}
		}

		// A fresh start reads the flags from the launching intent and a recreation reads them from
		// the saved state; a missing key gives false.
		if (savedInstanceState == null) {
			if (getIntent() != null && getIntent().getExtras() != null) {
				lockScreen = getIntent().getExtras().getBoolean("LOCK_SCREEN");

				skipUDPActivity = getIntent().getExtras().getBoolean(
						"SKIP_UDP_ACTIVITY");

			}
		} else {
			lockScreen = savedInstanceState.getBoolean("LOCK_SCREEN");
			skipUDPActivity = savedInstanceState
					.getBoolean("SKIP_UDP_ACTIVITY");
		}
	}

	/**
	 * Stores the conf on the application first, so that onActivityResult can later tell by
	 * identity that loading has finished.
	 */
	@Override
	public void modelDidFinishLoad() {
		Log.e("DEBUG", "modelDidFinishLoad siteConfLoadingActivity");
		// Enregistre la conf sur l'application!
		((OrpheoApplication) getApplicationContext())
				.setConf((SiteConf) getModel());

		// Force brightness

		if (getResources().getString(R.string.SiteBrightness)
				.equalsIgnoreCase("low")) {
			// setBrightness low
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, 1);
			// Both the system setting and the current window are set. low gives 1 for the system
			// and 0.0 for the window, medium gives 128 and 0.5, and high gives 255 and 1.0. The
			// match ignores case, and any other value changes nothing.
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = 0 / 255.0f;
			getWindow().setAttributes(lp);
		}
		if (getResources().getString(R.string.SiteBrightness)
				.equalsIgnoreCase("medium")) {
			// set brightness medium
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, 128);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = 0.5f;
			getWindow().setAttributes(lp);
		}

		if (getResources().getString(R.string.SiteBrightness)
				.equalsIgnoreCase("high")) {
			// setBrightness to 255
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, 255);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = 255 / 255.0f;
			getWindow().setAttributes(lp);
		}

		// Installs the restart-on-error handler for every thread that has no handler of its own.
		if (getResources().getBoolean(R.bool.SiteRestartAppOnError)) {
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
		}

		// With admin required, the next screen waits until onActivityResult reports acceptance;
		// otherwise it starts now.
		if (getResources().getBoolean(
				R.bool.SiteDeviceAdminAutoTurnOffScreen)) {
			if (!waitAdmin) {
				Log.e("DEBUG", "admin ok , startNextActivity");
				startNextActivity();
			} else
				Log.e("DEBUG", "wait admin");
		} else {
			startNextActivity();
		}
		Log.e("DEBUG", "end modelDidFinishLoad siteConfLoadingActivity");
	}

	private void startNextActivity() {
		// The UDP screen comes first only when UDP is enabled and the launch did not ask to skip
		// it.
		if (getResources().getBoolean(R.bool.SiteUseUDPServerClient) && !skipUDPActivity) {
			startUDPActivity();
		} else {
			startSiteDownloadOptionsActivity();
		}
	}

	private void startUDPActivity() {
		Log.e("DEBUG", "startUDPActivity");
		Intent intent = new Intent(mContext, UDPActivity.class);
		intent.putExtra("LOCK_SCREEN", lockScreen);
		startActivity(intent);
		// Pas d'animation de transition
		overridePendingTransition(0, 0);
		// Finishing removes this screen from the back stack, so Back does not return to it.
		this.finish();
	}

	private void startSiteDownloadOptionsActivity() {
		Log.e("DEBUG", "startSiteDownloadOptionsActivity");

		// Cas ou on demande plus les options de presence d'un multilangue ou
		// non
		Intent intent = new Intent(mContext,
				SiteDownloadOptionsActivity.class);

		// DisplayLabels is set to the opposite of SiteUseViewChooseLanguage.
		if (getResources().getBoolean(R.bool.SiteUseViewChooseLanguage))
			intent.putExtra("DisplayLabels", false);
		else
			intent.putExtra("DisplayLabels", true);
		intent.putExtra("LOCK_SCREEN", lockScreen);
		startActivity(intent);

		// Pas d'animation de transition
		overridePendingTransition(0, 0);
		this.finish();
	}

	/**
	 * Only logs the failure; this screen stays open with its wheel spinning and no next activity
	 * is started.
	 */
	@Override
	public void modelDidFailLoadWithError() {
		Log.e("DEBUG", "modelDidFailLoadWithError siteConfLoadingActivity");
	}

}
