// Stand-in for the app's web API server: serves stations, tags and notifications and takes reports, from api-data.json on 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Small HTTP server for the app's API under /api/v2/. Stations, tags and notifications come from
 * api-data.json (next to this class on the class path); posted reports are kept in memory.
 */
public class ApiStubServer {

	/** One posted report: endpoint path (e.g. "report/problem"), text fields, photo bytes or null. */
	public record Report(int id, String path, Map<String, String> fields, byte[] photo) {}

	private static final String PREFIX = "/api/v2/";
	private static final double RADIUS_KM = 50.0;
	private static final double EARTH_RADIUS_KM = 6371.0;
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, Object> data;
	private final List<Report> reports = new ArrayList<>();
	private final AtomicInteger nextReportId = new AtomicInteger(1);
	private final HttpServer server;
	private final ExecutorService executor;
	private volatile int errorStatus;

	@SuppressWarnings("unchecked")
	private ApiStubServer() throws IOException {
		try (InputStream in = ApiStubServer.class.getResourceAsStream("api-data.json")) {
			if (in == null)
				throw new IOException("api-data.json not found on the class path");
			data = mapper.readValue(in, Map.class);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "api-stub-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	/** Binds 127.0.0.1 on a free port and starts serving. */
	public static ApiStubServer start() throws IOException {
		ApiStubServer stub = new ApiStubServer();
		stub.server.start();
		return stub;
	}

	/** E.g. "http://127.0.0.1:41234/api/v2/", with the trailing slash. */
	public String getBaseUri() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** 0 turns it off; otherwise every request gets this status and a small JSON error body. */
	public void setErrorStatus(int status) {
		errorStatus = status;
	}

	public List<Report> getReports() {
		synchronized (reports) {
			return new ArrayList<>(reports);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			int forced = errorStatus;
			if (forced != 0) {
				send(ex, forced, Map.of("error", "Server error " + forced));
				return;
			}
			String path = ex.getRequestURI().getPath();
			String route = ex.getRequestMethod() + " " + (path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path);
			switch (route) {
				case "GET stations/near_location.json" -> {
					Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
					send(ex, 200, stationsNear( // a missing or bad number is a NumberFormatException: 400
							Double.parseDouble(query.getOrDefault("lat", "")), Double.parseDouble(query.getOrDefault("long", ""))));
				}
				case "GET tags.json" -> send(ex, 200, data.get("tags"));
				case "GET notifications/latest.json" -> {
					Object latest = latestNotification();
					send(ex, latest == null ? 404 : 200, latest == null ? Map.of("error", "No notifications") : latest);
				}
				case "POST report/problem", "POST report/newlocation" -> {
					Report report;
					synchronized (reports) { // ids follow list order
						report = parseReport(path.substring(PREFIX.length()), ex.getRequestHeaders().getFirst("Content-Type"), body);
						reports.add(report);
					}
					send(ex, 200, Map.of("report_id", report.id()));
				}
				default -> send(ex, 404, Map.of("error", "Not found"));
			}
		} catch (IllegalArgumentException e) {
			send(ex, 400, Map.of("error", "Bad request: " + e.getMessage()));
		} catch (RuntimeException e) {
			send(ex, 500, Map.of("error", "Internal error: " + e));
		} finally {
			ex.close();
		}
	}

	private void send(HttpExchange ex, int status, Object json) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (status < 200 || status == 204 || status == 304) { // these statuses carry no body
			ex.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = mapper.writeValueAsBytes(json);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	/** Stations within RADIUS_KM of the point, nearest first. */
	@SuppressWarnings("unchecked")
	private List<Object> stationsNear(double lat, double lon) {
		return ((List<Map<String, Object>>) data.get("stations")).stream()
				.map(st -> Map.entry(distanceKm(lat, lon, ((Number) st.get("latitude")).doubleValue(),
						((Number) st.get("longitude")).doubleValue()), (Object) st))
				.filter(e -> e.getKey() <= RADIUS_KM)
				.sorted(Map.Entry.comparingByKey())
				.map(Map.Entry::getValue).toList();
	}

	/** Great-circle distance by the haversine formula. */
	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}

	@SuppressWarnings("unchecked")
	private Object latestNotification() {
		List<Map<String, Object>> all = (List<Map<String, Object>>) data.get("notifications");
		return all == null ? null : all.stream()
				.max(Comparator.comparing((Map<String, Object> n) -> LocalDateTime.parse((String) n.get("display_date"), DATE_FORMAT)))
				.orElse(null);
	}

	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/** Splits a multipart/form-data body into text fields and an optional "photo" file part. */
	private Report parseReport(String path, String contentType, byte[] body) {
		String boundary = contentType == null ? null : headerParam(contentType, "boundary");
		if (boundary == null)
			throw new IllegalArgumentException("expected multipart/form-data with a boundary");
		// ISO-8859-1 maps each byte to one char, so string positions are byte positions.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		Map<String, String> fields = new LinkedHashMap<>();
		byte[] photo = null;
		int pos = text.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			if (text.startsWith("--", start))
				break; // closing delimiter
			int next = text.indexOf("\r\n" + delimiter, start);
			if (next < 0)
				throw new IllegalArgumentException("unterminated multipart body");
			String part = text.substring(start, next);
			int split = part.indexOf("\r\n\r\n");
			if (split >= 0) {
				String headers = part.substring(0, split);
				byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
				String name = headerParam(headers, "name");
				if (headerParam(headers, "filename") != null) {
					if ("photo".equals(name))
						photo = content;
				} else if (name != null) {
					fields.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next + 2;
		}
		return new Report(nextReportId.getAndIncrement(), path, Collections.unmodifiableMap(fields), photo);
	}

	/** Value of key=value or key="value" in a header; "name" does not match inside "filename". */
	private static String headerParam(String header, String key) {
		Matcher m = Pattern.compile("(?i)(?<![\\w-])" + key + "=(?:\"([^\"]*)\"|([^;\\s]+))").matcher(header);
		return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
	}

	/** Starts the server, prints the base URI and runs until killed. */
	public static void main(String[] args) throws Exception {
		ApiStubServer stub = start();
		System.out.println(stub.getBaseUri());
		Thread.currentThread().join();
	}
}
