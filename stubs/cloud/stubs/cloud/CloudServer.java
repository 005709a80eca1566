/*
 * Stand-in for the vendor's smart-home cloud API (https://api.smarthome.example/smart/..., the sign-up page on
 * https://app.example/site/register and the device pictures), which can't be had in tests. It is an HTTPS server on
 * 127.0.0.1:443 in the test JVM (the hosts file stubs/cloud/hosts maps the names here; target/cloud.jks holds the
 * certificate). Users, devices, shares, timers, readings and history live in memory and every answer is computed
 * from what was posted. Replies: {"resCode":"200","resMessage":"...","resData":...}, resCode a JSON string.
 * Device side: POST /smart/device/bind {deviceId, userId[, version]} binds a device to a user (pairing stand-in).
 * Login answers appinterval "30", mode "ON" and pw_session: "" until user/resetpwd mails a new password, then the
 * epoch second of that reset. Devices report firmware LATEST_FIRMWARE unless bound with another version.
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.Security;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class CloudServer implements HttpHandler {
	/** Newest firmware; a device reporting another version at bind time is offered the upgrade. */
	static final String LATEST_FIRMWARE = "2.1";
	static final String DEFAULT_ENTRIES = "0000FFFFFFFF,0100FFFFFFFF,0200FFFFFFFF,0300FFFFFFFF";
	static final Pattern EMAIL = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
	static final Pattern ENTRY = Pattern.compile("[0-9A-Fa-f]{12}");
	static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	/** The running HttpsServer is kept in the system properties: each Robolectric sandbox loads this class anew. */
	static final String SERVER_KEY = "stubs.cloud.server";
	private static CloudServer instance;

	static final class User {
		String id, email, password, name, token, pwSession = "", mode = "ON", lastBound;
		boolean activated;
		long resetAt;
	}

	static final class Device {
		String id, owner, title, version = LATEST_FIRMWARE, timezone, picUrl, scode = "off", status = "enable";
		String localalarm = "disable", change = "", notInAlert = DEFAULT_ENTRIES;
		int seq, sensitivity, fever = 650065, picNo;
		long time;
		boolean dst;
		byte[] picture;
		final Map<String, Integer> on = new LinkedHashMap<>();
		final Map<String, List<String>> timers = new HashMap<>();
		final List<String> readings = new ArrayList<>();
		final JSONArray history = new JSONArray();
		final Set<String> viewers = new LinkedHashSet<>();
		final Map<String, String> commands = new HashMap<>();
		final Map<String, Map<String, Integer>> userData = new HashMap<>();
		String typeCode() { return id.substring(5, 7); }
		boolean hasSubDevices() { return typeCode().matches("11|2[012]"); }
	}

	/** A reply other than 200. */
	static final class Fail extends RuntimeException {
		final String code;
		Fail(String code, String message) { super(message); this.code = code; }
	}

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final List<String[]> pendingShares = new ArrayList<>(); // {fromUserId, toUserId, deviceId}
	private final List<String> requests = new ArrayList<>();
	private final Map<String, Map<String, String>> lastParams = new HashMap<>();
	private final List<String> failNext = new ArrayList<>();

	/** Starts the server once per JVM (later calls, also from another Robolectric sandbox, take it over). */
	public static CloudServer start() {
		synchronized (System.getProperties()) {
			if (instance != null)
				return instance;
			CloudServer cloud = new CloudServer();
			try {
				HttpsServer server = (HttpsServer) System.getProperties().get(SERVER_KEY);
				if (server == null) {
					HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
					s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
					s.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "cloud-stand-in");
						t.setDaemon(true);
						return t;
					}));
					// started from a daemon thread so that the dispatcher thread is a daemon too
					Thread starter = new Thread(s::start);
					starter.setDaemon(true);
					starter.start();
					starter.join();
					System.getProperties().put(SERVER_KEY, s);
					server = s;
				} else {
					server.removeContext("/");
				}
				server.createContext("/", cloud);
			} catch (Exception e) {
				throw new IllegalStateException("cloud stand-in cannot start on 127.0.0.1:443", e);
			}
			return instance = cloud;
		}
	}

	static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/cloud.jks"))) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keys.init(store, password);
		// under Robolectric, Conscrypt comes first among the providers and the JDK's own TLS engine can't start
		SSLContext context = SSLContext.getInstance("TLS", Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	/** Forgets all users, devices, shares, requests and pending failures. */
	public synchronized void reset() {
		users.clear();
		devices.clear();
		pendingShares.clear();
		requests.clear();
		lastParams.clear();
		failNext.clear();
	}

	/** Returns the new userId, which is also the app's session token. */
	public synchronized String addUser(String email, String password, String name, boolean activated) {
		User u = new User();
		u.id = UUID.randomUUID().toString().replace("-", "");
		u.email = email;
		u.password = password;
		u.name = name;
		u.activated = activated;
		users.put(u.id, u);
		return u.id;
	}

	/** A device of the user, type code = deviceId chars [5,7), switched off, default timers and picture. */
	public synchronized void addDevice(String userId, String deviceId, String title) {
		Device d = new Device();
		d.id = deviceId;
		d.owner = userId;
		d.title = title;
		d.time = now();
		d.timezone = String.format("%f", TimeZone.getDefault().getRawOffset() / 1000f / 3600f);
		d.picUrl = "pic/default_" + d.typeCode() + ".png";
		d.seq = devices.size() + 1;
		if (d.hasSubDevices()) {
			d.on.put("00", 0);
			d.timers.put("00", List.of(DEFAULT_ENTRIES.split(",")));
		}
		devices.put(deviceId, d);
	}

	/** A pending share, as share/shareDevice makes it; the receiver sees it in share/getShare. */
	public synchronized void share(String fromUserId, String toUserId, String deviceId) {
		pendingShares.add(new String[] {fromUserId, toUserId, deviceId});
	}

	/** Paths posted so far (relative to /smart/, without query), in order. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	/** Form fields of the last post to that path (an empty map if none; a file part shows as "N bytes"). */
	public synchronized Map<String, String> lastParams(String path) {
		Map<String, String> params = lastParams.get(path);
		return params == null ? Collections.emptyMap() : new HashMap<>(params);
	}

	/** The next post to that path answers resCode "500". */
	public synchronized void failNext(String path) {
		failNext.add(path);
	}

	/** The next post to that path gets no JSON reply (HTTP 404), as when the cloud can't be reached. */
	public synchronized void dropNext(String path) {
		failNext.add("drop " + path);
	}

	/** The device as device/deviceList sends it, or null. */
	public synchronized JSONObject deviceJson(String deviceId) {
		Device d = devices.get(deviceId);
		try {
			return d == null ? null : json(d);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- HTTP

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> form = new LinkedHashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			if (type.startsWith("multipart/form-data"))
				multipart(body, type, form, files);
			else
				urlDecode(new String(body, UTF_8), form);
			if (path.startsWith("/site/register")) {
				send(ex, 200, "text/html; charset=utf-8", signUpPage(ex.getRequestMethod(), form).getBytes(UTF_8));
			} else if (path.startsWith("/smart/") && ex.getRequestMethod().equals("POST")) {
				Map<String, String> query = new HashMap<>();
				urlDecode(ex.getRequestURI().getRawQuery(), query);
				JSONObject reply = post(path.substring(7), form, query.get("expand"), files);
				send(ex, reply == null ? 404 : 200, "application/json; charset=utf-8",
						reply == null ? new byte[0] : reply.toString().getBytes(UTF_8));
			} else {
				byte[] picture = picture(path.substring(1));
				send(ex, picture == null ? 404 : 200, "image/png", picture == null ? new byte[0] : picture);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	synchronized JSONObject post(String path, Map<String, String> form, String expand, Map<String, byte[]> files)
			throws Exception {
		requests.add(path);
		lastParams.put(path, form);
		if (failNext.remove(path))
			return reply("500", "failure requested by the test", null);
		if (failNext.remove("drop " + path))
			return null;
		try {
			Object data = answer(path, form, expand, files);
			return data == NOT_FOUND ? null : reply("200", "ok", data);
		} catch (Fail f) {
			return reply(f.code, f.getMessage(), null);
		} catch (NumberFormatException e) {
			return reply("500", "bad number: " + e.getMessage(), null);
		}
	}

	static final Object NOT_FOUND = new Object();

	Object answer(String path, Map<String, String> f, String expand, Map<String, byte[]> files) throws Exception {
		long now = now();
		switch (path) {
			case "user/login": {
				User u = byEmail(f.get("username"));
				if (u == null || !u.password.equals(f.get("password")))
					throw new Fail("403", "wrong user name or password");
				if (!u.activated)
					throw new Fail("401", "account not activated");
				u.token = f.get("token");
				return new JSONObject().put("userId", u.id).put("appinterval", "30").put("pw_session", u.pwSession)
						.put("mode", u.mode).put("name", u.name);
			}
			case "user/logout":
				user(f).token = null;
				return null;
			case "user/regist":
				return register(f.get("email"), f.get("password"));
			case "user/resetpwd": {
				User u = byEmail(f.get("username"));
				if (u == null)
					throw new Fail("403", "user not found");
				if (now - u.resetAt < 60)
					throw new Fail("429", "a new password was sent less than a minute ago");
				// a new password is mailed; the session stamp changes so logged-in apps are logged out
				u.resetAt = now;
				u.password = UUID.randomUUID().toString().substring(0, 8);
				u.pwSession = String.valueOf(now);
				return null;
			}
			case "user/getAlertMode": {
				User u = user(f);
				return new JSONObject().put("mode", u.mode).put("pw_session", u.pwSession);
			}
			case "user/isPairing": {
				User u = user(f);
				String id = f.get("deviceId") != null ? f.get("deviceId") : u.lastBound;
				Device d = id == null ? null : devices.get(id);
				if (d == null || !u.id.equals(d.owner))
					throw new Fail("500", "not paired");
				return d.id;
			}
			case "user/picUpload": {
				Device d = device(user(f), f);
				byte[] picture = files.get("picData");
				if (picture == null || picture.length == 0)
					throw new Fail("500", "no picture");
				d.picture = picture;
				d.picUrl = "pic/" + d.id + "_" + (++d.picNo) + ".png";
				return new JSONObject().put("picUrl", d.picUrl);
			}
			case "device/bind": {
				User u = user(f);
				String id = String.valueOf(f.get("deviceId"));
				Device d = devices.get(id);
				if (id.length() != 15)
					throw new Fail("500", "bad device id");
				if (d != null && !d.owner.equals(u.id))
					throw new Fail("500", "device bound to another user");
				if (d == null) {
					addDevice(u.id, id, typeName(id.substring(5, 7)) + " " + id.substring(11));
					d = devices.get(id);
				}
				if (f.get("version") != null)
					d.version = f.get("version");
				u.lastBound = id;
				return id;
			}
			case "device/deviceList": {
				User u = user(f);
				JSONArray list = new JSONArray();
				for (Device d : visible(u))
					list.put(json(d));
				return list;
			}
			case "device/getDeviceDetails": {
				Device d = device(user(f), f);
				JSONObject j = json(d);
				if ("deviceFeverData".equals(expand))
					j.put("deviceFeverData", new JSONObject().put("timezone", d.timezone).put("F", d.fever).put("dst", d.dst));
				return j;
			}
			case "device/setcontrol": {
				Device d = device(user(f), f);
				String sub = sub(d, f);
				boolean on = Integer.parseInt(String.valueOf(f.get("control")), 16) != 0;
				d.on.put(sub, on ? 1 : 0);
				if (sub.equals("00"))
					d.scode = on ? "on" : "off";
				record(d, on, now);
				return null;
			}
			case "device/settimers": {
				Device d = device(user(f), f);
				d.timers.put(sub(d, f), entries(f.get("timers")));
				return null;
			}
			case "device/getcurrentreadings": {
				Device d = device(user(f), f);
				sub(d, f);
				return new JSONArray(d.readings);
			}
			case "device/deviceCmd": {
				Device d = device(user(f), f);
				if ("TITLE".equals(f.get("cmd"))) {
					if (f.get("title") == null || f.get("title").trim().isEmpty())
						throw new Fail("500", "empty title");
					d.title = f.get("title").trim();
					return new JSONObject().put("title", d.title);
				}
				if (f.get("dst") == null)
					throw new Fail("500", "unknown command");
				d.dst = f.get("dst").equals("1");
				return new JSONObject().put("dst", d.dst);
			}
			case "device/commandCodeValueUpdate": {
				Device d = device(user(f), f);
				String key = String.valueOf(f.get("key")), value = String.valueOf(f.get("value"));
				if (key.equals("S")) {
					int level = Integer.parseInt(value, 16);
					if (level >= Math.max(1, levels(d.typeCode())))
						throw new Fail("500", "sensitivity out of range");
					d.sensitivity = level;
					return new JSONObject().put("S", level);
				}
				if (key.equals("timezone")) {
					Double.parseDouble(value);
					d.timezone = value;
				} else {
					d.commands.put(key, value);
				}
				return new JSONObject().put(key, value);
			}
			case "device/setDeviceStatus": {
				Device d = device(user(f), f);
				d.status = d.status.equals("disable") ? "enable" : "disable";
				d.history.put(new JSONObject().put("time", String.valueOf(now)).put("status", d.status.equals("enable") ? "ON" : "OFF"));
				return new JSONObject().put("scode", d.scode).put("status", d.status);
			}
			case "device/setlocalalarm": {
				Device d = device(user(f), f);
				String alarm = String.valueOf(f.get("localalarm")).toLowerCase();
				if (!alarm.matches("enable|disable"))
					throw new Fail("500", "localalarm must be ENABLE or DISABLE");
				d.localalarm = alarm;
				return new JSONObject().put("localalarm", alarm);
			}
			case "device/set_not_in_alert": {
				Device d = device(user(f), f);
				d.notInAlert = String.join(",", entries(f.get("not_in_alert")));
				return null;
			}
			case "device/set_user_dependent_data": {
				User u = user(f);
				Device d = device(u, f);
				String key = String.valueOf(f.get("key"));
				int value = Integer.parseInt(String.valueOf(f.get("value")));
				if (!key.matches("F_(INTERNAL|EXTERNAL)_TRIGGER_(BELOW|ABOVE)") || value < 0 || value > 120)
					throw new Fail("500", "bad key or value");
				userData(d, u).put(key, value);
				return null;
			}
			case "device/get_user_dependent_data": {
				User u = user(f);
				return new JSONObject(userData(device(u, f), u));
			}
			case "device/deviceUnbind": {
				User u = user(f);
				Device d = devices.get(f.get("deviceId"));
				if (d == null || !visible(u).contains(d))
					throw new Fail("403", "device not bound to this user");
				if (d.owner.equals(u.id)) {
					devices.remove(d.id);
					pendingShares.removeIf(s -> s[2].equals(d.id));
				} else {
					d.viewers.remove(u.id);
				}
				return null;
			}
			case "device/deviceSeq": {
				User u = user(f);
				List<Device> mine = visible(u);
				String[] ids = String.valueOf(f.get("deviceId")).split(",");
				for (String id : ids)
					if (!mine.contains(devices.get(id)))
						throw new Fail("500", "unknown device " + id);
				for (int i = 0; i < ids.length; i++)
					devices.get(ids[i]).seq = i + 1;
				return null;
			}
			case "device/resetChange":
				for (Device d : visible(user(f)))
					d.change = "";
				return null;
			case "device/firmware": {
				User u = user(f);
				boolean older = false;
				for (Device d : devices.values()) {
					if (!d.owner.equals(u.id))
						continue;
					if ("Y".equals(f.get("upgrade")))
						d.version = LATEST_FIRMWARE;
					older |= !d.version.equals(LATEST_FIRMWARE);
				}
				return new JSONObject().put("newrelease", older ? "Y" : "N").put("version", LATEST_FIRMWARE);
			}
			case "device/deviceHist": {
				Device d = devices.get(f.get("deviceId"));
				if (d == null)
					throw new Fail("500", "unknown device");
				return d.history;
			}
			case "share/shareDevice": {
				User u = user(f);
				User to = byEmail(f.get("email"));
				List<Device> chosen = new ArrayList<>();
				for (String id : String.valueOf(f.get("deviceId")).split(",")) {
					Device d = devices.get(id);
					if (d == null || !d.owner.equals(u.id))
						throw new Fail("500", "not the owner of this device");
					if (to == null || to == u)
						throw new Fail("500", "no other user with that email");
					if (d.viewers.contains(to.id))
						throw new Fail("500", "already shared");
					chosen.add(d);
				}
				for (Device d : chosen)
					share(u.id, to.id, d.id);
				return null;
			}
			case "share/getShare": {
				User u = user(f);
				JSONArray ids = new JSONArray();
				for (String[] s : pendingShares)
					if (s[1].equals(u.id))
						ids.put(s[2]);
				return new JSONObject().put("deviceid", ids);
			}
			case "share/acceptShare": {
				User u = user(f);
				boolean accept = f.get("accept") != null;
				String list = accept ? f.get("accept") : f.get("reject");
				if (list == null)
					throw new Fail("500", "accept or reject missing");
				List<String[]> chosen = new ArrayList<>();
				for (String id : list.split(",")) {
					if (id.isEmpty())
						continue;
					String[] share = pendingShares.stream().filter(s -> s[1].equals(u.id) && s[2].equals(id)).findFirst()
							.orElseThrow(() -> new Fail("500", "no share of " + id));
					chosen.add(share);
				}
				for (String[] s : chosen) {
					pendingShares.remove(s);
					if (accept && devices.containsKey(s[2]))
						devices.get(s[2]).viewers.add(u.id);
				}
				return null;
			}
			default:
				return NOT_FOUND;
		}
	}

	// ---------------------------------------------------------------- model helpers

	static long now() {
		return Instant.now().getEpochSecond();
	}

	static JSONObject reply(String code, String message, Object data) throws Exception {
		JSONObject reply = new JSONObject().put("resCode", code).put("resMessage", message);
		return data == null ? reply : reply.put("resData", data);
	}

	JSONObject json(Device d) throws Exception {
		String code = d.typeCode();
		int levels = levels(code);
		JSONObject j = new JSONObject().put("id", d.id).put("type", typeName(code)).put("title", d.title)
				.put("time", String.valueOf(d.time)).put("picUrl", d.picUrl).put("version", d.version).put("battery", "ok")
				.put("localalarm", d.localalarm).put("seq", d.seq).put("scode", d.scode).put("status", d.status)
				.put("change", d.change).put("is_lost", false).put("sensitivity", Math.min(d.sensitivity, Math.max(0, levels - 1)))
				.put("not_in_alert", d.notInAlert).put("dst", d.dst)
				.put("features", String.format("%08X", (d.hasSubDevices() ? 1 << 29 : 0) | levels << 26));
		if (d.hasSubDevices()) {
			JSONObject subs = new JSONObject();
			for (Map.Entry<String, Integer> s : d.on.entrySet())
				subs.put(s.getKey(), new JSONObject().put("L", s.getValue()).put("TIMERS", new JSONArray(d.timers.get(s.getKey()))));
			j.put("subDevicesFeverData", subs);
		}
		return j;
	}

	/** Sensitivity levels by type code: 04 and 09 have three, 10 two, the rest none. */
	static int levels(String code) {
		return code.equals("04") || code.equals("09") ? 3 : code.equals("10") ? 2 : 0;
	}

	static String typeName(String code) {
		return code.equals("11") ? "WP05" : code.startsWith("2") ? "WL" + code : "WT" + code;
	}

	/** A switch or sensor event: history entry, current reading ("FF" + epoch + value, newest first), time. */
	static void record(Device d, boolean on, long now) throws Exception {
		d.time = now;
		d.readings.add(0, String.format("FF%08X%02X", now, on ? 100 : 0));
		d.history.put(new JSONObject().put("time", String.valueOf(now)).put("status", on ? "ON" : "OFF"));
	}

	User user(Map<String, String> f) {
		User u = users.get(String.valueOf(f.get("userId")));
		if (u == null)
			throw new Fail("500", "unknown user");
		return u;
	}

	User byEmail(String email) {
		for (User u : users.values())
			if (u.email.equalsIgnoreCase(String.valueOf(email).trim()))
				return u;
		return null;
	}

	/** Devices the user owns or has accepted as a share, in the user's order. */
	List<Device> visible(User u) {
		List<Device> list = new ArrayList<>();
		for (Device d : devices.values())
			if (d.owner.equals(u.id) || d.viewers.contains(u.id))
				list.add(d);
		list.sort(Comparator.comparingInt(d -> d.seq));
		return list;
	}

	Device device(User u, Map<String, String> f) {
		Device d = devices.get(f.get("deviceId"));
		if (d == null || !visible(u).contains(d))
			throw new Fail("500", "unknown device");
		return d;
	}

	static String sub(Device d, Map<String, String> f) {
		String sub = String.valueOf(f.get("subId"));
		if (!d.on.containsKey(sub))
			throw new Fail("500", "unknown sub-device");
		return sub;
	}

	/** "E1,E2,..." (or "[E1, E2]") of 12-hex entries, upper-cased. */
	static List<String> entries(String list) {
		List<String> entries = new ArrayList<>();
		for (String e : String.valueOf(list).replaceAll("[\\[\\] ]", "").split(",")) {
			if (e.isEmpty())
				continue;
			if (!ENTRY.matcher(e).matches())
				throw new Fail("500", "bad entry " + e);
			entries.add(e.toUpperCase());
		}
		return entries;
	}

	static Map<String, Integer> userData(Device d, User u) {
		return d.userData.computeIfAbsent(u.id, k -> new LinkedHashMap<>(Map.of("F_INTERNAL_TRIGGER_BELOW", 0,
				"F_INTERNAL_TRIGGER_ABOVE", 120, "F_EXTERNAL_TRIGGER_BELOW", 0, "F_EXTERNAL_TRIGGER_ABOVE", 120)));
	}

	/** Sign-up: a new, not yet activated account (activation is by e-mail, outside the app). */
	String register(String email, String password) {
		if (email == null || !EMAIL.matcher(email.trim()).matches() || password == null || password.isEmpty())
			throw new Fail("500", "email or password invalid");
		if (byEmail(email) != null)
			throw new Fail("500", "email already registered");
		addUser(email.trim(), password, email.trim().split("@")[0], false);
		return "activation mail sent to " + email.trim();
	}

	synchronized String signUpPage(String method, Map<String, String> form) {
		String message = "";
		if (method.equals("POST")) {
			try {
				message = "<p>" + register(form.get("email"), form.get("password")) + "</p>";
			} catch (Fail f) {
				message = "<p>" + f.getMessage() + "</p>";
			}
		}
		return "<!DOCTYPE html><html><head><title>Sign up</title></head><body><h1>Sign up</h1>" + message
				+ "<form method=\"post\" action=\"/site/register\"><input name=\"email\" type=\"email\" placeholder=\"Email\">"
				+ "<input name=\"password\" type=\"password\" placeholder=\"Password\"><button type=\"submit\">Sign up</button>"
				+ "</form></body></html>";
	}

	synchronized byte[] picture(String picUrl) {
		for (Device d : devices.values())
			if (picUrl.equals(d.picUrl))
				return d.picture;
		return null;
	}

	// ---------------------------------------------------------------- wire format

	static void urlDecode(String text, Map<String, String> into) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
		}
	}

	static void multipart(byte[] body, String type, Map<String, String> form, Map<String, byte[]> files) {
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String text = new String(body, ISO_8859_1);
		for (int i = text.indexOf(boundary), next; i >= 0; i = next) {
			next = text.indexOf(boundary, i + boundary.length());
			if (next < 0)
				break;
			String part = text.substring(i + boundary.length(), next);
			int head = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
			if (!name.find())
				continue;
			byte[] value = part.substring(head + 4, Math.max(head + 4, part.length() - 2)).getBytes(ISO_8859_1);
			if (part.substring(0, head).contains("filename=")) {
				files.put(name.group(1), value);
				form.put(name.group(1), value.length + " bytes");
			} else {
				form.put(name.group(1), new String(value, UTF_8));
			}
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
