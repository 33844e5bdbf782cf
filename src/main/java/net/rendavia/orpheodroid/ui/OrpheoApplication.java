/*
 * Holds application-wide state and runs one-time device setup when the process starts. onCreate
 * reads the plug state from the sticky battery broadcast and picks speaker or headphone output
 * from a saved preference or a resource default. It then applies the configured screen timeout,
 * schedules the daily auto-update alarm, switches Wi-Fi by plug state and starts the UDP service,
 * each step driven by a site resource flag. The loading activities store the site conf and site
 * here for getConf and getSite, and toggleSpeakerHeadphone persists the speaker choice so the next
 * start restores it.
 */
package net.rendavia.orpheodroid.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.ui.player.PlayerIntentFactory;
import net.rendavia.orpheodroid.ui.services.AlarmAutoUpdateReceiver;
import net.rendavia.orpheodroid.ui.services.UDPServerService;

/**
 * Classe "globale" (instanciée une fois pour toute) à toute l'application.
 */
public class OrpheoApplication extends Application {
	/**
	 * Built in onCreate; getPlayerIntentFactory rebuilds it if it is still null.
	 */
	private PlayerIntentFactory mPlayerIntentFactory = null;
	private SiteConf mConf;
	private Site mSite;
	/**
	 * true means speaker output with the audio mode set to in-call; false means normal mode with
	 * headphone output.
	 */
	private boolean speakerEnable = true;
	/**
	 * Filled by resetEnigme with one "?" per entry of the SiteGameEnigme array.
	 */
	public static String[] enigme;
	private boolean onlyOneLanguage = false;
	/**
	 * Starts true and is overwritten in onCreate from the battery broadcast; setPluggedPower can
	 * change it later.
	 */
	public static boolean isPluggedPower = true;
	public static int lastPoiCodePlayed = 1;
	public static int indexRouteSelected = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		// Are we charging / charged?
		Intent intent = this.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		// Passing a null receiver only returns the last sticky battery broadcast. EXTRA_PLUGGED
		// defaults to -1 when absent, and only USB or AC counts as plugged, so any other source
		// leaves isPluggedPower false.
		int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
		boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

		// Variable globale qui defini si l'appareil est branche sur l'alim
		// secteur
		if (usbCharge || acCharge) {
			Log.e("DEBUG", "device plugged to power");
			isPluggedPower = true;
		} else {
			Log.e("DEBUG", "device not plugged to power");
			isPluggedPower = false;
		}

		mPlayerIntentFactory = new PlayerIntentFactory(this);

		SharedPreferences preferences;

		preferences = getSharedPreferences("net.rendavia.orpheodroid",
				MODE_PRIVATE);
		// A saved Speaker preference, written by toggleSpeakerHeadphone, wins over the
		// SiteForceUseSpeaker default, which is used only while no preference has been saved yet.
		if (preferences.contains("Speaker")) {
			if (preferences.getBoolean("Speaker", false) == true) {
				speakerEnable = true;

				AudioManager audiomanager;
				audiomanager = (AudioManager) (getSystemService(Context.AUDIO_SERVICE));
				audiomanager.setMode(AudioManager.MODE_IN_CALL);
				audiomanager.setSpeakerphoneOn(true);
			} else {
				speakerEnable = false;
			}
		} else {
			if (getResources().getBoolean(R.bool.SiteForceUseSpeaker) == true) {
				speakerEnable = true;
				AudioManager audiomanager;
				audiomanager = (AudioManager) (getSystemService(Context.AUDIO_SERVICE));
				audiomanager.setMode(AudioManager.MODE_IN_CALL);
				audiomanager.setSpeakerphoneOn(true);
			} else {
				speakerEnable = false;
			}
		}

