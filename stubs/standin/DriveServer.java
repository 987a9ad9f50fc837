/*
 * Stand-in for the Google Drive API v2 web service (www.googleapis.com/drive/v2/ and
 * /upload/drive/v2/), for tests and tries of the app. A plain-http server on 127.0.0.1 that answers
 * the requests api/DriveHelper.java and the loaders send through google-api-services-drive v2 1.25
 * once the client is built with Drive.Builder#setRootUrl("http://127.0.0.1:PORT/").
 *
 * Each account's files are the real files under <root>/<account>/, where the account is the part of
 * the Bearer token between "token:" and the next ':' (the whole token otherwise). A file's id is
 * "f" + base64url(its path relative to the account folder), "root" for the account folder itself, so
 * ids stay the same as long as a file stays where it is (a rename, move or trash gives a new id).
 * Trashed items are moved to <account>/.drive-trash/<id of their old parent>[~n]/<name>, so they keep
 * their content and their old parent; deleting removes them from disk. A file named "*.gdoc" stands
 * for a Google document: its type is application/vnd.google-apps.document and, as on Drive, it has
 * no fileSize and no downloadUrl.
 *
 * Requests served (all others get 400/404):
 *   GET    /drive/v2/files?q=...[&pageToken=..][&maxResults=..]   files.list
 *   POST   /drive/v2/files                                    files.insert of a folder (JSON body)
 *   GET    /drive/v2/files/<id>[?alt=media]                   files.get / the file's bytes (downloadUrl)
 *   PATCH  /drive/v2/files/<id>[?fields=..] (or POST + X-HTTP-Method-Override: PATCH)  rename (title)
 *   DELETE /drive/v2/files/<id>                               files.delete
 *   POST   /drive/v2/files/<id>/trash                         files.trash
 *   GET    /drive/v2/files/<id>/parents                       parents.list
 *   POST   /drive/v2/files/<id>/parents                       parents.insert {"id":..} (moves the file)
 *   DELETE /drive/v2/files/<id>/parents/<parentId>            parents.delete (see parentsDelete)
 *   POST   /upload/drive/v2/files?uploadType=resumable        upload session start (Location header)
 *   PUT    /upload/drive/v2/files?uploadType=resumable&upload_id=..   chunks (Content-Range), 308/200
 * Request bodies may be gzip-encoded (Content-Encoding: gzip). No request is ever answered with 401.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

public class DriveServer {
	static final String FOLDER_MIME = "application/vnd.google-apps.folder";
	static final String GOOGLE_DOC_MIME = "application/vnd.google-apps.document";
	static final String TRASH = ".drive-trash";
	static final int PAGE_SIZE = 100;

	private final HttpServer server;
	private final ExecutorService executor;
	private final File root;
	private final Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();
	private final AtomicLong uploadCounter = new AtomicLong();
	private final Object lock = new Object();

	/** An upload session: where the file goes and the bytes received so far (in a temp file). */
	private static final class Upload {
		String account;
		String parentPath;
		String title;
		File temp;
		long received;
	}

	/** Ends a request with a Drive-style JSON error. */
	private static final class DriveError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;
		final String reason;

		DriveError(int code, String reason, String message) {
			super(message);
			this.code = code;
			this.reason = reason;
		}
	}

	private DriveServer(int port, File root) throws IOException {
		this.root = root.getAbsoluteFile();
		this.root.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public static DriveServer start(int port, File root) throws IOException {
		return new DriveServer(port, root);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		for (Upload u : uploads.values()) {
			u.temp.delete();
		}
		uploads.clear();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: DriveServer <port> <root folder>");
			System.exit(2);
		}
		DriveServer s = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Drive v2 stand-in on http://127.0.0.1:" + s.port() + "/ serving " + s.root);
	}

	// ------------------------------------------------------------------ routing

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			if (override != null && method.equals("POST")) {
				method = override.toUpperCase(Locale.ROOT);
			}
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
			String account = account(ex);
			File home = new File(root, account);
			home.mkdirs();

			if (path.equals("/upload/drive/v2/files")) {
				if (method.equals("POST") && "resumable".equals(params.get("uploadType"))) {
					uploadStart(ex, account, home);
				} else if (method.equals("PUT") && params.get("upload_id") != null) {
					uploadChunk(ex, params.get("upload_id"));
				} else {
					throw new DriveError(400, "badRequest", "Unsupported upload request");
				}
				return;
			}
			if (!path.startsWith("/drive/v2/files")) {
				throw new DriveError(404, "notFound", "Not found: " + path);
			}
			String[] parts = path.substring("/drive/v2/files".length()).split("/");
			// parts[0] is "" ; parts[1] id ; parts[2] "trash"/"parents" ; parts[3] parent id
			if (parts.length <= 1) {
				if (!path.equals("/drive/v2/files") && !path.equals("/drive/v2/files/")) {
					throw new DriveError(404, "notFound", "Not found: " + path);
				}
				if (method.equals("GET")) {
					list(ex, home, params);
				} else if (method.equals("POST")) {
					insertFolder(ex, home, params);
				} else {
					throw new DriveError(405, "badRequest", "Method not allowed");
				}
				return;
			}
			String id = URLDecoder.decode(parts[1], "UTF-8");
			if (parts.length == 2) {
				if (method.equals("GET")) {
					if ("media".equals(params.get("alt"))) {
						media(ex, home, id);
					} else {
						sendJson(ex, 200, filterFields(fileJson(ex, home, resolve(home, id)), params.get("fields")));
					}
				} else if (method.equals("PATCH")) {
					patch(ex, home, id, params);
				} else if (method.equals("DELETE")) {
					delete(ex, home, id);
				} else {
					throw new DriveError(405, "badRequest", "Method not allowed");
				}
			} else if (parts.length == 3 && parts[2].equals("trash") && method.equals("POST")) {
				trash(ex, home, id, params);
			} else if (parts.length == 3 && parts[2].equals("parents") && method.equals("GET")) {
				parentsList(ex, home, id);
			} else if (parts.length == 3 && parts[2].equals("parents") && method.equals("POST")) {
				parentsInsert(ex, home, id);
			} else if (parts.length == 4 && parts[2].equals("parents") && method.equals("DELETE")) {
				parentsDelete(ex, home, id, URLDecoder.decode(parts[3], "UTF-8"));
			} else {
				throw new DriveError(404, "notFound", "Not found: " + path);
			}
		} catch (DriveError e) {
			sendError(ex, e.code, e.reason, e.getMessage());
		} catch (Exception e) {
			sendError(ex, 500, "backendError", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	// ------------------------------------------------------------------ files.list

	private void list(HttpExchange ex, File home, Map<String, String> params) throws Exception {
		List<String[]> clauses = parseQ(params.get("q"));
		String parentId = null;
		Boolean trashed = null;
		for (String[] c : clauses) {
			if (c[0].equals("in parents")) {
				parentId = c[1];
			} else if (c[0].equals("trashed")) {
				trashed = Boolean.valueOf(c[1]);
			}
		}
		List<File> candidates = new ArrayList<File>();
		synchronized (lock) {
			if (parentId != null) {
				File parent;
				try {
					parent = resolve(home, parentId);
				} catch (DriveError e) {
					// An unknown folder id in a query is "File not found" as on Drive
					throw new DriveError(404, "notFound", "File not found: " + parentId);
				}
				if (parent.isDirectory()) {
					candidates.addAll(children(home, parent));
				}
			} else if (Boolean.TRUE.equals(trashed)) {
				// The trash as the user sees it: the items that were trashed themselves
				File[] buckets = new File(home, TRASH).listFiles();
				if (buckets != null) {
					for (File b : buckets) {
						File[] items = b.listFiles();
						if (items != null) {
							candidates.addAll(Arrays.asList(items));
						}
					}
				}
			} else {
				walk(home, home, candidates);
			}
			List<File> matches = new ArrayList<File>();
			for (File f : candidates) {
				if (matches(home, f, clauses)) {
					matches.add(f);
				}
			}
			matches.sort((a, b) -> a.getName().compareTo(b.getName()) != 0 ? a.getName().compareTo(b.getName())
					: a.getPath().compareTo(b.getPath()));
			int max = PAGE_SIZE;
			if (params.get("maxResults") != null) {
				max = Math.max(1, Math.min(1000, Integer.parseInt(params.get("maxResults"))));
			}
			int start = 0;
			if (params.get("pageToken") != null && params.get("pageToken").length() > 0) {
				try {
					start = Integer.parseInt(params.get("pageToken"));
				} catch (NumberFormatException e) {
					throw new DriveError(400, "invalid", "Invalid pageToken");
				}
			}
			JsonArray items = new JsonArray();
			int end = Math.min(matches.size(), start + max);
			for (int i = start; i < end; i++) {
				items.add(fileJson(ex, home, matches.get(i)));
			}
			JsonObject out = new JsonObject();
			out.addProperty("kind", "drive#fileList");
			if (end < matches.size()) {
				out.addProperty("nextPageToken", String.valueOf(end));
			}
			out.add("items", items);
			// Unlike files.get, the list ignores the fields parameter, so a partial response that
			// Drive would trim, such as items(id,title), comes back in full here.
			sendJson(ex, 200, out);
		}
	}

	/** Every file and folder of the account outside the trash. */
	private void walk(File home, File dir, List<File> out) {
		for (File f : children(home, dir)) {
			out.add(f);
			if (f.isDirectory()) {
				walk(home, f, out);
			}
		}
	}

	private List<File> children(File home, File dir) {
		List<File> out = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (!(dir.equals(home) && f.getName().equals(TRASH))) {
					out.add(f);
				}
			}
		}
		return out;
	}

	private boolean matches(File home, File f, List<String[]> clauses) {
		String title = f.getName();
		for (String[] c : clauses) {
			switch (c[0]) {
			case "in parents":
				break; // the candidates are already the folder's children
			case "trashed":
				if (isTrashedItself(home, f) != Boolean.parseBoolean(c[1])) {
					return false;
				}
				break;
			case "title =":
				if (!title.equals(c[1])) {
					return false;
				}
				break;
			case "title contains":
				if (!title.toLowerCase(Locale.ROOT).contains(c[1].toLowerCase(Locale.ROOT))) {
					return false;
				}
				break;
			case "mimeType =":
				if (!mimeType(f).equals(c[1])) {
					return false;
				}
				break;
			case "mimeType !=":
				if (mimeType(f).equals(c[1])) {
					return false;
				}
				break;
			default:
				return false;
			}
		}
		return true;
	}

	/**
	 * Parses a q of clauses joined by "and": "'<id>' in parents", "trashed = true|false",
	 * "title = '..'", "title contains '..'", "mimeType = '..'", "mimeType != '..'". Each clause
	 * becomes {kind, value}.
	 */
	static List<String[]> parseQ(String q) throws DriveError {
		List<String[]> out = new ArrayList<String[]>();
		if (q == null || q.trim().length() == 0) {
			return out;
		}
		List<String> parts = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < q.length(); i++) {
			char ch = q.charAt(i);
			if (quoted && ch == '\\' && i + 1 < q.length()) {
				cur.append(ch).append(q.charAt(++i));
				continue;
			}
			if (ch == '\'') {
				quoted = !quoted;
			}
			if (!quoted && q.regionMatches(true, i, " and ", 0, 5)) {
				parts.add(cur.toString().trim());
				cur.setLength(0);
				i += 4;
				continue;
			}
			cur.append(ch);
		}
		parts.add(cur.toString().trim());
		for (String p : parts) {
			String[] c = null;
			if (p.endsWith(" in parents") && p.startsWith("'")) {
				c = new String[] { "in parents", unquote(p.substring(0, p.length() - " in parents".length()).trim()) };
			} else if (p.matches("trashed\\s*=\\s*(true|false)")) {
				c = new String[] { "trashed", p.replaceAll("trashed\\s*=\\s*", "") };
			} else {
				String[][] ops = { { "title", "contains" }, { "title", "=" }, { "mimeType", "!=" }, { "mimeType", "=" } };
				for (String[] op : ops) {
					if (p.startsWith(op[0])) {
						String rest = p.substring(op[0].length()).trim();
						if (rest.startsWith(op[1])) {
							c = new String[] { op[0] + " " + op[1], unquote(rest.substring(op[1].length()).trim()) };
							break;
						}
					}
				}
			}
			// Only clauses of the forms above, joined by "and", are accepted; queries that Drive
			// takes, such as ones with or, not or a modifiedDate test, get 400 here.
			if (c == null || c[1] == null) {
				throw new DriveError(400, "invalid", "Invalid query: " + p);
			}
			out.add(c);
		}
		return out;
	}

	private static String unquote(String s) {
		if (s.length() < 2 || !s.startsWith("'") || !s.endsWith("'")) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		for (int i = 1; i < s.length() - 1; i++) {
			char ch = s.charAt(i);
			if (ch == '\\' && i + 1 < s.length() - 1) {
				ch = s.charAt(++i);
			}
			b.append(ch);
		}
		return b.toString();
	}

	// ------------------------------------------------------------------ insert, patch, trash, delete

	private void insertFolder(HttpExchange ex, File home, Map<String, String> params) throws Exception {
		JsonObject body = readJson(ex);
		String title = string(body, "title");
		if (!FOLDER_MIME.equals(string(body, "mimeType"))) {
			throw new DriveError(400, "badRequest", "Only folders can be created without content");
		}
		synchronized (lock) {
			File parent = parentOf(home, body);
			File dir = new File(parent, checkTitle(home, parent, title));
			// Drive lets a folder hold several items with one title, so its files.insert never
			// fails on a name clash the way this 409 does.
			if (dir.isFile()) {
				throw new DriveError(409, "conflict", "A file named " + title + " already exists in this folder");
			}
			// An existing folder of that name is answered as if just created (one folder per name on disk)
			if (!dir.isDirectory() && !dir.mkdir()) {
				throw new DriveError(500, "backendError", "Could not create " + title);
			}
			sendJson(ex, 200, filterFields(fileJson(ex, home, dir), params.get("fields")));
		}
	}

	private void patch(HttpExchange ex, File home, String id, Map<String, String> params) throws Exception {
		JsonObject body = readJson(ex);
		synchronized (lock) {
			File f = resolve(home, id);
			if (f.equals(home)) {
				throw new DriveError(403, "forbidden", "The root folder can't be changed");
			}
			String title = string(body, "title");
			if (title != null && !title.equals(f.getName())) {
				File target = new File(f.getParentFile(), checkTitle(home, f.getParentFile(), title));
				// Drive accepts a new title that another item in the same folder already has; here
				// that name is a taken path, and the rename gets 409.
				if (target.exists()) {
					throw new DriveError(409, "conflict", "An item named " + title + " already exists in this folder");
				}
				if (!f.renameTo(target)) {
					throw new DriveError(500, "backendError", "Could not rename " + f.getName());
				}
				f = target;
			}
			sendJson(ex, 200, filterFields(fileJson(ex, home, f), params.get("fields")));
		}
	}

	private void trash(HttpExchange ex, File home, String id, Map<String, String> params) throws Exception {
		synchronized (lock) {
			File f = resolve(home, id);
			if (f.equals(home)) {
				throw new DriveError(403, "forbidden", "The root folder can't be trashed");
			}
			if (!inTrash(home, f)) {
				String bucketBase = idOf(home, f.getParentFile());
				File bucket = new File(new File(home, TRASH), bucketBase);
				for (int n = 2; new File(bucket, f.getName()).exists(); n++) {
					bucket = new File(new File(home, TRASH), bucketBase + "~" + n);
				}
				bucket.mkdirs();
				File target = new File(bucket, f.getName());
				Files.move(f.toPath(), target.toPath());
				f = target;
			}
			sendJson(ex, 200, filterFields(fileJson(ex, home, f), params.get("fields")));
		}
	}

	private void delete(HttpExchange ex, File home, String id) throws Exception {
		synchronized (lock) {
			File f = resolve(home, id);
			if (f.equals(home)) {
				throw new DriveError(403, "forbidden", "The root folder can't be deleted");
			}
			File parent = f.getParentFile();
			deleteTree(f);
			// drop an emptied trash bucket
			if (inTrash(home, parent) && parent.getParentFile().equals(new File(home, TRASH))) {
				String[] left = parent.list();
				if (left != null && left.length == 0) {
					parent.delete();
				}
			}
			ex.sendResponseHeaders(204, -1);
		}
	}

	private static void deleteTree(File f) throws DriveError {
		File[] kids = f.isDirectory() ? f.listFiles() : null;
		if (kids != null) {
			for (File k : kids) {
				deleteTree(k);
			}
		}
		if (!f.delete() && f.exists()) {
			throw new DriveError(500, "backendError", "Could not delete " + f.getName());
		}
	}

	// ------------------------------------------------------------------ parents

	private void parentsList(HttpExchange ex, File home, String id) throws Exception {
		synchronized (lock) {
			File f = resolve(home, id);
			JsonObject out = new JsonObject();
			out.addProperty("kind", "drive#parentList");
			JsonArray items = new JsonArray();
			String pid = parentIdOf(home, f);
			if (pid != null) {
				items.add(parentRef(pid));
			}
			out.add("items", items);
			sendJson(ex, 200, out);
		}
	}

	/**
	 * A file on disk always has exactly one parent, so removing its current parent changes nothing
	 * by itself; the parents.insert that follows in DriveHelper.reparentFile does the move.
	 */
	private void parentsDelete(HttpExchange ex, File home, String id, String parentId) throws Exception {
		synchronized (lock) {
			File f = resolve(home, id);
			String pid = parentIdOf(home, f);
			if (pid == null || !(pid.equals(parentId) || resolve(home, parentId).equals(resolve(home, pid)))) {
				throw new DriveError(404, "notFound", "Parent not found: " + parentId);
			}
			ex.sendResponseHeaders(204, -1);
		}
	}

	/** Moves the file into the new parent folder (a file on disk has one parent). */
	private void parentsInsert(HttpExchange ex, File home, String id) throws Exception {
		JsonObject body = readJson(ex);
		String newParentId = string(body, "id");
		if (newParentId == null) {
			throw new DriveError(400, "required", "Required: id");
		}
		synchronized (lock) {
			File f = resolve(home, id);
			File parent = resolve(home, newParentId);
			if (!parent.isDirectory()) {
				throw new DriveError(400, "badRequest", "The parent is not a folder");
			}
			if (f.equals(home) || (parent.getPath() + File.separator).startsWith(f.getPath() + File.separator)) {
				throw new DriveError(400, "badRequest", "A folder can't be moved into itself");
			}
			// On Drive, parents.insert adds a parent and keeps the old ones; here the file leaves
			// its old folder, and because its path changes, so does its id.
			if (!parent.equals(f.getParentFile())) {
				File target = new File(parent, checkTitle(home, parent, f.getName()));
				if (target.exists()) {
					throw new DriveError(409, "conflict", "An item named " + f.getName() + " already exists there");
				}
				File oldParent = f.getParentFile();
				Files.move(f.toPath(), target.toPath());
				if (inTrash(home, oldParent) && oldParent.getParentFile().equals(new File(home, TRASH))) {
					oldParent.delete(); // an emptied trash bucket
				}
			}
			sendJson(ex, 200, parentRef(idOf(home, parent)));
		}
	}

	// ------------------------------------------------------------------ media: download and upload

	private void media(HttpExchange ex, File home, String id) throws Exception {
		File f;
		synchronized (lock) {
			f = resolve(home, id);
		}
		// Drive also refuses the bytes of a Google document with fileNotDownloadable; here only
		// folders are refused, and the disk content of a .gdoc file is sent.
		if (f.isDirectory()) {
			throw new DriveError(403, "fileNotDownloadable", "Only files with binary content can be downloaded");
		}
		InputStream in;
		try {
			in = new FileInputStream(f);
		} catch (IOException e) {
			throw new DriveError(404, "notFound", "File not found: " + id);
		}
		try {
			ex.getResponseHeaders().set("Content-Type", mimeType(f));
			long len = f.length();
			ex.sendResponseHeaders(200, len == 0 ? -1 : len);
			if (len > 0) {
				OutputStream out = ex.getResponseBody();
				byte[] buf = new byte[65536];
				for (int r; (r = in.read(buf)) > 0;) {
					out.write(buf, 0, r);
				}
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private void uploadStart(HttpExchange ex, String account, File home) throws Exception {
		JsonObject body = readJson(ex);
		// Drive stores the mimeType given in the upload metadata; here it is dropped, and the type
		// is later guessed from the title by mimeType().
		String title = string(body, "title");
		Upload u = new Upload();
		synchronized (lock) {
			File parent = parentOf(home, body);
			File target = new File(parent, checkTitle(home, parent, title));
			if (target.isDirectory()) {
				throw new DriveError(409, "conflict", "A folder named " + title + " already exists in this folder");
			}
			u.account = account;
			u.parentPath = rel(home, parent);
			u.title = title;
		}
		u.temp = File.createTempFile("drive-upload", ".part");
		String sid = "u" + uploadCounter.incrementAndGet() + "x" + Long.toHexString(System.nanoTime());
		uploads.put(sid, u);
		ex.getResponseHeaders().set("Location",
				base(ex) + "upload/drive/v2/files?uploadType=resumable&upload_id=" + sid);
		ex.sendResponseHeaders(200, -1);
	}

	private void uploadChunk(HttpExchange ex, String sid) throws Exception {
		Upload u = uploads.get(sid);
		if (u == null) {
			throw new DriveError(404, "notFound", "No upload session " + sid);
		}
		String range = ex.getRequestHeaders().getFirst("Content-Range");
		byte[] data = readBody(ex);
		long total = -1;
		long first = u.received;
		if (range != null) {
			String r = range.trim();
			if (!r.startsWith("bytes ") || r.indexOf('/') < 0) {
				throw new DriveError(400, "badRequest", "Bad Content-Range: " + range);
			}
			String span = r.substring(6, r.indexOf('/')).trim();
			String tot = r.substring(r.indexOf('/') + 1).trim();
			total = tot.equals("*") ? -1 : Long.parseLong(tot);
			if (!span.equals("*")) {
				first = Long.parseLong(span.substring(0, span.indexOf('-')));
				long last = Long.parseLong(span.substring(span.indexOf('-') + 1));
				if (last - first + 1 != data.length || first > u.received) {
					throw new DriveError(400, "badRequest", "Content-Range does not match the bytes sent");
				}
			} else if (data.length > 0) {
				throw new DriveError(400, "badRequest", "Bytes sent with Content-Range */n");
			}
		} else {
			first = 0;
			total = data.length;
		}
		synchronized (u) {
			RandomAccessFile raf = new RandomAccessFile(u.temp, "rw");
			try {
				raf.seek(first);
				raf.write(data);
				u.received = first + data.length;
				raf.setLength(u.received);
			} finally {
				raf.close();
			}
		}
		if (total < 0 || u.received < total) {
			if (u.received > 0) {
				ex.getResponseHeaders().set("Range", "bytes=0-" + (u.received - 1));
			}
			ex.sendResponseHeaders(308, -1);
			return;
		}
		uploads.remove(sid);
		File home = new File(root, u.account);
		synchronized (lock) {
			File parent = new File(home, u.parentPath);
			if (!parent.isDirectory()) {
				u.temp.delete();
				throw new DriveError(404, "notFound", "The parent folder is gone");
			}
			// Where Drive would add another file with this title beside any existing one, the
			// finished upload here takes the single path the title gives.
			File target = new File(parent, u.title);
			if (target.isDirectory()) {
				u.temp.delete();
				throw new DriveError(409, "conflict", "A folder named " + u.title + " already exists in this folder");
			}
			// One file per name on disk: an upload under an existing name replaces that file
			Files.move(u.temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			sendJson(ex, 200, fileJson(ex, home, target));
		}
	}

	// ------------------------------------------------------------------ ids, paths, File JSON

	/** "root" for the account folder, otherwise "f" + base64url of the path under it. */
	static String idOf(File home, File f) {
		String rel = rel(home, f);
		if (rel.length() == 0) {
			return "root";
		}
		return "f" + Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
	}

	private static String rel(File home, File f) {
		String h = home.getPath();
		String p = f.getPath();
		if (p.equals(h)) {
			return "";
		}
		return p.substring(h.length() + 1).replace(File.separatorChar, '/');
	}

	/** The existing file or folder an id names, or 404. */
	File resolve(File home, String id) throws DriveError {
		if (id.equals("root")) {
			return home;
		}
		String rel = null;
		if (id.startsWith("f") && id.length() > 1) {
			try {
				rel = new String(Base64.getUrlDecoder().decode(id.substring(1)), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				rel = null;
			}
		}
		if (rel != null) {
			String[] segs = rel.split("/", -1);
			for (String s : segs) {
				if (s.length() == 0 || s.equals(".") || s.equals("..") || s.indexOf('\0') >= 0) {
					rel = null;
					break;
				}
			}
			// the trash folder and its buckets are not items
			if (rel != null && segs[0].equals(TRASH) && segs.length < 3) {
				rel = null;
			}
		}
		File f = rel == null ? null : new File(home, rel.replace('/', File.separatorChar));
		if (f == null || !f.exists() || !idOf(home, f).equals(id)) {
			throw new DriveError(404, "notFound", "File not found: " + id);
		}
		return f;
	}

	private static boolean inTrash(File home, File f) {
		String rel = rel(home, f);
		return rel.equals(TRASH) || rel.startsWith(TRASH + "/");
	}

	/** Trashed by itself (a top-level item of the trash), as opposed to inside a trashed folder. */
	private static boolean isTrashedItself(File home, File f) {
		return inTrash(home, f) && rel(home, f).split("/").length == 3;
	}

	/** Its parent's id; for a trashed item, the folder it was trashed from. Null for the root. */
	private static String parentIdOf(File home, File f) {
		if (f.equals(home)) {
			return null;
		}
		if (isTrashedItself(home, f)) {
			String bucket = f.getParentFile().getName();
			int tilde = bucket.indexOf('~');
			return tilde < 0 ? bucket : bucket.substring(0, tilde);
		}
		return idOf(home, f.getParentFile());
	}

	private static JsonObject parentRef(String id) {
		JsonObject p = new JsonObject();
		p.addProperty("kind", "drive#parentReference");
		p.addProperty("id", id);
		p.addProperty("isRoot", id.equals("root"));
		return p;
	}

	private JsonObject fileJson(HttpExchange ex, File home, File f) {
		JsonObject o = new JsonObject();
		String id = idOf(home, f);
		boolean folder = f.isDirectory();
		o.addProperty("kind", "drive#file");
		o.addProperty("id", id);
		o.addProperty("title", f.equals(home) ? "My Drive" : f.getName());
		o.addProperty("mimeType", mimeType(f));
		o.addProperty("modifiedDate", rfc3339(f.lastModified()));
		if (!folder && !mimeType(f).equals(GOOGLE_DOC_MIME)) {
			o.addProperty("fileSize", String.valueOf(f.length()));
			o.addProperty("downloadUrl", base(ex) + "drive/v2/files/" + id + "?alt=media");
			String name = f.getName();
			if (name.lastIndexOf('.') > 0) {
				o.addProperty("fileExtension", name.substring(name.lastIndexOf('.') + 1));
			}
		}
		JsonArray parents = new JsonArray();
		String pid = parentIdOf(home, f);
		if (pid != null) {
			parents.add(parentRef(pid));
		}
		o.add("parents", parents);
		JsonObject labels = new JsonObject();
		// Items inside a trashed folder get trashed false here; on Drive they count as trashed
		// through their folder, and only explicitlyTrashed is false for them.
		labels.addProperty("trashed", isTrashedItself(home, f));
		o.add("labels", labels);
		o.addProperty("explicitlyTrashed", isTrashedItself(home, f));
		return o;
	}

	/** Keeps only the listed top-level fields ("fields=title" or "fields=id,title"). */
	private static JsonObject filterFields(JsonObject o, String fields) {
		// Drive also honours nested selectors such as parents(id) and rejects unknown field names
		// with 400; here any '(' returns the whole object, and unknown names are dropped.
		if (fields == null || fields.trim().length() == 0 || fields.indexOf('(') >= 0) {
			return o;
		}
		JsonObject out = new JsonObject();
		for (String name : fields.split(",")) {
			JsonElement e = o.get(name.trim());
			if (e != null) {
				out.add(name.trim(), e);
			}
		}
		return out;
	}

	private static String mimeType(File f) {
		if (f.isDirectory()) {
			return FOLDER_MIME;
		}
		if (f.getName().endsWith(".gdoc")) {
			return GOOGLE_DOC_MIME;
		}
		String t = URLConnection.guessContentTypeFromName(f.getName());
		return t != null ? t : "application/octet-stream";
	}

	private static String rfc3339(long millis) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		return fmt.format(new Date(millis));
	}

	/** The folder named by body.parents[0].id ("root" when none is given). */
	private File parentOf(File home, JsonObject body) throws DriveError {
		String pid = "root";
		JsonElement ps = body.get("parents");
		if (ps != null && ps.isJsonArray() && ps.getAsJsonArray().size() > 0) {
			JsonElement first = ps.getAsJsonArray().get(0);
			if (first.isJsonObject() && first.getAsJsonObject().get("id") != null
					&& !first.getAsJsonObject().get("id").isJsonNull()) {
				pid = first.getAsJsonObject().get("id").getAsString();
			}
		}
		File parent = resolve(home, pid);
		if (!parent.isDirectory()) {
			throw new DriveError(400, "badRequest", "The parent is not a folder: " + pid);
		}
		return parent;
	}

	private static String checkTitle(File home, File parent, String title) throws DriveError {
		if (title == null || title.length() == 0 || title.equals(".") || title.equals("..") || title.indexOf('/') >= 0
				|| title.indexOf('\0') >= 0 || (parent.equals(home) && title.equals(TRASH))) {
			throw new DriveError(400, "invalid", "Invalid title: " + title);
		}
		return title;
	}

	// ------------------------------------------------------------------ HTTP helpers

	/** The account: the part of "Bearer token:<account>:<scope>" after "token:", else the whole token. */
	private static String account(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String token = auth == null ? "" : auth.trim();
		if (token.regionMatches(true, 0, "Bearer ", 0, 7)) {
			token = token.substring(7).trim();
		}
		if (token.startsWith("token:")) {
			token = token.substring(6);
			if (token.indexOf(':') >= 0) {
				token = token.substring(0, token.indexOf(':'));
			}
		}
		String name = token.replaceAll("[/\\\\\\x00-\\x1f]", "_");
		if (name.length() == 0 || name.equals(".") || name.equals("..")) {
			name = "_" + name;
		}
		return name;
	}

	private String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
	}

	private static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				if (kv.length() == 0) {
					continue;
				}
				int eq = kv.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
				String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
				m.put(k, v);
			}
		}
		return m;
	}

	private static byte[] readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
		if (enc != null && enc.trim().equalsIgnoreCase("gzip")) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		for (int r; (r = in.read(buf)) > 0;) {
			out.write(buf, 0, r);
		}
		return out.toByteArray();
	}

	private static JsonObject readJson(HttpExchange ex) throws IOException, DriveError {
		String text = new String(readBody(ex), StandardCharsets.UTF_8).trim();
		if (text.length() == 0) {
			return new JsonObject();
		}
		try {
			JsonElement e = new JsonParser().parse(text);
			if (e.isJsonObject()) {
				return e.getAsJsonObject();
			}
		} catch (RuntimeException e) {
			// falls through to the error below
		}
		throw new DriveError(400, "parseError", "This API does not support parsing form-encoded input.");
	}

	private static String string(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static void sendJson(HttpExchange ex, int code, JsonObject o) throws IOException {
		byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	private static void sendError(HttpExchange ex, int code, String reason, String message) {
		JsonObject err = new JsonObject();
		JsonArray errors = new JsonArray();
		JsonObject one = new JsonObject();
		one.addProperty("domain", "global");
		one.addProperty("reason", reason);
		one.addProperty("message", message);
		errors.add(one);
		err.add("errors", errors);
		err.addProperty("code", code);
		err.addProperty("message", message);
		JsonObject o = new JsonObject();
		o.add("error", err);
		try {
			sendJson(ex, code, o);
		} catch (IOException e) {
			// the response was already started; nothing more to send
		}
	}
}
