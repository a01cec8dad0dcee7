// Stand-in for the vendor's update and licence API, which cannot be reached from here.
// It answers update checks for one program from the versions it is started with, and,
// as a licence server's stand-in, always refuses licence validation and activation.
// Start: java stubs/VendorApiServer.java PORT PROGRAM LATEST MINIMUM
package stubs;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VendorApiServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("Vendor API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
	}
	
	// listens on 127.0.0.1 (port 0 takes a free one)
	public static HttpServer start(int port, String program, String latest, String minimum) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/", exchange -> answer(exchange, program, latest, minimum));
		server.start();
		return server;
	}
	
	private static void answer(HttpExchange exchange, String program, String latest, String minimum) throws java.io.IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String action = query.get("action");
		String body;
		if ("checkforupdate".equals(action)) {
			String version = query.get("version");
			if (!program.equals(query.get("program")) || version == null)
				body = "<response><error>Unknown program</error></response>";
			else
				body = "<response><updaterequired>" + (compare(version, minimum) < 0 ? 1 : 0) + "</updaterequired>"
					+ "<optionalupdate>" + (compare(version, latest) < 0 ? 1 : 0) + "</optionalupdate></response>";
		} else if ("validatelicense".equals(action) || "activatelicense".equals(action)) {
			body = "<response><success>0</success><error>Invalid license</error></response>";
		} else {
			body = "<response><error>Unknown action</error></response>";
		}
		
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
	
	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery == null)
			return query;
		String[] pairs = rawQuery.split("&");
		for (int i=0; i<pairs.length; i++) {
			String[] pair = pairs[i].split("=", 2);
			query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}
	
	// compares versions numerically part by part: 1.10 is newer than 1.9
	private static int compare(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i=0; i<Math.max(pa.length, pb.length); i++) {
			long na = i < pa.length ? Long.parseLong(pa[i].trim()) : 0;
			long nb = i < pb.length ? Long.parseLong(pb[i].trim()) : 0;
			if (na != nb)
				return Long.compare(na, nb);
		}
		return 0;
	}
}
