/*
 * A started service that binds port 33322 in onCreate and runs a thread that blocks in receive(),
 * broadcasting each datagram as a trimmed string under UDP_RECEIVE_VALUE. onDestroy closes the
 * socket, which makes the blocked receive() throw and ends the loop. If binding fails, the service
 * stops itself and no thread starts. Binding to the service is not offered.
 */
package net.rendavia.orpheodroid.ui.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Ecoute les messages UDP du serveur de mise a jour (port 33322) et diffuse chacun en Intent
 * "UDP_SERVER_SERVICE".
 */
public class UDPServerService extends Service {
	public static final String UDP_RECEIVE_VALUE = "UDP_RECEIVE_VALUE";
	private static final int PORT = 33322;

	private DatagramSocket socket;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			socket = new DatagramSocket(PORT);
		} catch (IOException e) {
			Log.e("DEBUG", "UDP server can't listen on " + PORT, e);
			stopSelf();
			return;
		}
		final DatagramSocket listening = socket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// One 1024-byte buffer serves every packet; longer datagrams are cut to 1024
				// bytes.
				byte[] buffer = new byte[1024];
				while (!listening.isClosed()) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						listening.receive(packet);
					} catch (IOException e) {
						break;
					}
					// Only getLength() bytes count, so leftovers of an earlier, longer datagram
					// are ignored; "ok\n" becomes "ok".
					String value = new String(packet.getData(), 0, packet.getLength()).trim();
					Log.e("DEBUG", "UDP received " + value);
					Intent intent = new Intent("UDP_SERVER_SERVICE");
					intent.putExtra(UDP_RECEIVE_VALUE, value);
					sendBroadcast(intent);
				}
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		if (socket != null)
			socket.close();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
