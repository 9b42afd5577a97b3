/*
 * Tests the deployed proxy end to end. An embedded Jetty serves src/main/webapp at /EzProxy on a
 * free port, and each test sends its request through the proxy?url= endpoint to a JDK HttpServer
 * that records what it receives. Each test then checks both what the client got back and what the
 * target recorded. The static fields hold only the latest request, so each test reads them right
 * after its own response, and the tests cannot share the target concurrently.
 */
package com.galvovex.proxy.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 
 * 以部署的方式（web.xml，/EzProxy）启动代理，对一个记录收到内容的目标服务器测试每个功能
 * 
 */
public class ProxyTest {
	private static Server jetty;
	private static HttpServer target;
	private static String proxyUrl;
	private static String targetUrl;
	/**
	 * 目标服务器最后收到的请求
	 */
	private static volatile String method, uri;
	private static volatile Headers headers;
	private static volatile byte[] body;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build targetUrl; backlog
		// 0 means the system default.
		target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		target.createContext("/", ProxyTest::record);
		target.start();
		targetUrl = "http://127.0.0.1:" + target.getAddress().getPort();
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		// Deploying the webapp directory makes the test go through the real web.xml mapping
		// instead of wiring the servlet by hand.
		jetty.setHandler(new WebAppContext("src/main/webapp", "/EzProxy"));
		jetty.start();
		// A Server built from an InetSocketAddress has a single ServerConnector, so index 0 gives
		// the port Jetty actually bound.
		proxyUrl = "http://127.0.0.1:"
				+ ((ServerConnector) jetty.getConnectors()[0]).getLocalPort()
				+ "/EzProxy/proxy?url=";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		// Delay 0 stops the target at once without waiting for open exchanges.
		target.stop(0);
	}

	/**
	 * 目标服务器：记录请求；/redirect 返回302，其余返回201、cookie和正文
	 */
	private static void record(HttpExchange ex) throws IOException {
		method = ex.getRequestMethod();
		uri = ex.getRequestURI().toString();
		headers = ex.getRequestHeaders();
		// The whole body is read into memory so tests can compare it byte for byte.
		body = IOUtils.toByteArray(ex.getRequestBody());
		Headers out = ex.getResponseHeaders();
		out.add("Server", "target");
		if (uri.startsWith("/redirect")) {
			out.add("Location", targetUrl + "/elsewhere");
			// Length -1 sends no body, so the client gets the 302 and Location exactly as the
			// proxy passes them back.
			ex.sendResponseHeaders(302, -1);
		} else {
			// Path=/app differs from the proxy's context, so the cookie test can see the path
			// rewritten to /EzProxy/.
			out.add("Set-Cookie", "sid=42; Path=/app; HttpOnly");
			byte[] b = ("answer to " + method).getBytes("UTF-8");
			ex.sendResponseHeaders(201, b.length);
			ex.getResponseBody().write(b);
		}
		ex.close();
	}

	private static HttpURLConnection open(String target) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(proxyUrl
				+ URLEncoder.encode(target, "UTF-8")).openConnection();
		// Redirects are not followed, so a test sees the proxy's own 302 and not the page it
		// points to.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	private static HttpURLConnection post(HttpURLConnection c,
			String contentType, byte[] data) throws IOException {
		// Enabling output turns the default GET into a POST, which is why the body tests expect
		// POST at the target.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", contentType);
		OutputStream out = c.getOutputStream();
		out.write(data);
		out.close();
		return c;
	}

	@Test
	public void getForwardsHeadersAndRewritesCookiePath() throws Exception {
		HttpURLConnection c = open(targetUrl + "/page?a=1&b=2");
		c.setRequestProperty("X-Caller", "me");
		assertEquals(201, c.getResponseCode());
		assertEquals("answer to GET", IOUtils.toString(c.getInputStream(), "UTF-8"));
		assertEquals("GET", method);
		assertEquals("/page?a=1&b=2", uri);
		assertEquals("me", headers.getFirst("X-Caller"));
		assertEquals("127.0.0.1", headers.getFirst("originIp"));
		// Host 不拷贝：目标收到的是它自己的地址
		assertEquals(targetUrl.substring(7), headers.getFirst("Host"));
		// A single Host value shows the client's Host was not forwarded alongside the target's
		// own.
		assertEquals(1, headers.get("Host").size());
		// Besides the path, the attributes come back in a rebuilt format, so the whole string must
		// match exactly.
		assertEquals("sid=42;path=/EzProxy/; HttpOnly;",
				c.getHeaderField("Set-Cookie"));
		// 目标的 Server 头不传回客户端
		assertFalse(c.getHeaderFields().get("Server").contains("target"));
	}

	@Test
	public void redirectIsPassedBackNotFollowed() throws Exception {
		HttpURLConnection c = open(targetUrl + "/redirect");
		assertEquals(302, c.getResponseCode());
		assertEquals(targetUrl + "/elsewhere", c.getHeaderField("Location"));
		// The target's last request is /redirect, which shows the proxy never requested /elsewhere
		// itself.
		assertEquals("/redirect", uri);
	}

	@Test
	public void formPostIsReencodedAsUtf8() throws Exception {
		HttpURLConnection c = post(open(targetUrl + "/form"),
				"application/x-www-form-urlencoded",
				"name=%E5%BC%A0%E4%B8%89&age=3&age=4".getBytes("UTF-8"));
		assertEquals(201, c.getResponseCode());
		assertEquals("answer to POST", IOUtils.toString(c.getInputStream(), "UTF-8"));
		String form = new String(body, "UTF-8");
		assertTrue(form, form.contains("name=%E5%BC%A0%E4%B8%89"));
		assertTrue(form, form.contains("age=3&age=4"));
	}

	@Test
	public void multipartAndOtherBodiesAreStreamedByteForByte() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(("--xyz\r\nContent-Disposition: form-data; name=\"f\"; "
				+ "filename=\"a.bin\"\r\n\r\n").getBytes("UTF-8"));
		// All 256 byte values, many of them invalid as UTF-8, show the body is never decoded as
		// text on the way.
		for (int i = 0; i < 256; i++) {
			data.write(i);
		}
		data.write("\r\n--xyz--\r\n".getBytes("UTF-8"));
		HttpURLConnection c = post(open(targetUrl + "/upload"),
				"multipart/form-data; boundary=xyz", data.toByteArray());
		assertEquals(201, c.getResponseCode());
		assertArrayEquals(data.toByteArray(), body);
		assertEquals("multipart/form-data; boundary=xyz",
				headers.getFirst("Content-Type"));
		// 不是表单的正文（如JSON）也原样转发
		byte[] json = "{\"a\":[1,2]}".getBytes("UTF-8");
		c = post(open(targetUrl + "/json"), "application/json", json);
		assertEquals(201, c.getResponseCode());
		assertArrayEquals(json, body);
		// 分块上传（没有Content-Length）的正文也原样转发
		c = open(targetUrl + "/chunked");
		// Chunks of 4 bytes split the 11-byte JSON into three chunks, so the request carries no
		// Content-Length.
		c.setChunkedStreamingMode(4);
		post(c, "application/json", json);
		assertEquals(201, c.getResponseCode());
		assertArrayEquals(json, body);
	}

	@Test
	public void connectionToTargetIsClosedAfterRequest() throws Exception {
		final ServerSocket s = new ServerSocket(0, 1,
				InetAddress.getByName("127.0.0.1"));
		// 目标服务器：应答一次并保持连接，等代理关闭它（读到-1）
		FutureTask<Integer> closed = new FutureTask<Integer>(() -> {
			Socket so = s.accept();
			so.setSoTimeout(5000);
			InputStream in = so.getInputStream();
			String head = "";
			// Reads one character at a time until the blank line that ends the request head; a GET
			// has no body after it.
			while (!head.endsWith("\r\n\r\n")) {
				head += (char) in.read();
			}
			so.getOutputStream().write(
					"HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
			// This read returns -1 only once the proxy closes its side; the 5 second timeout makes
			// a kept-open connection fail the test instead of hanging it.
			return in.read();
		});
		new Thread(closed).start();
		HttpURLConnection c = open("http://127.0.0.1:" + s.getLocalPort() + "/");
		assertEquals("ok", IOUtils.toString(c.getInputStream(), "UTF-8"));
		assertEquals(-1, (int) closed.get());
		s.close();
	}

	@Test
	public void unreachableTargetGives500WithReason() throws Exception {
		// Binding and then closing a socket yields a port that nothing listens on, so the proxy's
		// connect is refused.
		ServerSocket s = new ServerSocket(0, 1,
				InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		HttpURLConnection c = open("http://127.0.0.1:" + port + "/");
		assertEquals(500, c.getResponseCode());
		String error = IOUtils.toString(c.getErrorStream(), "UTF-8");
		// The error page must carry the status and the exception's reason, not just a bare 500.
		assertTrue(error, error.contains("HTTP ERROR 500 Connection refused"));
	}
}
