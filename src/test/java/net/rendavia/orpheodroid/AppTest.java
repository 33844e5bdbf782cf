/*
 * Robolectric tests of start-up, screens, players, broadcasts and restarts, driven through Device.
 * Each test launches a screen, sends a broadcast, fires an alarm or calls the application, and
 * lets Device run for some milliseconds. It then checks the Intents in device.started,
 * Robolectric's shadow records, system settings, or the Wi-Fi and audio managers. All tests use
 * the one application Robolectric creates, and calling app.onCreate() again re-runs start-up
 * against changed state.
 */
package net.rendavia.orpheodroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Calendar;

import net.rendavia.orpheodroid.model.IModel;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.Poi.PoiType;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.ui.LoadingFragment;
import net.rendavia.orpheodroid.ui.ModelLoadingAsyncTask;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;
import net.rendavia.orpheodroid.ui.UDPActivity;
import net.rendavia.orpheodroid.ui.download.SiteDownloadDataActivity;
import net.rendavia.orpheodroid.ui.download.SiteDownloadOptionsActivity;
import net.rendavia.orpheodroid.ui.game.GameActivity;
import net.rendavia.orpheodroid.ui.html.HTMLActivity;
import net.rendavia.orpheodroid.ui.player.AudioPlayerActivity;
import net.rendavia.orpheodroid.ui.player.DiaporamaActivity;
import net.rendavia.orpheodroid.ui.player.MoviePlayerActivity;
import net.rendavia.orpheodroid.ui.player.PlayerIntentFactory;
import net.rendavia.orpheodroid.ui.player.TextPlayerActivity;
import net.rendavia.orpheodroid.ui.player.ar.MarkerActivity;
import net.rendavia.orpheodroid.ui.services.AlarmAutoUpdateReceiver;
import net.rendavia.orpheodroid.ui.services.MyExceptionHandler;
import net.rendavia.orpheodroid.ui.services.UDPServerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final OrpheoApplication app = (OrpheoApplication) RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final Device device = new Device();

	@After
	public void shutdown() {
		device.shutdown();
	}

	/**
	 * The 500 ms run gives posted main-thread work, and any activity the screen starts, time to
	 * happen before the caller asserts.
	 */
	private Activity launch(Intent intent) {
		Activity activity = device.start(intent);
		device.run(500);
		return activity;
	}

	/**
	 * Compares only the target class name; an Intent with no component throws NullPointerException
	 * here.
	 */
	private static void assertOpens(Class<?> activity, Intent intent) {
		assertEquals(activity.getName(), intent.getComponent().getClassName());
	}

	/**
	 * Checks what start-up leaves: a 60000 ms screen-off timeout, a daily repeating alarm at 03:00
	 * aimed at AlarmAutoUpdateReceiver, a started UDPServerService and enigme holding three "?".
	 */
	@Test
	public void startAppliesShippedSettings() throws Exception {
		assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		// The first trigger lies within the coming day: from 14:00 it is 13 hours ahead, from
		// 02:30 only 30 minutes.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
		assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		assertOpens(AlarmAutoUpdateReceiver.class, shadowOf(alarm.operation).getSavedIntent());
		assertOpens(UDPServerService.class, shadowOf(app).getNextStartedService());
		assertArrayEquals(new String[] { "?", "?", "?" }, OrpheoApplication.enigme);

		// Wi-Fi follows the plug state read at start: on while charging, off on battery.
		wifi.setWifiEnabled(false);
		app.onCreate();
		assertTrue(app.isPluggedPower());
		assertTrue(wifi.isWifiEnabled());
		// This sticky ACTION_BATTERY_CHANGED with EXTRA_PLUGGED 0 replaces the charging one, so
		// the next onCreate reads the device as unplugged.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		app.onCreate();
		assertFalse(app.isPluggedPower());
		assertFalse(wifi.isWifiEnabled());
	}

	/**
	 * Toggling routes sound to the speaker in call mode; the choice must survive a restart, and a
	 * second toggle undoes both the routing and the saved flag.
	 */
	@Test
	public void speakerToggleRoutesAndSavesTheChoice() {
		app.toggleSpeakerHeadphone();
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		assertTrue(audio.isSpeakerphoneOn());

		// The saved choice wins at the next start.
		audio.setMode(AudioManager.MODE_NORMAL);
		audio.setSpeakerphoneOn(false);
		app.onCreate();
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		assertTrue(audio.isSpeakerphoneOn());

		app.toggleSpeakerHeadphone();
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertFalse(audio.isSpeakerphoneOn());
		// With true as the default, this passes only if false was really stored under "Speaker".
		assertFalse(app.getSharedPreferences("net.rendavia.orpheodroid", Context.MODE_PRIVATE).getBoolean("Speaker", true));
	}

	/**
	 * Starts from the package's launcher Intent, which must open SiteConfLoadingActivity.
	 */
	@Test
	public void confLoadingScreenLoadsTheConfThenOpensTheUdpScreen() throws Exception {
		Activity loading = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(loading instanceof SiteConfLoadingActivity);
		// True only after SiteConf's post to the main looper has run during launch's 500 ms.
		assertTrue(app.getConf().isLoaded());
		assertEquals(app.getExternalFilesDir(null) + "/site/", app.getConf().getSiteDirString());
		assertEquals(128, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(0.5f, loading.getWindow().getAttributes().screenBrightness, 0);
		// get(0) throws if nothing was started; the find calls show that Device created
		// UDPActivity and destroyed the finished loading screen.
		assertOpens(UDPActivity.class, device.started.get(0));
		assertTrue(device.find(UDPActivity.class) != null);
		assertTrue(device.find(SiteConfLoadingActivity.class) == null);
	}

	/**
	 * With SKIP_UDP_ACTIVITY the loading screen opens the download options directly, with labels
	 * shown.
	 */
	@Test
	public void confLoadingScreenSkipsTheUdpScreenWhenAsked() {
		launch(new Intent(app, SiteConfLoadingActivity.class).putExtra("SKIP_UDP_ACTIVITY", true));
		Intent next = device.started.get(0);
		assertOpens(SiteDownloadOptionsActivity.class, next);
		assertTrue(next.getBooleanExtra("DisplayLabels", false));
	}

	/**
	 * A throwing load() must reach listeners as "pre" then "failed" and never "finished", since
	 * doInBackground catches the exception and returns false.
	 */
	@Test
	public void failedLoadIsReportedAsFailed() {
		final List<String> told = new ArrayList<>();
		ModelLoadingAsyncTask task = new ModelLoadingAsyncTask(app);
		task.addListener(new ModelLoadingAsyncTask.IModelLoadingListener() {
			public void onPreExecute(ProgressDialog progressDialog) {
				told.add("pre");
			}

			public void modelDidFinishLoad() {
				told.add("finished");
			}

			public void modelDidFailLoadWithError() {
				told.add("failed");
			}
		});
		task.execute(new IModel() {
			public boolean isLoaded() {
				return false;
			}

			public boolean isLoading() {
				return false;
			}

			public void load() throws IOException {
				throw new IOException("no site");
			}
		});
		// The 300 ms let the worker finish and onPostExecute run on the main looper.
		device.run(300);
		assertEquals(List.of("pre", "failed"), told);
	}

	/**
	 * The home button hides when the site has only one language; clicking it finishes the screen
	 * and reopens the conf loading screen, skipping UDPActivity.
	 */
	@Test
	public void homeButtonShowsForSeveralLanguagesAndGoesHomePastTheUdpScreen() {
		LoadingFragment loading = (LoadingFragment) device.start(new Intent(app, SiteConfLoadingActivity.class));
		Button home = (Button) loading.findViewById(R.id.title_button_home);
		app.setOnlyOnelanguage(true);
		loading.enableHomeButton();
		assertEquals(View.GONE, home.getVisibility());
		app.setOnlyOnelanguage(false);
		loading.enableHomeButton();
		assertEquals(View.VISIBLE, home.getVisibility());

		home.performClick();
		assertTrue(loading.isFinishing());
		// Read from the shadow itself: device.run is never called here, so the Intent is still
		// queued.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertOpens(SiteConfLoadingActivity.class, intent);
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
		assertTrue(intent.getBooleanExtra("SKIP_UDP_ACTIVITY", false));
	}

	/**
	 * Checks which player each PoiType opens, and the extras and paths derived from the site
	 * folder.
	 */
	@Test
	public void playerIntentOpensEachPoiTypeInItsPlayer() throws Exception {
		SiteConf conf = new SiteConf(app);
		// Loaded directly: getSiteDirString is set inside load() itself, and only mLoaded waits
		// for the main looper.
		conf.load();
		app.setSite(new Site(conf));
		String dir = conf.getSiteDirString();
		PlayerIntentFactory factory = app.getPlayerIntentFactory();

		// AR wins over type: this VIDEO Poi opens MarkerActivity.
		assertOpens(MarkerActivity.class, factory.createPlayerIntent(new Poi(1, PoiType.VIDEO, true, "./v/", "a.mp4", "Film")));
		Intent video = factory.createPlayerIntent(new Poi(2, PoiType.VIDEO, false, "./v/", "a.mp4", "Film"));
		assertOpens(MoviePlayerActivity.class, video);
		assertEquals("Film", video.getStringExtra("Title"));
		assertOpens(AudioPlayerActivity.class, factory.createPlayerIntent(new Poi(3, PoiType.AUDIO, false, "a/", "a.mp3", "A")));
		assertOpens(TextPlayerActivity.class, factory.createPlayerIntent(new Poi(4, PoiType.TEXT, false, "t/", "t.txt", "T")));
		assertOpens(DiaporamaActivity.class, factory.createPlayerIntent(new Poi(5, PoiType.DIAPORAMA, false, "d/", "", "D")));
		Intent html = factory.createPlayerIntent(new Poi(6, PoiType.HTML, false, "h/", "page.html", "H"));
		assertOpens(HTMLActivity.class, html);
		// Folder, relative path and filename joined: dir + "h/" + "page.html".
		assertEquals(dir + "h/page.html", html.getStringExtra("URL"));
		// For KRPANO the expected URL drops ".zip" from the filename and adds "/virtualtour.html":
		// dir + "k/" + "tour" + "/virtualtour.html".
		assertEquals(dir + "k/tour/virtualtour.html", factory.createPlayerIntent(new Poi(7, PoiType.KRPANO, false, "k/", "tour.zip", "K")).getStringExtra("URL"));
		Intent game = factory.createPlayerIntent(new Poi(8, PoiType.GAME, false, "g/", "game.html", "G"));
		assertOpens(GameActivity.class, game);
		assertEquals(1, game.getIntExtra("TabIndex", 0));
		// Opening a Poi records its code, and game Poi 8 came last.
		assertEquals(8, OrpheoApplication.lastPoiCodePlayed);

		// INFO opens only a file that is there; without it, nothing and no Poi played.
		assertNull(factory.createPlayerIntent(new Poi(9, PoiType.INFO, false, "i/", "info.html", "I")));
		// Still 8: the refused INFO Poi was not recorded.
		assertEquals(8, OrpheoApplication.lastPoiCodePlayed);
		new File(dir + "i").mkdirs();
		new File(dir + "i/info.html").createNewFile();
		assertOpens(HTMLActivity.class, factory.createPlayerIntent(new Poi(9, PoiType.INFO, false, "i/", "info.html", "I")));
		assertEquals(9, OrpheoApplication.lastPoiCodePlayed);

		// The site's own copy of SiteUseDefaultAndroidPlayer, switched on: Android's player gets the video.
		SiteConf defaultPlayer = new SiteConf(app) {
			@Override
			public boolean isSiteUseDefaultAndroidPlayer() {
				return true;
			}
		};
		// This conf derives the same folder, so dir still holds.
		defaultPlayer.load();
		app.setSite(new Site(defaultPlayer));
		Intent view = factory.createPlayerIntent(new Poi(2, PoiType.VIDEO, false, "./v/", "a.mp4", "Film"));
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The relative path "./v/" is expected without its "./": dir + "v/a.mp4".
		assertEquals(Uri.fromFile(new File(dir + "v/a.mp4")), view.getData());
		assertEquals("video/*", view.getType());
	}

	/**
	 * Unplugging records the state and turns Wi-Fi off; plugging turns Wi-Fi on at once but
	 * restarts the loading screen with LOCK_SCREEN only later.
	 */
	@Test
	public void powerPlugRecordsTheStateSwitchesWifiAndRestartsTheApp() {
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		device.run(100);
		assertFalse(app.isPluggedPower());
		assertFalse(wifi.isWifiEnabled());

		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		device.run(500);
		assertTrue(app.isPluggedPower());
		assertTrue(wifi.isWifiEnabled());
		// Nothing after 500 ms, yet a start after 600 more: the restart lands between 500 and
		// about 1100 ms after the plug.
		assertTrue(device.started.isEmpty());
		device.run(600);
		Intent restart = device.started.get(0);
		assertOpens(SiteConfLoadingActivity.class, restart);
		assertTrue(restart.getBooleanExtra("LOCK_SCREEN", false));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags());
	}

	/**
	 * Fires the daily alarm set at start-up; its receiver must open a full site update.
	 */
	@Test
	public void dailyAlarmStartsTheUpdate() throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		device.run(100);
		Intent update = device.started.get(0);
		assertOpens(SiteDownloadDataActivity.class, update);
		assertTrue(update.getBooleanExtra("UPDATE", false));
		// The default true catches an unset PartialMode; NEW_TASK is tested by mask because other
		// flags may be present.
		assertFalse(update.getBooleanExtra("PartialMode", true));
		assertTrue((update.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/**
	 * Launching the loading screen installs MyExceptionHandler as the default handler; invoking it
	 * must restart that screen and kill the process.
	 */
	@Test
	public void uncaughtExceptionRestartsTheApp() {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		launch(new Intent(app, SiteConfLoadingActivity.class));
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Restored before any assert, so a failing check cannot leave the app's handler installed.
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertTrue(handler instanceof MyExceptionHandler);

		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertOpens(SiteConfLoadingActivity.class, restart);
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags());
		// Robolectric's ShadowProcess only records the kill, so the test JVM keeps running.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
