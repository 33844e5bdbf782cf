/*
 * A screen that waits for a site UDP server to start an update of the site data. On creation it
 * resolves the server address from a string resource and, if Wi-Fi is up, starts a background task
 * that sends "connect" to the server every five seconds. Broadcast receivers then drive everything
 * else. A Wi-Fi broadcast restarts that task, and a server broadcast either stops it
 * ("connect_ok") or answers "update_ok" and moves on to the data download ("update"). The flags
 * isConnectedUDP and isUpdated are shared between these receivers and the sending thread.
 */
package net.rendavia.orpheodroid.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.ui.download.SiteDownloadDataActivity;
import net.rendavia.orpheodroid.ui.download.SiteDownloadOptionsActivity;
import net.rendavia.orpheodroid.ui.services.UDPClient;
import net.rendavia.orpheodroid.ui.services.UDPServerService;
import net.rendavia.orpheodroid.ui.services.WifiReceiver;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * 
 * Class to get the site script and videos with the help of UDP.
 * 
 */
public class UDPActivity extends Activity {

	/**
	 * Client task that sends the single "update_ok" reply; kept so onDestroy can cancel it.
	 */
	private UDPClient send;

	public UDPServerService dlService;

	private TextView ip;

	private TextView state;

	private Button reboot;

	private Button start;

	private Button exit;

	private Button forceExit;

	private Button enableWifi;

	private Button disableWifi;

	private Context mContext;

	private SendUDPUntilConnect sendUntilConnect;

	/**
	 * Server address, resolved once in onCreate; stays null if the resource cannot be resolved.
	 */
	InetAddress addr = null;

	/**
	 * Written by receiverUDP and receiverWifi on the main thread, read by the SendUDPUntilConnect
	 * loop, which stops once it is true.
	 */
	private boolean isConnectedUDP = false;

	/**
	 * Makes the "update" command act only once, so a repeated broadcast does not send a second
	 * reply or start the download twice.
	 */
	private boolean isUpdated = false;

	private boolean lockScreen = false;

	/**
	 * Guards onResume so the receivers are registered once for the activity's life.
	 */
	private boolean receiversRegistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		Log.e("DEBUG", "onCreate UDPActivity");
		setTitle("UDP UPDATING");
		setContentView(R.layout.udp_layout);

		state = (TextView) findViewById(R.id.state);
		reboot = (Button) findViewById(R.id.reboot);
		start = (Button) findViewById(R.id.start);
		exit = (Button) findViewById(R.id.exit);
		ip = (TextView) findViewById(R.id.ip);
		enableWifi = (Button) findViewById(R.id.wifi_enable);
		disableWifi = (Button) findViewById(R.id.wifi_disable);

