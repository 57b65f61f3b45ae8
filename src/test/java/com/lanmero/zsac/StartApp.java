package com.lanmero.zsac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanmero.zsac.launch.LaunchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start: Robolectric plays the host. It starts the stub server (unless one already listens on
 * the port of server_url), launches LaunchActivity as Android would, follows each activity the
 * app starts, taps the guide's start button as a new user would, and for each screen prints its
 * title and writes target/screens/NN-Name.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The server port comes from server_url, so the app reaches it without other setup.
		StubServer.start(Uri.parse(app.getString(R.string.server_url)).getPort());
		File dir = new File("target/screens");
		dir.mkdirs();
		Intent next = new Intent(app, LaunchActivity.class);
		// Capped at 10 screens in case the app keeps starting activities.
		for (int n = 1; next != null && n <= 10; n++) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, next).setup().get();
			next = settle(app);
			TextView title = (TextView) activity.findViewById(R.id.tv_title);
			// Uses the layout's title bar text, falling back to the activity title.
			String name = title != null && title.getText().length() > 0 ? title.getText().toString() : String.valueOf(activity.getTitle());
			File png = new File(dir, String.format("%02d-%s.png", n, type.getSimpleName()));
			shoot(activity, png);
			System.out.println("screen " + n + ": " + type.getSimpleName() + " \"" + name + "\" -> " + png);
			View start = activity.findViewById(R.id.start);
			// The start button is tapped only on a screen that did not move on by itself.
			if (next == null && start != null) {
				start.performClick();
				next = settle(app);
			}
		}
	}

	/** Lets the main looper and the app's worker threads run until an activity is started or 5 s pass. */
	private static Intent settle(Application app) throws InterruptedException {
		// Each round advances the looper clock 200 ms so delayed posts fire. It then sleeps 100 ms
		// for worker threads, giving 10 s of looper time over about 5 s of real time.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static void shoot(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		// With the configured qualifiers the bitmap is 720 × 1280 px (360 × 640 dp at xhdpi).
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
