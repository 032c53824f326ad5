/*
 * Stand-in for the app's server (ApplicationData.BASE_URL: Export.ashx, Auth.ashx, login.ashx,
 * ExportJson.ashx, api/...) and for the fixed outside hosts the app names (CMS check-in and
 * pictures, banner service, trace service, Flickr's REST API and photo hosts, S3), written from the
 * app's calls. It answers from the data set in stubs/data (data.json, files/), filtered by each
 * request's parameters, and keeps what is posted in that data (in memory). Requests for other hosts
 * reach it through OutsideRouting, which passes the original host in X-Original-Host.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers every host the app calls from one in-memory JSON tree, choosing the handler by
 * X-Original-Host (or the proxy URI's host) and then by path, with each request routed under a
 * lock on that tree so posted rows are seen in order. The outside services are imitated only as
 * far as the app's calls need, and they differ from the public services in the places marked
 * below.
 */
public class StandInServer {

	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d");
	private static final Set<String> INT_FIELDS = new HashSet<>(Arrays.asList("BeaconsMajor", "BeaconsMinor", "BeaconsProximity", "IdTipoSessione"));
	private static final Set<String> CMS_HOSTS = new HashSet<>(Arrays.asList("", "127.0.0.1", "localhost", "cms.events-app.example", "cms.eventhub.example"));
	private static final String CHECKIN_OK = "{\"status\": \"ok\"}";
	/** Export Tipo -> table of the event, for the plain lists (IdEvento added where missing). */
	private static final Map<String, String> TABLES = Map.of("Funzione", "Funzioni", "Repository", "Repository", "Incontro", "Agenda",
			"CheckInSessione", "SessioniCheckin", "Beacon", "Beacons", "ParametriEvtUser", "CampiUtente");
	private static final Gson GSON = new GsonBuilder().serializeNulls().create();

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final File dir;
	private final JsonObject data;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, byte[]> s3 = new ConcurrentHashMap<>();

