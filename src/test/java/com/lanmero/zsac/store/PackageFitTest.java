/*
 * Checks how the package detail screen's reserve button behaves as a logged-in user against the
 * stub server. The first test passes the seeded user's first car together with a package that does
 * not fit it, then waits for the package to load. It then expects a refusal toast, a closing page
 * and no booking screen. The second test opens an unknown product and expects reserve to leave the
 * page open and start nothing.
 */
package com.lanmero.zsac.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Booking a package that doesn't fit the car: the code's message, and the page closes. */
@RunWith(RobolectricTestRunner.class)
public class PackageFitTest {

	@Test
	public void packageForAnotherCarIsRefused() {
		TestSupport.startServer();
		TestSupport.login();
		// product 103 fits series 101001 only; the seeded user's car is 103001001
		Intent in = new Intent(AppLoader.getInstance(), PackDetailActivity.class);
		in.putExtra("key_product_id", 103);
		// `getCurrentUser()` is filled by the login above, so the car passed here is the seeded
		// user's first car.
		in.putExtra("key_car", AppLoader.getInstance().getCurrentUser().getCars().get(0));
		in.putExtra("key_service", 0);
		Activity pack = Robolectric.buildActivity(PackDetailActivity.class, in).setup().get();
		final TextView name = (TextView) pack.findViewById(R.id.tv_name);
		// A non-empty name shows the package has loaded; before that, reserve would take the
		// not-loaded path that the second test covers.
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return name.length() > 0;
			}
		});
		pack.findViewById(R.id.top_reserve).performClick();
		assertEquals("您的车型不在服务套餐适用车型范围内，您可直接进行店铺预约", ShadowToast.getTextOfLatestToast());
		assertTrue(pack.isFinishing());
		// Null shows that the refusal did not also go on to open a booking screen.
		assertNull(shadowOf(pack).getNextStartedActivity());
	}

	@Test
	public void reserveOnAPackageThatFailedToLoadDoesNothing() {
		TestSupport.startServer();
		TestSupport.login();
		Activity pack = Robolectric.buildActivity(PackDetailActivity.class,
				new Intent().putExtra("key_product_id", 999)).setup().get();
		TestSupport.waitToast("套餐不存在");
		pack.findViewById(R.id.top_reserve).performClick();
		// In contrast to the first test, a package that never loaded must not close the page.
		assertFalse(pack.isFinishing());
		assertNull(shadowOf(pack).getNextStartedActivity());
	}
}
