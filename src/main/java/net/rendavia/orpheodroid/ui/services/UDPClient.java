/*
 * Sends one datagram per execution on a worker thread, since Android forbids network calls on the
 * main thread. A fresh socket on a free local port carries it. Any failure is only logged, and
 * nothing is returned.
 */
package net.rendavia.orpheodroid.ui.services;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Envoie un message UDP (un datagramme) au serveur de mise a jour.
 */
public class UDPClient extends AsyncTask<Void, Void, Void> {
	private String message;
	private InetAddress addr;
	private int port;

	public UDPClient(String message, InetAddress addr, int port) {
		this.message = message;
		this.addr = addr;
		this.port = port;
	}

	@Override
	protected Void doInBackground(Void... params) {
		DatagramSocket ds = null;
		try {
			ds = new DatagramSocket();
			// getBytes() uses the platform's default charset; "abc" becomes 3 bytes.
			byte[] data = message.getBytes();
			ds.send(new DatagramPacket(data, data.length, addr, port));
			Log.e("DEBUG", "send " + message + " via udp");
		} catch (IOException e) {
			Log.e("DEBUG", "send " + message + " failed", e);
		} finally {
			// Closed whether or not the send worked; null when the socket could not be created.
			if (ds != null)
				ds.close();
		}
		return null;
	}
}
