/*
 * 代用后端：应用服务端的替身 (a stand-in for the app's backend). A plain HTTP server on the JDK's
 * com.sun.net.httpserver, bound to localhost, with its state in memory, seeded from seed.json
 * beside this file. It speaks the request protocol of ParamUtils/UrlUtils: GET /api/{key}?a0=..,
 * POST /api/{key} with a form field "data" (JSON) and "sign" for secret requests; it answers in
 * the envelope {code,msg,data,is_encrypt} that Parser reads.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * All state lives in static fields, and serve handles each request while holding the class lock,
 * so the per-request fields mArgs and mParams that api sets are read by call and its helpers
 * without another request interleaving. Tables are JSON arrays inside mState that handlers change
 * in place; reset rebuilds them from the seed text.
 */
public class StubServer {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * ISO-8859-1 maps each byte to one char and back, so form bodies and multipart parts can be
	 * cut as strings and turned back into the very same bytes.
	 */
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static final SecureRandom RANDOM = new SecureRandom();
	// 订单、套餐、优惠券里内嵌的商家字段
	private static final String[] STORE_BRIEF = { "id", "name", "addr", "tel", "lat", "lng", "icon" };

	/**
	 * Stays null before start, after stop, and when the port was already bound; start uses it to
	 * run only once.
	 */
	private static HttpServer mServer;
	/**
	 * Replaces every {base} in the seed and prefixes upload URLs; the default matches main's
	 * default port.
	 */
	private static String mBase = "http://localhost:8686";
	/**
	 * Read from disk once and kept, so each reset re-parses the same text into fresh tables.
	 */
	private static String mSeed;
	private static JsonObject mState;
	/**
	 * Uploaded bytes by generated file name; mFileCount keeps names distinct when two uploads
	 * share a millisecond.
	 */
	private static Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	private static int mFileCount;
	// 当前请求的参数：GET 的 a0.. 与 POST 的 data
	private static String[] mArgs;
	/**
	 * The parsed data form field, or an empty object when none was sent; str and num read from it.
	 */
	private static JsonObject mParams;

	/** 业务错误：code != 0 的应答 */
	private static class Fail extends Exception {
		/**
		 * Sent as the envelope code: 1 for a bad signature, 2 for most business errors, 301 when
		 * no upgrade exists, 302 for an unknown open-web user, 404 for an unknown key.
		 */
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public static void main(String[] args) {
		// The port comes from the first argument, else 8686; the line below prints mBase even when
		// start found the port busy.
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8686);
		System.out.println("StubServer listening on " + mBase);
	}

