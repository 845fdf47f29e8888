// Stands in for the Microsoft update catalog web site: answers its search page (Search.aspx?q=<KB>)
// and update detail page (ScopedViewInline.aspx?updateid=<id>) from stubs/update-catalog/updates.txt.
package updatecatalog.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateCatalogStub {
	private static Pattern kbPattern = Pattern.compile("KB[0-9]+", Pattern.CASE_INSENSITIVE);

	/**
	 * Serves on 127.0.0.1 and the given port (0 picks a free one) until stopped.
	 */
	public static HttpServer start(int port, Path dataFile) throws IOException {
		Map<String, String> titles = new LinkedHashMap<String, String>();
		Map<String, String[]> supersededBy = new LinkedHashMap<String, String[]>();
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] fields = line.split("\\|", -1);
			String id = fields[0].trim();
			titles.put(id, fields[1].trim());
			supersededBy.put(id, fields[2].trim().isEmpty() ? new String[0] : fields[2].trim().split("\\s+"));
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/Search.aspx", exchange -> {
			String kb = param(exchange, "q");
			StringBuilder page = new StringBuilder("<html><body><table>\n");
			for (Map.Entry<String, String> update : titles.entrySet()) {
				Matcher matcher = kbPattern.matcher(update.getValue());
				while (matcher.find()) {
					if (matcher.group().equalsIgnoreCase(kb)) {
						page.append("<tr><td><a href=\"javascript:void(0);\" onclick='goToDetails(\"").append(update.getKey())
							.append("\");'>").append(update.getValue()).append("</a></td></tr>\n");
						break;
					}
				}
			}
			send(exchange, 200, page.append("</table></body></html>\n").toString());
		});
		server.createContext("/ScopedViewInline.aspx", exchange -> {
			String id = param(exchange, "updateid");
			if (!titles.containsKey(id)) {
				send(exchange, 404, "<html><body>Update not found</body></html>\n");
				return;
			}
			StringBuilder page = new StringBuilder("<html><body><h1>").append(titles.get(id)).append("</h1>\n");
			page.append("<div id=\"supersededbyInfo\">\n");
			for (String successor : supersededBy.get(id)) {
				page.append("<div><a href='ScopedViewInline.aspx?updateid=").append(successor).append("'>")
					.append(titles.getOrDefault(successor, successor)).append("</a></div>\n");
			}
			page.append("</div>\n<div id=\"supersedesInfo\">\n</div>\n</body></html>\n");
			send(exchange, 200, page.toString());
		});
		server.start();
		return server;
	}

	private static String param(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	private static void send(HttpExchange exchange, int status, String page) throws IOException {
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Argument: the port. Run from the project root.
	 */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get("stubs/update-catalog/updates.txt"));
		System.out.println("Update catalog stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}
}
