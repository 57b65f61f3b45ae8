/*
 * Tests that losing every network shows the no-network toast. loseEveryNetwork clears the active
 * network, marks Wi-Fi and mobile as disconnected, and sets the running tasks the activity manager
 * reports. It then sends the connectivity broadcast and idles the main looper so the receiver runs
 * and its toast is recorded. The two tests differ only in the task list: the app's main screen
 * plus a launcher task, or the app's own task alone.
 */
package com.lanmero.zsac.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanmero.zsac.main.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkBroadcastTest {

	private static ActivityManager.RunningTaskInfo task(String pkg, String cls) {
		// Only topActivity is filled in; the receiver is given nothing else about each task.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, cls);
		return task;
	}

	private static void loseEveryNetwork(ActivityManager.RunningTaskInfo... tasks) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the active network and the per-type entries for Wi-Fi and mobile are set offline,
		// so every way of asking reports no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		// The tasks are listed in the order given, which the two tests vary.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(tasks));

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the work the broadcast queued on the main looper, so the toast exists before the
		// assertion reads it.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void losingEveryNetworkShowsTheNotice() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The app's task comes first, ahead of a launcher task from another package.
		loseEveryNetwork(task(pkg, MainActivity.class.getName()), task("com.android.launcher", "Launcher"));
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void losingEveryNetworkShowsTheNoticeWhenOnlyTheAppsOwnTaskIsListed() {
		loseEveryNetwork(task(RuntimeEnvironment.getApplication().getPackageName(), MainActivity.class.getName()));
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
	}
}
