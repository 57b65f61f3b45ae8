/*
 * Exercises the coupon detail screen against the stub server, first as a guest and then as a
 * logged-in user. A guest's grab tap must show the not-logged-in toast and start the login screen.
 * A logged-in user's grab is checked in four places: the button label and disabled state, the
 * toast, the server's own coupon list and a stored preference. A second test loads a coupon the
 * server rejects and checks that the store's phone and map buttons then start nothing.
 */
package com.lanmero.zsac.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.me.user.LoginActivity;
import com.lanmero.zsac.utils.PreferenceUtils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CouponsDetailActivityTest {

	@Test
	public void receivesAStoreCoupon() {
		// The server must be up before `setup()`, because the screen asks for the coupon while it
		// is being created.
		TestSupport.startServer();
		CouponsDetailActivity guest = Robolectric.buildActivity(CouponsDetailActivity.class,
				new Intent().putExtra("key_coupon_id", 201)).setup().get();
		guest.findViewById(R.id.grab).performClick();
		assertEquals(guest.getString(R.string.toast_not_login), ShadowToast.getTextOfLatestToast());
		// Only the class of the next started intent is compared, so its extras are free to change.
		assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

		// A second activity is built after login because the first one was created while logged
		// out.
		TestSupport.login();
		final CouponsDetailActivity a = Robolectric.buildActivity(CouponsDetailActivity.class,
				new Intent().putExtra("key_coupon_id", 201)).setup().get();
		final Button grab = (Button) a.findViewById(R.id.grab);
		// The label turns to receive_free only once the coupon reply has been applied, so the
		// click below acts on a loaded coupon.
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grab.getText().toString().equals(a.getString(R.string.receive_free));
			}
		});
		assertEquals("驰骋汽车美容中心(福田店)", ((TextView) a.findViewById(R.id.tv_name)).getText().toString());
		grab.performClick();
		// Becoming disabled is the sign that the grab reply has been handled, so the checks below
		// can read its results.
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !grab.isEnabled();
			}
		});
		assertEquals(a.getString(R.string.received), grab.getText().toString());
		assertEquals(a.getString(R.string.coupons_success), ShadowToast.getTextOfLatestToast());
		// The count is read from the stub server's state, which proves the grab request reached it
		// and was not only shown in the UI.
		assertEquals(3, StubServer.state().getAsJsonArray("user_coupons").size());
		assertTrue(PreferenceUtils.getBoolean("key_is_coupons"));
	}

	@Test
	public void storeButtonsDoNothingWhenTheCouponFailedToLoad() {
		TestSupport.startServer();
		CouponsDetailActivity a = Robolectric.buildActivity(CouponsDetailActivity.class,
				new Intent().putExtra("key_coupon_id", 999)).setup().get();
		// Waiting for the failure toast makes sure the clicks below happen after the load has
		// failed, not while it is still pending.
		TestSupport.waitToast("优惠券不存在");
		a.findViewById(R.id.store_tell).performClick();
		a.findViewById(R.id.store_arrow).performClick();
		// A null here means neither button started any activity, call or map alike.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
