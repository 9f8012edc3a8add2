// Stand-in for Facebook's Graph API, which cannot be reached from here: a small server on loopback
// that answers the FQL, subscribers and token-exchange requests that FbNetwokProvider sends. Every
// answer is computed from the application, tokens, users and posts of a JSON data file.
package facebook;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphStandIn {

	private static final long EXCHANGED_TOKEN_LIFETIME_SECONDS = 60L * 24 * 3600;

	private static final Pattern SUBSCRIBERS_PATH = Pattern.compile("/([^/]+)/subscribers");

	private static final Pattern FQL_TOKEN = Pattern.compile("me\\(\\)|[A-Za-z_][\\w.]*|\\d+|\\S");

	/**
	 * The columns of each FQL table. The permissions table has a column for every permission.
	 */
	private static final Map<String, List<String>> COLUMNS = Map.of(
			"user", List.of("uid", "name", "locale", "email", "pic", "sex", "friend_count"),
			"friend", List.of("uid1", "uid2"),
			"like", List.of("user_id", "object_id"),
			"stream", List.of("post_id", "source_id", "actor_id", "message", "created_time", "likes.count",
					"comments.count", "comments.comment_list"));

	private final JSONObject application;
	private final JSONObject tokens;
	private final JSONArray users;
	private final JSONArray posts;

	private GraphStandIn(JSONObject data) throws JSONException {
		application = data.getJSONObject("application");
		tokens = data.getJSONObject("tokens");
		users = data.getJSONArray("users");
		posts = data.getJSONArray("posts");
	}

	/**
	 * args[0] is the data file and args[1] the port. Serves until the process is killed.
	 */
	public static void main(String[] args) throws Exception {
		HttpServer server = start(args[0], Integer.parseInt(args[1]));
		System.out.println("Graph stand-in serves on 127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * Starts serving on 127.0.0.1; port 0 takes a free port, which the returned server's address tells.
	 */
	public static HttpServer start(String dataFile, int port) throws IOException, JSONException {
		GraphStandIn standIn = new GraphStandIn(new JSONObject(Files.readString(Path.of(dataFile))));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", standIn::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			body = answer(exchange.getRequestURI().getPath(), parameters(exchange.getRequestURI().getRawQuery()));
		} catch (GraphError e) {
			status = 400;
			body = e.body();
		} catch (JSONException | IllegalArgumentException e) {
			status = 400;
			body = new GraphError(1, null, String.valueOf(e.getMessage())).body();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parameters(String rawQuery) {
		Map<String, String> parameters = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	private String answer(String path, Map<String, String> parameters) throws JSONException {
		if (path.equals("/oauth/access_token")) {
			return exchangeToken(parameters);
		}
		String me = userOfToken(parameters.get("access_token"));
		if (path.equals("/fql")) {
			Fql fql = new Fql(String.valueOf(parameters.get("q")), me);
			List<String> columns = new ArrayList<>();
			JSONArray data = new JSONArray();
			for (JSONObject row : fql.select(columns)) {
				data.put(nest(row, columns));
			}
			fql.expectEnd();
			return new JSONObject().put("data", data).toString();
		}
		Matcher subscribers = SUBSCRIBERS_PATH.matcher(path);
		if (subscribers.matches()) {
			String userId = subscribers.group(1).equals("me") ? me : subscribers.group(1);
			return subscribers(userId, parameters.getOrDefault("fields", "id,name"));
		}
		throw new GraphError(1, null, "Unsupported request " + path);
	}

	private String userOfToken(String accessToken) throws JSONException {
		JSONObject token = accessToken == null ? null : tokens.optJSONObject(accessToken);
		if (token == null) {
			throw new GraphError(190, null, "Invalid OAuth access token.");
		}
		if (token.optBoolean("expired")) {
			throw new GraphError(190, 463, "Session has expired.");
		}
		return token.getString("uid");
	}

	/**
	 * Registers a new token for the user of fb_exchange_token and answers it as form text.
	 */
	private String exchangeToken(Map<String, String> parameters) throws JSONException {
		if (!"fb_exchange_token".equals(parameters.get("grant_type"))) {
			throw new GraphError(1, null, "Unsupported grant_type.");
		}
		if (!application.getString("id").equals(parameters.get("client_id"))
				|| !application.getString("secret").equals(parameters.get("client_secret"))) {
			throw new GraphError(1, null, "Error validating client id or secret.");
		}
		String uid = userOfToken(parameters.get("fb_exchange_token"));
		String accessToken = "tok-" + UUID.randomUUID();
		tokens.put(accessToken, new JSONObject().put("uid", uid));
		return "access_token=" + accessToken + "&expires=" + EXCHANGED_TOKEN_LIFETIME_SECONDS;
	}

	private String subscribers(String userId, String fields) throws JSONException {
		JSONObject user = null;
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("uid").equals(userId)) {
				user = users.getJSONObject(i);
			}
		}
		if (user == null) {
			throw new GraphError(803, null, "Some of the aliases you requested do not exist: " + userId);
		}
		List<String> subscriberIds = values(user.optJSONArray("subscribers"));
		JSONArray data = new JSONArray();
		for (int i = 0; i < users.length(); i++) {
			JSONObject subscriber = users.getJSONObject(i);
			if (!subscriberIds.contains(subscriber.getString("uid"))) {
				continue;
			}
			JSONObject object = new JSONObject();
			for (String field : fields.split(",")) {
				switch (field) {
				case "id":
					object.put("id", subscriber.getString("uid"));
					break;
				case "gender":
					object.putOpt("gender", subscriber.opt("sex"));
					break;
				case "picture":
					object.put("picture", new JSONObject().put("data", new JSONObject().putOpt("url", subscriber.opt("pic"))));
					break;
				case "name":
				case "locale":
				case "email":
					object.putOpt(field, subscriber.opt(field));
					break;
				default:
					throw new GraphError(100, null, "Unknown field " + field);
				}
			}
			data.put(object);
		}
		return new JSONObject().put("data", data).toString();
	}

	/**
	 * The rows of an FQL table, keyed by column; permissions rows hold the asked permissions.
	 */
	private List<JSONObject> rows(String table, List<String> columns) throws JSONException {
		List<JSONObject> rows = new ArrayList<>();
		if (table.equals("stream")) {
			long now = System.currentTimeMillis() / 1000L;
			for (int i = 0; i < posts.length(); i++) {
				JSONObject post = posts.getJSONObject(i);
				JSONObject row = new JSONObject();
				for (String column : List.of("post_id", "source_id", "actor_id", "message")) {
					row.putOpt(column, post.opt(column));
				}
				row.put("created_time", now - post.optLong("days_ago") * 86400L);
				row.put("likes.count", post.optInt("likes"));
				JSONArray commentList = new JSONArray();
				for (String text : values(post.optJSONArray("comments"))) {
					commentList.put(new JSONObject().put("text", text));
				}
				row.put("comments.count", commentList.length());
				row.put("comments.comment_list", commentList);
				rows.add(row);
			}
			return rows;
		}
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			String uid = user.getString("uid");
			if (table.equals("user")) {
				JSONObject row = new JSONObject();
				for (String column : COLUMNS.get("user")) {
					row.putOpt(column, user.opt(column));
				}
				rows.add(row.put("friend_count", values(user.optJSONArray("friends")).size()));
			} else if (table.equals("friend") || table.equals("like")) {
				boolean friend = table.equals("friend");
				for (String other : values(user.optJSONArray(friend ? "friends" : "likes"))) {
					rows.add(new JSONObject().put(friend ? "uid1" : "user_id", uid).put(friend ? "uid2" : "object_id", other));
				}
			} else {
				JSONObject granted = user.optJSONObject("permissions");
				JSONObject row = new JSONObject().put("uid", uid);
				for (String permission : columns) {
					if (!permission.equals("uid")) {
						row.put(permission, granted != null && granted.optInt(permission) != 0 ? 1 : 0);
					}
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private static List<String> values(JSONArray array) throws JSONException {
		List<String> values = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			values.add(array.getString(i));
		}
		return values;
	}

	/**
	 * Projects a row onto the columns; a dotted column such as likes.count comes back nested.
	 */
	private static JSONObject nest(JSONObject row, List<String> columns) throws JSONException {
		JSONObject result = new JSONObject();
		for (String column : columns) {
			int dot = column.indexOf('.');
			if (dot < 0) {
				result.putOpt(column, row.opt(column));
			} else {
				String parent = column.substring(0, dot);
				if (result.optJSONObject(parent) == null) {
					result.put(parent, new JSONObject());
				}
				result.getJSONObject(parent).putOpt(column.substring(dot + 1), row.opt(column));
			}
		}
		return result;
	}

	/**
	 * One FQL query: SELECT columns FROM table [WHERE condition AND ...] [LIMIT n], where a
	 * condition is column = value, column > value or column IN (SELECT ...), and a value is a number
	 * or me(). Keywords may be in any case.
	 */
	private class Fql {

		private final List<String> tokens = new ArrayList<>();
		private final String me;
		private int position;

		private Fql(String query, String me) {
			Matcher token = FQL_TOKEN.matcher(query);
			while (token.find()) {
				tokens.add(token.group());
			}
			this.me = me;
		}

		/**
		 * Conditions may only be joined by AND; a query that uses OR or ORDER BY, which FQL itself
		 * accepts, ends in a 601 parser error in this stub.
		 */
		private List<JSONObject> select(List<String> columns) throws JSONException {
			expect("SELECT");
			do {
				columns.add(next());
			} while (accept(","));
			expect("FROM");
			String table = next();
			if (!COLUMNS.containsKey(table) && !table.equals("permissions")) {
				throw new GraphError(601, null, "Parser error: unknown table " + table);
			}
			for (String column : columns) {
				checkColumn(table, column);
			}
			List<JSONObject> rows = rows(table, columns);
			if (accept("WHERE")) {
				do {
					String column = next();
					checkColumn(table, column);
					if (accept("IN")) {
						expect("(");
						List<String> subColumns = new ArrayList<>();
						Set<String> values = new HashSet<>();
						for (JSONObject row : select(subColumns)) {
							values.add(row.optString(subColumns.get(0)));
						}
						expect(")");
						rows.removeIf(row -> !values.contains(row.optString(column)));
					} else if (accept("=")) {
						String value = value();
						rows.removeIf(row -> !value.equals(row.optString(column)));
					} else if (accept(">")) {
						long value = Long.parseLong(value());
						rows.removeIf(row -> row.optLong(column) <= value);
					} else {
						throw parserError();
					}
				} while (accept("AND"));
			}
			if (accept("LIMIT")) {
				String limit = next();
				if (!limit.matches("\\d+")) {
					throw parserError();
				}
				rows = rows.subList(0, Math.min(rows.size(), Integer.parseInt(limit)));
			}
			return rows;
		}

		private void checkColumn(String table, String column) {
			if (COLUMNS.containsKey(table) && !COLUMNS.get(table).contains(column)) {
				throw new GraphError(601, null, "Parser error: unknown column " + column + " in table " + table);
			}
		}

		/**
		 * Only digit strings or me(), which is replaced by the token's user id, pass here; a
		 * quoted string literal, which FQL itself accepts, gives a 601 parser error in this stub.
		 */
		private String value() {
			String value = next();
			if (value.equals("me()")) {
				return me;
			}
			if (!value.matches("\\d+")) {
				throw parserError();
			}
			return value;
		}

		private String next() {
			if (position >= tokens.size()) {
				throw parserError();
			}
			return tokens.get(position++);
		}

		private boolean accept(String keyword) {
			if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(keyword)) {
				position++;
				return true;
			}
			return false;
		}

		private void expect(String keyword) {
			if (!accept(keyword)) {
				throw parserError();
			}
		}

		private void expectEnd() {
			if (position < tokens.size()) {
				throw parserError();
			}
		}

		private GraphError parserError() {
			String near = position < tokens.size() ? tokens.get(position) : "the end";
			return new GraphError(601, null, "Parser error: unexpected " + near + " at position " + position);
		}
	}

	/**
	 * An error answer: status 400 with an error object holding message, type, code and subcode.
	 */
	private static class GraphError extends RuntimeException {

		private final Map<String, Object> error = new HashMap<>();

		private GraphError(int code, Integer subcode, String message) {
			super(message);
			error.put("message", message);
			error.put("type", "OAuthException");
			error.put("code", code);
			if (subcode != null) {
				error.put("error_subcode", subcode);
			}
		}

		private String body() {
			return new JSONObject(Collections.singletonMap("error", new JSONObject(error))).toString();
		}
	}
}
