// Stand-in for Twitter's OAuth 1.0a sign-in and status-update endpoints, on 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Issues request tokens to the known consumer, approves them on the authorize page (a redirect to
 * the app's callback with a verifier), exchanges approved ones for access tokens, and stores the
 * statuses posted with an access token it issued; anything else is refused with 401.
 */
public class TwitterStubServer {

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final String consumerKey;
	private final HttpServer server;
	/** request token -> callback; then verifier; access token -> secret */
	private final Map<String, String> callbacks = new HashMap<>();
	private final Map<String, String> verifiers = new HashMap<>();
	private final Map<String, String> accessTokens = new HashMap<>();
	private final List<String> statuses = new ArrayList<>();

	private TwitterStubServer(String consumerKey) throws IOException {
		this.consumerKey = consumerKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
	}

	/** Binds 127.0.0.1 on a free port; only consumerKey's requests are served. */
	public static TwitterStubServer start(String consumerKey) throws IOException {
		TwitterStubServer stub = new TwitterStubServer(consumerKey);
		stub.server.start();
		return stub;
	}

	/** E.g. "http://127.0.0.1:41234/", with the trailing slash. */
	public String getBaseUri() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<String> getStatuses() {
		return new ArrayList<>(statuses);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> oauth = new HashMap<>();
			String header = ex.getRequestHeaders().getFirst("Authorization");
			Matcher m = OAUTH_PARAM.matcher(header == null ? "" : header);
			while (m.find()) {
				oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String token = oauth.get("oauth_token");
			// Only checks that a signature is present, unlike Twitter, which verifies the
			// signature with the consumer and token secrets.
			boolean signed = consumerKey.equals(oauth.get("oauth_consumer_key")) && oauth.containsKey("oauth_signature");
			String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
			if (route.equals("GET /oauth/authorize")) {
				String requestToken = ApiStubServer.parseQuery(ex.getRequestURI().getRawQuery()).get("oauth_token");
				String callback = callbacks.get(requestToken);
				if (callback == null) {
					send(ex, 401, "Unknown request token");
					return;
				}
				String verifier = UUID.randomUUID().toString();
				verifiers.put(requestToken, verifier);
				// Approves at once, unlike Twitter, which shows a sign-in page that the user must
				// accept before redirecting.
				ex.getResponseHeaders().set("Location", callback + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier);
				send(ex, 302, "");
			} else if (route.equals("POST /oauth/request_token") && signed && oauth.containsKey("oauth_callback")) {
				String requestToken = UUID.randomUUID().toString();
				callbacks.put(requestToken, oauth.get("oauth_callback"));
				send(ex, 200, "oauth_token=" + requestToken + "&oauth_token_secret=" + UUID.randomUUID()
						+ "&oauth_callback_confirmed=true");
			} else if (route.equals("POST /oauth/access_token") && signed && token != null
					&& oauth.get("oauth_verifier") != null && oauth.get("oauth_verifier").equals(verifiers.remove(token))) {
				callbacks.remove(token);
				String accessToken = UUID.randomUUID().toString();
				accessTokens.put(accessToken, UUID.randomUUID().toString());
				send(ex, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + accessTokens.get(accessToken));
			} else if (route.equals("POST /1.1/statuses/update.json") && signed && accessTokens.containsKey(token)) {
				String status = ApiStubServer.parseQuery(body).get("status");
				statuses.add(status);
				// Twitter answers with the whole tweet object; here the body holds only an id that
				// counts up from 1.
				send(ex, 200, "{\"id\": " + statuses.size() + "}");
			} else {
				send(ex, 401, "Refused");
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}
}
