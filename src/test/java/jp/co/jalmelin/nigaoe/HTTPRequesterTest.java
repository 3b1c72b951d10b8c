/*
 * Exercises the native calls HTTPRequest, HTTPDownloadRequest, HTTPUploadRequest and
 * HTTPCancelRequest against a loopback server. Each test checks what reaches the server and what
 * the app sends back to the native side. Each server context gives one kind of reply: an echo that
 * records the request and answers "pong", an empty 204, a reply cut short, a 40000-byte file, and
 * one that stalls halfway until the test releases it. In the answers, status 1 means success, 4 a
 * failure and 2 a cancel.
 */
package jp.co.jalmelin.nigaoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.easyndk.classes.AndroidNDKHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPRequesterTest extends AppTestBase {
	private HttpServer server;
	private String url;
	private HttpExchange received;
	private byte[] receivedBody;
	/**
	 * Served whole by /file, and as two zero-filled 20000-byte halves by /stall.
	 */
	private final byte[] download = new byte[40000];
	/**
	 * Holds the /stall handler after its first half. It is counted down by the cancel test and
	 * again in stopServer, so no server thread stays blocked after a test.
	 */
	private final CountDownLatch resume = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/echo", exchange -> {
			received = exchange;
			// Kept so the tests can check the bytes that were posted or uploaded.
			receivedBody = exchange.getRequestBody().readAllBytes();
			reply(exchange, "pong".getBytes(), 4);
		});
		server.createContext("/empty", exchange -> {
			received = exchange;
			// A length of -1 sends no body at all, which the app must report as an empty response.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.createContext("/cut", exchange -> {
			// Ends the reply after 4 of the 100 bytes it announces
			reply(exchange, "part".getBytes(), 100).close();
		});
		server.createContext("/file", exchange -> reply(exchange, download, download.length));
		server.createContext("/stall", exchange -> {
			// Sends the first half, then waits for the test before the rest
			OutputStream out = reply(exchange, new byte[download.length / 2], download.length);
			try {
				resume.await();
			} catch (InterruptedException e) {
			}
			out.write(new byte[download.length / 2]);
			out.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Announces length, writes body and flushes. The stream is closed only when body is complete,
	 * so callers can write more or close it short.
	 */
	private static OutputStream reply(HttpExchange exchange, byte[] body, long length) throws IOException {
		exchange.sendResponseHeaders(200, length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.flush();
		if (length == body.length) {
			out.close();
		}
		return out;
	}

	@After
	public void stopServer() {
		resume.countDown();
		server.stop(0);
	}

	private File saveFile() {
		// Placed in image_cache, which the app creates on start, so tests can write the file
		// without making directories.
		return new File(FileHelper.getApplicationDirectory(), "image_cache/download.png");
	}

	@Test
	public void requestPostsJsonAndAnswersBody() throws Exception {
		// No request_method is given, so POST is the default. headers become request headers,
		// params become the JSON body, and category comes back unchanged in the answer.
		call("HTTPRequest", "{url:'" + url + "/echo', native_response_callback:'Answered', category:7,"
				+ " headers:{'X-Token':'abc'}, params:{name:'nigaoe'}}");
		assertEquals("POST", received.getRequestMethod());
		assertEquals("abc", received.getRequestHeaders().getFirst("X-Token"));
		assertEquals("nigaoe", new JSONObject(new String(receivedBody, "UTF-8")).getString("name"));
		JSONObject answer = last("Answered");
		assertEquals(1, answer.getInt("status"));
		assertEquals(7, answer.getLong("category"));
		// The one-line "pong" comes back with a newline added.
		assertEquals("pong\n", answer.getString("response"));

		// Binding port 0 and then closing the socket leaves a free port with nothing listening, so
		// the request fails to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		call("HTTPRequest", "{url:'http://127.0.0.1:" + closed.getLocalPort() + "/', native_response_callback:'Refused', params:{}}");
		assertEquals(4, last("Refused").getInt("status"));
	}

	@Test
	public void requestWithoutParamsOrFullBody() throws Exception {
		call("HTTPRequest", "{url:'" + url + "/echo', request_method:'GET', native_response_callback:'Got'}");
		assertEquals("GET", received.getRequestMethod());
		assertEquals("pong\n", last("Got").getString("response"));

		call("HTTPRequest", "{url:'" + url + "/empty', request_method:'DELETE', native_response_callback:'Deleted', params:{}}");
		assertEquals("DELETE", received.getRequestMethod());
		assertEquals(1, last("Deleted").getInt("status"));
		assertEquals("", last("Deleted").getString("response"));

		// A reply shorter than its announced 100 bytes counts as a failure, not as a partial
		// answer.
		call("HTTPRequest", "{url:'" + url + "/cut', request_method:'GET', native_response_callback:'Cut'}");
		assertEquals(4, last("Cut").getInt("status"));
	}

	@Test
	public void downloadSavesFileWithProgress() throws Exception {
		// Marks one byte so the saved file can be told apart from a zero-filled one.
		download[123] = 42;
		call("HTTPDownloadRequest", "{url:'" + url + "/file', request_method:'GET', SaveFileName:'" + saveFile()
				+ "', native_download_callback:'Downloaded', native_progress_callback:'Progress', params:{}}");
		// At least one progress message must arrive for a 40000-byte download.
		assertTrue(names.contains("Progress"));
		JSONObject done = last("Downloaded");
		assertEquals(1, done.getInt("status"));
		assertEquals(saveFile().getAbsolutePath(), done.getString("filePath"));
		assertEquals(42, Files.readAllBytes(saveFile().toPath())[123]);

		// No context matches /missing, so the server replies 404, which is reported as status 4.
		// No progress callback name is needed.
		call("HTTPDownloadRequest", "{url:'" + url + "/missing', SaveFileName:'" + saveFile()
				+ "', native_download_callback:'Missing', params:{}}");
		assertEquals(4, last("Missing").getInt("status"));
	}

	@Test
	public void uploadSendsPng() throws Exception {
		// Only the Content-Type and the byte count are checked, so three bytes are enough.
		Files.write(saveFile().toPath(), new byte[] { 1, 2, 3 });
		call("HTTPUploadRequest", "{url:'" + url + "/echo', SaveFileName:'" + saveFile() + "', native_upload_callback:'Uploaded'}");
		assertEquals("image/png", received.getRequestHeaders().getFirst("Content-Type"));
		assertEquals(3, receivedBody.length);
		JSONObject done = last("Uploaded");
		assertEquals(1, done.getInt("status"));
		assertEquals(saveFile().getAbsolutePath(), done.getString("filePath"));
		assertEquals("pong\n", done.getString("response"));
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		// Called directly rather than through call(), because settle would wait for the stalled
		// download, and that download ends only after resume.
		AndroidNDKHelper.CallReciever("HTTPDownloadRequest", new JSONObject("{url:'" + url + "/stall', SaveFileName:'"
				+ saveFile() + "', native_download_callback:'Stalled', native_progress_callback:'Progress', params:{}}"));
		long end = System.currentTimeMillis() + 5000;
		// Runs the UI thread until the first progress message shows that the first half was read,
		// giving up after five seconds.
		while (!names.contains("Progress") && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The cancel runs on the UI thread before the server is released, so it arrives while the
		// download is still waiting for the second half.
		AndroidNDKHelper.CallReciever("HTTPCancelRequest", new JSONObject());
		shadowOf(Looper.getMainLooper()).idle();
		resume.countDown();
		NativeSide.settle();
		assertEquals(2, last("Stalled").getInt("status"));
		// Only one Stalled answer may be sent: none may follow the first one.
		assertFalse(names.subList(names.indexOf("Stalled") + 1, names.size()).contains("Stalled"));
	}
}
