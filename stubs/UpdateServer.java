// Stand-in for the venue's update server (a server that commands other machines), not the real
// one. Run: java stubs/UpdateServer.java
// It listens for UDP on 33321, answers "connect" with "connect_ok" to the sender's address at port
// 33322 (the devices' port), sends "update" to every device that connected when "update" is typed
// on its input, and prints all that it receives (such as "update_ok").

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateServer {
	private static final int SERVER_PORT = 33321;
	private static final int DEVICE_PORT = 33322;

	public static void main(String[] args) throws IOException {
		DatagramSocket socket = new DatagramSocket(SERVER_PORT);
		Set<InetAddress> devices = ConcurrentHashMap.newKeySet();
		Thread listener = new Thread(() -> {
			byte[] buffer = new byte[1024];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
					String message = new String(packet.getData(), 0, packet.getLength()).trim();
					System.out.println("received " + message + " from " + packet.getAddress().getHostAddress());
					if (message.equals("connect")) {
						devices.add(packet.getAddress());
						send(socket, "connect_ok", packet.getAddress());
					}
				} catch (IOException e) {
					System.out.println("receive failed: " + e);
					return;
				}
			}
		});
		listener.setDaemon(true);
		listener.start();
		System.out.println("update server listening on " + SERVER_PORT + "; type update to update the connected devices");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null) {
			if (line.trim().equals("update")) {
				for (InetAddress device : devices)
					send(socket, "update", device);
			}
		}
	}

	private static void send(DatagramSocket socket, String message, InetAddress device) throws IOException {
		byte[] data = message.getBytes();
		socket.send(new DatagramPacket(data, data.length, device, DEVICE_PORT));
		System.out.println("sent " + message + " to " + device.getHostAddress());
	}
}
