/*
 * Robolectric tests of the hand-off from the store route screen to the navigation screen. The
 * first test starts from a store's detail page. It sets the app's own position, waits for the
 * store name, taps navigation and then the route button, and checks the extras on the intent that
 * starts BNavigatorActivity. The second test builds the route screen straight from position
 * extras. It runs a lifecycle with a pause before the first visible, and checks that the route
 * button still starts navigation.
 */
package com.lanmero.zsac.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.store.StoreDetailActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StoreRouteActivityTest {

	@Test
	public void routeHandsTheStorePositionToNavigation() {
		// The detail page fetches store 1 from the stub server, so the server must be running
		// before the activity is built.
		TestSupport.startServer();
		AppLoader.getInstance().setLatitude(22.55);
		AppLoader.getInstance().setLongitude(114.12);
		final Activity detail = Robolectric.buildActivity(StoreDetailActivity.class,
				new Intent().putExtra("key_store_id", 1)).setup().get();
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A filled name field shows the store reply has been handled; before that the
				// navigation tap would have no store position to pass on.
				return ((TextView) detail.findViewById(R.id.name)).getText().length() > 0;
			}
		});
		detail.findViewById(R.id.navigation).performClick();
		Activity route = TestSupport.open(detail, StoreRouteActivity.class);
		// Gives the route planning queued by the route screen time to finish before the route
		// button is tapped.
		TestSupport.idleFor(100);
		route.findViewById(R.id.btn_goRoute).performClick();
		Intent navi = shadowOf(route).getNextStartedActivity();
		assertEquals(BNavigatorActivity.class.getName(), navi.getComponent().getClassName());
		// Latitude goes out as end_y and longitude as end_x, each multiplied by 100000 and
		// truncated to int; computing the expected value from the same float literal keeps the
		// float rounding identical.
		assertEquals((int) (22.5431f * 100000.0), navi.getIntExtra("end_y", 0));
		assertEquals((int) (114.0579f * 100000.0), navi.getIntExtra("end_x", 0));
		assertEquals("驰骋汽车美容中心(福田店)", navi.getStringExtra("end_name"));
		// Setting up the navigation screen with the captured intent checks that it accepts these
		// extras without throwing.
		Robolectric.buildActivity(BNavigatorActivity.class, navi).setup();
	}

	@Test
	public void routeArrivesWhenPlanningEndsAfterAPause() {
		// Both ends arrive as float extras, so this route screen needs neither a store lookup nor
		// the server.
		Intent intent = new Intent().putExtra("key_my_lng", 114.12f).putExtra("key_my_lat", 22.55f)
				.putExtra("key_lng", 114.0579f).putExtra("key_lat", 22.5431f).putExtra("key_order_name", "驰骋");
		ActivityController<StoreRouteActivity> route = Robolectric.buildActivity(StoreRouteActivity.class, intent);
		// the planner's reply waits in the main looper until visible() idles it, after the pause
		route.create().start().postCreate(null).resume().pause().resume().visible();
		TestSupport.idleFor(100);
		route.get().findViewById(R.id.btn_goRoute).performClick();
		assertEquals(BNavigatorActivity.class.getName(), shadowOf(route.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
