/*
 * Builds an ExpandTabView in code with a single tab bound to one ViewMiddle panel of service
 * types. It then checks `onPressBack` before the panel opens, while it is open and after it
 * closes. Between steps, the main looper is idled so that posted show and dismiss work has run
 * before anything is asserted.
 */
package com.lanmero.zsac.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ToggleButton;

import com.lanmero.zsac.widget.menu.ExpandTabView;
import com.lanmero.zsac.widget.menu.StoreConsts;
import com.lanmero.zsac.widget.menu.ViewMiddle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExpandTabViewTest {

	/** The store list's back key first closes an open filter panel, and only then leaves. */
	@Test
	public void backClosesAnOpenPanelOnly() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The view is built with null attributes, as it would be when made in code rather than
		// inflated.
		ExpandTabView tabView = new ExpandTabView(activity, null);
		activity.setContentView(tabView);
		ViewMiddle panel = new ViewMiddle(activity, StoreConsts.getServiceParentData(), StoreConsts.getServiceChilddata());
		ArrayList<String> titles = new ArrayList<String>();
		titles.add("服务类型");
		ArrayList<View> panels = new ArrayList<View>();
		panels.add(panel);
		// `setValue` pairs titles with panels by list index, so both lists must be the same
		// length.
		tabView.setValue(titles, panels);
		shadowOf(Looper.getMainLooper()).idle();

		// With no panel open, back is not consumed, so the caller may go on to leave.
		assertFalse(tabView.onPressBack());

		ToggleButton tab = (ToggleButton) tabView.getChildAt(0);
		tab.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An attached panel means the tab click has shown it.
		assertTrue(panel.isAttachedToWindow());

		assertTrue(tabView.onPressBack());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(panel.isAttachedToWindow());
		// Closing the panel by back must also uncheck its tab, so that a second back is not
		// consumed.
		assertFalse(tab.isChecked());
		assertFalse(tabView.onPressBack());
	}
}