		// Only the listed values, in milliseconds, are written to the system screen timeout; any
		// other resource value leaves the device setting as it is. For example, 60000 sets a
		// one-minute timeout.
		if (getResources().getInteger(R.integer.SiteScreenTimeOut) == 15000) {
			Settings.System.putInt( getContentResolver(),
		        Settings.System.SCREEN_OFF_TIMEOUT, 15000 );
		}
		if (getResources().getInteger(R.integer.SiteScreenTimeOut) == 30000) {
			Settings.System.putInt( getContentResolver(),
		        Settings.System.SCREEN_OFF_TIMEOUT, 30000 );
		}
		if (getResources().getInteger(R.integer.SiteScreenTimeOut) == 60000) {
			Settings.System.putInt( getContentResolver(),
		        Settings.System.SCREEN_OFF_TIMEOUT, 60000 );
		}
		if (getResources().getInteger(R.integer.SiteScreenTimeOut) == 120000) {
			Settings.System.putInt( getContentResolver(),
		        Settings.System.SCREEN_OFF_TIMEOUT, 120000 );
		}
		if (getResources().getInteger(R.integer.SiteScreenTimeOut) == 600000) {
			Settings.System.putInt( getContentResolver(),
		        Settings.System.SCREEN_OFF_TIMEOUT, 600000 );
		}
		if (getResources().getInteger(R.integer.SiteScreenTimeOut) == 1800000) {
			Settings.System.putInt( getContentResolver(),
		        Settings.System.SCREEN_OFF_TIMEOUT, 1800000 );
		}
		if (getResources().getInteger(R.integer.SiteScreenTimeOut) == -1) {
			Settings.System.putInt( getContentResolver(),
		        Settings.System.SCREEN_OFF_TIMEOUT, -1 );
		}

