// Stand-in for the build-tools HTTP API that LocalDownload calls: the real server is not to be
// had here. It binds to loopback and answers from <data folder>/catalog.txt, whose lines are
//   build <id> <availability> <url>
//   binary <id> <build id> <name> <file, relative to the data folder>
// Start: java stubs/ApiStub.java <port, 0 for any free one> <data folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class ApiStub {

	private static final String BINARY_DETAILS = "reports/binary_details/";

	public static void main(String[] args) throws IOException {
		Path data = Path.of(args[1]);
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(data.resolve("catalog.txt"))) {
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.trim().split("\\s+"));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> answer(exchange, rows, data));
		server.start();
		System.out.println("listening on port " + server.getAddress().getPort());
	}

	private static void answer(HttpExchange exchange, List<String[]> rows,
			Path data) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// The values arrive URL-encoded; pairs are split before decoding, so an encoded '&' stays.
		String rawQuery = exchange.getRequestURI().getRawQuery();
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length > 1
					? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		StringJoiner list = new StringJoiner(",", "[", "]");
		byte[] body = null;
		int details = path.indexOf(BINARY_DETAILS);
		if (path.endsWith("buildlogs/")) {
			for (String[] row : rows)
				if (row[0].equals("build") && row[3].equals(query.get("url")))
					list.add("{\"id\":" + row[1] + ",\"availability\":\"" + row[2] + "\"}");
			body = ("{\"buildlogs\":" + list + "}").getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith(BINARY_DETAILS)) {
			for (String[] row : rows)
				if (row[0].equals("binary") && row[2].equals(query.get("buildlog_id"))
						&& row[3].equals(query.get("name")))
					list.add("{\"id\":" + row[1] + "}");
			body = ("{\"binary_details\":" + list + "}").getBytes(StandardCharsets.UTF_8);
		} else if (details >= 0) {
			String id = path.substring(details + BINARY_DETAILS.length());
			for (String[] row : rows)
				if (row[0].equals("binary") && row[1].equals(id))
					body = Files.readAllBytes(data.resolve(row[4]));
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null)
				out.write(body);
		}
	}
}
