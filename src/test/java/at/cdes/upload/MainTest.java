/*
 * Starts a fresh server for each test through Main.start, on a free port with a temporary upload
 * folder. Each test then checks the result over HTTP and directly in that folder. alice is
 * allowed; bob can log in but is not in allowedUsers. The limits are 1000 bytes for the folder and
 * 800 for one request. The client keeps cookies, so the session that index.vm creates, and its
 * page token, carry over to later uploads and deletes.
 */
package at.cdes.upload;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the service as Main wires it and talks to it as a browser would: BASIC login, session
 * cookie and the page token from index.vm.
 */
public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File uploadDir;
	private Server server;
	private String base;
	/**
	 * Without the CookieManager every request would open a new session, and a token taken from the
	 * page would not match. JUnit makes a new instance per test, so cookies never pass from one
	 * test to another.
	 */
	private HttpClient client = HttpClient.newBuilder()
			.cookieHandler(new CookieManager()).build();

	@Before
	public void start() throws Exception {
		uploadDir = tmp.newFolder("uploads");
		File usersFile = tmp.newFile("users.properties");
		// The passwords are the first letters of the names, which is what send sends, and both
		// accounts have the role user.
		Files.write(usersFile.toPath(), "alice: a,user\nbob: b,user\n".getBytes(UTF_8));

		Properties props = new Properties();
		props.setProperty("port", "0");
		props.setProperty("uploadDir", uploadDir.getPath());
		// The limits let each one be crossed alone: 600 stored plus 500 uploaded is 1100 > 1000
		// while 500 < 800, and a 900-byte body is over 800.
		props.setProperty("maxUploadDirSize", "1000");
		props.setProperty("maxUploadSize", "800");
		props.setProperty("allowedUsers", "alice");
		props.setProperty("usersFile", usersFile.getPath());
		server = Main.start(props);
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
				+ "/cdes/cdes-upload/";
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	@Test
	public void uploadStoresSeveralFilesByName() throws Exception {
		// The second file name carries a Windows path, and only b.txt must be stored. Success
		// answers with a 302 redirect.
		assertEquals(302, upload("alice", "pageToken", null, pageToken("alice"), "files", "a.txt",
				"aaa", "files", "C:\\dir\\b.txt", "bb").statusCode());
		assertEquals(Arrays.asList("a.txt", "b.txt"), names());
		assertEquals("bb", new String(Files.readAllBytes(file("b.txt").toPath()), UTF_8));
	}

	@Test
	public void indexListsFilesWithSizes() throws Exception {
		write("a b.txt", 3);
		// The space in the name appears as + in the link, and the size cell shows 3.
		assertTrue(page("alice").contains("<a href=\"download?path=a+b.txt\">a b.txt</a></td><td>3<"));
	}

	@Test
	public void downloadSendsSameBytesAsAttachment() throws Exception {
		// Bytes 0 and 255 would be altered by any text conversion along the way.
		byte[] bytes = { 0, 1, 2, (byte) 255 };
		Files.write(file("d.bin").toPath(), bytes);
		HttpResponse<byte[]> resp = get("alice", "download?path=d.bin");
		assertArrayEquals(bytes, resp.body());
		assertTrue(resp.headers().firstValue("Content-Disposition").get()
				.startsWith("attachment; filename=\"d.bin\""));
	}

	@Test
	public void deleteLinkRemovesFileAndRedirects() throws Exception {
		write("a.txt", 1);
		// The delete link on the page carries the page token; &amp; is undone because the link is
		// HTML-escaped.
		Matcher m = Pattern.compile("href=\"(delete[^\"]+)\"").matcher(page("alice"));
		assertTrue(m.find());
		HttpResponse<byte[]> resp = get("alice", m.group(1).replace("&amp;", "&"));
		assertEquals(base + "index.vm", resp.headers().firstValue("Location").get());
		assertEquals(Arrays.asList(), names());
	}

	@Test
	public void accessNeedsLoginAndAllowedUser() throws Exception {
		write("a.txt", 1);
		// With no Authorization header the container answers 401. bob is logged in, but each
		// servlet refuses him with 403, and the folder stays unchanged.
		assertEquals(401, get(null, "download?path=a.txt").statusCode());
		assertEquals(403, upload("bob", "pageToken", null, pageToken("bob"), "files", "b.txt",
				"b").statusCode());
		assertEquals(403, get("bob", "download?path=a.txt").statusCode());
		assertEquals(403, get("bob", "delete?path=a.txt&pageToken=" + pageToken("bob"))
				.statusCode());
		assertEquals(Arrays.asList("a.txt"), names());
	}

	@Test
	public void wrongOrLatePageTokenIsRefused() throws Exception {
		write("a.txt", 1);
		String pageToken = pageToken("alice");
		assertEquals(500, upload("alice", "pageToken", null, "wrong", "files", "b.txt", "b")
				.statusCode());
		// The token here follows the file part, and the request must still be refused with c.txt
		// left unstored.
		assertEquals(500, upload("alice", "files", "c.txt", "c", "pageToken", null, pageToken)
				.statusCode());
		assertEquals(500, get("alice", "delete?path=a.txt&pageToken=wrong").statusCode());
		assertEquals(Arrays.asList("a.txt"), names());
	}

	@Test
	public void uploadPastMaxUploadDirSizeIsRemoved() throws Exception {
		// 600 + 500 = 1100 bytes passes the 1000 limit, so b.txt must be gone afterwards.
		write("a.txt", 600);
		assertEquals(500, upload("alice", "pageToken", null, pageToken("alice"), "files", "b.txt",
				new String(new char[500])).statusCode());
		assertEquals(Arrays.asList("a.txt"), names());

		// A refused upload under a stored name keeps the stored file.
		write("a.txt", 300);
		write("b.txt", 500);
		// 300 + 500 bytes are stored, and 550 more is past 1000 whether or not the old a.txt is
		// counted (1350 or 1050).
		assertEquals(500, upload("alice", "pageToken", null, pageToken("alice"), "files", "a.txt",
				new String(new char[550])).statusCode());
		assertEquals(Arrays.asList("a.txt", "b.txt"), names());
		assertEquals(300, file("a.txt").length());
	}

	@Test
	public void requestPastMaxUploadSizeIsRefused() throws Exception {
		// Even the 900-character content alone is over 800, so nothing may be written.
		assertEquals(500, upload("alice", "pageToken", null, pageToken("alice"), "files", "b.txt",
				new String(new char[900])).statusCode());
		assertEquals(Arrays.asList(), names());
	}

	@Test
	public void pathsWithSeparatorsAreRefused() throws Exception {
		// On a file system where a backslash is an ordinary name character, two files exist, both
		// called x.txt apart from their separators. Both requests must fail and leave them as they
		// are.
		file("sub").mkdir();
		write("sub/x.txt", 1);
		write("sub\\x.txt", 1);
		assertEquals(500, get("alice", "download?path=sub/x.txt").statusCode());
		assertEquals(500, get("alice", "delete?path=sub%5Cx.txt&pageToken=" + pageToken("alice"))
				.statusCode());
		assertEquals(Arrays.asList("sub", "sub\\x.txt"), names());
	}

	private File file(String name) {
		return new File(uploadDir, name);
	}

	private void write(String name, int size) throws Exception {
		Files.write(file(name).toPath(), new byte[size]);
	}

	private List<String> names() {
		String[] names = uploadDir.list();
		// File.list gives no defined order, so names are sorted before comparing.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	private String page(String user) throws Exception {
		return new String(get(user, "index.vm").body(), UTF_8);
	}

	private String pageToken(String user) throws Exception {
		// Fetching the page also opens the session that the token belongs to.
		Matcher m = Pattern.compile("name=\"pageToken\" value=\"([^\"]+)\"").matcher(page(user));
		assertTrue(m.find());
		return m.group(1);
	}

	private HttpResponse<byte[]> get(String user, String path) throws Exception {
		return send(user, HttpRequest.newBuilder(URI.create(base + path)));
	}

	/**
	 * Posts a multipart form; parts come as name, file name (null for a plain field), content.
	 */
	private HttpResponse<byte[]> upload(String user, String... parts) throws Exception {
		StringBuilder body = new StringBuilder();

		// parts come in triples, so its length must be a multiple of three. For example,
		// ("pageToken", null, "t") gives one plain field and no filename attribute.
		for (int i = 0; i < parts.length; i += 3) {
			body.append("--B\r\nContent-Disposition: form-data; name=\"").append(parts[i]).append('"');
			if (parts[i + 1] != null)
				body.append("; filename=\"").append(parts[i + 1]).append('"');
			body.append("\r\n\r\n").append(parts[i + 2]).append("\r\n");
		}
		// The closing boundary ends the multipart body.
		body.append("--B--\r\n");

		return send(user, HttpRequest.newBuilder(URI.create(base + "upload"))
				.header("Content-Type", "multipart/form-data; boundary=B")
				.POST(BodyPublishers.ofString(body.toString())));
	}

	/**
	 * Logs in as user with the password that is the name's first letter.
	 */
	private HttpResponse<byte[]> send(String user, HttpRequest.Builder request) throws Exception {
		// A null user sends no header, which the accessNeedsLoginAndAllowedUser test uses to get
		// 401.
		if (user != null)
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
					(user + ":" + user.charAt(0)).getBytes(UTF_8)));
		return client.send(request.build(), BodyHandlers.ofByteArray());
	}
}
