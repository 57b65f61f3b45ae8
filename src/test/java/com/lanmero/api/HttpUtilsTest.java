/*
 * Checks the order of HttpUtils.send callbacks, and the thread each runs on, when a connection
 * fails. send records each callback along with a tag telling whether it ran on the main looper. It
 * then alternates idling the main looper with short sleeps until two events have arrived or time
 * runs out, and returns what it recorded.
 */
package com.lanmero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.RequestParams;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest.HttpMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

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
				// A failure must carry both an exception and a message.
				assertNotNull(error);
				assertNotNull(msg);
				events.add("failure" + onMain());
			}
		});
		// Stops after two events (start plus one outcome) or 500 rounds, about 5 s of sleep; a
		// slower reply leaves the list short and the assertion fails.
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
	public void refusedConnectionFails() throws Exception {
		// Port 0 picks a free port. Closing the socket at once leaves that port with no listener,
		// so the request is refused.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		List<String> events = send(HttpMethod.GET, "http://localhost:" + port + "/api/x", new RequestParams());
		// Both callbacks must run on the main thread, with failure rather than success following
		// start.
		assertEquals("[start@main, failure@main]", events.toString());
	}
}