		reboot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restarts the configuration loading screen in update mode, clearing any
				// activities above it.
				Intent intentStart = new Intent(mContext, SiteConfLoadingActivity.class);
				intentStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intentStart.putExtra("UPDATE", true);
				mContext.startActivity(intentStart);
				finish();
			}
		});

		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSiteDownloadOptionsActivity();
			}
		});

		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		enableWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifiManager.setWifiEnabled(true);
			}
		});

		disableWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifiManager.setWifiEnabled(false);
			}
		});

		state.setText("Not connected to UDP Server");
		try {
			// The address must be resolved before any sending task is created, since every task
			// captures this value.
			addr = InetAddress.getByName(getString(R.string.SiteUDPServerIp));
		} catch (UnknownHostException e2) {
			e2.printStackTrace();
		}

		// With Wi-Fi already up, sending starts at once; otherwise it starts later, when
		// receiverWifi gets the Wi-Fi connect broadcast.
		if (OrpheoApplication.isWifiConnected(mContext)) {
			ip.setText("IP: " + getIPAddress(true));
			Toast.makeText(mContext.getApplicationContext(), "Wifi already connected", Toast.LENGTH_SHORT).show();
			isConnectedUDP = false;
			sendUntilConnect = new SendUDPUntilConnect(addr, 33321, "connect");
			sendUntilConnect.execute();
		} else {
			Toast.makeText(mContext.getApplicationContext(), "Wifi not yet connected", Toast.LENGTH_SHORT).show();
		}

		// On first creation the flag comes from the launching intent; after recreation it comes
		// from the saved state bundle.
		if (savedInstanceState == null) {
			if (getIntent() != null && getIntent().getExtras() != null) {
				lockScreen = getIntent().getExtras().getBoolean("LOCK_SCREEN");
			}
		} else {
			lockScreen = savedInstanceState.getBoolean("LOCK_SCREEN");
		}

		// The screen is locked only when both the resource switch and the flag are true. lockNow
		// throws if the app is not an active device admin, and that is caught here.
		if (mContext.getResources().getBoolean(R.bool.SiteDeviceAdminAutoTurnOffScreen) && lockScreen) {
			try {
				DevicePolicyManager deviceManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
				deviceManager.lockNow();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("DEBUG", "onResume UPDActivity");
		// Registered once, until onDestroy: the screen also answers while it is off.
		if (receiversRegistered)
			return;
		receiversRegistered = true;

		// The power-disconnected receiver is always registered, while the UDP and Wi-Fi receivers
		// depend on the SiteUseUDPServerClient switch.
		registerReceiver(receiverUnplugged, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

		if (getResources().getBoolean(R.bool.SiteUseUDPServerClient)) {

			Log.e("DEBUG", "register");
			registerReceiver(receiverUDP, new IntentFilter("UDP_SERVER_SERVICE"));
			registerReceiver(receiverWifi, new IntentFilter(WifiReceiver.BROADCAST_WIFI_CONNECT));
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregistration follows the same resource condition as registration in onResume.
		unregisterReceiver(receiverUnplugged);
		if (getResources().getBoolean(R.bool.SiteUseUDPServerClient)) {
			unregisterReceiver(receiverUDP);
			unregisterReceiver(receiverWifi);
		}
		Log.e("DEBUG", "onDestroy UDPActivity !!!");

		super.onDestroy();

		// Cancelling the sending tasks ends their loops, so no datagrams keep going out after the
		// screen is gone.
		try {
			if (send != null) {
				send.cancel(true);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			if (sendUntilConnect != null) {
				sendUntilConnect.cancel(true);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns the first non-loopback address of the requested family, or an empty string when none
	 * is found or enumeration throws. For example, with useIPv4 false, "fe80::1%wlan0" becomes
	 * "FE80::1%WLAN0" and is cut to "FE80::1".
	 */
	public String getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (useIPv4) {
							if (isIPv4) {
								return sAddr;
							}
						} else {
							if (!isIPv4) {
								int delim = sAddr.indexOf('%'); // drop ip6 zone
																// suffix
								return delim < 0 ? sAddr : sAddr.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		} // eat exceptions
		return "";
	}

	private void startSiteDownloadOptionsActivity() {
		Log.e("DEBUG", "startSiteDownloadOptionsActivity");
		Intent intent = new Intent(mContext, SiteDownloadOptionsActivity.class);
		// The DisplayLabels extra is always the opposite of the SiteUseViewChooseLanguage switch.
		if (getResources().getBoolean(R.bool.SiteUseViewChooseLanguage)) {
			intent.putExtra("DisplayLabels", false);
		} else {
			intent.putExtra("DisplayLabels", true);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// A transition of 0 and 0 turns off the switch animation.
		overridePendingTransition(0, 0);

		finish();
	}

	private void startSiteDownloadDataActivity() {
		Log.e("DEBUG", "startSiteDownloadOptionsActivity");
		// The UDP server service is stopped before leaving, so it no longer broadcasts while the
		// data download runs.
		Intent i = new Intent(this, UDPServerService.class);
		stopService(i);
		Log.e("DEBUG", "startSiteDownloadDataActivity");
		Intent intent = new Intent(getApplicationContext(), SiteDownloadDataActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("UPDATE", true);
		intent.putExtra("PartialMode", false);
		finish();
		startActivity(intent);
	}

	private BroadcastReceiver receiverUnplugged = new BroadcastReceiver() {
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.e("DEBUG", "onReceive receiverUnplugged !!!!!!!!!!!!");

			Log.e("DEBUG", "UNLOCK DEVICE");
			// When the screen may have been locked by device admin, the keyguard is disabled
			// before the download options screen is shown.
			if (mContext.getResources().getBoolean(R.bool.SiteDeviceAdminAutoTurnOffScreen)) {
				KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
				KeyguardManager.KeyguardLock kl = km.newKeyguardLock("MyApp");
				kl.disableKeyguard();
			}
			startSiteDownloadOptionsActivity();
		}
	};

	private BroadcastReceiver receiverWifi = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {

			Log.e("DEBUG", "onReceive receiverWifi");
			ip.setText("IP: " + getIPAddress(true));

			// A new Wi-Fi connection resets the connected state. Any running sender is cancelled
			// first, so only one loop sends at a time.
			isConnectedUDP = false;

			if (sendUntilConnect != null)
				sendUntilConnect.cancel(true);
			sendUntilConnect = new SendUDPUntilConnect(addr, 33321, "connect");
			sendUntilConnect.execute();
		}
	};

	private BroadcastReceiver receiverUDP = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("DEBUG", "onReceive receiverUDP");
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String result = bundle.getString(UDPServerService.UDP_RECEIVE_VALUE);
				// Handles the server's "update" command: it replies "update_ok" to the same
				// address and port, shows the command, and then hands over to the data download.
				if (result.equalsIgnoreCase("update") && isUpdated == false) {
					isUpdated = true;
					send = new UDPClient("update_ok", addr, 33321);
					send.execute();
					state.setText(result);
					startSiteDownloadDataActivity();
				}

				if (result.equalsIgnoreCase("connect_ok")
						|| result.equalsIgnoreCase("connected") && isConnectedUDP == false && isUpdated == false) {
					// Setting the flag makes the sending loop exit on its next check. The cancel
					// also interrupts its five-second sleep.
					isConnectedUDP = true;
					if (sendUntilConnect != null)
						sendUntilConnect.cancel(true);
					state.setText(result);
				}
			}
		}
	};

	/**
	 * Send udp data until connected
	 * 
	 * 
	 */
	private class SendUDPUntilConnect extends AsyncTask<String, Integer, Integer> {

		/**
		 * A fire-and-repeat sender: it builds one datagram up front and resends it until
		 * isConnectedUDP becomes true or the task is cancelled.
		 */
		private String message;
		private InetAddress addr;
		private int port;

		public SendUDPUntilConnect(InetAddress addr, int port, String message) {
			this.addr = addr;
			this.port = port;
			this.message = message;
		}

		@Override
		protected Integer doInBackground(String... params) {

			DatagramSocket ds = null;
			DatagramPacket dp = null;
			try {
				ds = new DatagramSocket();
				ds.setSoTimeout(1000);
				dp = new DatagramPacket(message.getBytes(), message.length(), addr, port);
				// Broadcast is enabled so the configured address may also be a broadcast address.
				ds.setBroadcast(true);
				ds.setReuseAddress(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			while (isConnectedUDP == false && isCancelled() == false) {

				// While Wi-Fi is down, no send is attempted, but the loop keeps sleeping and
				// checking.
				if (OrpheoApplication.isWifiConnected(mContext)) {
					try {

						Log.e("DEBUG", "send " + message + " via udp");
						ds.send(dp);

					} catch (SocketException e) {
						Log.e("DEBUG", "Socket Exception");
					} catch (SocketTimeoutException e) {
						Log.e("DEBUG", "Socket Timeout Exception");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				try {
					// Sets the five-second resend interval. An interrupt from cancel(true) ends
					// the sleep early, and the loop condition then sees isCancelled and exits.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			}
			// The socket is closed only after the loop ends.
			if (ds != null)
				ds.close();
			return null;
		}

	}
}
