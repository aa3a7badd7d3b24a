/*
 * Runs LocalDownload as its own JVM against loopback HTTP servers and checks its exit status and
 * the file it writes. Class setup starts stubs/ApiStub.java on a catalog in a temporary folder,
 * reads its port and shares the API base with every test, and teardown kills it. Each run removes
 * CIDE_LOCAL from the inherited environment and sets it only when one is given, so the caller's
 * shell cannot change the results.
 */
package com.zoho.cide.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program against the stand-in API server of stubs/, on a free loopback port. */
public class LocalDownloadTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	/**
	 * Holds a zero byte, 255 and a newline, so a copy that alters bytes or line endings fails the
	 * array comparison.
	 */
	private static final byte[] BINARY = { 0, 1, 2, (byte) 255, '\n', 'x' };
	private static Process server;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		File data = folder.newFolder("data");
		Files.write(new File(data, "app.bin").toPath(), BINARY);
		// Build 7 is marked A and build 8 R, and each has one binary app.zip served from app.bin.
		Files.write(new File(data, "catalog.txt").toPath(), String.join("\n",
				"build 7 A http://files.test/b/7/", "build 8 R http://files.test/b/8/",
				"binary 70 7 app.zip app.bin", "binary 80 8 app.zip app.bin").getBytes());
		server = new ProcessBuilder(JAVA, "stubs/ApiStub.java", "0", data.getPath()).start();
		// The stub's first output line ends with its port after the last space, and reading that
		// line also waits until it is listening.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		base = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1) + "/api/v1/";
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	private static int run(String cideLocal, String api, String url, File destination) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"),
				"-Dcmtools.base_url=" + api, LocalDownload.class.getName(), url, destination.getPath());
		builder.environment().remove("CIDE_LOCAL");
		if (cideLocal != null)
			builder.environment().put("CIDE_LOCAL", cideLocal);
		return builder.inheritIO().start().waitFor();
	}

	@Test
	public void downloadsTheBinaryOrExitsWithMinusOne() throws Exception {
		File destination = new File(folder.getRoot(), "out.zip");
		assertEquals(0, run("1", base, "http://files.test/b/7/app.zip", destination));
		assertArrayEquals(BINARY, Files.readAllBytes(destination.toPath()));

		// Cases, in order: CIDE_LOCAL unset, build 8, build 9 absent from the catalog, and a
		// binary name build 7 lacks.
		String[][] failures = { { null, "http://files.test/b/7/app.zip" },
				{ "1", "http://files.test/b/8/app.zip" }, { "1", "http://files.test/b/9/app.zip" },
				{ "1", "http://files.test/b/7/other.zip" } };
		for (String[] failure : failures) {
			File none = new File(folder.getRoot(), "none.zip");
			// Each failure must end with status 255 and leave no file, and the URL serves as the
			// message.
			assertEquals(failure[1], 255, run(failure[0], base, failure[1], none));
			assertFalse(failure[1], none.exists());
		}
	}

	@Test
	public void failedApiRequestsExitWithMinusOne() throws Exception {
		// Answers the lookup of build b/7/ alone; the binary lookup and other builds get 404.
		HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		api.createContext("/", exchange -> {
			byte[] body = "{\"buildlogs\":[{\"id\":7,\"availability\":\"A\"}]}".getBytes();
			boolean known = "url=http://files.test/b/7/".equals(exchange.getRequestURI().getQuery());
			exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
			if (known)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		api.start();
		String apiBase = "http://127.0.0.1:" + api.getAddress().getPort() + "/";
		File none = new File(folder.getRoot(), "failed.zip");
		try {
			// Build 5 fails at its own lookup, while build 7 gets through it and then gets 404 on
			// the binary lookup.
			assertEquals(255, run("1", apiBase, "http://files.test/b/5/app.zip", none));
			assertEquals(255, run("1", apiBase, "http://files.test/b/7/app.zip", none));
			assertFalse(none.exists());
		} finally {
			api.stop(0);
		}
	}

	@Test
	public void apiResponseIsNullUnlessStatusIs200Or201() {
		// The catalog has no binary 99, so the stub answers 404 and a null result is expected.
		assertNull(LocalDownload.getConfigToolApiResponse(base + "reports/binary_details/99?download=true"));
	}
}