		// Si l'option update automatique est active , creation de l'alarm qui
		// va se
		// executer tous les jours a xx heures
		if (getResources().getBoolean(R.bool.SiteAutoUpdate)) {
			Log.e("DEBUG", "Auto Update alarm sheduled...");
			// Seconds and milliseconds stay as they are now. If the configured time has already
			// passed today, the first run moves to tomorrow. For example, at 14:30 with hour 3 and
			// minute 0, the first run is tomorrow at 03:00, then once a day.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY,
					getResources().getInteger(R.integer.SiteAutoUpdateHour));
			calendar.set(Calendar.MINUTE,
					getResources().getInteger(R.integer.SiteAutoUpdateMinutes));
			if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}

			// Request code 0 with FLAG_CANCEL_CURRENT cancels the pending intent from any earlier
			// start, so each launch replaces the daily alarm rather than adding another.
			Intent alarmIntent = new Intent(this, AlarmAutoUpdateReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
					alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.setRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
					pendingIntent);

		}
		// Enable Wifi , si l'appareil est branche au secteur, si l'option est
		// active
		Log.e("DEBUG", "isPluggedPower " + isPluggedPower);
		Log.e("DEBUG","enable wifi ? " + getResources().getBoolean(R.bool.SiteAutoWifiConnnectWhenPluggedPower));
		// Wi-Fi is turned on when the device is plugged in and the connect flag is set, and turned
		// off when it is unplugged and the disconnect flag is set. In every other case it is left
		// alone.
		if (isPluggedPower
				&& getResources().getBoolean(
						R.bool.SiteAutoWifiConnnectWhenPluggedPower)) {
			Log.e("DEBUG", "enable wifi");
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(true);
		}  else  if (isPluggedPower == false && getResources().getBoolean(R.bool.SiteAutoWifiDisconnnectWhenUnpluggedPower)) {
			Log.e("DEBUG", "disable wifi"); WifiManager wifi = (WifiManager)
			  getSystemService(Context.WIFI_SERVICE); wifi.setWifiEnabled(false);
		}

		// Demarrage du service UDP ici
		if (getResources().getBoolean(R.bool.SiteUseUDPServerClient)) {
			Log.e("DEBUG", "START UDP SERVICE");
			Intent serviceIntent = new Intent(this, UDPServerService.class);
			startService(serviceIntent);
		}

		// Runs last, so the puzzle answers start as "?" on each process start.
		resetEnigme();
	}

	/**
	 * Uses the resource array only for its length, replacing every entry with "?"; the result is
	 * kept in the static enigme field shared by all screens.
	 */
	public void resetEnigme() {
		enigme = getResources().getStringArray(R.array.SiteGameEnigme);
		for (int i = 0; i < enigme.length; i++) {
			enigme[i] = "?";
		}
	}

	public void setOnlyOnelanguage(boolean val) {
		onlyOneLanguage = val;
	}

	public boolean hasOnlyOneLanguage() {
		return onlyOneLanguage;
	}

	public void setConf(SiteConf conf) {
		mConf = conf;
	}

	public void setSite(Site site) {
		mSite = site;
	}

	public SiteConf getConf() {
		return mConf;
	}

	public Site getSite() {
		return mSite;
	}

	public void setPluggedPower(boolean isPlugged) {
		isPluggedPower = isPlugged;
	}

	public boolean isPluggedPower() {
		return isPluggedPower;
	}

	/**
	 * Flips between speaker and headphones, shows a toast, sets the audio mode to match, and saves
	 * the new choice under Speaker so onCreate restores it on the next start. commit writes the
	 * preference synchronously.
	 */
	public void toggleSpeakerHeadphone() {

		SharedPreferences preferences;
		if (speakerEnable == true) {
			speakerEnable = false;
			Toast.makeText(getApplicationContext(), "Headphones output",
					Toast.LENGTH_SHORT).show();

			AudioManager audiomanager;
			audiomanager = (AudioManager) (getSystemService(Context.AUDIO_SERVICE));
			audiomanager.setMode(AudioManager.MODE_NORMAL);
			audiomanager.setSpeakerphoneOn(false);
		} else {
			speakerEnable = true;
			Toast.makeText(getApplicationContext(), "Speaker output",
					Toast.LENGTH_SHORT).show();
			AudioManager audiomanager;
			audiomanager = (AudioManager) (getSystemService(Context.AUDIO_SERVICE));
			audiomanager.setMode(AudioManager.MODE_IN_CALL);
			audiomanager.setSpeakerphoneOn(true);
		}
		preferences = getSharedPreferences("net.rendavia.orpheodroid",
				MODE_PRIVATE);
		SharedPreferences.Editor prefsPrivateEditor = preferences.edit();
		prefsPrivateEditor.putBoolean("Speaker", speakerEnable);
		prefsPrivateEditor.commit();
	}

	/**
	 * Forces a collection, logs heap use, then collects again. Allocated is total heap minus free
	 * heap, and free is the maximum heap minus allocated. With 20 MB total, 5 MB free and 64 MB
	 * max, it logs 15 Mb allocated and 49 Mb free; integer division truncates each figure.
	 */
	public void memoryInfos(Context context) {

		// Release unusued objects from current memory
		System.gc();
		System.runFinalization();
		String message = "";

		// Calculate allocated memory
		long allocatedMem = Runtime.getRuntime().totalMemory()
				- Runtime.getRuntime().freeMemory();
		long maxMem = Runtime.getRuntime().maxMemory();
		long freeMem = Runtime.getRuntime().maxMemory() - allocatedMem;

		// Display memory info in the log

		message += " - Allocated Memory = " + allocatedMem / (1024 * 1024)
				+ " Mb / " + (maxMem) / (1024 * 1024) + " Mb " + "("
				+ allocatedMem / (1024) + " Kb / " + (maxMem) / (1024) + " Kb)";
		message += " - free mem = " + (freeMem) / (1024 * 1024) + " Mb";

		Log.e("memoryInfos", message);

		System.gc();
		System.runFinalization();
	}

	/**
	 * Falls back to building the factory when onCreate has not set it.
	 */
	public PlayerIntentFactory getPlayerIntentFactory() {
		if (mPlayerIntentFactory == null) {
			mPlayerIntentFactory = new PlayerIntentFactory(this);
		}
		return mPlayerIntentFactory;
	}

	/**
	 * Returns false when there is no connectivity service or no Wi-Fi network info; otherwise it
	 * returns whether Wi-Fi is connected.
	 */
	static public boolean isWifiConnected(Context context) {
		NetworkInfo wifi = null;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {
			wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		return (wifi == null ? false : wifi.isConnected());
	}

}
