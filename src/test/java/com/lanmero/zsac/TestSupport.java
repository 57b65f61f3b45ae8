package com.lanmero.zsac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanmero.zsac.launch.LaunchActivity;
import com.lanmero.zsac.me.user.LoginActivity;
import com.lanmero.zsac.utils.PreferenceUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** What the job tests share: the stub server, waiting for replies, and logging in. */
public final class TestSupport {

	public static final String MOBILE = "13800138000";
	public static final String PASSWORD = "123456";

	private TestSupport() {
	}

	/** Starts the stub server on the port of the app's server_url, back at its seed state. */
	public static void startServer() {
		StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
		// Returns the data to its seed state, so changes from earlier tests do not carry over.
		StubServer.reset();
	}

	/** Runs the main looper (and its clock) until done holds; fails after 10 s. */
	public static void idleUntil(Callable<Boolean> done) {
		try {
			// 200 rounds of 50 ms looper time plus 50 ms sleep give the 10 s limit.
			for (int i = 0; i < 200; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				if (done.call()) {
					return;
				}
				Thread.sleep(50);
			}
		} catch (Exception e) {
			// An exception from done fails the test instead of being swallowed.
			throw new AssertionError(e);
		}
		assertTrue("timed out", false);
	}

	/** Lets pending replies arrive and be handled, for about ms of real time. */
	public static void idleFor(long ms) {
		// This measures real time, so it is rounded up to whole 100 ms rounds.
		final long end = System.currentTimeMillis() + ms;
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}

	/** Types text into the activity's EditText id. */
	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Idles until the latest toast reads text. */
	public static void waitToast(final String text) {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Idles until the activity is finishing. */
	public static void waitFinish(final Activity a) {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** Starts the activity the parent asked for, as Android would. */
	public static <T extends Activity> T open(Activity parent, Class<T> type) {
		Intent next = shadowOf(parent).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Hands the finished child's result back to the parent. */
	public static void back(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Launches the app as Android would and returns the activity it goes on to. */
	public static Intent launch() {
		Robolectric.buildActivity(LaunchActivity.class).setup();
		final Intent[] next = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Logs the seeded user in through LoginActivity, as a user would; returns when it has closed. */
	public static void login() {
		final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_mobilePhone, MOBILE);
		type(login, R.id.edit_password, PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for both the close and the saved user id, since later steps read that id.
				return login.isFinishing() && PreferenceUtils.getInt("key_user_id") != 0;
			}
		});
	}

	/** Idles until the list shows n data rows. */
	public static void waitRows(final ListView list, final int n) {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows(list).size() == n;
			}
		});
	}

	/** The list's load-more footer row. */
	public static View footer(ListView list) {
		// The footer is the adapter's last position. The same footer view instance comes back, so
		// changes to it show in the live list.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** Taps the list's load-more footer. */
	public static void loadMore(ListView list) {
		footer(list).findViewById(R.id.xlistview_footer_content).performClick();
	}

	/** Stops the server, taps load-more and idles until the failed page's spinner is gone. */
	public static void failLoadMore(ListView list) {
		// With the server stopped, the next page request fails.
		StubServer.stop();
		loadMore(list);
		waitFooterStops(list);
	}

	/** Idles until the spinner of the list's load-more footer is gone. */
	public static void waitFooterStops(ListView list) {
		// The spinner is looked up once; the footer view does not change.
		final View spinner = footer(list).findViewById(R.id.xlistview_footer_progressbar);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return spinner.getVisibility() == View.GONE;
			}
		});
	}

	/** Adds n copies of the stub server's row at index from of table, with ids from firstId on. */
	public static void copyRows(String table, int from, int n, int firstId) {
		// This edits the server's live state in place.
		JsonArray rows = StubServer.state().getAsJsonArray(table);
		for (int i = 0; i < n; i++) {
			// Deep copy, so setting the id does not alter the source row.
			JsonObject row = rows.get(from).getAsJsonObject().deepCopy();
			row.addProperty("id", firstId + i);
			rows.add(row);
		}
	}

	/** The data rows a list shows, without its header and footer rows. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// XListView wraps its adapter to add the header and footer. Unwrapping leaves only data
		// rows.
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		List<T> rows = new ArrayList<T>();
		for (int i = 0; i < a.getCount(); i++) {
			rows.add((T) a.getItem(i));
		}
		return rows;
	}
}
