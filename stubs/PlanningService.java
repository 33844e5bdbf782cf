// Stand-in for the venue's planning web service, not the real one.
// Run: java stubs/PlanningService.java stubs/planning.json
// It serves the named file's JSON at http://<this machine>:8080/service/rest/planning, where
// PlanningFragment fetches it from the host planning.example (point that name at this machine).

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class PlanningService {
	public static void main(String[] args) throws Exception {
		Path file = Path.of(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(8080), 0);
		server.createContext("/service/rest/planning", exchange -> {
			byte[] body = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			System.out.println("served " + file + " to " + exchange.getRemoteAddress());
		});
		server.start();
		System.out.println("planning service on port 8080, serving " + file);
	}
}
