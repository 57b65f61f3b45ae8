/*
 * Drives the store tab of the main screen against the stub server. The nearby store list must come
 * nearest first and narrow with the filter panels. On store 1's Wi-Fi the tab must show that
 * store's own page instead. Paging must stop cleanly after a failed load, and a filter picked
 * while a page is loading must still be applied. A picked car must survive tab switches,
 * recreation and pause/resume. `waitFor`, `pick` and `pickNear` poll the list and click rows in
 * popup panels, and `page` and `near` reach the fragments under test.
 */
package com.lanmero.zsac.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.db.model.Brand;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.http.resp.CarCatalog;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.main.MainActivity;
import com.lanmero.zsac.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StoreTabTest {

	/**
	 * The application is used both to reach system services through their shadows and to find the
	 * latest popup window.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * Only rows holding Stores are collected, so any other adapter items do not enter the name
	 * comparison.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof Stores) {
				names.add(((Stores) row).getName());
			}
		}
		return names;
	}

	/** Clicks the row showing text in the open filter panel's list with the given id. */
	private void pick(int listId, String text) {
		// This relies on the filter panel being the most recently shown popup; a later popup would
		// be searched instead.
		ListView list = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(listId);
		shadowOf(list).populateItems();
		shadowOf(list).findItemContainingText(text).performClick();
	}

	/**
	 * Waits until the store names match in order and the loading image is gone, so a list that
	 * matches while still loading does not pass. With no names it waits for an empty list.
	 */
	private static void waitFor(final ListView list, final String... names) {
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return names(list).equals(Arrays.asList(names))
						&& ((View) list.getParent()).findViewById(R.id.img_loading).getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void nearbyListIsNearestFirstAndFiltersNarrowIt() {
		TestSupport.startServer();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(22.55);
		here.setLongitude(114.12);
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idleFor(100);

		main.findViewById(R.id.btn_store).performClick();
		TestSupport.idleFor(100);
		ListView list = (ListView) main.findViewById(R.id.store_list);
		// The expected order is nearest first from the position set above.
		waitFor(list, "快捷汽修(罗湖店)", "驰骋汽车美容中心(福田店)", "奥德宝汽车4S店");

		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.expandtabview);
		// The first tab's panel has two levels: a parent row is picked first, then one of its
		// child rows, and only the child applies the filter.
		tabs.getChildAt(0).performClick();
		pick(R.id.listView, "轮胎养护");
		pick(R.id.listView2, "换轮胎");
		waitFor(list, "快捷汽修(罗湖店)");

		tabs.getChildAt(1).performClick();
		pick(R.id.listView, "4S店");
		// Picking 4S店 on top of the tire filter leaves no store, so the empty view must show.
		waitFor(list);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_empty).getVisibility());
	}

	/** The store tab's page. */
	private static View page(MainActivity main) {
		Fragment store = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		// The store tab's own page is the view of the first child fragment of the fragment in
		// frame_container.
		return store.getChildFragmentManager().getFragments().get(0).getView();
	}

	/** Opens the store tab on store 1's Wi-Fi and waits until its page shows that store. */
	private MainActivity storeTabOnStoreOnesWifi() {
		// The preference is stored before the activity is built, so that the activity reads this
		// value.
		PreferenceUtils.put("key_is_first", true);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("a4:5e:60:c1:10:01");
		// The connection info, with its MAC address, is set on the WifiManager shadow before the
		// activity starts; the wait below then expects store 1's page.
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.launch()).setup().get();
		main.findViewById(R.id.btn_store).performClick();
		TestSupport.idleFor(100);
		final View page = page(main);
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "驰骋汽车美容中心(福田店)".equals(((TextView) page.findViewById(R.id.name)).getText().toString());
			}
		});
		return main;
	}

	@Test
	public void onTheStoreWifiTheTabShowsThatStoresPage() {
		TestSupport.startServer();
		MainActivity main = storeTabOnStoreOnesWifi();
		page(main).findViewById(R.id.all_comments).performClick();
		Intent comments = shadowOf(main).getNextStartedActivity();
		assertEquals(CommentsListActivity.class.getName(), comments.getComponent().getClassName());
		// The comment list opened from the Wi-Fi page must carry store 1's id.
		assertEquals(1, comments.getIntExtra("key_store_id", 0));
	}

	@Test
	public void theStoresPageShowsAStoreWithoutPicturesWhereTheDecimalSeparatorIsAComma() {
		TestSupport.startServer();
		// As in the detail test, store 1 loses its pictures, so that the page takes the
		// no-pictures path.
		StubServer.state().getAsJsonArray("stores").get(0).getAsJsonObject().remove("images");
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			MainActivity main = storeTabOnStoreOnesWifi();
			View page = page(main);
			TestSupport.idleFor(200);
			assertEquals(4.5f, ((RatingBar) page.findViewById(R.id.star)).getRating(), 0.01f);
			page.findViewById(R.id.user_image_layout).performClick();
			// With no pictures, tapping the image area must start nothing.
			assertNull(shadowOf(main).getNextStartedActivity());
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void aFailedNextPageStopsLoadingAndAFilterPickedWhileAPageLoadsIsApplied() {
		TestSupport.startServer();
		// Copying rows fills the first page to 20, so that a next page can be requested.
		TestSupport.copyRows("stores", 0, 20, 900);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_store).performClick();
		TestSupport.idleFor(100);
		ListView list = (ListView) main.findViewById(R.id.store_list);
		TestSupport.waitRows(list, 20);

		TestSupport.failLoadMore(list);

		// The server is started again, so the next page loads while the filter is being picked,
		// and the list must end filtered to the single 4S store.
		TestSupport.startServer();
		TestSupport.loadMore(list);
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.expandtabview);
		tabs.getChildAt(1).performClick();
		pick(R.id.listView, "4S店");
		waitFor(list, "奥德宝汽车4S店");
	}

	@Test
	public void aPickedCarStaysWhenTheTabShowsAgainAndAUserWithoutCarsCanComeBack() {
		TestSupport.startServer();
		TestSupport.login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_store).performClick();
		TestSupport.idleFor(100);
		Gson gson = new Gson();
		main.findViewById(R.id.tv_cars).performClick();
		// The result code 261 together with brand and series extras is what the store tab handles
		// as a picked car.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 261, new Intent()
				.putExtra("key_brand", gson.fromJson("{id:102,name:'宝马'}", Brand.class))
				.putExtra("key_series", gson.fromJson("{id:'102001',name:'宝马3系'}", CarCatalog.class)));
		// Switching to the home tab and back makes the store tab show again, which is where the
		// picked car must still be applied.
		main.findViewById(R.id.btn_home).performClick();
		TestSupport.idleFor(100);
		main.findViewById(R.id.btn_store).performClick();
		TestSupport.idleFor(100);
		assertEquals("宝马3系", AppLoader.getInstance().getCar().getSeriesName());
		assertEquals("当前车型: 宝马 宝马3系", ((TextView) main.findViewById(R.id.tv_cars)).getText().toString());

		// Clearing the user's cars and the current car simulates a user without cars; the car
		// label must then be hidden instead of crashing or showing stale text.
		AppLoader.getInstance().getCurrentUser().setCars(new ArrayList<Car>());
		AppLoader.getInstance().setCar(null);
		main.findViewById(R.id.btn_home).performClick();
		TestSupport.idleFor(100);
		main.findViewById(R.id.btn_store).performClick();
		TestSupport.idleFor(100);
		assertEquals(View.GONE, main.findViewById(R.id.tv_cars).getVisibility());
	}

	@Test
	public void aRecreatedStoreTabKeepsOneListAndPassesItThePickedCar() {
		TestSupport.startServer();
		TestSupport.login();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.btn_store).performClick();
		TestSupport.idleFor(100);
		// After recreation, the panel must hold exactly one child; a second list added on
		// recreation would make the count 2.
		controller.recreate();
		TestSupport.idleFor(100);
		StoreFragment store = null;
		// The last StoreFragment found is kept if there is more than one; a null here would fail
		// at `getView`.
		for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof StoreFragment) {
				store = (StoreFragment) f;
			}
		}
		ViewGroup panel = (ViewGroup) store.getView().findViewById(R.id.frame_main_panel);
		assertEquals(1, panel.getChildCount());

		Car car = new Gson().fromJson("{brandName:'宝马',seriesName:'宝马3系'}", Car.class);
		// Here result code 262 passes a whole Car; the label is built from its brand name and
		// series name.
		store.onActivityResult(0x10, 262, new Intent().putExtra("key_car", car));
		assertEquals("当前车型: 宝马 宝马3系", ((TextView) panel.findViewById(R.id.tv_cars)).getText().toString());
	}

	/** Shows the nearby-stores page alone in an activity, as its pager does. */
	private static NearStoreListFragment near(ActivityController<FragmentActivity> controller) {
		NearStoreListFragment near = new NearStoreListFragment();
		// The fragment is added straight into the activity's content view, and the pause below
		// lets the commit and its first load run.
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, near).commit();
		TestSupport.idleFor(100);
		return near;
	}

	/** Clicks the row showing text in the open nearby-page popup. */
	private void pickNear(String text) {
		// The nearby page's type and brand menus open popups whose lists use the id type_listview.
		ListView list = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.type_listview);
		shadowOf(list).populateItems();
		shadowOf(list).clickFirstItemContainingText(text);
	}

	@Test
	public void nearbyPageAFailedNextPageStopsLoadingAndATypePickedWhileAPageLoadsIsApplied() {
		TestSupport.startServer();
		TestSupport.copyRows("stores", 0, 20, 900);
		NearStoreListFragment near = near(Robolectric.buildActivity(FragmentActivity.class).setup());
		ListView list = (ListView) near.getView().findViewById(R.id.store_list);
		TestSupport.waitRows(list, 20);

		// This repeats the store tab's paging test on the nearby page's own list and type menu.
		TestSupport.failLoadMore(list);

		TestSupport.startServer();
		TestSupport.loadMore(list);
		near.getView().findViewById(R.id.menu_store_type).performClick();
		pickNear("4S店");
		waitFor(list, "奥德宝汽车4S店");
	}

	@Test
	public void nearbyPageKeepsThePickedBrandAndCarWhenItResumes() {
		TestSupport.startServer();
		TestSupport.login();
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		NearStoreListFragment near = near(controller);
		near.getView().findViewById(R.id.brand_layout).performClick();
		pickNear("大众");
		Gson gson = new Gson();
		// The car result is delivered straight to the fragment, with the same code 261 and extras
		// as on the store tab.
		near.onActivityResult(0x10, 261, new Intent()
				.putExtra("key_brand", gson.fromJson("{id:102,name:'宝马'}", Brand.class))
				.putExtra("key_series", gson.fromJson("{id:'102001',name:'宝马3系'}", CarCatalog.class)));

		// Pausing and resuming must not reset either the picked brand or the car label.
		controller.pause().resume();
		assertEquals("大众", ((TextView) near.getView().findViewById(R.id.tv_brand)).getText().toString());
		assertEquals("当前车型: 宝马 宝马3系", ((TextView) near.getView().findViewById(R.id.tv_cars)).getText().toString());
	}
}
