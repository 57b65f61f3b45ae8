/*
 * Checks the Me tab inside MainActivity. A user who is not logged in is sent to log in. A
 * logged-in user sees a name and masked phone, and a badge driven by the key_is_reserve
 * preference, which opening the appointments item clears. Sharing the app must hand the share link
 * to the social share service.
 */
package com.lanmero.zsac.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.main.MainActivity;
import com.lanmero.zsac.me.user.LoginActivity;
import com.lanmero.zsac.utils.PreferenceUtils;

import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

	@Test
	public void showsTheUserAndTheBadgesOpeningAnItemClearsIt() {
		TestSupport.startServer();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each check first switches to the Me tab and lets the fragment settle.
		main.findViewById(R.id.btn_me).performClick();
		TestSupport.idleFor(100);
		assertEquals("未登录", ((TextView) main.findViewById(R.id.tv_username)).getText().toString());
		main.findViewById(R.id.ll_carInfo).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// Without a user, the car info item shows a toast and opens LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		TestSupport.login();
		PreferenceUtils.put("key_is_reserve", true);
		// A new MainActivity is built after login and after setting the preference, so the Me tab
		// reads both from the start.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_me).performClick();
		TestSupport.idleFor(100);
		// The phone is shown with its middle digits masked.
		assertEquals("小明\n138****8000", ((TextView) main.findViewById(R.id.tv_username)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_newAppoints).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.img_newFocus).getVisibility());

		main.findViewById(R.id.ll_myAppoints).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.img_newAppoints).getVisibility());
		// Opening the appointments item clears both the badge and the stored flag before
		// MyOrderListActivity starts.
		assertFalse(PreferenceUtils.getBoolean("key_is_reserve"));
		assertEquals(MyOrderListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareTheAppHandsTheShareLinkToTheShareBoard() {
		TestSupport.startServer();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_me).performClick();
		TestSupport.idleFor(100);
		main.findViewById(R.id.ll_shareApp).performClick();
		// The share text is read back from the service under the descriptor "com.umeng.share". It
		// must end with "#" followed by UrlUtils.getShareAppUrl().
		String text = UMServiceFactory.getUMSocialService("com.umeng.share").getShareContent();
		assertTrue(text, text.endsWith("#" + UrlUtils.getShareAppUrl()));
	}
}
