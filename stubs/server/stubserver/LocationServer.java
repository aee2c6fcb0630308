package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the network location server (restapi.map.example/api/position and
 * test.location.example/position), which can't be had. It answers the position request of the
 * location SDK (GET query or gzip'ed POST body: bt= cells, wm= connected AP, wf= APs, ad=1 for an
 * address) with the signal-weighted mean of the cells and APs it knows from
 * stubs/data/location-hotspots.csv, and with status 0 when it knows none of them.
 */
public class LocationServer implements HttpHandler {
	private final Map<String, String[]> table = new HashMap<>();

	public LocationServer(String tableFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(tableFile), StandardCharsets.UTF_8)) {
			String[] f = line.split(";");
			if (!line.startsWith("#") && f.length == 4) {
				table.put(f[0], f);
			}
		}
	}

	/** Starts the server on the given port (default 80) with the table in stubs/data. */
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				args.length > 0 ? Integer.parseInt(args[0]) : 80), 0);
		LocationServer handler = new LocationServer(args.length > 1 ? args[1] : "stubs/data/location-hotspots.csv");
		server.createContext("/api/position", handler);
		server.createContext("/position", handler);
		server.start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String params = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			InputStream in = exchange.getRequestBody();
			if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			params = body.toString(StandardCharsets.UTF_8.name());
		}
		byte[] answer = locate(params == null ? "" : params).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/**
	 * Cells come as "key,rssi[,lat,lng]" and APs as BSSID followed by two digits of signal, both
	 * joined by '+'; the signal is dBm without its sign, so a stronger source (smaller number)
	 * weighs more.
	 */
	String locate(String params) throws IOException {
		double lat = 0, lng = 0, weights = 0;
		int used = 0, wifiUsed = 0;
		String[] best = null;
		double bestWeight = 0;
		boolean address = false;
		for (String pair : params.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1).replace("%2B", "+").replace("%2b", "+");
			if (name.equals("ad")) {
				address = value.equals("1");
			}
			if (!name.equals("bt") && !name.equals("wm") && !name.equals("wf")) {
				continue;
			}
			for (String item : value.split("\\+")) {
				item = URLDecoder.decode(item, "UTF-8");
				String key;
				int signal;
				if (name.equals("bt")) {
					String[] f = item.split(",");
					if (f.length < 5) {
						continue;
					}
					// mcc,mnc,lac,cid,rssi (GSM) or mcc,mnc,sid,nid,bid,rssi[,lat,lng] (CDMA)
					boolean cdma = f.length == 6 || f.length == 8;
					int keyLength = cdma ? 5 : 4;
					key = String.join(",", java.util.Arrays.copyOf(f, keyLength));
					signal = Integer.parseInt(f[keyLength]);
				} else {
					if (item.length() < 14) {
						continue;
					}
					key = item.substring(0, 12).toLowerCase(Locale.ROOT);
					signal = Integer.parseInt(item.substring(12));
				}
				String[] known = table.get(key);
				if (known == null) {
					continue;
				}
				double weight = Math.max(1, 110 - (signal == 0 ? 90 : signal));
				lat += weight * Double.parseDouble(known[1]);
				lng += weight * Double.parseDouble(known[2]);
				weights += weight;
				used++;
				if (!name.equals("bt")) {
					wifiUsed++;
				}
				if (weight > bestWeight) {
					bestWeight = weight;
					best = known;
				}
			}
		}
		if (used == 0) {
			return "{\"status\":\"0\"}";
		}
		// type 2 for cells only, 3 when access points were used; a wider radius for cells.
		int radius = wifiUsed > 0 ? 40 + 200 / wifiUsed : 500;
		return String.format(Locale.ROOT,
				"{\"status\":\"1\",\"result\":{\"type\":%d,\"location\":[%.6f,%.6f],\"radius\":%d,\"addr\":\"%s\"}}",
				wifiUsed > 0 ? 3 : 2, lat / weights, lng / weights, radius, address ? best[3].replace("\"", "") : "");
	}
}
