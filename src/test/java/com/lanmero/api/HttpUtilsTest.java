package com.lanmero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.RequestParams;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest.HttpMethod;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

	private HttpServer mServer;
	private String mBase;
	/** 服务器收到的最后一个请求：方法、查询串、Content-Type、请求体 */
	private volatile String[] mSeen;

	@Before
	public void setUp() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = ex.getRequestBody();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;) {
					body.write(buf, 0, n);
				}
				mSeen = new String[] { ex.getRequestMethod(), ex.getRequestURI().getRawQuery(),
						ex.getRequestHeaders().getFirst("Content-Type"), body.toString("UTF-8") };
				byte[] reply = "{\"msg\":\"成功\"}".getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				ex.sendResponseHeaders(200, reply.length);
				OutputStream out = ex.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		mServer.start();
		mBase = "http://localhost:" + mServer.getAddress().getPort() + "/api/x";
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/** 依次记录回调，并记下是否都在主线程 */
	private List<String> send(HttpMethod method, String url, RequestParams params) throws Exception {
		final List<String> events = new ArrayList<String>();
		new HttpUtils().send(method, url, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				events.add("start" + onMain());
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				events.add("success" + onMain() + " " + info.statusCode + " " + info.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				assertNotNull(error);
				assertNotNull(msg);
				events.add("failure" + onMain());
			}
		});
		for (int i = 0; i < 500 && events.size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return events;
	}

	private static String onMain() {
		return Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other";
	}

	@Test
	public void getAppendsParamsToQuery() throws Exception {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("app_id", "7");
		params.addBodyParameter("kw", "洗车");
		List<String> events = send(HttpMethod.GET, mBase + "?a0=1", params);

		assertEquals("[start@main, success@main 200 {\"msg\":\"成功\"}]", events.toString());
		assertEquals("GET", mSeen[0]);
		assertEquals("a0=1&app_id=7&kw=%E6%B4%97%E8%BD%A6", mSeen[1]);
		assertEquals("", mSeen[3]);
	}

	@Test
	public void postSendsFormMultipartOrEntity() throws Exception {
		RequestParams form = new RequestParams();
		form.addBodyParameter("data", "{\"名\":1}");
		assertEquals("success@main 200 {\"msg\":\"成功\"}", send(HttpMethod.POST, mBase, form).get(1));
		assertEquals("POST", mSeen[0]);
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", mSeen[2]);
		assertEquals("data=%7B%22%E5%90%8D%22%3A1%7D", mSeen[3]);

		File file = File.createTempFile("avatar", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write("JPEGDATA".getBytes("UTF-8"));
		out.close();
		RequestParams multipart = new RequestParams();
		multipart.addBodyParameter("u", "12");
		multipart.addBodyParameter("file", file);
		send(HttpMethod.POST, mBase, multipart);
		String boundary = mSeen[2].substring(mSeen[2].indexOf("boundary=") + 9);
		assertTrue(mSeen[2].startsWith("multipart/form-data"));
		assertTrue(mSeen[3].contains("name=\"u\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n12\r\n--" + boundary));
		assertTrue(mSeen[3].contains("name=\"file\"; filename=\"" + file.getName() + "\""));
		assertTrue(mSeen[3].endsWith("\r\n\r\nJPEGDATA\r\n--" + boundary + "--\r\n"));
		file.delete();

		RequestParams entity = new RequestParams();
		entity.setBodyEntity(new StringEntity("{\"clientIp\":\"1\"}"));
		send(HttpMethod.POST, mBase, entity);
		assertEquals("text/plain; charset=ISO-8859-1", mSeen[2]);
		assertEquals("{\"clientIp\":\"1\"}", mSeen[3]);
	}

	@Test
	public void refusedConnectionFails() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		List<String> events = send(HttpMethod.GET, "http://localhost:" + port + "/api/x", new RequestParams());
		assertEquals("[start@main, failure@main]", events.toString());
	}
}
