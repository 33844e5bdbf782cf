/*
 * Drives the app through Device and, after each pass of looper time, compares every activity
 * Device holds against the last signature recorded for that same Activity object, printing and
 * saving only on a change. A signature is the simple class name followed by the visible texts that
 * texts() collects depth-first from the decor view. save() draws that decor view to a bitmap. In
 * menu mode the main loop also acts as the download screens: it waits for the conf, then sets the
 * Site and starts the menu.
 */
package net.rendavia.orpheodroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: `mvn -B test -Dtest=Launch [-Dlaunch.seconds=N]` starts the
 * manifest's launcher activity on the Device, keeps the main looper going for launch.seconds
 * (default 5), prints each screen as it comes up or changes (its class and texts) and writes its
 * picture to target/screens/<class>.png. With -Dlaunch.menu=true the start skips the UDP screen, as
 * the home button does, and once the conf has loaded it hands a Site on to the application and
 * opens MenuActivity, as the site's download screens would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		OrpheoApplication app = (OrpheoApplication) RuntimeEnvironment.getApplication();
		Device device = new Device();
		// Boolean.getBoolean is true only when the system property is set to "true", ignoring
		// case, so an absent property gives the normal start through the UDP screen.
		boolean menu = Boolean.getBoolean("launch.menu");
		// getLaunchIntentForPackage gives null when the manifest has no launcher activity, and
		// putExtra would then throw. The extra is always put, as false when not in menu mode.
		device.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				.putExtra("SKIP_UDP_ACTIVITY", menu));
		// Keyed by Activity instance, so a new instance of a class already seen is always printed
		// once, even with the same texts.
		Map<Activity, String> shown = new HashMap<>();
		// The default of 5 gives a deadline 5000 ms ahead; -Dlaunch.seconds=12 gives 12000 ms.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("launch.seconds", 5);
		while (true) {
			for (Activity activity : device.activities) {
				String screen = activity.getClass().getSimpleName() + ":" + texts(activity.getWindow().getDecorView());
				// put returns the previous signature, which is null the first time an activity is
				// seen, so equals is false and the screen is printed then too.
				if (!screen.equals(shown.put(activity, screen))) {
					System.out.println("SCREEN " + screen);
					save(activity);
				}
			}
			// The deadline is checked after the scan, so the state reached by the last run is
			// still printed before the loop stops.
			if (System.currentTimeMillis() >= end)
				break;
			// The getSite() == null test limits this to passes where no Site has been set yet, so
			// the menu is not started again on every later pass.
			if (menu && app.getConf() != null && app.getSite() == null) {
				app.setSite(new Site(app.getConf()));
				device.start(new Intent(app, MenuActivity.class));
			}
			// Screens are sampled only between these 100 ms steps, so a screen that comes and goes
			// within one step is never printed.
			device.run(100);
		}
		device.shutdown();
	}

	/**
	 * Hidden subtrees (INVISIBLE or GONE) add nothing. A TextView, which includes buttons, adds
	 * its text in brackets. A WebView adds only its last loaded HTML reduced to text; without one,
	 * it is walked like any other ViewGroup.
	 */
	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null)
			return " [" + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.replaceAll("(?s)<(script|style).*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim() + "]";
		if (view instanceof TextView)
			return " [" + ((TextView) view).getText() + "]";
		String texts = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}

	private static void save(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// A width of 0 means the decor has not been laid out yet. Without this step createBitmap
		// would get a zero size and throw, so the view is forced to exactly 480x800.
		if (decor.getWidth() == 0) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Named only by class, so a later change of the same screen overwrites the earlier
		// picture. The path is relative to the working directory.
		File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, and Android ignores the quality argument for it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
