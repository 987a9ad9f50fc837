/*
 * A stand-in for the Dropbox Core API v1 (switched off in 2017) for tests and tries of the app: a
 * small local HTTP server that answers the requests the Dropbox SDK v1 (com.dropbox.client2,
 * org.syncloud:dropbox-client 1.5.3) sends for the calls the project makes: account/info, metadata,
 * files (GET), files_put, thumbnails, media (+ the plain download URL it hands out), copy_ref, search
 * and fileops/create_folder, delete, move, copy (also from_copy_ref).
 * Each account is named by the OAuth token of the request (any token is accepted) and its files are
 * kept in the real folder <root>/<token>/ (created on first use); every answer is computed from that
 * folder. The root segment of the paths may be "dropbox" or "sandbox" (both name the same folder).
 * Point the SDK at it with AndroidAuthSession.server = "127.0.0.1:" + server.port() (see that class).
 */
package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DropboxServer {
	private static final DateTimeFormatter DATE =
			DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).withZone(ZoneOffset.UTC);
	private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

	private final HttpServer http;
	private final ExecutorService workers;
	private final File root;
	/** Held by every request that changes a folder. */
	private final Object lock = new Object();
	/** Print one line per request (main turns it on; also -Dstandin.log=true). */
	private volatile boolean log = Boolean.getBoolean("standin.log");

	/** An answer other than 200: status and the "error" text of the JSON body. */
	private static final class ApiError extends Exception {
		final int status;

		ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private DropboxServer(int port, File root) throws IOException {
		this.root = root.getAbsoluteFile();
		if (!this.root.isDirectory() && !this.root.mkdirs()) {
			throw new IOException("Cannot create " + this.root);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		workers = Executors.newCachedThreadPool();
		http.setExecutor(workers);
		http.createContext("/", this::handle);
	}

	public static DropboxServer start(int port, File root) throws IOException {
		DropboxServer server = new DropboxServer(port, root);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		workers.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: DropboxServer <port> <root folder>");
			System.exit(2);
		}
		DropboxServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		server.log = true;
		System.out.println("Dropbox stand-in on http://127.0.0.1:" + server.port() + "/ , files in " + server.root
				+ "/<token>/ ; in the app: AndroidAuthSession.server = \"127.0.0.1:" + server.port() + "\"");
	}

	// ---------------------------------------------------------------------------------------------
	// Dispatch

	private void handle(HttpExchange ex) throws IOException {
		try {
			String uri = ex.getRequestURI().getPath();
			if (uri.startsWith("/m/")) {
				serveMedia(ex, uri.substring(3));
				return;
			}
			if (!uri.startsWith("/1/")) {
				throw new ApiError(404, "Unknown request " + uri);
			}
			String call = uri.substring(3);
			String method = ex.getRequestMethod();
			Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if ("POST".equals(method) && type != null && type.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
			}
			String token = token(ex);
			File home = home(token);
			if (call.equals("account/info")) {
				accountInfo(ex, token, home);
			} else if (call.startsWith("metadata/")) {
				metadata(ex, home, rootedPath(call.substring(9)), params);
			} else if (call.startsWith("files/")) {
				download(ex, home, rootedPath(call.substring(6)));
			} else if (call.startsWith("files_put/")) {
				if (!"PUT".equals(method) && !"POST".equals(method)) {
					throw new ApiError(405, "files_put takes PUT");
				}
				upload(ex, home, rootedPath(call.substring(10)), params);
			} else if (call.startsWith("thumbnails/")) {
				thumbnail(ex, home, rootedPath(call.substring(11)), params);
			} else if (call.startsWith("media/")) {
				media(ex, token, home, rootedPath(call.substring(6)));
			} else if (call.startsWith("copy_ref/")) {
				copyRef(ex, token, home, rootedPath(call.substring(9)));
			} else if (call.startsWith("search/")) {
				search(ex, home, rootedPath(call.substring(7)), params);
			} else if (call.startsWith("fileops/")) {
				checkRoot(params.get("root"));
				fileop(ex, home, call.substring(8), params);
			} else {
				throw new ApiError(404, "Unknown request " + uri);
			}
		} catch (ApiError e) {
			Map<String, Object> body = new LinkedHashMap<>();
			body.put("error", e.getMessage());
			sendJson(ex, e.status, body);
		} catch (Exception e) {
			Map<String, Object> body = new LinkedHashMap<>();
			body.put("error", "Internal error: " + e);
			try {
				sendJson(ex, 500, body);
			} catch (IOException | RuntimeException ignored) {
				// The answer was already (partly) sent, or the client is gone.
			}
		} finally {
			if (log) {
				System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
			}
			ex.close();
		}
	}

	/** The OAuth token of the Authorization header (PLAINTEXT signature), which names the account. */
	private static String token(HttpExchange ex) throws ApiError {
		// Only oauth_token is read from the header. The consumer key and the PLAINTEXT signature
		// are never checked, whereas the real Core API rejected a request whose key or signature
		// did not match.
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Matcher m = TOKEN.matcher(auth == null ? "" : auth);
		if (!m.find() || m.group(1).isEmpty()) {
			throw new ApiError(400, "No oauth_token in the Authorization header");
		}
		return URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
	}

	/** The account's folder, root/<token> (the token made safe as a file name), created on first use. */
	private File home(String token) throws IOException {
		String name = URLEncoder.encode(token, StandardCharsets.UTF_8).replace("*", "%2A");
		if (name.startsWith(".")) {
			name = "%2E" + name.substring(1);
		}
		File home = new File(root, name);
		if (!home.isDirectory() && !home.mkdirs()) {
			throw new IOException("Cannot create " + home);
		}
		return home;
	}

	private static void checkRoot(String rootName) throws ApiError {
		if (!"dropbox".equals(rootName) && !"sandbox".equals(rootName)) {
			throw new ApiError(400, "Invalid root " + rootName);
		}
	}

	/** "dropbox/a/b" → "/a/b" (canonical: no empty, "." or ".." segments; the top is "/"). */
	private static String rootedPath(String s) throws ApiError {
		String rootName = s.length() >= 7 ? s.substring(0, 7) : s;
		checkRoot(rootName);
		String rest = s.substring(7);
		if (!rest.isEmpty() && !rest.startsWith("/")) {
			throw new ApiError(400, "Invalid root " + s);
		}
		return canonical(rest);
	}

	/**
	 * Paths here are matched against the local file system, so whether "/A.txt" and "/a.txt" name
	 * the same entry depends on that system. The real Dropbox treated paths as case-insensitive
	 * while keeping their case.
	 */
	private static String canonical(String path) throws ApiError {
		if (path == null) {
			throw new ApiError(400, "Missing path");
		}
		StringBuilder sb = new StringBuilder();
		for (String part : path.split("/")) {
			if (part.isEmpty()) {
				continue;
			}
			if (part.equals(".") || part.equals("..")) {
				throw new ApiError(400, "Invalid path " + path);
			}
			sb.append('/').append(part);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private static File file(File home, String path) {
		return path.equals("/") ? home : new File(home, path.substring(1));
	}

	private static File existing(File home, String path) throws ApiError {
		File f = file(home, path);
		if (!f.exists()) {
			throw new ApiError(404, "Path '" + path + "' not found");
		}
		return f;
	}

	private static String parentOf(String path) {
		int slash = path.lastIndexOf('/');
		return slash <= 0 ? "/" : path.substring(0, slash);
	}

	private static String nameOf(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	// ---------------------------------------------------------------------------------------------
	// Calls

	private void accountInfo(HttpExchange ex, String token, File home) throws IOException, ApiError {
		long used = sizeOf(home);
		Map<String, Object> quota = new LinkedHashMap<>();
		quota.put("quota", used + home.getUsableSpace());
		quota.put("normal", used);
		quota.put("shared", 0L);
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("uid", uid(token));
		info.put("display_name", token);
		info.put("country", "");
		info.put("referral_link", "");
		info.put("email", "");
		info.put("quota_info", quota);
		sendJson(ex, 200, info);
	}

	/** A stable positive number for a token. */
	static long uid(String token) {
		byte[] d = sha1(token.getBytes(StandardCharsets.UTF_8));
		long v = 0;
		for (int i = 0; i < 4; i++) {
			v = (v << 8) | (d[i] & 0xff);
		}
		v &= 0x7fffffffL;
		return v == 0 ? 1 : v;
	}

	private void metadata(HttpExchange ex, File home, String path, Map<String, String> params)
			throws IOException, ApiError {
		File f = existing(home, path);
		// The metadata call's "hash", "rev" and "include_deleted" parameters are ignored, so every
		// answer is a full 200 listing. The real API answered 304 when the given hash still
		// matched the folder, and could return an older revision or deleted entries.
		boolean list = !"false".equals(params.get("list"));
		int limit = intParam(params, "file_limit", 10000);
		Map<String, Object> entry = entry(f, path);
		if (f.isDirectory() && list) {
			File[] children = children(f);
			if (children.length > limit) {
				throw new ApiError(406, "Too many file entries to return (" + children.length + " > " + limit + ")");
			}
			List<Object> contents = new ArrayList<>();
			StringBuilder state = new StringBuilder();
			for (File child : children) {
				Map<String, Object> c = entry(child, childPath(path, child.getName()));
				contents.add(c);
				state.append(c.get("path")).append('\n').append(c.get("rev")).append('\n');
			}
			entry.put("hash", hex(sha1(state.toString().getBytes(StandardCharsets.UTF_8))));
			entry.put("contents", contents);
		}
		sendJson(ex, 200, entry);
	}

	private void download(HttpExchange ex, File home, String path) throws IOException, ApiError {
		// Only the current file is served. A "rev" parameter asking for an older revision is
		// ignored, unlike the real files call, which returned that revision.
		File f = existing(home, path);
		if (f.isDirectory()) {
			throw new ApiError(404, "Path '" + path + "' is a folder");
		}
		Map<String, Object> entry = entry(f, path);
		ex.getResponseHeaders().set("X-Dropbox-Metadata", json(entry));
		sendFile(ex, f, (String) entry.get("mime_type"));
	}

	private void upload(HttpExchange ex, File home, String path, Map<String, String> params)
			throws IOException, ApiError {
		if (path.equals("/")) {
			throw new ApiError(400, "Cannot write to the root folder");
		}
		boolean overwrite = !"false".equals(params.get("overwrite"));
		String parentRev = params.get("parent_rev");
		// No size limit is applied to the uploaded body. The real files_put refused uploads over
		// 150 MB.
		Path part = Files.createTempFile(root.toPath(), "upload-", ".part");
		try {
			try (InputStream in = ex.getRequestBody(); OutputStream out = Files.newOutputStream(part)) {
				in.transferTo(out);
			}
			String stored;
			synchronized (lock) {
				mkdirs(home, parentOf(path));
				stored = path;
				File target = file(home, stored);
				boolean replace;
				if (parentRev != null && !parentRev.isEmpty()) {
					replace = target.isFile() && parentRev.equals(rev(target));
				} else {
					replace = overwrite && target.isFile();
				}
				if (target.exists() && !replace) {
					stored = freeName(home, path);
					target = file(home, stored);
				}
				Files.move(part, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			sendJson(ex, 200, entry(file(home, stored), stored));
		} finally {
			Files.deleteIfExists(part);
		}
	}

	private void thumbnail(HttpExchange ex, File home, String path, Map<String, String> params)
			throws IOException, ApiError {
		File f = existing(home, path);
		BufferedImage image = f.isFile() ? ImageIO.read(f) : null;
		if (image == null) {
			throw new ApiError(404, "No thumbnail for '" + path + "'");
		}
		int[] box = thumbBox(params.get("size"));
		double scale = Math.min(1.0, Math.min(box[0] / (double) image.getWidth(), box[1] / (double) image.getHeight()));
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		boolean png = "png".equalsIgnoreCase(params.get("format"));
		BufferedImage thumb = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (!png) {
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, w, h);
		}
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, png ? "png" : "jpg", out);
		ex.getResponseHeaders().set("X-Dropbox-Metadata", json(entry(f, path)));
		ex.getResponseHeaders().set("Content-Type", png ? "image/png" : "image/jpeg");
		sendBytes(ex, 200, out.toByteArray());
	}

	/** Width and height of the box a thumbnail must fit in, by the SDK's size names. */
	private static int[] thumbBox(String size) {
		if (size == null) {
			return new int[] {64, 64};
		}
		switch (size) {
		case "small": case "xs": return new int[] {32, 32};
		case "medium": case "s": return new int[] {64, 64};
		case "large": case "m": return new int[] {128, 128};
		case "l": return new int[] {640, 480};
		case "xl": return new int[] {1024, 768};
		default:
			Matcher m = Pattern.compile("(\\d+)x(\\d+)(_bestfit)?").matcher(size);
			return m.matches() ? new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))} : new int[] {64, 64};
		}
	}

	private void media(HttpExchange ex, String token, File home, String path) throws IOException, ApiError {
		File f = existing(home, path);
		if (f.isDirectory()) {
			throw new ApiError(404, "Path '" + path + "' is a folder");
		}
		StringBuilder url = new StringBuilder("http://").append(hostOf(ex)).append(':').append(port()).append("/m/")
				.append(encode(token));
		for (String part : path.substring(1).split("/")) {
			url.append('/').append(encode(part));
		}
		Map<String, Object> link = new LinkedHashMap<>();
		link.put("url", url.toString());
		link.put("expires", DATE.format(Instant.now().plusSeconds(4 * 3600)));
		sendJson(ex, 200, link);
	}

	/** GET /m/<token>/<path>: the file itself, for the URL handed out by media. */
	private void serveMedia(HttpExchange ex, String rest) throws IOException, ApiError {
		int slash = rest.indexOf('/');
		if (slash <= 0) {
			throw new ApiError(404, "Not found");
		}
		File home = home(rest.substring(0, slash));
		String path = canonical(rest.substring(slash));
		File f = existing(home, path);
		if (f.isDirectory()) {
			throw new ApiError(404, "Path '" + path + "' is a folder");
		}
		sendFile(ex, f, mimeType(f.getName()));
	}

	private void copyRef(HttpExchange ex, String token, File home, String path) throws IOException, ApiError {
		existing(home, path);
		Map<String, Object> ref = new LinkedHashMap<>();
		ref.put("copy_ref", Base64.getUrlEncoder().withoutPadding()
				.encodeToString((token + "\n" + path).getBytes(StandardCharsets.UTF_8)));
		ref.put("expires", DATE.format(Instant.now().plusSeconds(30L * 24 * 3600)));
		sendJson(ex, 200, ref);
	}

	private void search(HttpExchange ex, File home, String path, Map<String, String> params)
			throws IOException, ApiError {
		File f = existing(home, path);
		String query = params.get("query");
		if (query == null || query.trim().isEmpty()) {
			throw new ApiError(400, "Missing query");
		}
		String[] words = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
		int limit = intParam(params, "file_limit", 1000);
		List<Object> found = new ArrayList<>();
		if (f.isDirectory()) {
			searchIn(f, path, words, limit, found);
		}
		sendJson(ex, 200, found);
	}

	private void searchIn(File dir, String path, String[] words, int limit, List<Object> found) {
		for (File child : children(dir)) {
			if (found.size() >= limit) {
				return;
			}
			String childPath = childPath(path, child.getName());
			String name = child.getName().toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String w : words) {
				all &= name.contains(w);
			}
			if (all) {
				found.add(entry(child, childPath));
			}
			if (child.isDirectory()) {
				searchIn(child, childPath, words, limit, found);
			}
		}
	}

	private void fileop(HttpExchange ex, File home, String op, Map<String, String> params) throws IOException, ApiError {
		Map<String, Object> answer;
		synchronized (lock) {
			switch (op) {
			case "create_folder": {
				String path = canonical(params.get("path"));
				if (file(home, path).exists()) {
					throw new ApiError(403, "A file or folder already exists at path '" + path + "'");
				}
				mkdirs(home, path);
				answer = entry(file(home, path), path);
				break;
			}
			case "delete": {
				String path = canonical(params.get("path"));
				if (path.equals("/")) {
					throw new ApiError(400, "Cannot delete the root folder");
				}
				File f = existing(home, path);
				answer = entry(f, path);
				// The entry is removed from disk for good, with no revision history. On the real
				// Dropbox a deleted file could still be listed with include_deleted and restored.
				deleteTree(f);
				answer.put("is_deleted", true);
				break;
			}
			case "move":
			case "copy": {
				File fromHome = home;
				String from;
				if (op.equals("copy") && params.get("from_copy_ref") != null) {
					String[] ref = decodeCopyRef(params.get("from_copy_ref"));
					fromHome = home(ref[0]);
					from = canonical(ref[1]);
				} else {
					from = canonical(params.get("from_path"));
				}
				String to = canonical(params.get("to_path"));
				File source = existing(fromHome, from);
				File target = file(home, to);
				if (from.equals("/") || to.equals("/")) {
					throw new ApiError(403, "Cannot " + op + " the root folder");
				}
				if (target.exists()) {
					throw new ApiError(403, "A file or folder already exists at path '" + to + "'");
				}
				if (fromHome.equals(home) && (to + "/").startsWith(from + "/")) {
					throw new ApiError(403, "Cannot " + op + " a folder into itself");
				}
				mkdirs(home, parentOf(to));
				if (op.equals("move")) {
					Files.move(source.toPath(), target.toPath());
				} else {
					copyTree(source, target);
				}
				answer = entry(target, to);
				break;
			}
			default:
				throw new ApiError(404, "Unknown request fileops/" + op);
			}
		}
		sendJson(ex, 200, answer);
	}

	private static String[] decodeCopyRef(String ref) throws ApiError {
		try {
			String s = new String(Base64.getUrlDecoder().decode(ref), StandardCharsets.UTF_8);
			int nl = s.indexOf('\n');
			if (nl > 0) {
				return new String[] {s.substring(0, nl), s.substring(nl + 1)};
			}
		} catch (IllegalArgumentException e) {
			// falls through
		}
		throw new ApiError(400, "Invalid copy_ref");
	}

	// ---------------------------------------------------------------------------------------------
	// Folder helpers

	/** Creates the folder at path and its parents; a file in the way is a 403. */
	private static void mkdirs(File home, String path) throws ApiError {
		File dir = home;
		String so = "";
		for (String part : path.split("/")) {
			if (part.isEmpty()) {
				continue;
			}
			so += "/" + part;
			dir = new File(dir, part);
			if (dir.isFile()) {
				throw new ApiError(403, "A file exists at path '" + so + "'");
			}
			if (!dir.isDirectory() && !dir.mkdir()) {
				throw new ApiError(500, "Cannot create folder '" + so + "'");
			}
		}
	}

	/** "/a/b.txt" → "/a/b (1).txt", the first name not in use. */
	private static String freeName(File home, String path) {
		String parent = parentOf(path);
		String name = nameOf(path);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 1;; i++) {
			String candidate = childPath(parent, base + " (" + i + ")" + ext);
			if (!file(home, candidate).exists()) {
				return candidate;
			}
		}
	}

	private static void deleteTree(File f) throws IOException {
		if (f.isDirectory()) {
			for (File child : children(f)) {
				deleteTree(child);
			}
		}
		Files.delete(f.toPath());
	}

	private static void copyTree(File from, File to) throws IOException {
		if (from.isDirectory()) {
			if (!to.mkdir()) {
				throw new IOException("Cannot create " + to);
			}
			for (File child : children(from)) {
				copyTree(child, new File(to, child.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath());
		}
	}

	private static long sizeOf(File f) {
		if (f.isFile()) {
			return f.length();
		}
		long total = 0;
		for (File child : children(f)) {
			total += sizeOf(child);
		}
		return total;
	}

	private static File[] children(File dir) {
		File[] list = dir.listFiles();
		if (list == null) {
			return new File[0];
		}
		Arrays.sort(list, Comparator.comparing((File c) -> c.getName().toLowerCase(Locale.ROOT)).thenComparing(File::getName));
		return list;
	}

	private static String childPath(String parent, String name) {
		return parent.equals("/") ? "/" + name : parent + "/" + name;
	}

	// ---------------------------------------------------------------------------------------------
	// Entries (the metadata JSON the SDK's DropboxAPI.Entry(Map) reads)

	private static Map<String, Object> entry(File f, String path) {
		Map<String, Object> e = new LinkedHashMap<>();
		boolean dir = f.isDirectory();
		long bytes = dir ? 0 : f.length();
		e.put("size", humanSize(bytes));
		e.put("bytes", bytes);
		e.put("path", path);
		e.put("is_dir", dir);
		e.put("is_deleted", false);
		e.put("rev", rev(f));
		e.put("thumb_exists", !dir && isImage(f.getName()));
		e.put("icon", dir ? "folder" : isImage(f.getName()) ? "page_white_picture" : "page_white");
		e.put("root", "dropbox");
		if (!path.equals("/")) {
			String modified = DATE.format(Instant.ofEpochMilli(f.lastModified()));
			e.put("modified", modified);
			if (!dir) {
				e.put("client_mtime", modified);
				e.put("mime_type", mimeType(f.getName()));
			}
		}
		return e;
	}

	/** The revision of a file: changes whenever the file is written. */
	private static String rev(File f) {
		try {
			long micros = Files.getLastModifiedTime(f.toPath()).to(java.util.concurrent.TimeUnit.MICROSECONDS);
			return Long.toHexString(micros) + Long.toHexString(f.isDirectory() ? 0 : f.length());
		} catch (IOException e) {
			return "0";
		}
	}

	private static boolean isImage(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif")
				|| n.endsWith(".bmp");
	}

	private static String mimeType(String name) {
		String type = URLConnection.getFileNameMap().getContentTypeFor(name);
		return type != null ? type : "application/octet-stream";
	}

	private static String humanSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " bytes";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		double v = bytes;
		int u = -1;
		while (v >= 1024 && u < units.length - 1) {
			v /= 1024;
			u++;
		}
		return String.format(Locale.US, "%.1f %s", v, units[u]);
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP helpers

	private static Map<String, String> parseForm(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty()) {
			return m;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private static int intParam(Map<String, String> params, String name, int dflt) throws ApiError {
		String v = params.get(name);
		try {
			return v == null || v.isEmpty() ? dflt : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw new ApiError(400, "Invalid " + name + " " + v);
		}
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A");
	}

	/** The host name the client used to reach this server (for URLs handed back to it). */
	private static String hostOf(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.isEmpty()) {
			return "127.0.0.1";
		}
		if (host.startsWith("[")) {
			int end = host.indexOf(']');
			return end > 0 ? host.substring(0, end + 1) : host;
		}
		int colon = host.indexOf(':');
		return colon < 0 ? host : host.substring(0, colon);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream i = in) {
			return i.readAllBytes();
		}
	}

	private static void sendFile(HttpExchange ex, File f, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		long length = f.length();
		ex.sendResponseHeaders(200, length == 0 ? -1 : length);
		if (length > 0) {
			try (InputStream in = Files.newInputStream(f.toPath()); OutputStream out = ex.getResponseBody()) {
				in.transferTo(out);
			}
		}
	}

	private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		sendBytes(ex, status, json(body).getBytes(StandardCharsets.UTF_8));
	}

	private static void sendBytes(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		writeJson(sb, o);
		return sb.toString();
	}

	private static void writeJson(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof String) {
			String s = (String) o;
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20 || c > 0x7e) {
					// Escaped, so that the JSON also fits in an HTTP header (X-Dropbox-Metadata).
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		} else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first) {
					sb.append(", ");
				}
				first = false;
				writeJson(sb, String.valueOf(e.getKey()));
				sb.append(": ");
				writeJson(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object item : (List<?>) o) {
				if (!first) {
					sb.append(", ");
				}
				first = false;
				writeJson(sb, item);
			}
			sb.append(']');
		} else {
			sb.append(o); // Number, Boolean
		}
	}

	private static byte[] sha1(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
