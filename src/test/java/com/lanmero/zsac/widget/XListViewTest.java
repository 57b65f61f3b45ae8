/*
 * Builds an XListView in a Robolectric activity with pull-to-load on and a two-item adapter, then
 * taps the row holding "a" with a down/up touch pair at its centre and checks the position the
 * item click listener receives.
 */
package com.lanmero.zsac.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

	/** Callers read their list at position - 1, so the first data row must report position 1. */
	@Test
	public void tapOnFirstRowReportsPositionOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XListView listView = new XListView(activity, null);
		activity.setContentView(listView);
		listView.setPullLoadEnable(true);
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b" }));
		// A one-element array lets the anonymous listener store the position; -1 stays there if no
		// click arrives.
		final int[] clicked = { -1 };
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clicked[0] = position;
			}
		});
		// Running the pending main-looper work lets the list lay out its children before
		// getChildAt is used.
		shadowOf(Looper.getMainLooper()).idle();

		// Child 1, not child 0, is the first data row; the assertion below pins that, so the tap
		// lands on "a".
		View row = listView.getChildAt(1);
		assertEquals("a", ((TextView) row).getText().toString());
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling for a second lets the click, which the list delivers through the main looper
		// after the up event, run before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(1, clicked[0]);
	}
}
