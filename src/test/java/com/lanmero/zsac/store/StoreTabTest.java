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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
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
import org.robolectric.shadows.ShadowWifiInfo;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StoreTabTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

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
		ListView list = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(listId);
		shadowOf(list).populateItems();
		shadowOf(list).findItemContainingText(text).performClick();
	}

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
		waitFor(list, "快捷汽修(罗湖店)", "驰骋汽车美容中心(福田店)", "奥德宝汽车4S店");

		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.expandtabview);
		tabs.getChildAt(0).performClick();
		pick(R.id.listView, "轮胎养护");
		pick(R.id.listView2, "换轮胎");
		waitFor(list, "快捷汽修(罗湖店)");

		tabs.getChildAt(1).performClick();
		pick(R.id.listView, "4S店");
		waitFor(list);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_empty).getVisibility());
	}

	@Test
	public void onTheStoreWifiTheTabShowsThatStoresPage() {
		TestSupport.startServer();
		PreferenceUtils.put("key_is_first", true);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("a4:5e:60:c1:10:01");
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.launch()).setup().get();
		main.findViewById(R.id.btn_store).performClick();
		TestSupport.idleFor(100);
		Fragment store = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		final View page = store.getChildFragmentManager().getFragments().get(0).getView();
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "驰骋汽车美容中心(福田店)".equals(((TextView) page.findViewById(R.id.name)).getText().toString());
			}
		});

		page.findViewById(R.id.all_comments).performClick();
		Intent comments = shadowOf(main).getNextStartedActivity();
		assertEquals(CommentsListActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(1, comments.getIntExtra("key_store_id", 0));
	}

	@Test
	public void theStoresPageShowsAStoreWithoutPicturesWhereTheDecimalSeparatorIsAComma() {
		TestSupport.startServer();
		StubServer.state().getAsJsonArray("stores").get(0).getAsJsonObject().remove("images");
		PreferenceUtils.put("key_is_first", true);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("a4:5e:60:c1:10:01");
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.launch()).setup().get();
			main.findViewById(R.id.btn_store).performClick();
			TestSupport.idleFor(100);
			Fragment store = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
			final View page = store.getChildFragmentManager().getFragments().get(0).getView();
			TestSupport.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return "驰骋汽车美容中心(福田店)".equals(((TextView) page.findViewById(R.id.name)).getText().toString());
				}
			});
			TestSupport.idleFor(200);
			assertEquals(4.5f, ((RatingBar) page.findViewById(R.id.star)).getRating(), 0.01f);
			page.findViewById(R.id.user_image_layout).performClick();
			assertNull(shadowOf(main).getNextStartedActivity());
		} finally {
			Locale.setDefault(old);
		}
	}
}
