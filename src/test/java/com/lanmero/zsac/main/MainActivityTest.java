/*
 * Checks MainActivity's bottom tabs and its exit on pressing back twice. The shown helper finds
 * the fragment currently visible in the support FragmentManager, so each tab click is checked by
 * the fragment type on screen and by the buttons' selected state. Two back presses in a row must
 * first show a toast and then finish the activity.
 */
package com.lanmero.zsac.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.home.HomeFragment;
import com.lanmero.zsac.me.MeFragment;
import com.lanmero.zsac.store.StoreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.support.v4.app.Fragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Returns the first visible fragment in the manager's list, or null when none is visible.
	 */
	private static Fragment shown(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f.isVisible()) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void tabsSwitchAndBackTwiceExits() {
		TestSupport.startServer();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shown(main) instanceof HomeFragment);

		main.findViewById(R.id.btn_store).performClick();
		// Gives the fragment transaction time to run before the visible fragment is checked.
		TestSupport.idleFor(200);
		assertTrue(shown(main) instanceof StoreFragment);
		assertTrue(main.findViewById(R.id.btn_store).isSelected());

		main.findViewById(R.id.btn_me).performClick();
		TestSupport.idleFor(200);
		assertTrue(shown(main) instanceof MeFragment);
		// Moving to another tab must clear the store button's selected state.
		assertFalse(main.findViewById(R.id.btn_store).isSelected());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// The first back press only shows the toast. The second press right after it finishes the
		// activity.
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}
}