	/** Starts once; if the port is held by another process (e.g. a StubServer started alone), it is used as is. */
	public static synchronized void start(int port) {
		// Later calls return at once while a server runs, so callers may start it repeatedly.
		if (mServer != null) {
			return;
		}
		// mBase must be set before reset so the seed's {base} URLs name this port.
		mBase = "http://localhost:" + port;
		// Reset runs before the bind, so state exists even when the bind fails and another process
		// serves the port.
		reset();
		try {
			// Binding the loopback address keeps the server local; backlog 0 lets the system pick
			// its default.
			mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (BindException e) {
			System.out.println("StubServer: port " + port + " in use, not started");
			return;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// A single context at "/" sends every path to serve, which dispatches on the path prefix.
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		mServer.start();
	}

	public static synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** Puts every table back to the seed and drops uploads and sent codes. */
	public static synchronized void reset() {
		try {
			// The seed path is relative to the working directory, so the process must run from the
			// project root.
			if (mSeed == null) {
				mSeed = new String(Files.readAllBytes(new File(System.getProperty("user.dir"),
						"stubs/server/stubserver/seed.json").toPath()), UTF8);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The {base} text is replaced before parsing, so every URL in the seed points at this
		// server.
		mState = JsonParser.parseString(mSeed.replace("{base}", mBase)).getAsJsonObject();
		// The codes table is always started empty, so codes sent before a reset no longer verify.
		mState.add("codes", new JsonObject());
		mFiles.clear();
		mFileCount = 0;
	}

	/** The live state: the seed's tables (users, user_cars, stores, orders, ...) as changed by requests. */
	public static synchronized JsonObject state() {
		return mState;
	}

	/** The last verification code sent to a mobile, or null. */
	public static synchronized String lastCode(String mobile) {
		// Returns the stored code even after checkCode has marked it used or it has expired.
		JsonObject c = mState.getAsJsonObject("codes").getAsJsonObject(mobile);
		return c == null ? null : c.get("code").getAsString();
	}

	/**
	 * The body is read before the lock is taken and the reply written after it, so only the
	 * dispatch and the state changes run under the class lock.
	 */
	private static void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String type = "application/json; charset=UTF-8";
		int status = 200;
		byte[] out;
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		// read returns -1 at end of stream, which ends the loop.
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		byte[] body = buf.toByteArray();
		String ctype = ex.getRequestHeaders().getFirst("Content-Type");
		// This is the same monitor as the synchronized static methods, so a caller of reset or
		// state never sees a request half applied.
		synchronized (StubServer.class) {
			try {
				if (path.startsWith("/api/")) {
					// Query parameters go in first and body fields override them on the same key;
					// a multipart body passes null and adds nothing.
					Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
					form.putAll(parseForm(ctype == null || !ctype.startsWith("multipart/") ? new String(body, LATIN1) : null));
					// The key is the path after "/api/", e.g. "/api/getStore" gives "getStore".
					out = api(path.substring(5), form).getBytes(UTF8);
				} else if (path.startsWith("/upload/")) {
					out = upload(path.substring(8), ctype, body).getBytes(UTF8);
				} else if (path.startsWith("/files/") && (out = file(path.substring(7))) != null) {
					type = path.endsWith(".png") ? "image/png" : "image/jpeg";
				} else if (path.equals("/share")) {
					out = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>zsac</title></head><body>"
							+ "<h2>zsac</h2><p>附近门店、保养套餐、优惠券，一键预约。</p><p>已有" + arr("stores").size()
							+ "家门店入驻。</p></body></html>").getBytes(UTF8);
					type = "text/html; charset=UTF-8";
				} else if (path.equals("/v1/auth/create_auth")) {
					// A body that is not a JSON object is treated as an empty one, which matches
					// no wifi entry.
					JsonElement e = JsonParser.parseString(new String(body, UTF8));
					out = envelope(0, "处理成功", createAuth(e.isJsonObject() ? e.getAsJsonObject() : new JsonObject())).getBytes(UTF8);
				} else {
					status = 404;
					out = "{}".getBytes(UTF8);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				status = 500;
				out = "{}".getBytes(UTF8);
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/**
	 * Pairs split on '&'; a pair without '=' maps its key to "", and a repeated key keeps its last
	 * value. Keys and values are URL-decoded as UTF-8.
	 */
	private static Map<String, String> parseForm(String s) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (s != null && s.length() > 0) {
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return map;
	}

	/**
	 * is_encrypt is always 0, and a null data becomes JSON null, so success replies without a
	 * result carry "data": null.
	 */
	private static String envelope(int code, String msg, JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("msg", msg);
		o.add("data", data == null ? JsonNull.INSTANCE : data);
		o.addProperty("is_encrypt", 0);
		return o.toString();
	}

	/**
	 * Positional arguments are read as a0, a1, ... up to the first gap: a0, a1 and a3 give two
	 * arguments, and a3 is ignored.
	 */
	private static String api(String key, Map<String, String> form) {
		List<String> args = new ArrayList<String>();
		while (form.containsKey("a" + args.size())) {
			args.add(form.get("a" + args.size()));
		}
		mArgs = args.toArray(new String[0]);
		// A data field that is not a JSON object makes getAsJsonObject throw, which serve answers
		// with 500.
		mParams = form.containsKey("data") ? JsonParser.parseString(form.get("data")).getAsJsonObject() : new JsonObject();
		try {
			String sign = form.get("sign");
			// These keys require a signature even when none is sent; any other key is checked only
			// when a sign field is present.
			boolean secret = key.matches("userLogin|userReg|postMoAuthCode|findPwd|modifyPwd|changeMt|addOrder|receiveCoupon");
			// The sign is the MD5 hex of data, timestamp and the seed account's secret joined
			// without separators; a missing field joins as the text "null". Case is ignored in the
			// comparison.
			if ((secret || sign != null) && !md5(form.get("data") + form.get("timestamp")
					+ mState.getAsJsonObject("account").get("secret").getAsString()).equalsIgnoreCase(sign)) {
				throw new Fail(1, "签名错误");
			}
			return envelope(0, "处理成功", call(key));
		} catch (Fail f) {
			return envelope(f.code, f.getMessage(), null);
		}
	}

	/**
	 * Dispatches on the key. GET-style calls read positional arguments through arg and anum,
	 * POST-style calls read the data object through str and num, and a returned null becomes data:
	 * null in the envelope.
	 */
	private static JsonElement call(String key) throws Fail {
		if (key.equals("postMoAuthCode")) {
			String mt = str("mt");
			// Accepts exactly 11 digits starting with 1.
			if (!mt.matches("1\\d{10}")) {
				throw new Fail(2, "手机号码格式不正确");
			}
			// %06d keeps leading zeros (42 gives "000042"). A new code replaces any earlier one
			// for the mobile, lasts ten minutes, and is printed to stdout rather than sent.
			String code = String.format("%06d", RANDOM.nextInt(1000000));
			JsonObject c = new JsonObject();
			c.addProperty("code", code);
			c.addProperty("expire", System.currentTimeMillis() + 10 * 60 * 1000);
			mState.getAsJsonObject("codes").add(mt, c);
			System.out.println("StubServer SMS to " + mt + ": 验证码 " + code);
			return null;
		} else if (key.equals("userReg")) {
			String mt = str("mt");
			// The duplicate and password checks run before checkCode, so a request failing them
			// leaves the code unused for a retry.
			if (find("users", "mt", mt) != null) {
				throw new Fail(2, "该手机号已注册");
			}
			if (str("psw").length() < 6) {
				throw new Fail(2, "密码不能少于6位");
			}
			checkCode(mt);
			JsonObject u = new JsonObject();
			// nextId gives the highest user_id plus one.
			u.addProperty("user_id", nextId("users", "user_id"));
			// mt is stored as a number; where compares through text, so a lookup by the string
			// form still matches. Non-digit input throws here and gives 500.
			u.addProperty("mt", Long.parseLong(mt));
			u.addProperty("psw", str("psw"));
			// open_web_uid is kept only when reg_type is 4; any other type stores "".
			u.addProperty("open_web_uid", num("reg_type") == 4 ? str("open_web_uid") : "");
			u.addProperty("nickname", str("nickname"));
			u.addProperty("portrait", str("portrait"));
			u.addProperty("sex", 0);
			u.addProperty("area_code", "");
			u.addProperty("memo", "");
			arr("users").add(u);
			message(u.get("user_id").getAsInt(), "欢迎使用", "注册成功，祝您用车愉快！", 1, 0, null);
			return userId(u);
		} else if (key.equals("userLogin")) {
			JsonObject u;
			if (num("login_type") == 4) {
				// An empty open_web_uid is refused before the lookup, so users registered without
				// one can never match it.
				u = str("open_web_uid").length() == 0 ? null : find("users", "open_web_uid", str("open_web_uid"));
				if (u == null) {
					throw new Fail(302, "用户不存在");
				}
			} else {
				u = find("users", "mt", str("mt"));
				if (u == null || !u.get("psw").getAsString().equals(str("psw"))) {
					throw new Fail(2, "手机号或密码错误");
				}
			}
			return userId(u);
		} else if (key.equals("getUserInfo")) {
			JsonObject u = user(arg(0));
			JsonObject o = new JsonObject();
			// psw and open_web_uid are left out of the reply.
			for (String f : new String[] { "user_id", "mt", "nickname", "portrait", "sex", "area_code", "memo" }) {
				o.add(f, u.get(f));
			}
			return o;
		} else if (key.equals("perfectUserInfo")) {
			JsonObject u = user(str("user_id"));
			int type = (int) num("type");
			// type must be one single flag: 2 nickname, 4 portrait, 8 sex, 16 area_code, 32 memo;
			// a combination such as 6 is refused.
			String f = type == 2 ? "nickname" : type == 4 ? "portrait" : type == 8 ? "sex" : type == 16 ? "area_code" : type == 32 ? "memo" : null;
			if (f == null) {
				throw new Fail(2, "参数错误");
			}
			// sex is stored as a number read from "sex"; every other field takes the parameter of
			// its own name as text.
			u.add(f, type == 8 ? new JsonPrimitive((int) num("sex")) : new JsonPrimitive(str(f)));
			return null;
		} else if (key.equals("modifyPwd")) {
			JsonObject u = user(str("user_id"));
			if (!u.get("psw").getAsString().equals(str("old_psw"))) {
				throw new Fail(2, "原密码错误");
			}
			if (str("new_psw").length() < 6) {
				throw new Fail(2, "密码不能少于6位");
			}
			u.addProperty("psw", str("new_psw"));
			return null;
		} else if (key.equals("findPwd")) {
			JsonObject u = need("users", "mt", str("mt"), "该手机号未注册");
			if (str("psw").length() < 6) {
				throw new Fail(2, "密码不能少于6位");
			}
			checkCode(str("mt"));
			u.addProperty("psw", str("psw"));
			return null;
		} else if (key.equals("changeMt")) {
			JsonObject u = user(str("user_id"));
			// The stored number is compared as text with the sent mt.
			if (!u.get("mt").getAsString().equals(str("mt"))) {
				throw new Fail(2, "原手机号不正确");
			}
			if (find("users", "mt", str("new_mt")) != null) {
				throw new Fail(2, "该手机号已被使用");
			}
			// Only the new mobile's code is checked; new_mt itself gets no format check here.
			checkCode(str("new_mt"));
			u.addProperty("mt", Long.parseLong(str("new_mt")));
			return null;
		} else if (key.equals("getCarList")) {
			JsonArray out = new JsonArray();
			// An argument of "0" lists all brands, sorted by their letter field as plain string
			// order.
			if (arg(0).equals("0")) {
				List<JsonObject> brands = list(arr("brands"));
				Collections.sort(brands, new Comparator<JsonObject>() {
					@Override
					public int compare(JsonObject a, JsonObject b) {
						return a.get("letter").getAsString().compareTo(b.get("letter").getAsString());
					}
				});
				for (JsonObject b : brands) {
					out.add(pick(b, "id", "name", "letter", "icon"));
				}
				return out;
			}
			JsonObject node = carNode(arg(0));
			// A 9-digit model has no children, so it is refused even though carNode finds it.
			if (node == null || arg(0).length() == 9) {
				throw new Fail(2, "车型不存在");
			}
			// A 3-digit brand lists its series and a 6-digit series lists its models.
			for (JsonElement e : node.getAsJsonArray(arg(0).length() == 3 ? "series" : "models")) {
				JsonObject o = pick(e.getAsJsonObject(), "id", "name");
				JsonArray models = e.getAsJsonObject().getAsJsonArray("models");
				// has_children counts a series' models; model rows have no models array and so get
				// 0.
				o.addProperty("has_children", models == null ? 0 : models.size());
				o.add("icon", carNode(arg(0).substring(0, 3)).get("icon"));
				out.add(o);
			}
			return out;
		} else if (key.equals("getMyCars")) {
			user(arg(0));
			JsonArray out = new JsonArray();
			for (JsonObject c : where("user_cars", "user_id", arg(0))) {
				out.add(carInfo(c));
			}
			return out;
		} else if (key.equals("addCar")) {
			JsonObject u = user(str("user_id"));
			String id = str("car_id");
			if (id.length() == 0) {
				throw new Fail(2, "请选择车型");
			}
			JsonObject node = carNode(id);
			if (node == null) {
				throw new Fail(2, "车型不存在");
			}
			JsonObject c = new JsonObject();
			c.add("user_id", u.get("user_id"));
			// Ids nest by prefix: "101203405" stores brand "101", series "101203" and model
			// "101203405", while "101203" stores an empty model_id.
			c.addProperty("brand_id", id.substring(0, 3));
			c.addProperty("series_id", id.length() >= 6 ? id.substring(0, 6) : "");
			c.addProperty("model_id", id.length() == 9 ? id : "");
			// For a bare brand the series is looked up by series_name; no match leaves series_id
			// "".
			if (id.length() == 3) {
				for (JsonElement e : node.getAsJsonArray("series")) {
					if (e.getAsJsonObject().get("name").getAsString().equals(str("series_name"))) {
						c.add("series_id", e.getAsJsonObject().get("id"));
					}
				}
			}
			List<JsonObject> mine = where("user_cars", "user_id", str("user_id"));
			for (JsonObject o : mine) {
				// A car already held under the same carKey is accepted without change, so repeated
				// adds do not duplicate it.
				if (carKey(o).equals(carKey(c))) {
					return null;
				}
			}
			// The first car a user adds becomes the default.
			c.addProperty("is_default", mine.isEmpty() ? 1 : 0);
			arr("user_cars").add(c);
			return null;
		} else if (key.equals("delCar")) {
			user(str("user_id"));
			List<String> ids = strings(mParams.get("car_ids"));
			boolean lostDefault = false;
			for (JsonObject c : where("user_cars", "user_id", str("user_id"))) {
				// where returns a separate list, so removing from the table while looping over it
				// is allowed.
				if (ids.contains(carKey(c))) {
					lostDefault |= c.get("is_default").getAsInt() == 1;
					arr("user_cars").remove(c);
				}
			}
			List<JsonObject> left = where("user_cars", "user_id", str("user_id"));
			// When the default car was deleted, the first remaining car in table order becomes the
			// default.
			if (lostDefault && !left.isEmpty()) {
				left.get(0).addProperty("is_default", 1);
			}
			return null;
		} else if (key.equals("getNearStores")) {
			// Arguments: a0 car id, a1 service mask, a2 page, a3 limit, a4 area code, a5 lat, a6
			// lng, a7 mode, a8 keyword, a9 store type, a10 sort order.
			List<JsonObject> stores = stores(list(arr("stores")), arg(0), (long) anum(1), arg(4), anum(5), anum(6),
					(int) anum(7), arg(8), (int) anum(9), (int) anum(10));
			return page(stores, (int) anum(2), (int) anum(3));
		} else if (key.equals("getStore")) {
			JsonObject s = store(arg(0));
			// No position is passed, so the store's distance is 0.
			JsonObject o = storeRow(s, 0, 0);
			JsonArray coupons = new JsonArray();
			for (JsonObject c : where("coupons", "store_id", arg(0))) {
				coupons.add(coupon(c, 0, 0, 0));
			}
			o.add("coupons", coupons);
			// The first 20 comments, newest first, for all of the store's products.
			o.add("comments", comments(arg(0), 0, 1, 20));
			return o;
		} else if (key.equals("isFollowed")) {
			JsonObject o = new JsonObject();
			o.addProperty("is_followed", follow(arg(0), arg(1)) == null ? 0 : 1);
			return o;
		} else if (key.equals("createFollow")) {
			user(str("user_id"));
			store(str("store_id"));
			// Following twice is a no-op; the row keeps user_id and store_id as sent.
			if (follow(str("user_id"), str("store_id")) == null) {
				arr("follows").add(pick(mParams, "user_id", "store_id"));
			}
			return null;
		} else if (key.equals("destoryFollow")) {
			JsonObject f = follow(str("user_id"), str("store_id"));
			if (f != null) {
				arr("follows").remove(f);
			}
			return null;
		} else if (key.equals("getMyFollows")) {
			user(arg(0));
			List<JsonObject> mine = new ArrayList<JsonObject>();
			for (JsonObject f : where("follows", "user_id", arg(0))) {
				mine.add(find("stores", "id", f.get("store_id").getAsString()));
			}
			JsonArray out = new JsonArray();
			// Arguments: a0 user, a1 car, a2 service mask, a3 lat, a4 lng, a5 mode; area, keyword
			// and type are left unset, the list is sorted by distance and is not paged.
			for (JsonObject s : stores(mine, arg(1), (long) anum(2), "", anum(3), anum(4), (int) anum(5), "", 0, 0)) {
				out.add(s);
			}
			return out;
		} else if (key.equals("getSnOwener")) {
			for (JsonObject s : list(arr("stores"))) {
				// sn_codes may be a JSON array or its text; strings accepts either.
				if (strings(s.get("sn_codes")).contains(arg(0))) {
					JsonObject o = new JsonObject();
					o.add("store_id", s.get("id"));
					return o;
				}
			}
			throw new Fail(2, "设备未绑定商家");
		} else if (key.equals("getServices")) {
			return store(arg(0)).getAsJsonArray("service_items");
		} else if (key.equals("getOrderTime")) {
			JsonObject s = store(arg(0));
			// a1 is one service bit in the form services builds; 0 skips the check.
			if (anum(1) != 0 && (services(s) & (long) anum(1)) == 0) {
				throw new Fail(2, "该商家不提供此服务");
			}
			return slots(s);
		} else if (key.equals("getProduct")) {
			JsonObject p = need("products", "id", arg(0), "套餐不存在");
			JsonObject o = product(p);
			// The reply carries the store brief and only this product's comments.
			o.add("store", pick(store(p.get("store_id").getAsString()), STORE_BRIEF));
			o.add("comments", comments(p.get("store_id").getAsString(), p.get("id").getAsInt(), 1, 20));
			return o;
		} else if (key.equals("addOrder")) {
			JsonObject u = user(str("user_id"));
			JsonObject s = store(str("store_id"));
			JsonObject p = null;
			// A product_id of 0, or none, books a plain service with no product.
			if (num("product_id") != 0) {
				p = find("products", "id", str("product_id"));
				// The product must belong to the chosen store; ids are compared as text, so 3 and
				// "3" match.
				if (p == null || !text(p.get("store_id")).equals(text(s.get("id")))) {
					throw new Fail(2, "套餐不存在");
				}
			}
			boolean free = false;
			// The time must be offered by slots: within seven days, later than now when it is
			// today, and below capacity.
			for (JsonElement d : slots(s)) {
				if (d.getAsJsonObject().get("date").getAsString().equals(str("order_date"))) {
					for (JsonElement t : d.getAsJsonObject().getAsJsonArray("times")) {
						free |= t.getAsJsonObject().get("time").getAsString().equals(str("order_time"));
					}
				}
			}
			if (!free) {
				throw new Fail(2, "该时段不可预约，请另选时间");
			}
			// These fields are copied from the request as sent.
			JsonObject o = pick(mParams, "store_id", "product_id", "service", "service_mode", "pick_up_add", "car_name",
					"order_date", "order_time", "contacts", "tel", "remark", "pay_mode", "price");
			int id = nextId("orders", "id");
			o.addProperty("id", id);
			o.add("user_id", u.get("user_id"));
			o.addProperty("order_name", p != null ? p.get("name").getAsString() : serviceName((long) num("service")));
			// Status 20 puts the order in tab 1, lets cancelOrder accept it, and counts against
			// slot capacity because it is below 93.
			o.addProperty("status", 20);
			o.addProperty("is_comments", 0);
			o.addProperty("create_time", time(new Date()));
			o.addProperty("finish_time", "");
			arr("orders").add(o);
			message(u.get("user_id").getAsInt(), "预约已提交：" + o.get("order_name").getAsString(), "", 5, id, null);
			JsonObject r = new JsonObject();
			r.addProperty("id", id);
			// The new id is returned under both keys.
			r.addProperty("order_id", id);
			return r;
		} else if (key.equals("getOrders")) {
			// Arguments: a0 page, a1 limit, a2 user, a3 tab (0 all, 1 or 2 as orderTab gives).
			user(arg(2));
			List<JsonObject> orders = where("orders", "user_id", arg(2));
			// Reversing table order lists the newest orders first.
			Collections.reverse(orders);
			List<JsonObject> rows = new ArrayList<JsonObject>();
			int[] nums = new int[3];
			for (JsonObject o : orders) {
				int st = orderTab(o);
				// nums[0] counts every order and nums[1], nums[2] count each tab, all before the
				// tab filter, so status_num does not change with a3.
				nums[0]++;
				if (st > 0) {
					nums[st]++;
				}
				if (anum(3) == 0 || st == anum(3)) {
					rows.add(order(o));
				}
			}
			JsonObject out = page(rows, (int) anum(0), (int) anum(1));
			JsonArray sn = new JsonArray();
			for (int i = 0; i < 3; i++) {
				JsonObject x = new JsonObject();
				x.addProperty("status", i);
				x.addProperty("num", nums[i]);
				sn.add(x);
			}
			out.add("status_num", sn);
			return out;
		} else if (key.equals("getOrder")) {
			return order(myOrder(arg(0), arg(1)));
		} else if (key.equals("cancelOrder")) {
			JsonObject o = myOrder(str("user_id"), str("order_id"));
			// Only statuses 10, 11, 20 and 21 may be cancelled; 94 is at or above 93, so the slot
			// becomes free again.
			if (!o.get("status").getAsString().matches("10|11|20|21")) {
				throw new Fail(2, "该订单不能取消");
			}
			o.addProperty("status", 94);
			return null;
		} else if (key.equals("addComment")) {
			JsonObject o = myOrder(str("user_id"), str("order_id"));
			// Only a finished order, status 90, can be commented on, and only once.
			if (o.get("status").getAsInt() != 90) {
				throw new Fail(2, "服务完成后才能评价");
			}
			if (o.get("is_comments").getAsInt() != 0) {
				throw new Fail(2, "该订单已评价");
			}
			if (num("grade") < 1 || num("grade") > 10) {
				throw new Fail(2, "请给服务打分");
			}
			JsonObject u = user(str("user_id"));
			String mt = u.get("mt").getAsString();
			JsonObject c = new JsonObject();
			c.addProperty("id", nextId("comments", "id"));
			c.add("store_id", o.get("store_id"));
			c.add("product_id", o.get("product_id"));
			c.add("order_id", o.get("id"));
			c.add("user_id", u.get("user_id"));
			// Without a nickname the 11-digit mobile is masked, e.g. 13812345678 gives
			// "138****5678".
			c.addProperty("user_name", u.get("nickname").getAsString().length() > 0 ? u.get("nickname").getAsString()
					: mt.substring(0, 3) + "****" + mt.substring(7));
			c.addProperty("grade", num("grade"));
			c.addProperty("content", str("content"));
			JsonArray images = new JsonArray();
			// images may be a JSON array or its text.
			for (String url : strings(mParams.get("images"))) {
				images.add(url);
			}
			c.add("images", images);
			c.addProperty("create_time", time(new Date()));
			c.addProperty("reply_content", "");
			arr("comments").add(c);
			// Marking the order commented moves it out of tab 2.
			o.addProperty("is_comments", 1);
			return null;
		} else if (key.equals("getComments")) {
			store(arg(0));
			// Arguments: a0 store, a1 product (0 for all), a2 page, a3 limit.
			return comments(arg(0), (int) anum(1), (int) anum(2), (int) anum(3));
		} else if (key.equals("getActivitys")) {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject c : list(arr("coupons"))) {
				int sid = c.get("store_id").getAsInt();
				long power = c.get("service_power").getAsLong();
				// Arguments: a0 page, a1 limit, a2 area, a3 lat, a4 lng, a5 service mask, a6 scope
				// (1 platform-wide coupons with store_id 0, 2 store coupons). A service_power of 0
				// matches any service, and platform-wide coupons ignore the area.
				if (c.get("is_activity").getAsInt() == 1 && (anum(6) != 1 || sid == 0) && (anum(6) != 2 || sid > 0)
						&& (anum(5) == 0 || power == 0 || (power & (long) anum(5)) != 0)
						&& (arg(2).length() == 0 || sid == 0 || store(String.valueOf(sid)).get("area_code").getAsString().equals(arg(2)))) {
					rows.add(coupon(c, anum(3), anum(4), 0));
				}
			}
			return page(rows, (int) anum(0), (int) anum(1));
		} else if (key.equals("getStoreCoupon")) {
			// Arguments: a0 coupon, a1 lat, a2 lng, a3 user, used for user_receive_num.
			return coupon(template(arg(0)), anum(1), anum(2), (int) anum(3));
		} else if (key.equals("receiveCoupon")) {
			JsonObject u = user(str("uid"));
			JsonObject c = template(str("coupon_id"));
			String now = time(new Date());
			// Both times use the fixed "yyyy-MM-dd HH:mm:ss" form, so string order is time order;
			// both bounds are inclusive.
			if (now.compareTo(c.get("gain_start_time").getAsString()) < 0 || now.compareTo(c.get("gain_end_time").getAsString()) > 0) {
				throw new Fail(2, "不在领取时间内");
			}
			// get_num counts claims by all users against publish_num.
			if (c.get("get_num").getAsInt() >= c.get("publish_num").getAsInt()) {
				throw new Fail(2, "优惠券已抢完");
			}
			int limit = c.get("get_num_limit").getAsInt();
			// A limit of 0 means no per-user limit.
			if (limit > 0 && received(u.get("user_id").getAsInt(), c.get("id").getAsInt()) >= limit) {
				throw new Fail(2, "已达到领取上限");
			}
			JsonObject uc = new JsonObject();
			uc.addProperty("id", nextId("user_coupons", "id"));
			uc.add("user_id", u.get("user_id"));
			uc.add("coupon_id", c.get("id"));
			// Twelve digits from two random six-digit groups; uniqueness is not checked.
			uc.addProperty("no", String.format("%06d%06d", RANDOM.nextInt(1000000), RANDOM.nextInt(1000000)));
			uc.addProperty("status", 0);
			arr("user_coupons").add(uc);
			// The count is raised on the coupon row in mState, so later reads see the claim.
			c.addProperty("get_num", c.get("get_num").getAsInt() + 1);
			message(u.get("user_id").getAsInt(), "领取成功：" + c.get("name").getAsString(), "", 4, c.get("id").getAsInt(),
					c.get("is_activity").getAsInt());
			return null;
		} else if (key.equals("getMyCoupons")) {
			// Arguments: a0 page, a1 limit, a2 user, a3 status, a4 scope as in getActivitys. Only
			// a negative a3 keeps every status; an absent a3 reads as 0 and keeps only status 0.
			user(arg(2));
			List<JsonObject> rows = new ArrayList<JsonObject>();
			List<JsonObject> mine = where("user_coupons", "user_id", arg(2));
			Collections.reverse(mine);
			for (JsonObject uc : mine) {
				// myCoupon recomputes status, so an expired unused coupon filters as 2.
				JsonObject o = myCoupon(uc);
				int sid = o.get("store_id").getAsInt();
				if ((anum(4) != 1 || sid == 0) && (anum(4) != 2 || sid > 0) && (anum(3) < 0 || o.get("status").getAsInt() == anum(3))) {
					rows.add(o);
				}
			}
			return page(rows, (int) anum(0), (int) anum(1));
		} else if (key.equals("getMyCoupon")) {
			// Arguments: a0 user, a1 user-coupon id.
			JsonObject uc = find("user_coupons", "id", arg(1));
			if (uc == null || !uc.get("user_id").getAsString().equals(arg(0))) {
				throw new Fail(2, "优惠券不存在");
			}
			return myCoupon(uc);
		} else if (key.equals("getMyMessage")) {
			user(arg(0));
			List<JsonObject> msgs = where("messages", "user_id", arg(0));
			// Newest first by mid.
			Collections.sort(msgs, new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject a, JsonObject b) {
					return Long.compare(b.get("mid").getAsLong(), a.get("mid").getAsLong());
				}
			});
			JsonArray out = new JsonArray();
			for (JsonObject m : msgs) {
				// a1 is a cursor: only mids below it, 0 for the first page; a2 is the page size,
				// so an absent a2 returns nothing.
				if ((anum(1) == 0 || m.get("mid").getAsLong() < anum(1)) && out.size() < anum(2)) {
					out.add(m);
				}
			}
			return out;
		} else if (key.equals("readMyMessage")) {
			JsonObject m = find("messages", "id", str("mid"));
			// This call names the user "uid" rather than "user_id".
			if (m == null || !m.get("user_id").getAsString().equals(str("uid"))) {
				throw new Fail(2, "消息不存在");
			}
			m.addProperty("status", 1);
			return null;
		} else if (key.equals("cleanMyMessage")) {
			user(str("uid"));
			List<String> ids = strings(mParams.get("mids"));
			for (JsonObject m : where("messages", "user_id", str("uid"))) {
				if (ids.contains(m.get("id").getAsString())) {
					arr("messages").remove(m);
				}
			}
			return null;
		} else if (key.equals("upgrade")) {
			JsonObject v = mState.getAsJsonObject("app_version");
			// A higher build_ver for the same soft_id returns the upgrade; anything else answers
			// 301.
			if (v.get("soft_id").getAsString().equals(str("soft_id")) && v.get("build_ver").getAsLong() > num("build_ver")) {
				return pick(v, "url", "summary", "upgrade_type");
			}
			throw new Fail(301, "已是最新版本");
		} else if (key.equals("addSuggestion")) {
			if (str("content").trim().length() == 0) {
				throw new Fail(2, "反馈内容不能为空");
			}
			// Every request field is stored as sent, plus create_time.
			JsonObject o = mParams.deepCopy();
			o.addProperty("create_time", time(new Date()));
			arr("suggestions").add(o);
			return null;
		}
		// An unknown key gets code 404 inside the envelope while the HTTP status stays 200.
		throw new Fail(404, "接口不存在");
	}

	// ---- 用户

	private static JsonObject user(String id) throws Fail {
		return need("users", "user_id", id, "用户不存在");
	}

	private static JsonObject userId(JsonObject u) {
		return pick(u, "user_id");
	}

	/**
	 * Reads auth_code from the request. A code verifies once: it fails when missing, used,
	 * different or past its expire time, and it is marked used only on success.
	 */
	private static void checkCode(String mt) throws Fail {
		JsonObject c = mState.getAsJsonObject("codes").getAsJsonObject(mt);
		if (c == null || c.has("used") || !c.get("code").getAsString().equals(str("auth_code"))
				|| c.get("expire").getAsLong() < System.currentTimeMillis()) {
			throw new Fail(2, "验证码错误或已过期");
		}
		c.addProperty("used", true);
	}

	/**
	 * id and mid are each the table maximum plus one, taken separately; json_content is added only
	 * when isActivity is given, and status 0 marks the message unread.
	 */
	private static void message(int uid, String title, String content, int openType, int target, Integer isActivity) {
		JsonObject m = new JsonObject();
		m.addProperty("id", nextId("messages", "id"));
		m.addProperty("mid", nextId("messages", "mid"));
		m.addProperty("user_id", uid);
		m.addProperty("title", title);
		m.addProperty("content", content);
		m.addProperty("url", "");
		m.addProperty("open_type", openType);
		m.addProperty("target_id", target);
		if (isActivity != null) {
			JsonObject j = new JsonObject();
			j.addProperty("is_activity", isActivity);
			m.add("json_content", j);
		}
		m.addProperty("status", 0);
		m.addProperty("create_time", time(new Date()));
		arr("messages").add(m);
	}

	// ---- 车型

	/** A brand (3 digits), series (6) or model (9) of the catalogue, or null. */
	private static JsonObject carNode(String id) {
		// Ids nest by prefix, so each level is matched with startsWith before the next is
		// searched; an id of any other length, or "", gives null.
		for (JsonElement b : arr("brands")) {
			if (id.startsWith(b.getAsJsonObject().get("id").getAsString())) {
				if (id.length() == 3) {
					return b.getAsJsonObject();
				}
				for (JsonElement s : b.getAsJsonObject().getAsJsonArray("series")) {
					if (id.startsWith(s.getAsJsonObject().get("id").getAsString())) {
						if (id.length() == 6) {
							return s.getAsJsonObject();
						}
						for (JsonElement m : s.getAsJsonObject().getAsJsonArray("models")) {
							if (m.getAsJsonObject().get("id").getAsString().equals(id)) {
								return m.getAsJsonObject();
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * The most specific id that is not empty: model, then series, then brand.
	 */
	private static String carKey(JsonObject c) {
		for (String f : new String[] { "model_id", "series_id" }) {
			if (c.get(f).getAsString().length() > 0) {
				return c.get(f).getAsString();
			}
		}
		return c.get("brand_id").getAsString();
	}

	/**
	 * Empty ids give null from carNode and so an empty name; the brand must exist for the icon
	 * lookup.
	 */
	private static JsonObject carInfo(JsonObject c) {
		JsonObject o = c.deepCopy();
		for (String f : new String[] { "brand", "series", "model" }) {
			JsonObject n = carNode(c.get(f + "_id").getAsString());
			o.addProperty(f + "_name", n == null ? "" : n.get("name").getAsString());
		}
		o.add("icon", carNode(c.get("brand_id").getAsString()).get("icon"));
		return o;
	}

	/**
	 * "-1" names all models; otherwise the name joins the brand, series and model names in turn,
	 * so a 6-digit id gives "brand series".
	 */
	private static JsonArray cars(JsonObject o) {
		JsonArray out = new JsonArray();
		for (String id : strings(o.get("car_ids"))) {
			String name = id.equals("-1") ? "所有车型" : carNode(id.substring(0, 3)).get("name").getAsString();
			for (int len = 6; len <= id.length(); len += 3) {
				name += " " + carNode(id.substring(0, len)).get("name").getAsString();
			}
			JsonObject c = new JsonObject();
			c.addProperty("id", id);
			c.addProperty("name", name);
			out.add(c);
		}
		return out;
	}

	// ---- 商家

	private static JsonObject store(String id) throws Fail {
		return need("stores", "id", id, "商家不存在");
	}

	/**
	 * service_id k sets bit k (2L << (k - 1) equals 1L << k): ids 1 and 3 give 2 | 8 = 10; bit 0
	 * is never set.
	 */
	private static long services(JsonObject s) {
		long mask = 0;
		for (JsonElement e : s.getAsJsonArray("service_items")) {
			mask |= 2L << (e.getAsJsonObject().get("service_id").getAsInt() - 1);
		}
		return mask;
	}

	private static String serviceName(long bit) {
		JsonArray names = mState.getAsJsonArray("service_names");
		// The inverse of services: bit 8 has 3 trailing zeros, so index 2, the name of service_id
		// 3. A 0 or 1 falls outside the list and gives the fallback name.
		int i = Long.numberOfTrailingZeros(bit) - 1;
		return i >= 0 && i < names.size() ? names.get(i).getAsString() : "预约服务";
	}

	/** Filters and sorts stores as getNearStores and getMyFollows ask; returns list rows. */
	private static List<JsonObject> stores(List<JsonObject> all, String car, long service, String area, final double lat,
			final double lng, int mode, String keyword, int type, final int order) {
		// Stores with no brands accept any car, a car id shorter than 3 skips that filter, and
		// mode 2 needs an item with service_mode 2. Order 1 sorts by grade, highest first; any
		// other order by distance, nearest first. With no position all distances are 0, and the
		// stable sort keeps table order.
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject s : all) {
			boolean onSite = false;
			for (JsonElement e : s.getAsJsonArray("service_items")) {
				onSite |= e.getAsJsonObject().get("service_mode").getAsInt() == 2;
			}
			List<String> brands = strings(s.get("brands"));
			if ((car.length() < 3 || brands.isEmpty() || brands.contains(car.substring(0, 3)))
					&& (service == 0 || (services(s) & service) != 0)
					&& (area.length() == 0 || s.get("area_code").getAsString().equals(area))
					&& (mode != 2 || onSite)
					&& (keyword.length() == 0 || s.get("name").getAsString().contains(keyword) || s.get("addr").getAsString().contains(keyword))
					&& (type == 0 || s.get("store_type").getAsInt() == type)) {
				rows.add(storeRow(s, lat, lng));
			}
		}
		Collections.sort(rows, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return order == 1 ? Double.compare(b.get("grade").getAsDouble(), a.get("grade").getAsDouble())
						: Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble());
			}
		});
		return rows;
	}

	/**
	 * The row swaps service_items for the services mask and adds distance, grade and products. The
	 * grade is the comment average to one decimal: grades 8, 9, 9 give 26 * 10 / 3 = 86.7, rounded
	 * to 87, so 8.7; with no comments it is 0.
	 */
	private static JsonObject storeRow(JsonObject s, double lat, double lng) {
		JsonObject o = s.deepCopy();
		o.remove("service_items");
		o.addProperty("services", services(s));
		o.addProperty("distance", distance(lat, lng, s));
		double sum = 0;
		List<JsonObject> cs = where("comments", "store_id", s.get("id").getAsString());
		for (JsonObject c : cs) {
			sum += c.get("grade").getAsDouble();
		}
		o.addProperty("grade", cs.isEmpty() ? 0 : Math.round(sum * 10 / cs.size()) / 10.0);
		JsonArray products = new JsonArray();
		for (JsonObject p : where("products", "store_id", s.get("id").getAsString())) {
			products.add(product(p));
		}
		o.add("products", products);
		return o;
	}

	/** Metres between the caller's position and a store; 0 when the caller gave none. */
	private static double distance(double lat, double lng, JsonObject s) {
		// The point 0,0 means the caller gave no position.
		if (lat == 0 && lng == 0) {
			return 0;
		}
		double la1 = Math.toRadians(lat), la2 = Math.toRadians(s.get("lat").getAsDouble());
		double dla = la2 - la1, dlo = Math.toRadians(s.get("lng").getAsDouble() - lng);
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		// Haversine on a 6371 km sphere, rounded to whole metres.
		return Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
	}

	private static JsonObject follow(String uid, String storeId) {
		for (JsonObject f : where("follows", "user_id", uid)) {
			if (f.get("store_id").getAsString().equals(storeId)) {
				return f;
			}
		}
		return null;
	}

	private static JsonObject product(JsonObject p) {
		JsonObject o = p.deepCopy();
		o.add("cars", cars(p));
		return o;
	}

	/**
	 * Comments come newest first; productId 0 keeps all, any other keeps that product's only; then
	 * the list is paged.
	 */
	private static JsonObject comments(String storeId, int productId, int page, int limit) {
		List<JsonObject> rows = where("comments", "store_id", storeId);
		Collections.reverse(rows);
		for (JsonObject c : new ArrayList<JsonObject>(rows)) {
			if (productId != 0 && c.get("product_id").getAsInt() != productId) {
				rows.remove(c);
			}
		}
		return page(rows, page, limit);
	}

	/** Days from today with their free slots (full or past slots left out). */
	private static JsonArray slots(JsonObject s) {
		// Seven days from today. A slot is free while orders below status 93 at that store, date
		// and time stay under slot_capacity; days with no free slot are left out, and week_day is
		// 0 for Sunday.
		JsonArray out = new JsonArray();
		Calendar cal = Calendar.getInstance();
		String now = new SimpleDateFormat("HH:mm").format(cal.getTime());
		for (int d = 0; d < 7; d++) {
			String date = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
			JsonArray times = new JsonArray();
			for (JsonElement e : mState.getAsJsonArray("order_slots")) {
				String t = e.getAsString();
				int taken = 0;
				for (JsonObject o : where("orders", "store_id", s.get("id").getAsString())) {
					if (o.get("order_date").getAsString().equals(date) && o.get("order_time").getAsString().equals(t)
							&& o.get("status").getAsInt() < 93) {
						taken++;
					}
				}
				// A slot today must be strictly later than now, compared as "HH:mm" strings: at
				// 09:00, "09:00" is left out and "09:30" kept.
				if ((d > 0 || t.compareTo(now) > 0) && taken < mState.get("slot_capacity").getAsInt()) {
					JsonObject x = new JsonObject();
					x.addProperty("time", t);
					times.add(x);
				}
			}
			if (times.size() > 0) {
				JsonObject day = new JsonObject();
				day.addProperty("date", date);
				day.addProperty("week_day", cal.get(Calendar.DAY_OF_WEEK) - 1);
				day.add("times", times);
				out.add(day);
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return out;
	}

	// ---- 订单

	private static JsonObject myOrder(String uid, String id) throws Fail {
		JsonObject o = find("orders", "id", id);
		if (o == null || !o.get("user_id").getAsString().equals(uid)) {
			throw new Fail(2, "订单不存在");
		}
		return o;
	}

	/** 1 待服务, 2 待评论, 0 neither. */
	private static int orderTab(JsonObject o) {
		// Statuses 20, 21 and 40 count as tab 1, and status 90 with no comment as tab 2.
		int st = o.get("status").getAsInt();
		return st == 20 || st == 21 || st == 40 ? 1 : st == 90 && o.get("is_comments").getAsInt() == 0 ? 2 : 0;
	}

	/**
	 * Adds the store name, the store brief with distance 0, and a product brief when the order has
	 * a product; the store must still exist.
	 */
	private static JsonObject order(JsonObject o) {
		JsonObject r = o.deepCopy();
		JsonObject s = find("stores", "id", o.get("store_id").getAsString());
		r.add("store_name", s.get("name"));
		r.add("store", pick(s, STORE_BRIEF));
		r.getAsJsonObject("store").addProperty("distance", 0);
		JsonObject p = find("products", "id", o.get("product_id").getAsString());
		if (p != null) {
			r.add("product", pick(p, "id", "name", "detail", "image", "price"));
		}
		return r;
	}

	// ---- 优惠券

	private static JsonObject template(String id) throws Fail {
		return need("coupons", "id", id, "优惠券不存在");
	}

	/**
	 * Counts one user's claims of one coupon; uid 0 gives the count for user id 0.
	 */
	private static int received(int uid, int couponId) {
		int n = 0;
		for (JsonObject uc : where("user_coupons", "user_id", String.valueOf(uid))) {
			n += uc.get("coupon_id").getAsInt() == couponId ? 1 : 0;
		}
		return n;
	}

	/**
	 * store_id 0 means all stores: each is listed with its distance and the icon comes from
	 * head_pic. Otherwise only that store is listed, and its name, icon and distance are copied
	 * onto the coupon.
	 */
	private static JsonObject coupon(JsonObject c, double lat, double lng, int uid) {
		JsonObject o = c.deepCopy();
		o.add("cars", cars(c));
		int sid = c.get("store_id").getAsInt();
		JsonArray stores = new JsonArray();
		for (JsonObject s : list(arr("stores"))) {
			if (sid == 0 || s.get("id").getAsInt() == sid) {
				JsonObject x = pick(s, STORE_BRIEF);
				x.addProperty("distance", distance(lat, lng, s));
				stores.add(x);
				if (sid != 0) {
					o.add("store_name", s.get("name"));
					o.add("store_icon", s.get("icon"));
					o.add("distance", x.get("distance"));
				}
			}
		}
		if (sid == 0) {
			o.addProperty("store_name", "");
			o.addProperty("store_icon", c.get("head_pic").getAsString());
			o.addProperty("distance", 0);
		}
		o.add("stores", stores);
		o.addProperty("current_time", time(new Date()));
		o.addProperty("user_receive_num", received(uid, c.get("id").getAsInt()));
		return o;
	}

	/**
	 * The row is built from the template with no position; id becomes the user-coupon id and the
	 * template id moves to coupon_id.
	 */
	private static JsonObject myCoupon(JsonObject uc) {
		JsonObject o = coupon(find("coupons", "id", uc.get("coupon_id").getAsString()), 0, 0, 0);
		o.add("id", uc.get("id"));
		o.add("coupon_id", uc.get("coupon_id"));
		o.add("no", uc.get("no"));
		int st = uc.get("status").getAsInt();
		// An unused coupon whose end_time sorts before today's "yyyy-MM-dd" shows as status 2; an
		// end_time on today's date is not yet expired.
		o.addProperty("status", st == 0 && o.get("end_time").getAsString().compareTo(time(new Date()).substring(0, 10)) < 0 ? 2 : st);
		return o;
	}

	// ---- 门店 Wi-Fi 认证

	private static JsonObject createAuth(JsonObject body) {
		// A wifi entry matches by client MAC, ignoring case, or by client IP. An entry with
		// store_id sets sellerId and any other sets snCode, so when several match the last one
		// wins; with none, -1 and "" remain.
		JsonObject o = new JsonObject();
		o.addProperty("sellerId", -1);
		o.addProperty("snCode", "");
		for (JsonObject w : list(arr("wifi"))) {
			if (w.get("mac").getAsString().equalsIgnoreCase(text(body.get("clientMac"))) || w.get("ip").getAsString().equals(text(body.get("clientIp")))) {
				if (w.has("store_id")) {
					o.add("sellerId", w.get("store_id"));
				} else {
					o.add("snCode", w.get("sn"));
				}
			}
		}
		return o;
	}

	// ---- 上传

	private static String upload(String kind, String ctype, byte[] body) {
		// The multipart body is parsed by hand. It needs a u part equal to the account user_id, a
		// t timestamp, s = MD5 of "UserID=u&PSW=secret&Timestamp=t&ID=kind", a file part, and kind
		// portrait or comment_pic; otherwise the reply is state 0.
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String fileName = "";
		if (ctype != null && ctype.contains("boundary=")) {
			// Takes everything after "boundary=" as the boundary, without quotes.
			String boundary = ctype.substring(ctype.indexOf("boundary=") + 9).replace("\"", "");
			for (String part : new String(body, LATIN1).split("--" + Pattern.quote(boundary))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher m = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
				// Skips the preamble, the closing "--" piece, and pieces whose name= appears only
				// after the headers end.
				if (head < 0 || !m.find() || m.start() > head) {
					continue;
				}
				// The CRLF before the next boundary belongs to the delimiter, so it is cut from
				// the content.
				String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
				parts.put(m.group(1), content.getBytes(LATIN1));
				if (m.group(3) != null) {
					fileName = m.group(3);
				}
			}
		}
		String u = parts.containsKey("u") ? new String(parts.get("u"), UTF8) : "";
		String t = parts.containsKey("t") ? new String(parts.get("t"), UTF8) : "";
		String s = parts.containsKey("s") ? new String(parts.get("s"), UTF8) : "";
		JsonObject account = mState.getAsJsonObject("account");
		JsonObject o = new JsonObject();
		if (!kind.matches("portrait|comment_pic") || !parts.containsKey("file") || !u.equals(account.get("user_id").getAsString())
				|| !md5("UserID=" + u + "&PSW=" + account.get("secret").getAsString() + "&Timestamp=" + t + "&ID=" + kind).equalsIgnoreCase(s)) {
			o.addProperty("state", 0);
			o.addProperty("url", "");
			return o.toString();
		}
		// E.g. "portrait_<millis>_3.png": a .jpg or .jpeg file name gives .jpg and any other name
		// .png, which serve maps back to the content type.
		String name = kind + "_" + System.currentTimeMillis() + "_" + (++mFileCount)
				+ (fileName.toLowerCase().matches(".*\\.jpe?g") ? ".jpg" : ".png");
		mFiles.put(name, parts.get("file"));
		o.addProperty("state", 1);
		o.addProperty("url", mBase + "/files/" + name);
		return o.toString();
	}

	/** An uploaded file, or for a picture named in the seed a plain solid placeholder; else null. */
	private static byte[] file(String name) throws IOException {
		// Uploads come first. Any other name is answered only when the seed text, with escaped
		// quotes undone, holds "/files/name" followed by a quote; otherwise mFiles gives null.
		if (mFiles.containsKey(name) || !mSeed.replace("\\\"", "\"").contains("/files/" + name + "\"")) {
			return mFiles.get(name);
		}
		BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		// The hue comes from the low 8 bits of the name's hash, so a name always gets the same
		// colour.
		Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.35f, 0.85f);
		for (int x = 0; x < 120; x++) {
			for (int y = 0; y < 120; y++) {
				img.setRGB(x, y, c.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- 工具

	private static JsonArray arr(String name) {
		return mState.getAsJsonArray(name);
	}

	private static List<JsonObject> list(JsonArray a) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonElement e : a) {
			l.add(e.getAsJsonObject());
		}
		return l;
	}

	/**
	 * Compares through text, so a number 5 matches "5" and a missing field matches "". The result
	 * is a new list, so callers may remove matches from the table while looping over it.
	 */
	private static List<JsonObject> where(String table, String field, String value) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject o : list(arr(table))) {
			if (text(o.get(field)).equals(value)) {
				l.add(o);
			}
		}
		return l;
	}

	private static JsonObject find(String table, String field, String value) {
		List<JsonObject> l = where(table, field, value);
		return l.isEmpty() ? null : l.get(0);
	}

	/** find，没有时以 msg 失败 */
	private static JsonObject need(String table, String field, String value, String msg) throws Fail {
		JsonObject o = find(table, field, value);
		if (o == null) {
			throw new Fail(2, msg);
		}
		return o;
	}

	/**
	 * One more than the highest value; an empty table gives 1, and once the top row is removed its
	 * id is handed out again.
	 */
	private static int nextId(String table, String field) {
		int max = 0;
		for (JsonObject o : list(arr(table))) {
			max = Math.max(max, o.get(field).getAsInt());
		}
		return max + 1;
	}

	/**
	 * Fields missing from src are skipped rather than added as null.
	 */
	private static JsonObject pick(JsonObject src, String... fields) {
		JsonObject o = new JsonObject();
		for (String f : fields) {
			if (src.has(f)) {
				o.add(f, src.get(f));
			}
		}
		return o;
	}

	/**
	 * Page 2 with limit 20 gives rows 20 to 39; page below 1 becomes 1, limit below 1 becomes 20,
	 * and total_num is the full count.
	 */
	private static JsonObject page(List<JsonObject> rows, int page, int limit) {
		if (page < 1) {
			page = 1;
		}
		if (limit < 1) {
			limit = 20;
		}
		JsonArray list = new JsonArray();
		for (int i = (page - 1) * limit; i < rows.size() && i < page * limit; i++) {
			list.add(rows.get(i));
		}
		JsonObject o = new JsonObject();
		o.addProperty("total_num", rows.size());
		o.add("list", list);
		return o;
	}

	private static String text(JsonElement e) {
		// Null and JSON null give "", primitives their string form (5 gives "5"), objects and
		// arrays their JSON text.
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** A JSON array, or its text, as strings. */
	private static List<String> strings(JsonElement e) {
		// A string is parsed again as JSON, so "[\"101\",\"102\"]" gives 101 and 102; anything
		// that is not an array gives an empty list.
		List<String> l = new ArrayList<String>();
		if (e != null && e.isJsonPrimitive()) {
			e = JsonParser.parseString(e.getAsString());
		}
		if (e != null && e.isJsonArray()) {
			for (JsonElement x : e.getAsJsonArray()) {
				l.add(x.getAsString());
			}
		}
		return l;
	}

	private static String str(String key) {
		// A missing field gives "", and num then gives 0.
		return text(mParams.get(key));
	}

	private static double num(String key) {
		String s = str(key);
		return s.length() == 0 ? 0 : Double.parseDouble(s);
	}

	private static String arg(int i) {
		// An argument past those sent gives "", and anum then gives 0.
		return i < mArgs.length ? mArgs[i] : "";
	}

	private static double anum(int i) {
		return arg(i).length() == 0 ? 0 : Double.parseDouble(arg(i));
	}

	private static String time(Date d) {
		// Formatted in the default time zone; callers compare these strings in order.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			// Lowercase hex of the UTF-8 bytes; the signature checks ignore case.
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
