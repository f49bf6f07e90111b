/*
 * Exercises NetworkRequest and FileDownloadNetworkRequest against a JDK HttpServer on a free
 * loopback port. Each context plays one behaviour: text, JSON, XML, an XML body with an external
 * entity, an echoing POST, an empty 204, error statuses, a 3 MiB file and a slow 100 MiB stream.
 * Completion handlers arrive via the main looper, so run and await idle it while polling a Result.
 * A hand-written socket server covers retries after dropped connections.
 */
package com.brisanor.android.network.requests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String base;
	private final List<String> bodies = new ArrayList<String>();
	/**
	 * Written by the /post handler on a server thread and read by the test thread, hence volatile;
	 * it holds the last POST's Content-Type.
	 */
	private volatile String contentType;

	/** Result of one request, filled by its completion handler on the main looper. */
	static class Result implements NetworkRequest.CompletionHandler
	{
		Object response;
		Throwable error;
		boolean done;
		public void onError(Throwable e) { error = e; done = true; }
		public void onSuccess(Object r) { response = r; done = true; }
	}

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, read back into base once the server has
		// started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/text", ex -> reply(ex, 200, "hello " + ex.getRequestURI().getQuery()));
		server.createContext("/json", ex -> reply(ex, 200, "{\"a\":1,\"b\":\"two\"}"));
		server.createContext("/xml", ex -> reply(ex, 200, "<root url=\"http://x/y.zip\"><e>t</e></root>"));
		server.createContext("/evil", ex -> reply(ex, 200, "<!DOCTYPE r [<!ENTITY x SYSTEM \"file:///etc/hostname\">]><r>&x;</r>"));
		server.createContext("/post", ex -> { contentType = ex.getRequestHeaders().getFirst("Content-Type"); reply(ex, 200, "got " + read(ex)); });
		server.createContext("/lines", ex -> reply(ex, 200, "one\ntwo\r\nthree"));
		// A length of -1 makes sendResponseHeaders send no body at all, so the client gets an
		// empty 204 response.
		server.createContext("/empty", ex -> { ex.sendResponseHeaders(204, -1); ex.close(); });
		server.createContext("/missing", ex -> reply(ex, 404, "no"));
		server.createContext("/fail", ex -> reply(ex, 500, "boom"));
		server.createContext("/file", ex -> {
			// 3 MiB plus 17 bytes, 3145745 in all, with byte i set to (byte) i; the odd length is
			// not a multiple of any power-of-two buffer size, and any index can be checked.
			byte[] data = new byte[3 * 1024 * 1024 + 17];
			for (int i = 0; i < data.length; i++) data[i] = (byte) i;
			ex.sendResponseHeaders(200, data.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(data); }
		});
		server.createContext("/slow", ex -> {
			// Announces 100 MiB and sends it as 1600 chunks of 64 KiB with a 5 ms pause after
			// each, so the full body takes at least 8 s; the write failure after the client leaves
			// is swallowed.
			ex.sendResponseHeaders(200, 100 * 1024 * 1024);
			try (OutputStream out = ex.getResponseBody())
			{
				byte[] chunk = new byte[64 * 1024];
				for (int i = 0; i < 1600; i++) { out.write(chunk); out.flush(); Thread.sleep(5); }
			}
			catch (Exception e) { /* client went away */ }
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private void reply(HttpExchange ex, int code, String body) throws java.io.IOException
	{
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		// The declared length is the UTF-8 byte count, not the string length, so non-ASCII bodies
		// are framed correctly.
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(b); }
	}

	private String read(HttpExchange ex) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		String s = new String(out.toByteArray(), StandardCharsets.UTF_8);
		synchronized (bodies) { bodies.add(s); }
		return s;
	}

	/**
	 * Blocks until the request's handler has fired, failing the test after 20 s, and returns the
	 * filled Result.
	 */
	static Result run(NetworkRequest request)
	{
		Result result = new Result();
		request.runWithCompletionHandler(result);
		await(result);
		return result;
	}

	static void await(Result result)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!result.done && System.currentTimeMillis() < end)
		{
			// Idling the main looper runs any handler call posted to it; the 10 ms sleep gives the
			// network threads time between polls.
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		assertTrue("request did not complete", result.done);
	}

	@Test
	public void getWithStringJsonAndXmlSerializers() throws Exception
	{
		NetworkRequest text = new NetworkRequest(base + "/text", NetworkRequest.NetworkRequestMethod.GET);
		text.setRequestParameter("q", "a b");
		text.setRequestParameter("n", 3);
		// Parameters go into the query string in the order set: the space in "a b" becomes +, the
		// int 3 becomes "3", and the handler echoes the query back.
		assertEquals("hello q=a+b&n=3", run(text).response);

		NetworkRequest json = new NetworkRequest(base + "/json", NetworkRequest.NetworkRequestMethod.GET);
		json.setResponseSerializer(new JSONResponseSerializer());
		JSONObject o = (JSONObject) run(json).response;
		assertEquals(1, o.getInt("a"));
		assertEquals("two", o.getString("b"));

		NetworkRequest xml = new NetworkRequest(base + "/xml", NetworkRequest.NetworkRequestMethod.GET);
		xml.setResponseSerializer(new XMLResponseSerializer());
		Document d = (Document) run(xml).response;
		assertEquals("http://x/y.zip", d.getDocumentElement().getAttribute("url"));

		NetworkRequest lines = new NetworkRequest(base + "/lines", NetworkRequest.NetworkRequestMethod.GET);
		// With no serializer the body comes back as a String with its line endings untouched, \n
		// and \r\n alike.
		assertEquals("one\ntwo\r\nthree", run(lines).response);
	}

	@Test
	public void anEmptyBodyIsAnErrorForTheXmlAndJsonSerializers()
	{
		NetworkRequest xml = new NetworkRequest(base + "/empty", NetworkRequest.NetworkRequestMethod.GET);
		xml.setResponseSerializer(new XMLResponseSerializer());
		// An empty 204 body cannot be parsed: the XML serializer reports a fixed message, the JSON
		// one some error.
		assertEquals("Failed to parse XML response", run(xml).error.getMessage());

		NetworkRequest json = new NetworkRequest(base + "/empty", NetworkRequest.NetworkRequestMethod.GET);
		json.setResponseSerializer(new JSONResponseSerializer());
		assertNotNull(run(json).error);
	}

	@Test
	public void xmlSerializerDoesNotResolveExternalEntities() throws Exception
	{
		NetworkRequest xml = new NetworkRequest(base + "/evil", NetworkRequest.NetworkRequestMethod.GET);
		xml.setResponseSerializer(new XMLResponseSerializer());
		Result r = run(xml);
		// The test passes if the serializer fails on the DOCTYPE, or if the parsed text lacks the
		// file's content; an empty file skips the check, since any text contains the empty string.
		String hostname = new String(Files.readAllBytes(new File("/etc/hostname").toPath())).trim();
		if (r.error == null)
		{
			String text = ((Document) r.response).getDocumentElement().getTextContent();
			assertFalse(!hostname.isEmpty() && text.contains(hostname));
		}
	}

	@Test
	public void postWithFormParameters()
	{
		NetworkRequest post = new NetworkRequest(base + "/post", NetworkRequest.NetworkRequestMethod.POST);
		post.setRequestParameter("action", "Sync");
		post.setRequestParameter("name", "a&b=č");
		// Form encoding in the body: & becomes %26, = becomes %3D and č its two UTF-8 bytes
		// %C4%8D, with the pairs in the order they were set.
		assertEquals("got action=Sync&name=a%26b%3D%C4%8D", run(post).response);
		assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));

		NetworkRequest empty = new NetworkRequest(base + "/post", NetworkRequest.NetworkRequestMethod.POST);
		// A POST without parameters sends an empty body, echoed as "got " with nothing after it.
		assertEquals("got ", run(empty).response);
	}

	@Test
	public void multipartPostWithAFile() throws Exception
	{
		File log = tmp.newFile("log.txt");
		try (FileOutputStream out = new FileOutputStream(log)) { out.write("line one".getBytes()); }

		NetworkRequest post = new NetworkRequest(base + "/post", NetworkRequest.NetworkRequestMethod.POST);
		post.setRequestParameter("message", "hello");
		// A File value switches the POST to multipart/form-data, and the file goes as a part whose
		// filename is the file's name.
		post.setRequestParameter("attachment", log);
		Result r = run(post);
		assertNull(r.error);
		String body = (String) r.response;
		assertTrue(contentType.startsWith("multipart/form-data"));
		assertTrue(body.contains("name=\"message\""));
		assertTrue(body.contains("hello"));
		assertTrue(body.contains("filename=\"log.txt\""));
		assertTrue(body.contains("line one"));
	}

	@Test
	public void downloadsToAFileWithProgress() throws Exception
	{
		File dest = new File(tmp.getRoot(), "out.bin");
		FileDownloadNetworkRequest download = new FileDownloadNetworkRequest(base + "/file", dest.getPath());
		final List<long[]> progress = new ArrayList<long[]>();
		// The last progress call must report total and expected both equal to the file's length.
		download.setProgressHandler((read, total, expected) -> progress.add(new long[] { read, total, expected }));
		Result r = run(download);
		assertNull(r.error);
		assertNull(r.response);
		assertEquals(3 * 1024 * 1024 + 17, dest.length());
		assertFalse(progress.isEmpty());
		long[] last = progress.get(progress.size() - 1);
		assertEquals(dest.length(), last[1]);
		assertEquals(dest.length(), last[2]);
		byte[] data = Files.readAllBytes(dest.toPath());
		// Byte 1000 on disk must equal the (byte) 1000 the handler wrote there, so bytes were
		// neither shifted nor dropped.
		assertEquals((byte) 1000, data[1000]);
	}

	@Test
	public void cancelStopsADownloadWithAnError() throws Exception
	{
		File dest = new File(tmp.getRoot(), "big.bin");
		FileDownloadNetworkRequest download = new FileDownloadNetworkRequest(base + "/slow", dest.getPath());
		Result result = new Result();
		download.runWithCompletionHandler(result);
		long end = System.currentTimeMillis() + 10000;
		while (dest.length() == 0 && System.currentTimeMillis() < end) Thread.sleep(10);
		download.cancel();
		await(result);
		assertEquals("User canceled download", result.error.getMessage());
		// The file must be shorter than the announced 100 MiB; a missing file counts as length 0.
		assertTrue(dest.length() < 100 * 1024 * 1024);
	}

	@Test
	public void errorStatusesReachTheErrorCallback()
	{
		Result notFound = run(new NetworkRequest(base + "/missing", NetworkRequest.NetworkRequestMethod.GET));
		assertNotNull(notFound.error);
		// The error message is the HTTP reason phrase of the status, for a GET and for a POST with
		// parameters alike.
		assertEquals("Not Found", notFound.error.getMessage());
		NetworkRequest post = new NetworkRequest(base + "/fail", NetworkRequest.NetworkRequestMethod.POST);
		post.setRequestParameter("a", "b");
		Result failed = run(post);
		assertEquals("Internal Server Error", failed.error.getMessage());
	}

	@Test
	public void retriesAfterAnIoFailure() throws Exception
	{
		final AtomicInteger attempts = new AtomicInteger();
		// A raw ServerSocket lets the test close a connection before any response is written.
		final ServerSocket socket = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		final CountDownLatch served = new CountDownLatch(1);
		Thread flaky = new Thread(() -> {
			try
			{
				while (served.getCount() > 0)
				{
					Socket s = socket.accept();
					InputStream in = s.getInputStream();
					byte[] buf = new byte[4096];
					in.read(buf);
					// The first two connections are closed right after the request is read, so the
					// client sees an I/O failure; the third gets a fixed two-byte "ok" answer and
					// ends the loop.
					if (attempts.incrementAndGet() < 3)
					{
						s.close(); // drop the connection without an answer
						continue;
					}
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes());
					s.close();
					served.countDown();
				}
			}
			catch (Exception e) { }
		});
		flaky.start();
		try
		{
			Result r = run(new NetworkRequest("http://127.0.0.1:" + socket.getLocalPort() + "/", NetworkRequest.NetworkRequestMethod.GET));
			assertNull(r.error);
			assertEquals("ok", r.response);
			// Three connections in all: two failed attempts that the request retried, then the
			// answered one.
			assertEquals(3, attempts.get());
			assertTrue(served.await(1, TimeUnit.SECONDS));
		}
		finally
		{
			// Closing the listening socket makes a still-pending accept throw, which the helper
			// thread's catch swallows.
			socket.close();
		}
	}
}
