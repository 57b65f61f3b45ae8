/*
 * Drives the home screen and the store list under Robolectric, with a stub HTTP server started
 * before each test. Location tests give the LocationManager a network fix and use
 * GuangzhouGeocoder to turn any position into one locality, then read the resolved city and
 * coordinates from the AppLoader singleton. Other tests edit StubServer.state() to shape replies,
 * click views, and check the next started Intent, a dialog or the adapter rows. Adapter-level
 * tests build a StoreListAdapter directly to check how recycled row views are reset.
 */
package com.lanmero.zsac.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.CustomWebViewActivity;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.common.PlaceHelper;
import com.lanmero.zsac.db.model.Brand;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.City;
import com.lanmero.zsac.http.resp.CarCatalog;
import com.lanmero.zsac.location.SelectCityActivity;
import com.lanmero.zsac.pickcar.PickUpCarActivity;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.main.MainActivity;
import com.lanmero.zsac.me.user.LoginActivity;
import com.lanmero.zsac.store.StoreListActivity;
import com.lanmero.zsac.store.StoreListAdapter;
import com.lanmero.zsac.widget.XListView;
import com.zbar.lib.CaptureActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

	/** The device's geocoder: it places every position in Guangzhou. */
	@Implements(Geocoder.class)
	public static class GuangzhouGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.CHINA);
			address.setLocality("广州市");
			return Collections.singletonList(address);
		}
	}

	/**
	 * Fetched anew in every setUp; used for the LocationManager service and for the application
	 * shadow's latest popup window.
	 */
	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// Every test builds screens whose startup may send requests, so the stub server must be up
		// before any activity is created.
		TestSupport.startServer();
	}

	/** Fills the place tables and gives the device a network fix in Guangzhou. */
	private void placesAndAFixInGuangzhou() {
		// The place tables are filled before MainActivity starts, so that the geocoder's locality
		// can be matched to a stored City whose id the tests then assert.
		new PlaceHelper(AppLoader.getInstance()).initLocationsIfNotExist();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(23.13);
		fix.setLongitude(113.26);
		// The shadow hands this fix to the network provider. The same 23.13 and 113.26 are later
		// compared with AppLoader's latitude and longitude within 1e-9.
		shadowOf((LocationManager) mApp.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
	}

	@Test
	@Config(shadows = GuangzhouGeocoder.class)
	public void findsTheCityOfTheDevicePosition() {
		placesAndAFixInGuangzhou();

		Robolectric.buildActivity(MainActivity.class).setup();
		// Lets the queued location and geocoding work run before the singleton is read.
		TestSupport.idleFor(300);

		// 4401 is the id the test expects for the city that matches the geocoder's locality.
		assertEquals(4401, AppLoader.getInstance().getCity().getId());
		assertEquals(23.13, AppLoader.getInstance().getLatitude(), 1e-9);
		assertEquals(113.26, AppLoader.getInstance().getLongitude(), 1e-9);
	}

	@Test
	@Config(shadows = GuangzhouGeocoder.class)
	public void findsTheCityWhenBackFromAScreenOpenedBeforeTheFix() {
		placesAndAFixInGuangzhou();

		// The lifecycle is stepped by hand instead of setup(). The screen is paused and stopped as
		// if another screen had opened, and only then restarted. The city must still be resolved
		// after the return.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
		main.pause().stop();
		TestSupport.idleFor(100);
		main.restart().start().resume();
		TestSupport.idleFor(300);

		assertEquals(4401, AppLoader.getInstance().getCity().getId());
		assertEquals(23.13, AppLoader.getInstance().getLatitude(), 1e-9);
	}

	@Test
	public void newerVersionShowsTheDialogWhoseButtonOpensTheLink() {
		// Setting build_ver to 2 in the stub's app_version object makes the version check see a
		// newer build. The link asserted below is read back from the same object.
		StubServer.state().getAsJsonObject("app_version").addProperty("build_ver", 2);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The version check is asynchronous, so the test polls until any dialog exists before
		// reading it.
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("1. 新增上门洗车\n2. 修复已知问题", ((TextView) dialog.findViewById(R.id.tv_dialogMsg)).getText().toString());
		assertTrue(AppLoader.getInstance().isUpgrade());

		dialog.findViewById(R.id.btn_positive).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue, so this is the intent
		// started by the positive button.
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(StubServer.state().getAsJsonObject("app_version").get("url").getAsString(), view.getDataString());
	}

	@Test
	public void categoryOpensLoginThenTheStoresOfThatService() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tireCuring).performClick();
		// Without a user, the category tap routes to LoginActivity instead of the store list.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		TestSupport.login();
		main.findViewById(R.id.tireCuring).performClick();
		// After TestSupport.login, the same tap must open StoreListActivity, which
		// TestSupport.open returns as a running activity.
		StoreListActivity list = TestSupport.open(main, StoreListActivity.class);
		TextView car = (TextView) list.findViewById(R.id.tv_cars);
		assertEquals(View.VISIBLE, car.getVisibility());
		// The label comes from the logged-in user's car, so it is shown only when a user is
		// present.
		assertEquals("当前车型: 大众 速腾 2015款 1.6L 手动舒适型", car.getText().toString());
		final XListView rows = (XListView) list.findViewById(R.id.store_list);
		// The adapter count includes non-store rows, so a count above 2 means at least one store
		// has arrived.
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows.getAdapter().getCount() > 2;
			}
		});
		// 轮胎养护: 罗湖快修 alone (南山 4S serves no 大众, 福田美容 no tyres)
		assertEquals(3, rows.getAdapter().getCount());
		// A count of 3 means one store plus two extra rows. Position 0 is the header, so the
		// single store sits at position 1.
		assertEquals(3, ((Stores) rows.getAdapter().getItem(1)).getId());
	}

	@Test
	public void entriesOpenScannerViolationsPickUpAndCityPicker() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.imgBtn_title_left).performClick();
		// Each assertion pops the next started intent, so it sees only the screen opened by the
		// click just before it.
		assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.violationQueries).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(CustomWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(Constants.VIOLATION_QUERIES_URL, web.getStringExtra("key_url"));
		main.findViewById(R.id.visit).performClick();
		assertEquals(PickUpCarActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.selectProvince).performClick();
		SelectCityActivity cities = TestSupport.open(main, SelectCityActivity.class);
		ListView list = (ListView) cities.findViewById(R.id.city_list);
		// Taps the first city row. The picker must finish with result code 261 and a City extra
		// whose id is 4403.
		list.performItemClick(null, 0, 0);
		assertEquals(261, shadowOf(cities).getResultCode());
		assertEquals(4403, ((City) shadowOf(cities).getResultIntent().getSerializableExtra("key_city")).getId());
	}

	@Test
	public void storeListInACommaDecimalLocaleTakesACarPickedWithoutLoginOrFromTheGarage() {
		Locale old = Locale.getDefault();
		// The German locale writes decimals with a comma. The store list must still load and
		// handle car picks under it, and the finally block puts the old default back for later
		// tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			StoreListActivity list = Robolectric.buildActivity(StoreListActivity.class).setup().get();
			XListView rows = (XListView) list.findViewById(R.id.store_list);
			TestSupport.waitRows(rows, 3);
			// populateItems makes the ListView create its child views, which the later row and
			// click steps need.
			shadowOf(rows).populateItems();

			Gson gson = new Gson();
			list.findViewById(R.id.tv_cars).performClick();
			// Replays a picker result for the intent the label click started, with code 261, a
			// brand and a series but no model. The label then shows only brand and series.
			shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), 261, new Intent()
					.putExtra("key_brand", gson.fromJson("{id:102,name:'宝马'}", Brand.class))
					.putExtra("key_series", gson.fromJson("{id:'102001',name:'宝马3系'}", CarCatalog.class)));
			assertEquals("当前车型: 宝马 宝马3系", ((TextView) list.findViewById(R.id.tv_cars)).getText().toString());

			list.findViewById(R.id.tv_cars).performClick();
			Car car = gson.fromJson("{id:1,brandId:'103',seriesId:'103001',brandName:'大众',seriesName:'速腾'}", Car.class);
			// A second source of a car, result code 262 with a whole Car under key_car, must
			// replace the earlier pick.
			shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), 262, new Intent().putExtra("key_car", car));
			TestSupport.idleFor(300);
			// Builds position 1, the first store's row, then taps the first package in its inner
			// list.
			ListView packs = (ListView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.pack_list);
			packs.performItemClick(null, 0, 0);
			Car sent = (Car) shadowOf(list).getNextStartedActivity().getSerializableExtra("key_car");
			// The started intent must carry the garage car, which shows up as series 速腾.
			assertEquals("速腾", sent.getSeriesName());
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void storeTypePickedWhileTheNextPageLoadsIsApplied() {
		// Seeds extra store rows, so that the first page holds 20 entries and load-more has more
		// to fetch.
		TestSupport.copyRows("stores", 0, 20, 900);
		StoreListActivity list = Robolectric.buildActivity(StoreListActivity.class).setup().get();
		XListView rows = (XListView) list.findViewById(R.id.store_list);
		TestSupport.waitRows(rows, 20);
		// The next page is requested but not awaited, so the store type below is picked while that
		// request is still running.
		TestSupport.loadMore(rows);
		((ViewGroup) list.findViewById(R.id.expandview)).getChildAt(1).performClick();
		// The type menu is a popup window, found through the application shadow's latest popup.
		ListView types = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		shadowOf(types).populateItems();
		shadowOf(types).findItemContainingText("4S店").performClick();
		TestSupport.waitRows(rows, 1);
		// The list must stay visible and show the filtered result, not rows from the page that was
		// loading.
		assertEquals(View.VISIBLE, rows.getVisibility());
	}

	@Test
	public void aRecycledExpandedRowHidesItsCollapseLinkForAStoreWithTwoPackages() {
		Gson gson = new Gson();
		// Two stores, the first with three packages and the second with two. The last two
		// constructor arguments are passed as null and 0.
		StoreListAdapter adapter = new StoreListAdapter(mApp, Arrays.asList(
				gson.fromJson("{products:[{id:1},{id:2},{id:3}]}", Stores.class),
				gson.fromJson("{products:[{id:4},{id:5}]}", Stores.class)), null, 0);
		View row = adapter.getView(0, null, null);
		// Expands the first store's row through its more_layout.
		row.findViewById(R.id.more_layout).performClick();
		// Reuses that expanded view for the two-package store, the way a ListView recycles rows.
		row = adapter.getView(1, row, null);
		assertEquals(View.GONE, row.findViewById(R.id.collapse_layout).getVisibility());
	}
}
