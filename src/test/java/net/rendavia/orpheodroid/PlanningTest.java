/*
 * Each test starts its own copy of the planning service from stubs/planning.json and opens the
 * planning through the conf loading screen, a Site set by the test, and MenuActivity. The page is
 * read back from the Robolectric shadow of the WebView, which keeps only the HTML last given to
 * loadDataWithBaseURL. Tests call the page's "Android" JavaScript interface directly and then read
 * the reloaded page. shutdown frees port 8080 after each test so the next one can bind it. The
 * no-service test never calls serve().
 */
package net.rendavia.orpheodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;
import net.rendavia.orpheodroid.ui.menu.MenuActivity;
import net.rendavia.orpheodroid.ui.planning.PlanningInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The planning screen fed by this test's own planning service on loopback (stubs/planning.json);
 * planning.example points at this machine through src/test/resources/hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanningTest {
	/**
	 * JUnit builds a new instance for each test method, so every test gets its own Device and
	 * server field.
	 */
	private final OrpheoApplication app = (OrpheoApplication) RuntimeEnvironment.getApplication();
	private final Device device = new Device();
	private HttpServer service;
	private WebView webView;

	@After
	public void shutdown() {
		device.shutdown();
		// The field stays null in tests that never call serve(). stop(0) returns without waiting
		// for open exchanges.
		if (service != null)
			service.stop(0);
	}

	private void serve() throws Exception {
		// Read once, relative to the working directory. A missing file throws here, before any
		// screen starts.
		final byte[] planning = Files.readAllBytes(Path.of("stubs/planning.json"));
		// Binding fails if anything else, such as stubs/PlanningService, already holds 8080. A
		// backlog of 0 means the system default.
		service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
		// The context matches this path as a prefix, and every request gets the same bytes
		// whatever its method or query.
		service.createContext("/service/rest/planning", exchange -> {
			// Passing the length sends a fixed Content-Length. Closing the body stream ends the
			// exchange.
			exchange.sendResponseHeaders(200, planning.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(planning);
			}
		});
		service.start();
	}

	/** The conf loads, a Site is handed on as the app's download screens would, then the menu shows the planning. */
	private String openPlanning() {
		device.start(new Intent(app, SiteConfLoadingActivity.class).putExtra("SKIP_UDP_ACTIVITY", true));
		// 300 ms is the time allowed for the conf to load before getConf() is read.
		device.run(300);
		app.setSite(new Site(app.getConf()));
		MenuActivity menu = (MenuActivity) device.start(new Intent(app, MenuActivity.class));
		webView = (WebView) menu.findViewById(R.id.webView);
		// Polls for at most 40 × 50 = 2000 ms until some HTML is loaded. If none arrives, page()
		// fails with a NullPointerException on the missing load.
		for (int i = 0; i < 40 && shadowOf(webView).getLastLoadDataWithBaseURL() == null; i++)
			device.run(50);
		return page();
	}

	private String page() {
		// These 50 ms let a load queued by a just-called interface method land before the last
		// load is read.
		device.run(50);
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	private PlanningInterface script() {
		// "Android" is the name the menu registered the interface under. The cast fails if another
		// type was registered.
		return (PlanningInterface) shadowOf(webView).getJavascriptInterface("Android");
	}

	@Test
	public void pageShowsTheSelectorsAndInfosInTheDeviceLanguage() throws Exception {
		serve();
		String page = openPlanning();
		// Matches the exact markup, including the space before > in options that are not selected,
		// so any change to that spacing breaks these checks.
		assertTrue(page.contains("<option value='Sea lions' selected>Sea lions</option><option value='Parrots' >Parrots</option>"));
		assertTrue(page.contains("<option value='Monday' selected>Monday</option><option value='Tuesday' >"));
		assertTrue(page.contains("<option value='Sunday' >Sunday</option></select>"));
		// The & from the data must appear escaped as &amp;.
		assertTrue(page.contains("Shows &amp; feeding may be cancelled in bad weather."));
		// No '*' may appear anywhere in the page.
		assertFalse(page.contains("*"));
	}

	@Test
	public void tableForAnAnimalListsItsDaysInItsColours() throws Exception {
		serve();
		openPlanning();
		script().createTableForAnimal("Sea lions");
		String page = page();
		assertTrue(page.contains("<tr><th colspan='2'>Sea lions</th></tr>"));
		// Times are in 12-hour form with a leading zero, as in 03:00 PM. Each line ends with <br
		// />.
		assertTrue(page.contains("<tr style=\" background:#1F4E79;color:#FFFFFF;\"><td>Monday</td><td>10:30 AM<br />03:00 PM<br /></td></tr>"));
		assertTrue(page.contains("<td>Sunday</td><td>10:30 AM<br />03:00 PM<br />05:00 PM<br /></td>"));
		assertFalse(page.contains("Wednesday</td>"));
		assertTrue(page.contains("<option value='Sea lions' selected>"));
	}

	@Test
	public void tableForADayGroupsAnimalsWithTheSameTimes() throws Exception {
		serve();
		openPlanning();
		script().createTableForDay("Monday");
		String page = page();
		// indexOf gives -1 when the text is absent, so penguins > 0 proves the one-row cell is
		// there. shared > penguins proves it comes first.
		int penguins = page.indexOf("<TD ROWSPAN=1 >09:45 AM<br /></TD>");
		int shared = page.indexOf("<TD ROWSPAN=2 >10:30 AM<br />03:00 PM<br /></TD>");
		assertTrue(penguins > 0 && shared > penguins);
		// The two-row cell is followed by the Sea lions row and then the Parrots row. This shows
		// that both animals share the 10:30 AM and 03:00 PM cell.
		assertTrue(page.indexOf(">Sea lions</td></tr><tr><td style=\" background:#2E7D32;color:#FFFFFF;\">Parrots</td>") > shared);
		assertTrue(page.contains("<option value='Monday' selected>"));
	}

	@Test
	@Config(qualifiers = "fr")
	public void otherLanguagesKeepTheirTimesAndTexts() throws Exception {
		serve();
		String page = openPlanning();
		assertTrue(page.contains("Les spectacles peuvent être annulés par mauvais temps."));
		script().createTableForAnimal("Perroquets");
		// French times keep their own format, 10H30 rather than 10:30 AM.
		assertTrue(page().contains("<td>10H30<br />15H00<br /></td>"));
	}

	@Test
	public void noServiceShowsTheParsingError() {
		// Nothing listens on 8080, so the fetch fails and the whole loaded page is just this
		// string.
		assertEquals(app.getString(R.string.planning_parsing_error), openPlanning());
	}
}
