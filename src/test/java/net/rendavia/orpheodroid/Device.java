/*
 * Stands in for a device under Robolectric: start() takes an activity through to resumed, and
 * run() advances the main looper in 50 ms steps of real time. After each step it drains the queues
 * of started and stopped services and started activities that Robolectric only records, creating
 * or destroying them, and destroys activities that are finishing. The controller maps let
 * pauseAndResume, destroy and shutdown reach the right instance, and tests read activities and
 * started directly.
 */
package net.rendavia.orpheodroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What Robolectric, the app's host here, lacks of a device: Wi-Fi, and each activity and service
 * that the app starts is created and run as Android would (Robolectric only records them).
 */
public class Device {
	/**
	 * run(millis) takes ceil(millis / STEP) steps: run(500) takes 10, run(130) takes 3.
	 */
	private static final long STEP = 50;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by component, so a second start of a running service only calls startCommand again, as
	 * Android does.
	 */
	private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
	/** The activities created and not yet destroyed, oldest first. */
	public final List<Activity> activities = new ArrayList<>();
	/** Every Intent that the app started an activity with, in order. */
	public final List<Intent> started = new ArrayList<>();

	public Device() {
		// Wi-Fi starts connected, so the app sees a network unless a test calls wifi(false).
		wifi(true);
	}

	public void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Arguments: state, type Wi-Fi, subtype 0, available, connected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** Creates, starts and resumes the activity that the intent names. */
	public Activity start(Intent intent) {
		// The intent must name a component; setup() runs create, start, postCreate, resume and
		// visible.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				classOf(intent, Activity.class), intent).setup();
		controllers.put(controller.get(), controller);
		activities.add(controller.get());
		return controller.get();
	}

	/** Pauses and resumes the activity, as when the screen turns off and on. */
	public void pauseAndResume(Activity activity) {
		// Works only for activities start() created; any other gives NullPointerException.
		controllers.get(activity).pause().resume();
	}

	/** Runs the main looper for millis in step with the clock, and what the app starts meanwhile. */
	public void run(long millis) {
		for (long t = 0; t < millis; t += STEP) {
			try {
				// Sleeping lets threads outside the looper, such as a task's worker or
				// UDPServerService's listener, progress before the looper catches up.
				Thread.sleep(STEP);
			} catch (InterruptedException e) {
				// Turned unchecked so that run() declares no exception.
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
			ShadowApplication shadow = shadowOf(app);
			Intent intent;
			while ((intent = shadow.getNextStartedService()) != null) {
				ServiceController<? extends Service> service = services.get(intent.getComponent());
				if (service == null) {
					service = Robolectric.buildService(classOf(intent, Service.class), intent).create();
					services.put(intent.getComponent(), service);
				}
				service.startCommand(0, 1);
			}
			while ((intent = shadow.getNextStoppedService()) != null) {
				ServiceController<? extends Service> service = services.remove(intent.getComponent());
				// Services never created here are ignored when stopped.
				if (service != null)
					service.destroy();
			}
			// Every Intent goes into started, but only explicit ones are created, so an
			// ACTION_VIEW Intent is just recorded. Activities started while one is being created
			// are picked up by this same loop, because the queue is re-read.
			while ((intent = shadow.getNextStartedActivity()) != null) {
				started.add(intent);
				if (intent.getComponent() != null)
					start(intent);
			}
			// Iterates a copy because destroy() removes from activities.
			for (Activity activity : new ArrayList<>(activities)) {
				if (activity.isFinishing())
					destroy(activity);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T find(Class<T> cls) {
		for (Activity activity : activities) {
			if (cls.isInstance(activity))
				return (T) activity;
		}
		return null;
	}

	public void shutdown() {
		for (ServiceController<? extends Service> service : services.values())
			service.destroy();
		services.clear();
		for (Activity activity : new ArrayList<>(activities))
			destroy(activity);
	}

	private void destroy(Activity activity) {
		// Runs only for activities that start() tracked.
		controllers.remove(activity).pause().stop().destroy();
		activities.remove(activity);
	}

	private static <T> Class<? extends T> classOf(Intent intent, Class<T> type) {
		try {
			// A class of the wrong kind throws ClassCastException; an unknown one becomes
			// IllegalArgumentException.
			return Class.forName(intent.getComponent().getClassName()).asSubclass(type);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
