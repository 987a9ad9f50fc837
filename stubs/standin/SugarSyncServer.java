/*
 * Stand-in for the SugarSync REST API (XML, https://api.sugarsync.com) for tests and tries of the app.
 * Not part of the app: a small working server, plain http on 127.0.0.1, that answers the requests
 * api/CollectionClient.java and api/UserClient.java send (through commons-httpclient 3.1) and the
 * standard SugarSync login (POST /authorization). The client reaches it because the "https"
 * scheme is registered with a socket factory that opens a plain socket to 127.0.0.1:<port>
 * whatever host is asked, e.g.
 *
 *   Protocol.registerProtocol("https", new Protocol("https", new ProtocolSocketFactory() {
 *       public Socket createSocket(String h, int p, InetAddress la, int lp) throws IOException { return new Socket("127.0.0.1", PORT); }
 *       public Socket createSocket(String h, int p) throws IOException { return new Socket("127.0.0.1", PORT); }
 *       public Socket createSocket(String h, int p, InetAddress la, int lp, HttpConnectionParams x) throws IOException { return new Socket("127.0.0.1", PORT); }
 *   }, 443));
 *
 * Every answer is computed from the files under root/<account>/ (account = the username given
 * at authorization). The account's eight collections named in the /user document are real
 * folders there, created when missing:
 *   magicBriefcase "Magic Briefcase", receivedShares "Received Shares", syncfolders "Sync Folders",
 *   mobilePhotos "Mobile Photos", albums "Albums", publicLinks "Public Links",
 *   webArchive "Web Archive", deleted "Deleted Files" (the trash).
 * Refs are https://api.sugarsync.com/folder/:sc:<account>:<path> and .../file/:sc:<account>:<path>,
 * account and path (relative to root/<account>/) percent-encoded, "/" included, so a ref holds no
 * "/" of its own after "/folder/" or "/file/". Refs follow the path: renaming or moving an item
 * gives it a new ref.
 *
 * Requests served (no other):
 *   POST /authorization  <authRequest><username/>...</authRequest>  -> 201, Location = access token
 *   GET  /user           (Authorization: the token)                 -> <user> with the collection refs
 *   GET  <folderRef>            folder info (<displayName>, <parent>, <contents>)
 *   GET  <folderRef>/contents   <collectionContents> of <collection type="folder"> and <file>
 *   POST <folderRef>            <folder><displayName/></folder> or <file><displayName/><mediaType/></file>
 *                               -> 201, Location = new ref (an existing file of that name is reused:
 *                               the following PUT .../data replaces its bytes)
 *   PUT  <folderRef|fileRef>    <folder|file> with <displayName> (rename) and/or <parent> (move);
 *                               a move into the trash folder picks a free name "x (2)"
 *   DELETE <folderRef|fileRef>  deletes for good (folders with their contents)
 *   GET  <fileRef>              file info;  GET/PUT <fileRef>/data  the bytes
 * Request bodies are parsed as XML strictly (a malformed body gets 400, as the real service would).
 * Tokens are not checked on refs; no request is ever answered 401.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SugarSyncServer {

	static final String BASE = "https://api.sugarsync.com";

	/** The /user element names, in the order SscFolderLoader numbers them, and their folders. */
	static final String[][] COLLECTIONS = {
			{ "magicBriefcase", "Magic Briefcase" }, { "receivedShares", "Received Shares" },
			{ "syncfolders", "Sync Folders" }, { "mobilePhotos", "Mobile Photos" }, { "albums", "Albums" },
			{ "publicLinks", "Public Links" }, { "webArchive", "Web Archive" }, { "deleted", "Deleted Files" } };
	static final String TRASH = "Deleted Files";

	private final HttpServer server;
	private final ExecutorService pool;
	private final File root;
	private final Object lock = new Object();

	private SugarSyncServer(HttpServer server, ExecutorService pool, File root) {
		this.server = server;
		this.pool = pool;
		this.root = root;
	}

	public static SugarSyncServer start(int port, File root) throws IOException {
		root.mkdirs();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "sugarsync-standin");
			t.setDaemon(true);
			return t;
		});
		SugarSyncServer s = new SugarSyncServer(http, pool, root.getAbsoluteFile());
		http.createContext("/", s::handle);
		http.setExecutor(pool);
		http.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: SugarSyncServer <port> <root folder>");
			System.exit(2);
		}
		SugarSyncServer s = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("SugarSync stand-in on http://127.0.0.1:" + s.port() + "/, files under " + s.root);
	}

	/** An answer other than success: status and a short text. */
	static class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** A resolved ref: the account, the path inside it and the file. */
	static class Item {
		String account;
		String rel;
		File file;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getRawPath();
			if (path.equals("/authorization")) {
				need(method, "POST");
				authorize(ex);
			} else if (path.equals("/user")) {
				need(method, "GET");
				user(ex);
			} else if (path.startsWith("/folder/") || path.startsWith("/file/")) {
				item(ex, method, path);
			} else {
				throw new Fail(404, "not found");
			}
		} catch (Fail f) {
			send(ex, f.status, "text/plain; charset=UTF-8", f.getMessage().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			try {
				send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException alreadyAnswered) {
				// the headers were sent before the failure; closing ends the answer
			}
		} finally {
			ex.close();
		}
	}

	private static void need(String method, String wanted) throws Fail {
		if (!method.equals(wanted)) {
			throw new Fail(405, "method not allowed");
		}
	}

	// ------------------------------------------------------------------ login and user

	private void authorize(HttpExchange ex) throws Exception {
		Element req = parse(ex, "authRequest");
		String account = text(req, "username");
		account = account == null ? null : account.trim();
		if (account == null || !validName(account)) {
			throw new Fail(400, "bad username");
		}
		accountDir(account);
		ex.getResponseHeaders().set("Location", BASE + "/authorization/" + enc(account));
		String body = "<authorization><expiration>" + date(System.currentTimeMillis() + 3600000L)
				+ "</expiration><user>" + BASE + "/user</user></authorization>";
		sendXml(ex, 201, body);
	}

	private void user(HttpExchange ex) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		int at = auth == null ? -1 : auth.indexOf("/authorization/");
		if (at < 0) {
			throw new Fail(403, "no access token");
		}
		String account = dec(auth.substring(at + "/authorization/".length()).trim());
		if (!validName(account)) {
			throw new Fail(403, "bad access token");
		}
		File dir = accountDir(account);
		long usage = du(dir.toPath());
		StringBuilder sb = new StringBuilder("<user>");
		sb.append(el("username", account));
		sb.append(el("nickname", account.contains("@") ? account.substring(0, account.indexOf('@')) : account));
		sb.append("<quota>").append(el("limit", String.valueOf(usage + dir.getUsableSpace())))
				.append(el("usage", String.valueOf(usage))).append("</quota>");
		for (String[] c : COLLECTIONS) {
			sb.append(el(c[0], ref("folder", account, c[1])));
		}
		sendXml(ex, 200, sb.append("</user>").toString());
	}

	private File accountDir(String account) throws Fail {
		File dir = new File(root, account);
		for (String[] c : COLLECTIONS) {
			File f = new File(dir, c[1]);
			if (!f.isDirectory() && !f.mkdirs()) {
				throw new Fail(500, "cannot create " + f);
			}
		}
		return dir;
	}

	// ------------------------------------------------------------------ folders and files

	private void item(HttpExchange ex, String method, String path) throws Exception {
		boolean folder = path.startsWith("/folder/");
		String rest = path.substring(folder ? "/folder/".length() : "/file/".length());
		int slash = rest.indexOf('/');
		String sub = slash < 0 ? "" : rest.substring(slash);
		Item it = resolve(slash < 0 ? rest : rest.substring(0, slash));
		if (folder ? !it.file.isDirectory() : !it.file.isFile()) {
			throw new Fail(404, "no such " + (folder ? "folder" : "file"));
		}
		if (folder && sub.equals("")) {
			switch (method) {
			case "GET": sendXml(ex, 200, folderInfo(it)); return;
			case "POST": create(ex, it); return;
			case "PUT": update(ex, it, true); return;
			case "DELETE": delete(ex, it); return;
			default: throw new Fail(405, "method not allowed");
			}
		} else if (folder && sub.equals("/contents")) {
			need(method, "GET");
			sendXml(ex, 200, contents(it));
		} else if (!folder && sub.equals("")) {
			switch (method) {
			case "GET": sendXml(ex, 200, fileInfo(it)); return;
			case "PUT": update(ex, it, false); return;
			case "DELETE": delete(ex, it); return;
			default: throw new Fail(405, "method not allowed");
			}
		} else if (!folder && sub.equals("/data")) {
			if (method.equals("GET")) {
				download(ex, it);
			} else {
				need(method, "PUT");
				upload(ex, it);
			}
		} else {
			throw new Fail(404, "not found");
		}
	}

	private String folderInfo(Item it) throws IOException {
		StringBuilder sb = new StringBuilder("<folder>");
		sb.append(el("displayName", it.file.getName()));
		sb.append(el("timeCreated", date(created(it.file))));
		if (it.rel.contains("/")) {
			sb.append(el("parent", ref("folder", it.account, parentRel(it.rel))));
		}
		sb.append(el("contents", ref("folder", it.account, it.rel) + "/contents"));
		return sb.append("</folder>").toString();
	}

	private String fileInfo(Item it) throws IOException {
		return "<file>" + fileFields(it.account, it.rel, it.file) + el("parent", ref("folder", it.account, parentRel(it.rel)))
				+ "</file>";
	}

	private static String fileFields(String account, String rel, File f) throws IOException {
		String ref = ref("file", account, rel);
		return el("displayName", f.getName()) + el("ref", ref) + el("size", String.valueOf(f.length()))
				+ el("lastModified", date(f.lastModified())) + el("timeCreated", date(created(f)))
				+ el("mediaType", mediaType(f.getName())) + el("presentOnServer", "true")
				+ el("fileData", ref + "/data");
	}

	private String contents(Item it) throws IOException {
		File[] all = it.file.listFiles();
		if (all == null) {
			all = new File[0];
		}
		Arrays.sort(all, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		List<File> dirs = new ArrayList<>();
		List<File> files = new ArrayList<>();
		for (File f : all) {
			if (f.isDirectory()) {
				dirs.add(f);
			} else if (f.isFile()) {
				files.add(f);
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<collectionContents start=\"0\" hasMore=\"false\" end=\"").append(dirs.size() + files.size()).append("\">");
		for (File d : dirs) {
			String ref = ref("folder", it.account, it.rel + "/" + d.getName());
			sb.append("<collection type=\"folder\">").append(el("displayName", d.getName())).append(el("ref", ref))
					.append(el("contents", ref + "/contents")).append("</collection>");
		}
		for (File f : files) {
			sb.append("<file>").append(fileFields(it.account, it.rel + "/" + f.getName(), f)).append("</file>");
		}
		return sb.append("</collectionContents>").toString();
	}

	/** POST <folderRef>: a new folder, or a new (empty) file whose bytes come with PUT .../data. */
	private void create(HttpExchange ex, Item parent) throws Exception {
		Element req = parse(ex, null);
		boolean folder = req.getTagName().equals("folder");
		if (!folder && !req.getTagName().equals("file")) {
			throw new Fail(400, "expected <folder> or <file>");
		}
		String name = text(req, "displayName");
		if (name == null || !validName(name)) {
			throw new Fail(400, "bad displayName");
		}
		File f = new File(parent.file, name);
		synchronized (lock) {
			if (folder) {
				if (f.exists()) {
					throw new Fail(409, "an item of that name exists");
				}
				if (!f.mkdir()) {
					throw new Fail(500, "cannot create the folder");
				}
			} else if (f.isDirectory()) {
				throw new Fail(409, "a folder of that name exists");
			} else if (!f.exists()) {
				Files.createFile(f.toPath());
			}
		}
		ex.getResponseHeaders().set("Location", ref(folder ? "folder" : "file", parent.account, parent.rel + "/" + name));
		send(ex, 201, null, new byte[0]);
	}

	/** PUT <ref>: rename (<displayName>) and/or move (<parent>). */
	private void update(HttpExchange ex, Item it, boolean folder) throws Exception {
		Element req = parse(ex, folder ? "folder" : "file");
		String name = text(req, "displayName");
		String parentRef = text(req, "parent");
		if (name == null && parentRef == null) {
			throw new Fail(400, "nothing to change");
		}
		if (name != null && !validName(name)) {
			throw new Fail(400, "bad displayName");
		}
		if (!it.rel.contains("/")) {
			throw new Fail(403, "the account's collections cannot be renamed or moved");
		}
		Item dest;
		if (parentRef != null) {
			int at = parentRef.indexOf("/folder/");
			try {
				dest = at < 0 ? null : resolve(parentRef.substring(at + "/folder/".length()).trim());
			} catch (Fail f) {
				dest = null;
			}
			if (dest == null || !dest.account.equals(it.account) || !dest.file.isDirectory()) {
				throw new Fail(400, "bad parent");
			}
			if (folder && (dest.rel + "/").startsWith(it.rel + "/")) {
				throw new Fail(400, "a folder cannot go into itself");
			}
		} else {
			dest = new Item();
			dest.account = it.account;
			dest.rel = parentRel(it.rel);
			dest.file = it.file.getParentFile();
		}
		String newName = name != null ? name : it.file.getName();
		File target = new File(dest.file, newName);
		synchronized (lock) {
			if (!target.equals(it.file)) {
				if (target.exists()) {
					if (!dest.rel.equals(TRASH)) {
						throw new Fail(409, "an item of that name exists");
					}
					target = freeName(dest.file, newName, folder);
				}
				Files.move(it.file.toPath(), target.toPath());
			}
		}
		ex.getResponseHeaders().set("Location", ref(folder ? "folder" : "file", it.account, dest.rel + "/" + target.getName()));
		send(ex, 204, null, new byte[0]);
	}

	private static File freeName(File dir, String name, boolean folder) {
		int dot = folder ? -1 : name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int n = 2;; n++) {
			File f = new File(dir, base + " (" + n + ")" + ext);
			if (!f.exists()) {
				return f;
			}
		}
	}

	private void delete(HttpExchange ex, Item it) throws Exception {
		if (!it.rel.contains("/")) {
			throw new Fail(403, "the account's collections cannot be deleted");
		}
		synchronized (lock) {
			Files.walkFileTree(it.file.toPath(), new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
					if (e != null) {
						throw e;
					}
					Files.delete(dir);
					return FileVisitResult.CONTINUE;
				}
			});
		}
		send(ex, 204, null, new byte[0]);
	}

	private void download(HttpExchange ex, Item it) throws IOException {
		long length = it.file.length();
		ex.getResponseHeaders().set("Content-Type", mediaType(it.file.getName()));
		ex.sendResponseHeaders(200, length == 0 ? -1 : length);
		try (InputStream in = Files.newInputStream(it.file.toPath()); OutputStream out = ex.getResponseBody()) {
			in.transferTo(out);
		}
	}

	private void upload(HttpExchange ex, Item it) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			Files.copy(in, it.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		send(ex, 204, null, new byte[0]);
	}

	// ------------------------------------------------------------------ refs

	static String ref(String kind, String account, String rel) {
		return BASE + "/" + kind + "/:sc:" + enc(account) + ":" + enc(rel);
	}

	/** The id part of a ref (after "/folder/" or "/file/") to the account, path and file. */
	private Item resolve(String id) throws Fail {
		int colon = id.startsWith(":sc:") ? id.indexOf(':', 4) : -1;
		if (colon < 0) {
			throw new Fail(404, "bad ref");
		}
		Item it = new Item();
		it.account = dec(id.substring(4, colon));
		it.rel = dec(id.substring(colon + 1));
		String[] parts = it.rel.split("/", -1);
		boolean top = false;
		for (String[] c : COLLECTIONS) {
			top |= c[1].equals(parts[0]);
		}
		if (!validName(it.account) || !top) {
			throw new Fail(404, "bad ref");
		}
		File f = new File(root, it.account);
		for (String p : parts) {
			if (!validName(p)) {
				throw new Fail(404, "bad ref");
			}
			f = new File(f, p);
		}
		it.file = f;
		return it;
	}

	private static String parentRel(String rel) {
		return rel.substring(0, rel.lastIndexOf('/'));
	}

	static boolean validName(String s) {
		return !s.isEmpty() && !s.equals(".") && !s.equals("..") && s.indexOf('/') < 0
				&& s.indexOf(File.separatorChar) < 0 && s.indexOf('\0') < 0;
	}

	/** Percent-encodes every UTF-8 byte but the unreserved characters (so "/" and ":" too). */
	static String enc(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
			}
		}
		return sb.toString();
	}

	static String dec(String s) throws Fail {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
					&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '%') {
				throw new Fail(404, "bad ref");
			} else {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	// ------------------------------------------------------------------ XML and HTTP helpers

	/** Parses the request body strictly; root must be the given element name (null = any). */
	private static Element parse(HttpExchange ex, String rootName) throws Fail, IOException {
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			javax.xml.parsers.DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // no console noise; errors still throw
			doc = b.parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			throw new Fail(400, "malformed XML: " + e.getMessage());
		}
		Element el = doc.getDocumentElement();
		if (rootName != null && !el.getTagName().equals(rootName)) {
			throw new Fail(400, "expected <" + rootName + ">");
		}
		return el;
	}

	/** The text of the first element of that name below parent, or null when there is none. */
	private static String text(Element parent, String name) {
		NodeList nl = parent.getElementsByTagName(name);
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent();
	}

	static String el(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date(millis));
	}

	private static long created(File f) throws IOException {
		return Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis();
	}

	static String mediaType(String name) {
		String t = URLConnection.guessContentTypeFromName(name);
		return t != null ? t : "application/octet-stream";
	}

	private static long du(Path dir) throws IOException {
		long[] sum = { 0 };
		Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				sum[0] += attrs.size();
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException e) {
				return FileVisitResult.CONTINUE;
			}
		});
		return sum[0];
	}

	private static void sendXml(HttpExchange ex, int status, String xml) throws IOException {
		send(ex, status, "application/xml; charset=UTF-8",
				("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + xml).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