	/** A reply: status, content type and body. */
	private static class Reply {
		final int code;
		final String type;
		final byte[] body;
		String location;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		Reply(int code, String type, String body) {
			this(code, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static void main(String[] args) throws Exception {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		final File dir = new File(args.length > 1 ? args[1] : "stubs/data");
		final StandInServer s = start(port, dir);
		System.out.println("Stand-in server listening on http://127.0.0.1:" + s.port() + "/ (data: " + dir.getAbsolutePath() + ")");
	}

	/** Loads dataDir/data.json and listens on this machine's loopback address (port 0: a free port). */
	public static StandInServer start(int port, File dataDir) throws IOException {
		return new StandInServer(port, dataDir);
	}

	private StandInServer(int port, File dataDir) throws IOException {
		dir = dataDir;
		try (Reader r = Files.newBufferedReader(new File(dataDir, "data.json").toPath(), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(r).getAsJsonObject();
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdown();
	}

	/** The live data: what the server answers from, and where it keeps what is posted. */
	public JsonObject data() {
		return data;
	}

	private void handle(HttpExchange x) throws IOException {
		Reply r;
		try {
			String host = x.getRequestHeaders().getFirst("X-Original-Host");
			if (host == null) {
				host = x.getRequestURI().getHost(); // a proxy request carries the host in its URI
			}
			final Map<String, String> q = query(x.getRequestURI().getRawQuery());
			final byte[] body = x.getRequestBody().readAllBytes();
			final String base = "http://" + x.getRequestHeaders().getFirst("Host") + "/";
			synchronized (data) {
				r = route(host == null ? "" : host.toLowerCase(), x.getRequestMethod(), x.getRequestURI().getPath(), q, body, x, base);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply(500, "text/plain", String.valueOf(e));
		}
		if (r.location != null) {
			x.getResponseHeaders().set("Location", r.location);
		}
		x.getResponseHeaders().set("Content-Type", r.type);
		x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(r.body);
		}
	}

	private Reply route(String host, String method, String path, Map<String, String> q, byte[] body, HttpExchange x, String base) throws IOException {
		host = host.replaceFirst(":\\d+$", "");
		final String p = path.toLowerCase();
		if (host.equals("banner.example") && p.equals("/redirect.ashx")) {
			final String v = data.getAsJsonObject("Banner").get("IMG".equalsIgnoreCase(q.get("T")) ? "image" : "url").getAsString();
			return new Reply(200, "text/plain", v.replace("{BASE}", base));
		}
		if (host.equals("trace.customer.example")) {
			final JsonObject t = new JsonObject();
			t.addProperty("time", now());
			t.addProperty("path", path);
			t.add("body", body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
			data.getAsJsonArray("Trace").add(t);
			return json(status("ok", null, null));
		}
		if (host.equals("api.flickr.com")) {
			return flickrSearch(q);
		}
		if (host.matches("farm\\d+\\.static\\.flickr\\.com")) {
			// Any size suffix after id_secret_ gets the same stored file, unlike Flickr's photo
			// hosts, which serve a different rendition for each suffix.
			final String name = path.substring(path.lastIndexOf('/') + 1);
			for (JsonElement e : data.getAsJsonArray("Flickr")) {
				final JsonObject ph = e.getAsJsonObject();
				if (name.startsWith(str(ph, "id") + "_" + str(ph, "secret") + "_")) {
					return file(str(ph, "file"));
				}
			}
			return notFound();
		}
		// Any bucket and any key on any s3*.amazonaws.com host share one map keyed by the path
		// alone, and nothing is written to disk, so stored objects are lost when the server stops.
		if (host.startsWith("s3") && host.endsWith(".amazonaws.com")) {
			// A PUT is stored with no signature or credential check and answered 200 with an empty
			// body and no ETag header, unlike S3, which rejects unsigned writes to a private
			// bucket and returns an ETag.
			if (method.equals("PUT")) {
				s3.put(path, body);
				return new Reply(200, "text/plain", new byte[0]);
			}
			// The content type comes from the key's extension rather than from the Content-Type
			// sent with the PUT, as S3 would return it, and a missing key gives a plain-text 404
			// instead of S3's XML error body.
			return s3.containsKey(path) ? new Reply(200, contentType(path), s3.get(path)) : notFound();
		}
		if (!CMS_HOSTS.contains(host)) {
			return notFound();
		}
		if (p.startsWith("/files/")) {
			return file(path.substring(1));
		}
		final boolean cookie = hasSession(x);
		switch (p) {
		case "/export.ashx":
			return new Reply(200, "text/xml; charset=utf-8", export(q, base));
		case "/login.ashx":
			for (JsonElement e : data.getAsJsonArray("ApiUsers")) {
				if (str(e.getAsJsonObject(), "User").equals(q.get("User")) && str(e.getAsJsonObject(), "Pass").equals(q.get("Pass"))) {
					final String token = UUID.randomUUID().toString();
					sessions.add(token);
					return json(status("ok", new JsonPrimitive("SESSION=" + token), null));
				}
			}
			return json(status("error", null, "wrong user or password"));
		case "/auth.ashx": {
			final JsonObject u = user(event(q.get("IdEvento")), q.get("user"), q.get("password"));
			if ("4".equals(q.get("V"))) {
				return !cookie ? refused() : json(u == null ? status("error", null, "wrong user or password") : status("ok", copy(u, "Pass"), null));
			}
			if (u == null) {
				return new Reply(200, "text/plain", "");
			}
			if (q.get("UDID") != null && !q.get("UDID").isEmpty()) {
				u.addProperty("UDID", q.get("UDID"));
			}
			return new Reply(200, "text/plain", str(u, "groups") + ";" + str(u, "DataScadenzaPassword") + ";" + str(u, "DataCessazioneUtente") + ";" + str(u, "Id") + ";OK");
		}
		case "/exportjson.ashx":
			return cookie ? json(query(event(q.get("IdEvento")), JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject())) : refused();
		case "/api/evtutenti.ashx":
			return evtUtenti(q, body, cookie);
		case "/api/setstatistiche.ashx":
		case "/api/setratings.ashx":
			if (!cookie) {
				return refused();
			}
			data.getAsJsonArray(p.contains("statistiche") ? "Statistiche" : "Valutazioni").addAll(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray());
			return json(status("ok", null, null));
		case "/api/evtusermyagenda.ashx":
			return myAgenda(q, body);
		case "/api/social/post.ashx": {
			final JsonObject post = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			final JsonObject ev = event(str(post, "ID_E"));
			if (ev == null) {
				return json(status("error", null, "unknown event"));
			}
			post.addProperty("ID_P", ev.getAsJsonArray("Post").size() + 1);
			ev.getAsJsonArray("Post").add(post);
			return json(status("ok", post, null));
		}
		case "/pushes/sendpushfromapp.ashx": {
			final JsonObject push = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			push.addProperty("IdEvento", q.get("IdEvento"));
			push.addProperty("IdUtente", q.get("DIGIVENTS_LOGGED_USER_ID"));
			push.addProperty("Lingua", q.get("LINGUA"));
			data.getAsJsonArray("Push").add(push);
			return json(status("ok", null, null));
		}
		case "/api/checkin/checkin.ashx":
			return new Reply(200, "application/json", checkin(q));
		case "/social/wall.aspx": {
			final StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Wall</title></head><body>\n");
			for (JsonElement e : data.getAsJsonArray("Eventi")) {
				final JsonArray posts = e.getAsJsonObject().getAsJsonArray("Post");
				for (int i = posts.size() - 1; i >= 0; i--) {
					final JsonObject post = posts.get(i).getAsJsonObject();
					final JsonObject u = userById(str(post, "ID_U"));
					sb.append("<div class=\"post\"><img src=\"").append(esc(str(post, "URL").replace("{BASE}", base))).append("\" width=\"100%\"><p>")
							.append(esc(u == null ? "" : str(u, "Nome") + " " + str(u, "Cognome"))).append("</p></div>\n");
				}
			}
			return new Reply(200, "text/html; charset=utf-8", sb.append("</body></html>\n").toString());
		}
		case "/getyoutubevideo.ashx": {
			final Matcher m = Pattern.compile("(?:v=|youtu\\.be/|embed/)([\\w-]+)").matcher(String.valueOf(q.get("url")));
			if (!m.find()) {
				return notFound();
			}
			final Reply r = new Reply(302, "text/plain", new byte[0]);
			r.location = "https://www.youtube.com/embed/" + m.group(1);
			return r;
		}
		case "/flash.ashx": {
			final JsonObject ev = event(q.get("IdEvento"));
			return ev == null ? notFound() : new Reply(200, "text/plain", str(ev, "Flash"));
		}
		default:
			return notFound();
		}
	}

	// ---- Export.ashx ----

	private String export(Map<String, String> q, String base) {
		final String tipo = String.valueOf(q.get("Tipo"));
		final JsonObject ev = event(q.get("IdEvento"));
		final List<JsonObject> rows = new ArrayList<>();
		if (tipo.equals("Evento")) {
			for (JsonElement e : data.getAsJsonArray("Eventi")) {
				final JsonObject evt = e.getAsJsonObject().getAsJsonObject("Evento");
				final boolean match = q.containsKey("Codice") ? !str(e.getAsJsonObject(), "Codice").isEmpty() && str(e.getAsJsonObject(), "Codice").equalsIgnoreCase(q.get("Codice"))
						: q.containsKey("IdEvento") ? str(evt, "Id").equals(q.get("IdEvento"))
						: (!"True".equalsIgnoreCase(q.get("Visibile")) || bool(evt, "Visibile"))
						&& (!q.containsKey("IdCliente") || str(evt, "IdCliente").equals(q.get("IdCliente")))
						&& (!"True".equalsIgnoreCase(q.get("VisibleInGenericApp")) || bool(evt, "VisibleInGenericApp"));
				if (match) {
					rows.add(evt);
				}
			}
			return xml(rows, base, false);
		}
		if (ev == null) {
			return xml(rows, base, false);
		}
		final String evId = str(ev.getAsJsonObject("Evento"), "Id");
		final Set<String> groups = new HashSet<>(Arrays.asList(String.valueOf(q.get("Gruppo")).split("\\s*,\\s*")));
		final String lingua = language(ev, q.get("Lingua"));
		switch (tipo) {
		case "CacheControl":
			for (Map.Entry<String, JsonElement> c : ev.getAsJsonObject("Cache").entrySet()) {
				final JsonObject r = new JsonObject();
				r.addProperty("Sezione", c.getKey());
				r.add("UltimoAggiornamento", c.getValue());
				rows.add(r);
			}
			break;
		case "ParametriEvento":
			for (Map.Entry<String, JsonElement> c : ev.getAsJsonObject("Parametri").entrySet()) {
				final JsonObject r = new JsonObject();
				r.addProperty("Key", c.getKey());
				final JsonObject v = new JsonObject();
				v.add("value", c.getValue());
				v.addProperty("dataType", "string");
				r.add("Value", v);
				rows.add(r);
			}
			break;
		case "Oggetto":
			for (JsonObject o : visible(ev, "Oggetti", groups, lingua)) {
				if (!"True".equalsIgnoreCase(q.get("Visibile")) || !o.has("_visibile") || o.get("_visibile").getAsBoolean()) {
					rows.add(o);
				}
			}
			return xml(rows, base, true);
		case "TipoOggetto":
			for (JsonObject t : visible(ev, "TipiOggetto", groups, lingua)) {
				if (!q.containsKey("Id") || str(t, "Id").equals(q.get("Id"))) {
					rows.add(t);
				}
			}
			break;
		case "AssFunzioniTipoOggetto":
			for (JsonObject f : visible(ev, "Funzioni", groups, lingua)) {
				for (JsonElement id : f.getAsJsonArray("_tipi")) {
					for (JsonObject t : visible(ev, "TipiOggetto", groups, lingua)) {
						if (str(t, "Id").equals(id.getAsString())) {
							final JsonObject r = t.deepCopy();
							final String d = str(t, "Descrizione");
							r.add("IdFunzione", f.get("Id"));
							r.add("IdTipoOggetto", t.get("Id"));
							r.addProperty("NomeTipoOggetto", d.substring(0, Math.max(0, d.lastIndexOf('@'))));
							r.addProperty("TipoBaseTipoOggetto", d.substring(d.lastIndexOf('@') + 1));
							rows.add(r);
						}
					}
				}
			}
			break;
		case "EvtUser":
			for (JsonObject u : withEvent(visible(ev, "Utenti", null, lingua), evId)) {
				rows.add(copy(u, "Pass"));
			}
			break;
		case "EvtUserExtraView":
		case "CheckInMovimento":
			for (JsonObject r : visible(ev, tipo.equals("CheckInMovimento") ? "Movimenti" : "ValoriUtente", null, lingua)) {
				if (str(r, "IdEvtUser").equals(q.get("IdEvtUser"))) {
					rows.add(r);
				}
			}
			break;
		case "MyAgendaView":
			for (JsonObject m : visible(ev, "MyAgenda", null, lingua)) {
				if (str(m, "IdUtente").equals(q.get("IdUtente"))) {
					final JsonObject r = m.deepCopy();
					final JsonObject a = find(ev.getAsJsonArray("Agenda"), "Id", str(m, "IdObject"));
					if (a != null) {
						r.add("StartDate", a.get("DataOra"));
						final String fine = str(a, "DataOraFine").isEmpty() ? "DataOra" : "DataOraFine"; // no end: the start
						r.add("EndDate", a.get(fine));
						r.addProperty("StartTime", str(a, "DataOra").length() < 16 ? "" : str(a, "DataOra").substring(11, 16));
						r.addProperty("EndTime", str(a, fine).length() < 16 ? "" : str(a, fine).substring(11, 16));
					}
					rows.add(r);
				}
			}
			break;
		default:
			if (TABLES.containsKey(tipo)) {
				rows.addAll(withEvent(visible(ev, TABLES.get(tipo), groups, lingua), evId));
			}
			break;
		}
		return xml(rows, base, false);
	}

	/** The rows of one table of the event that the request's groups and language may see (groups null: all). */
	private static List<JsonObject> visible(JsonObject ev, String table, Set<String> groups, String lingua) {
		final List<JsonObject> res = new ArrayList<>();
		for (JsonElement e : ev.getAsJsonArray(table)) {
			final JsonObject r = e.getAsJsonObject();
			boolean ok = groups == null || !r.has("_gruppi");
			if (!ok) {
				for (JsonElement g : r.getAsJsonArray("_gruppi")) {
					ok |= groups.contains(g.getAsString());
				}
			}
			if (ok && (!r.has("_lingua") || str(r, "_lingua").equalsIgnoreCase(lingua))) {
				res.add(r);
			}
		}
		return res;
	}

	/** The requested language if the event has it, else the event's first language. */
	private static String language(JsonObject ev, String lingua) {
		final String langs = str(ev.getAsJsonObject("Evento"), "Languages");
		return lingua != null && Arrays.asList(langs.toUpperCase().split(",")).contains(lingua.toUpperCase()) ? lingua : langs.split(",")[0];
	}

	private static List<JsonObject> withEvent(List<JsonObject> rows, String evId) {
		final List<JsonObject> res = new ArrayList<>();
		for (JsonObject r : rows) {
			final JsonObject c = r.deepCopy();
			if (!c.has("IdEvento")) {
				c.addProperty("IdEvento", Long.parseLong(evId));
			}
			res.add(c);
		}
		return res;
	}

	/**
	 * The Export XML: Rows/Row/Field with name, dataType and the attributes given in the data (a field
	 * written as {"value": ..., attribute: ...}). For object maps every field but the ids gets a type.
	 */
	private static String xml(List<JsonObject> rows, String base, boolean map) {
		final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		if (rows.isEmpty()) {
			return sb.append("<Rows/>\n").toString();
		}
		sb.append("<Rows>\n");
		for (JsonObject r : rows) {
			sb.append("  <Row>\n");
			for (Map.Entry<String, JsonElement> f : r.entrySet()) {
				final String name = f.getKey();
				JsonElement v = f.getValue();
				final JsonObject attrs = v.isJsonObject() ? v.getAsJsonObject() : new JsonObject();
				if (v.isJsonObject()) {
					v = attrs.get("value");
				}
				if (name.startsWith("_") || v == null || v.isJsonNull()) {
					continue;
				}
				final String dataType = attrs.has("dataType") ? str(attrs, "dataType") : dataType(name, v);
				sb.append("    <Field name=\"").append(esc(name)).append("\" dataType=\"").append(dataType).append('"');
				if (map && !attrs.has("type") && !name.equals("Id") && !name.equals("IdTipoOggetto")) {
					sb.append(" type=\"TESTO\"");
				}
				for (Map.Entry<String, JsonElement> a : attrs.entrySet()) {
					if (!a.getKey().equals("value") && !a.getKey().equals("dataType") && !a.getValue().getAsString().equals("false")) {
						sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue().getAsString())).append('"');
					}
				}
				final StringBuilder text = new StringBuilder();
				if (v.isJsonArray()) {
					for (JsonElement e : v.getAsJsonArray()) {
						text.append(text.length() > 0 ? "," : "").append(e.getAsString());
					}
				} else {
					text.append(v.getAsString().replace("{BASE}", base));
				}
				sb.append('>').append(esc(text.toString())).append("</Field>\n");
			}
			sb.append("  </Row>\n");
		}
		return sb.append("</Rows>\n").toString();
	}

	private static String dataType(String name, JsonElement v) {
		if (v.isJsonArray()) {
			return "longList";
		}
		final JsonPrimitive p = v.getAsJsonPrimitive();
		if (p.isBoolean()) {
			return "bool";
		}
		if (p.isNumber()) {
			return INT_FIELDS.contains(name) ? "int" : p.getAsString().matches("-?\\d+") ? "long" : "double";
		}
		return DATE.matcher(p.getAsString()).matches() ? "date" : "string";
	}

	// ---- JSON API ----

	private Reply evtUtenti(Map<String, String> q, byte[] body, boolean cookie) {
		final String m = String.valueOf(q.get("m"));
		if (m.equals("passwordChange")) {
			final JsonObject u = userById(q.get("ID_U"));
			if (u == null || !str(u, "Pass").equals(q.get("OP"))) {
				return json(status("error", null, "wrong user or password"));
			}
			u.addProperty("Pass", q.get("NP"));
			u.addProperty("DataScadenzaPassword", "2099-12-31T00:00:00");
			return json(status("ok", null, null));
		}
		if (!cookie) {
			return refused();
		}
		if (m.equals("get")) {
			final JsonObject ev = event(q.get("ID_E"));
			final JsonObject u = ev == null ? null : find(ev.getAsJsonArray("Utenti"), "Id", q.get("ID_U"));
			return json(u == null ? status("error", null, "user not found") : status("ok", withEvent(Arrays.asList(u), str(ev.getAsJsonObject("Evento"), "Id")).get(0), null));
		}
		if (m.equals("save")) {
			final JsonObject in = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			JsonObject u = userById(str(in, "Id"));
			if (u == null) {
				final JsonObject ev = event(str(in, "IdEvento"));
				if (ev == null) {
					return json(status("error", null, "unknown event"));
				}
				for (JsonElement e : ev.getAsJsonArray("Utenti")) {
					if (str(e.getAsJsonObject(), "User").equalsIgnoreCase(str(in, "User"))) {
						return json(status("error", null, "user name already taken"));
					}
				}
				long max = 0;
				for (JsonElement e : data.getAsJsonArray("Eventi")) {
					for (JsonElement o : e.getAsJsonObject().getAsJsonArray("Utenti")) {
						max = Math.max(max, o.getAsJsonObject().get("Id").getAsLong());
					}
				}
				u = new JsonObject();
				u.addProperty("Id", max + 1);
				u.addProperty("groups", str(ev, "GruppiNuoviUtenti"));
				u.addProperty("QrCode", "QR-" + (max + 1));
				u.addProperty("DataScadenzaPassword", "2099-12-31T00:00:00");
				u.addProperty("CreatoInApp", true);
				ev.getAsJsonArray("Utenti").add(u);
			}
			for (Map.Entry<String, JsonElement> f : in.entrySet()) {
				if (!f.getKey().equals("Id") && !f.getValue().isJsonNull() && !(f.getKey().equals("Pass") && f.getValue().getAsString().isEmpty())) {
					u.add(f.getKey(), f.getValue());
				}
			}
			return json(status("ok", u, null));
		}
		return notFound();
	}

	private Reply myAgenda(Map<String, String> q, byte[] body) {
		if ("save".equals(q.get("m"))) {
			final JsonObject in = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			final JsonObject ev = eventOfUser(str(in, "idEvtUser"));
			if (ev == null) {
				return json(status("error", null, "unknown user"));
			}
			removeMyAgenda(ev, str(in, "idEvtUser"), str(in, "idAgenda"));
			final JsonObject r = new JsonObject();
			r.add("IdUtente", in.get("idEvtUser"));
			r.add("IdObject", in.get("idAgenda"));
			r.add("TypeMyAgenda", in.get("idTipoMyAgenda"));
			r.add("Note", in.get("note"));
			r.addProperty("TmstInsOrd", now().replaceAll("\\D", ""));
			r.addProperty("TmstInsToString", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
			ev.getAsJsonArray("MyAgenda").add(r);
			return json(in);
		}
		if ("delete".equals(q.get("m"))) {
			final JsonObject ev = eventOfUser(q.get("IdEvtUser"));
			if (ev != null) {
				removeMyAgenda(ev, q.get("IdEvtUser"), q.get("IdAgenda"));
			}
			return json(status("ok", null, null));
		}
		return notFound();
	}

	private static void removeMyAgenda(JsonObject ev, String user, String agenda) {
		final JsonArray a = ev.getAsJsonArray("MyAgenda");
		for (int i = a.size() - 1; i >= 0; i--) {
			if (str(a.get(i).getAsJsonObject(), "IdUtente").equals(user) && str(a.get(i).getAsJsonObject(), "IdObject").equals(agenda)) {
				a.remove(i);
			}
		}
	}

	/** ExportJson.ashx: SELECT fields FROM table WHERE col = value [and ...]; table my_agenda_view. */
	private static JsonObject query(JsonObject ev, JsonObject dq) {
		if (ev == null || !"my_agenda_view".equalsIgnoreCase(str(dq, "table"))) {
			return status("error", null, "unknown table");
		}
		final JsonArray rows = new JsonArray();
		for (JsonElement e : ev.getAsJsonArray("MyAgenda")) {
			final JsonObject m = e.getAsJsonObject();
			final Map<String, String> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			row.put("id_object", str(m, "IdObject"));
			row.put("id_evt_user", str(m, "IdUtente"));
			row.put("type_my_agenda", str(m, "TypeMyAgenda"));
			row.put("note", str(m, "Note"));
			boolean ok = true;
			for (String cond : str(dq, "where").split("(?i)\\s+and\\s+")) {
				final String[] kv = cond.split("=", 2);
				ok &= kv.length < 2 || kv[1].trim().replace("'", "").equals(row.get(kv[0].trim()));
			}
			if (ok) {
				final JsonObject o = new JsonObject();
				for (Map.Entry<String, String> c : row.entrySet()) {
					o.addProperty(c.getKey(), c.getValue());
				}
				rows.add(o);
			}
		}
		final Matcher count = Pattern.compile("(?i)count\\(\\*\\)\\s+as\\s+(\\w+)").matcher(str(dq, "fields"));
		if (count.find()) {
			final JsonObject c = new JsonObject();
			c.addProperty(count.group(1), rows.size());
			final JsonArray res = new JsonArray();
			res.add(c);
			return status("ok", res, null);
		}
		return status("ok", rows, null);
	}

	private String checkin(Map<String, String> q) {
		final JsonObject ev = event(q.get("IdEvento"));
		if (ev == null) {
			return "{\"status\": \"error\", \"error\": \"Evento sconosciuto\"}";
		}
		final boolean qr = "setMovimentoQrCode".equals(q.get("m"));
		final JsonObject u = qr ? find(ev.getAsJsonArray("Utenti"), "QrCode", q.get("qr")) : find(ev.getAsJsonArray("Utenti"), "Id", q.get("idUser"));
		if (u == null) {
			return "{\"status\": \"error\", \"error\": \"101 Utente non riconosciuto\"}";
		}
		if (find(ev.getAsJsonArray("SessioniCheckin"), "Id", q.get("idSessione")) == null) {
			return "{\"status\": \"error\", \"error\": \"102 Sessione non valida\"}";
		}
		final JsonArray mov = ev.getAsJsonArray("Movimenti");
		long max = 600;
		for (JsonElement e : mov) {
			max = Math.max(max, e.getAsJsonObject().get("Id").getAsLong());
			if (str(e.getAsJsonObject(), "IdEvtUser").equals(str(u, "Id")) && str(e.getAsJsonObject(), "IdSessione").equals(q.get("idSessione"))) {
				return "{\"status\": \"error\", \"error\": \"103 Check-in già effettuato\"}";
			}
		}
		final JsonObject m = new JsonObject();
		m.addProperty("Id", max + 1);
		m.add("IdEvtUser", u.get("Id"));
		m.addProperty("IdSessione", Long.parseLong(q.get("idSessione")));
		m.addProperty("Data", now());
		m.addProperty("IdTipoSessione", qr ? 2 : 1);
		mov.add(m);
		return CHECKIN_OK;
	}

	private Reply flickrSearch(Map<String, String> q) {
		final JsonObject res = new JsonObject();
		// Only the method is checked here: api_key is never looked at, whereas Flickr refuses a
		// call with a missing or invalid key (error 100). Error 112 for an unknown method matches
		// Flickr.
		if (!"flickr.photos.search".equals(q.get("method"))) {
			res.addProperty("stat", "fail");
			res.addProperty("code", 112);
			res.addProperty("message", "Method \"" + q.get("method") + "\" not found");
			return json(res);
		}
		// Matching is always "any of the tags": tag_mode is ignored, while Flickr with
		// tag_mode=all returns only photos that carry every tag. Comparison is on lower case after
		// splitting the photo's tags on single spaces.
		final Set<String> tags = new HashSet<>(Arrays.asList(String.valueOf(q.get("tags")).toLowerCase().split(",")));
		final JsonArray photos = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("Flickr")) {
			final JsonObject ph = e.getAsJsonObject();
			boolean tagged = !q.containsKey("tags");
			for (String t : str(ph, "tags").toLowerCase().split(" ")) {
				tagged |= tags.contains(t);
			}
			if (tagged && (!q.containsKey("user_id") || str(ph, "owner").equals(q.get("user_id")))) {
				final JsonObject p = copy(ph, "file");
				p.remove("tags");
				p.addProperty("ispublic", 1);
				p.addProperty("isfriend", 0);
				p.addProperty("isfamily", 0);
				photos.add(p);
			}
		}
		final JsonObject page = new JsonObject();
		// The reply is always page 1 of 1 and holds every match. per_page is only echoed back in
		// perpage, never applied, and page is ignored, whereas Flickr caps each page at per_page
		// and splits the rest over further pages.
		page.addProperty("page", 1);
		page.addProperty("pages", 1);
		page.addProperty("perpage", q.containsKey("per_page") ? Integer.parseInt(q.get("per_page")) : 100);
		page.addProperty("total", photos.size());
		page.add("photo", photos);
		res.add("photos", page);
		res.addProperty("stat", "ok");
		// The body is always bare JSON, whatever format and nojsoncallback ask for. Flickr answers
		// in XML by default and wraps format=json replies in jsonFlickrApi(...) unless
		// nojsoncallback=1.
		return json(res);
	}

	// ---- lookups and helpers ----

	private JsonObject event(String id) {
		for (JsonElement e : data.getAsJsonArray("Eventi")) {
			if (str(e.getAsJsonObject().getAsJsonObject("Evento"), "Id").equals(id)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private JsonObject eventOfUser(String idUser) {
		for (JsonElement e : data.getAsJsonArray("Eventi")) {
			if (find(e.getAsJsonObject().getAsJsonArray("Utenti"), "Id", idUser) != null) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private JsonObject userById(String id) {
		final JsonObject ev = eventOfUser(id);
		return ev == null ? null : find(ev.getAsJsonArray("Utenti"), "Id", id);
	}

	/** The event's user with this name (any case) and password, or whose QrCode or Email (any case) is both, or null. */
	private static JsonObject user(JsonObject ev, String user, String password) {
		if (ev != null && user != null) {
			for (JsonElement e : ev.getAsJsonArray("Utenti")) {
				final JsonObject u = e.getAsJsonObject();
				final boolean code = !user.isEmpty() && user.equals(password) && (user.equals(str(u, "QrCode")) || user.equalsIgnoreCase(str(u, "Email")));
				if (code || str(u, "User").equalsIgnoreCase(user) && str(u, "Pass").equals(password)) {
					return u;
				}
			}
		}
		return null;
	}

	private static JsonObject find(JsonArray rows, String key, String value) {
		for (JsonElement e : rows) {
			if (str(e.getAsJsonObject(), key).equals(value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject copy(JsonObject o, String without) {
		final JsonObject c = o.deepCopy();
		c.remove(without);
		return c;
	}

	private static String str(JsonObject o, String key) {
		final JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static boolean bool(JsonObject o, String key) {
		return o.has(key) && o.get(key).getAsBoolean();
	}

	private static JsonObject status(String status, JsonElement result, String error) {
		final JsonObject o = new JsonObject();
		o.addProperty("status", status);
		if (result != null) {
			o.add("result", result);
		}
		o.addProperty("error", error);
		return o;
	}

	private boolean hasSession(HttpExchange x) {
		for (String h : x.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
			for (String c : h.split(";")) {
				if (c.trim().startsWith("SESSION=") && sessions.contains(c.trim().substring(8))) {
					return true;
				}
			}
		}
		return false;
	}

	private Reply file(String name) throws IOException {
		final File f = new File(dir, name).getCanonicalFile();
		if (!f.isFile() || !f.getPath().startsWith(new File(dir, "files").getCanonicalPath() + File.separator)) {
			return notFound();
		}
		return new Reply(200, contentType(name), Files.readAllBytes(f.toPath()));
	}

	private static String contentType(String name) {
		final String n = name.toLowerCase();
		return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".pdf") ? "application/pdf"
				: n.endsWith(".zip") ? "application/zip" : n.endsWith(".html") ? "text/html" : "application/octet-stream";
	}

	private static Reply json(JsonElement o) {
		return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o));
	}

	private static Reply refused() {
		return new Reply(401, "application/json; charset=utf-8", GSON.toJson(status("error", null, "no session")));
	}

	private static Reply notFound() {
		return new Reply(404, "text/plain", "Not found");
	}

	private static Map<String, String> query(String raw) {
		final Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (raw != null) {
			for (String kv : raw.split("&")) {
				final int i = kv.indexOf('=');
				if (i > 0) {
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
