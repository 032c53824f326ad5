/*
 * Runs a local HTTP server on a free loopback port whose body is whatever reply holds, and counts
 * its hits, to show how IoUtils' disk cache under FILES_DIR behaves. getFile stores the first
 * answer and returns it again without asking the server. getFileNoCache asks the server and
 * replaces the stored copy, and clearCache empties the cache. start runs before each test, so
 * FILES_DIR points at that test's own empty temporary folder.
 */
package com.raltalix.digivents.synchro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltalix.digivents.dto.ApplicationData;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/** IoUtils' disk cache against a local server whose reply changes. */
@RunWith(RobolectricTestRunner.class)
public class IoUtilsCacheTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	/**
	 * Both fields are volatile because the server's handler thread reads reply and increments hits
	 * while the test thread sets and checks them.
	 */
	private volatile String reply = "v1";
	private volatile int hits;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which the test reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits++;
			final byte[] b = reply.getBytes("UTF-8");
			// The exact body length is sent, so the client reads the whole reply.
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		});
		server.start();
		// A per-test folder means the cache starts empty, and TemporaryFolder deletes it after the
		// test.
		ApplicationData.FILES_DIR = tmp.getRoot().getPath();
	}

	@After
	public void stop() {
		// stop(0) shuts the server down without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void getFileServesTheStoredCopyAndGetFileNoCacheRefreshesIt() throws Exception {
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/Export.ashx?Tipo=Evento";
		assertFalse(IoUtils.isUrlInCache(url));
		assertEquals("v1", new String(IoUtils.getFile(url), "UTF-8"));
		assertTrue(IoUtils.isUrlInCache(url));

		reply = "v2";
		// The server now answers v2, but getFile still returns the stored v1 and hits stays at 1,
		// so a cached URL is not fetched again.
		assertEquals("v1", new String(IoUtils.getFile(url), "UTF-8"));
		assertEquals(1, hits);

		// getFileNoCache fetches v2, and the next getFile also returns v2 with only two hits in
		// all, so the fresh reply replaced the stored copy.
		assertEquals("v2", new String(IoUtils.getFileNoCache(url), "UTF-8"));
		assertEquals("v2", new String(IoUtils.getFile(url), "UTF-8"));
		assertEquals(2, hits);

		// clearCache drops the stored copy, so the URL counts as uncached again.
		IoUtils.clearCache();
		assertFalse(IoUtils.isUrlInCache(url));
	}
}
