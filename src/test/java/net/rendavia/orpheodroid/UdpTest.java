/*
 * The test takes the server's side of the UDP exchange. It binds 33321 on loopback to read what
 * the device sends and sends from a throwaway socket to the device port, 33322. Each test drives
 * UDPActivity or the conf loading screen through Device, then checks the datagrams received, the
 * intents in device.started and whether the screen is finishing. shutdown closes the socket after
 * every test so 33321 can be bound again.
 */
package net.rendavia.orpheodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.ui.OrpheoApplication;
import net.rendavia.orpheodroid.ui.SiteConfLoadingActivity;
import net.rendavia.orpheodroid.ui.UDPActivity;
import net.rendavia.orpheodroid.ui.download.SiteDownloadDataActivity;
import net.rendavia.orpheodroid.ui.download.SiteDownloadOptionsActivity;
import net.rendavia.orpheodroid.ui.services.UDPServerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update screen and the device's UDP parts, with this test as the update server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UdpTest {
	/**
	 * getLoopbackAddress does no name lookup.
	 */
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	private final OrpheoApplication app = (OrpheoApplication) RuntimeEnvironment.getApplication();
	private final Device device = new Device();
	private DatagramSocket server;

	@After
	public void shutdown() {
		device.shutdown();
		if (server != null)
			server.close();
	}

	private void listenAsServer() throws Exception {
		// Throws a BindException if another socket, such as one from stubs/UpdateServer, already
		// holds 33321 on loopback.
		server = new DatagramSocket(33321, LOOPBACK);
		// Makes receive() fail with SocketTimeoutException after 3000 ms instead of blocking the
		// test forever.
		server.setSoTimeout(3000);
	}

	private String receive() throws Exception {
		// A datagram longer than 100 bytes is cut to 100 bytes without any error.
		DatagramPacket packet = new DatagramPacket(new byte[100], 100);
		server.receive(packet);
		// getLength gives the size actually received, not the 100-byte buffer size. Decoding uses
		// the platform charset.
		return new String(packet.getData(), 0, packet.getLength());
	}

	private static void send(String message) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			// message.length() counts chars, which matches getBytes() only for one-byte
			// characters, as every message sent here is.
			socket.send(new DatagramPacket(message.getBytes(), message.length(), LOOPBACK, 33322));
		}
	}

	private UDPActivity udpScreen() {
		UDPActivity udp = (UDPActivity) device.start(new Intent(app, UDPActivity.class));
		device.run(100);
		return udp;
	}

	@Test
	public void datagramOnTheDevicePortIsBroadcast() throws Exception {
		final List<String> values = new ArrayList<>();
		// Registered on the application, with no screen started, so the broadcast is caught
		// however the device side is listening.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				values.add(intent.getStringExtra(UDPServerService.UDP_RECEIVE_VALUE));
			}
		}, new IntentFilter("UDP_SERVER_SERVICE"));
		// These 100 ms come before the send so that something is listening on 33322 when the
		// datagram arrives.
		device.run(100);
		send("hello");
		device.run(300);
		// Exactly one broadcast must come, carrying the datagram's text unchanged.
		assertEquals(List.of("hello"), values);
	}

	@Test
	public void updateScreenConnectsThenUpdatesOnTheServersWord() throws Exception {
		listenAsServer();
		device.start(new Intent(app, SiteConfLoadingActivity.class));
		// Without SKIP_UDP_ACTIVITY, the conf loading screen leads to UDPActivity, which find()
		// then picks out of the Device.
		device.run(500);
		UDPActivity udp = device.find(UDPActivity.class);
		assertEquals("connect", receive());
		send("connect_ok");
		device.run(300);
		assertEquals("connect_ok", ((TextView) udp.findViewById(R.id.state)).getText().toString());

		send("update");
		device.run(300);
		assertEquals("update_ok", receive());
		Intent download = device.started.get(device.started.size() - 1);
		assertEquals(SiteDownloadDataActivity.class.getName(), download.getComponent().getClassName());
		// The default of false means this passes only if UPDATE was set to true.
		assertTrue(download.getBooleanExtra("UPDATE", false));
		// The default of true means this passes only if PartialMode was set, and set to false.
		assertFalse(download.getBooleanExtra("PartialMode", true));
		assertTrue(udp.isFinishing());
	}

	@Test
	public void wifiComingUpStartsTheConnect() throws Exception {
		listenAsServer();
		device.wifi(false);
		// With wifi off when the screen starts, no connect has been sent yet, so the one received
		// later comes from the broadcast.
		udpScreen();
		device.wifi(true);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		device.run(200);
		assertEquals("connect", receive());
	}

	@Test
	public void wifiComingUpAgainReplacesTheConnectLoop() throws Exception {
		listenAsServer();
		udpScreen();
		assertEquals("connect", receive());
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		device.run(200);
		// This arrives within 200 ms, well inside the 5 s period, so it comes from the loop the
		// broadcast started and not from the first one.
		assertEquals("connect", receive());
		device.shutdown();
		// The loops send every 5 s: none is left sending once the screen is gone.
		server.setSoTimeout(6000);
		try {
			fail("sent " + receive());
		} catch (SocketTimeoutException e) {
		}
	}

	@Test
	public void unpluggingOpensTheDownloadOptions() {
		UDPActivity udp = udpScreen();
		device.pauseAndResume(udp);
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		device.run(100);
		// A size of 1 shows that the test's own start and the pause and resume add nothing to
		// started, and that the unplug starts exactly one screen.
		assertEquals(1, device.started.size());
		assertEquals(SiteDownloadOptionsActivity.class.getName(), device.started.get(0).getComponent().getClassName());
		// The default of false means DisplayLabels must have been set to true.
		assertTrue(device.started.get(0).getBooleanExtra("DisplayLabels", false));
		assertTrue(udp.isFinishing());
	}

	@Test
	public void buttons() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		UDPActivity udp = udpScreen();
		udp.findViewById(R.id.wifi_disable).performClick();
		assertFalse(wifi.isWifiEnabled());
		udp.findViewById(R.id.wifi_enable).performClick();
		assertTrue(wifi.isWifiEnabled());

		udp.findViewById(R.id.reboot).performClick();
		// The screen is already finishing right after the click. The start it makes is only
		// recorded after the run below.
		assertTrue(udp.isFinishing());
		device.run(100);
		Intent reboot = device.started.get(0);
		assertEquals(SiteConfLoadingActivity.class.getName(), reboot.getComponent().getClassName());
		assertTrue(reboot.getBooleanExtra("UPDATE", false));

		// started keeps growing across the screens in this test, so from here on the last entry is
		// the one read.
		udp = udpScreen();
		udp.findViewById(R.id.start).performClick();
		device.run(100);
		assertEquals(SiteDownloadOptionsActivity.class.getName(), device.started.get(device.started.size() - 1).getComponent().getClassName());

		udp = udpScreen();
		// Counted before the click, so an equal count afterwards proves that exit starts nothing.
		int started = device.started.size();
		udp.findViewById(R.id.exit).performClick();
		device.run(100);
		assertTrue(udp.isFinishing());
		assertEquals(started, device.started.size());
	}
}
