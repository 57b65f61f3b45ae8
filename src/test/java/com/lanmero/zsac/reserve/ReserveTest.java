/*
 * Tests booking a package or a store service from store 1's detail page, plus related screens.
 * storeDetail opens that page with the user's first car and waits for packages. popup waits for
 * the latest popup's list to fill, and pickTime taps a day and then a slot. reopenTime closes the
 * time popup without a choice, and confirm types a name, confirms the dialog and returns the
 * newest order on the server. The booking tests check the ids, dates and fields the server stored.
 * Others cover opening without a user, a store without pictures, and near-store paging under a
 * German locale.
 */
package com.lanmero.zsac.reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.http.resp.ReserveTime;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.me.MyOrderAllListFragment;
import com.lanmero.zsac.me.MyOrderForserviceListFragment;
import com.lanmero.zsac.me.MyOrderTest;
import com.lanmero.zsac.store.PackDetailActivity;
import com.lanmero.zsac.store.StoreDetailActivity;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs 19 and 20: booking a package and booking a store service, from store 1's detail page. */
@RunWith(RobolectricTestRunner.class)
public class ReserveTest {

	/** Store 1's detail page, opened with the logged-in user's car, once its packages have loaded. */
	private static Activity storeDetail() {
		// A logged-in user with at least one car is needed, since car 0 is read.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity.class);
		in.putExtra("key_store_id", 1);
		in.putExtra("key_car", AppLoader.getInstance().getCurrentUser().getCars().get(0));
		Activity store = Robolectric.buildActivity(StoreDetailActivity.class, in).setup().get();
		final ListView packs = (ListView) store.findViewById(R.id.pack_list);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The package list is filled by a reply after setup, so the helper waits until it
				// has rows.
				return packs.getAdapter() != null && packs.getAdapter().getCount() > 0;
			}
		});
		return store;
	}

	/** The view of the popup last shown, once the reply that fills it has been handled. */
	private static View popup(final int list) {
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				// The popup or its list may not exist yet while the reply is pending, so both are
				// checked for null before the adapter is read.
				AdapterView<?> v = w == null ? null : (AdapterView<?>) w.getContentView().findViewById(list);
				return v != null && v.getAdapter() != null && v.getAdapter().getCount() > 0;
			}
		});
		return popup();
	}

	private static View popup() {
		// This overload does not wait; it is called only once a popup is known to be shown.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Taps the day in the time popup shown, then the slot of that day; returns the day. */
	private static ReserveTime pickTime(int day, int slot) {
		AdapterView<?> dates = (AdapterView<?>) popup(R.id.date_listview).findViewById(R.id.date_listview);
		View row = dates.getChildAt(day);
		// The day is tapped with a real down/up pair at the row's centre x and y 10, 20 ms apart,
		// rather than with performItemClick.
		float x = row.getLeft() + row.getWidth() / 2f;
		dates.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		dates.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, 10, 0));
		((ListView) popup().findViewById(R.id.time_listview)).performItemClick(null, slot, slot);
		// The adapter item at the day position is returned, so callers can read its date and its
		// list of times.
		return (ReserveTime) dates.getAdapter().getItem(day);
	}

	/** Opens the time popup again with the view id and closes it without picking a slot. */
	private static void reopenTime(Activity reserve, int id) {
		reserve.findViewById(id).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waiting until the reopened popup shows makes the dismiss close this popup rather
				// than the one closed before.
				return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing();
			}
		});
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
	}

	/** Confirms the booking and waits for the page to close; returns the order the server holds. */
	private static JsonObject confirm(final Activity reserve) {
		TestSupport.type(reserve, R.id.ed_name, "小明");
		assertTrue(reserve.findViewById(R.id.submit).isEnabled());
		reserve.findViewById(R.id.submit).performClick();
		// Submit asks for confirmation in a dialog, and its positive button sends the order.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		TestSupport.waitFinish(reserve);
		assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
		JsonArray orders = StubServer.state().getAsJsonArray("orders");
		// The newest order is the last entry in the server's orders array.
		return orders.get(orders.size() - 1).getAsJsonObject();
	}

	@Test
	public void bookPackageForDateAndTime() {
		TestSupport.startServer();
		TestSupport.login();
		Activity store = storeDetail();
		((ListView) store.findViewById(R.id.pack_list)).performItemClick(null, 0, 0);
		Activity pack = TestSupport.open(store, PackDetailActivity.class);
		final TextView name = (TextView) pack.findViewById(R.id.tv_name);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return name.length() > 0;
			}
		});
		pack.findViewById(R.id.reserve).performClick();
		Activity reserve = TestSupport.open(pack, ReserveActivity.class);
		assertEquals("小保养套餐(机油+机滤)", ((TextView) reserve.findViewById(R.id.tv_item)).getText().toString());

		reserve.findViewById(R.id.layout_time).performClick();
		// Picks the second day and its third slot; that slot's time is read from the returned day
		// for the order check.
		ReserveTime day = pickTime(1, 2);
		String time = day.getTimes().get(2).getTime();
		// the popup opens again on the first day; closed without a slot, the second day stays picked
		reopenTime(reserve, R.id.layout_time);
		assertTrue(((TextView) reserve.findViewById(R.id.tv_time)).getText().toString().startsWith(day.getDate()));

		JsonObject order = confirm(reserve);
		// Package 101 is the first row of store 1's package list.
		assertEquals(101, order.get("product_id").getAsInt());
		assertEquals(day.getDate(), order.get("order_date").getAsString());
		assertEquals(time, order.get("order_time").getAsString());
		int id = order.get("id").getAsInt();

		// The new order must head both the all-orders tab and the awaiting-service tab.
		assertEquals(id, MyOrderTest.row(MyOrderTest.tab(0, MyOrderAllListFragment.class), 0).getId());
		assertEquals(id, MyOrderTest.row(MyOrderTest.tab(1, MyOrderForserviceListFragment.class), 0).getId());
	}

	@Test
	public void bookStoreServiceWithRemark() {
		TestSupport.startServer();
		TestSupport.login();
		Activity store = storeDetail();
		// the page's own button; the package rows above it hold buttons with the same id
		((View) store.findViewById(R.id.comment_reserve).getParent()).performClick();
		Activity reserve = TestSupport.open(store, CommentReserveActivity.class);
		// The item popup's row 1 is the car wash service, which the server stores as service 8
		// with product_id 0.
		reserve.findViewById(R.id.tv_item).performClick();
		((AdapterView<?>) popup(R.id.item_list).findViewById(R.id.item_list)).performItemClick(null, 1, 1);
		assertEquals("洗车", ((TextView) reserve.findViewById(R.id.tv_item)).getText().toString());
		reserve.findViewById(R.id.tv_time).performClick();
		((ListView) popup(R.id.time_listview).findViewById(R.id.time_listview)).performItemClick(null, 0, 0);

		reserve.findViewById(R.id.layout_remark).performClick();
		Activity remark = TestSupport.open(reserve, RemarkActivity.class);
		TestSupport.type(remark, R.id.edit_summary, "顺便打蜡");
		// The title's right-hand item saves the remark, and back carries it to the booking page.
		remark.findViewById(R.id.tv_title_right).performClick();
		TestSupport.back(reserve, remark);
		assertEquals("顺便打蜡", ((TextView) reserve.findViewById(R.id.tv_remark)).getText().toString());

		JsonObject order = confirm(reserve);
		assertEquals(0, order.get("product_id").getAsInt());
		assertEquals(8, order.get("service").getAsInt());
		assertEquals("洗车", order.get("order_name").getAsString());
		assertEquals("顺便打蜡", order.get("remark").getAsString());
	}

	@Test
	public void bookPickUpServiceNeedsAddressAndKeepsPickedTime() {
		TestSupport.startServer();
		TestSupport.login();
		Activity store = storeDetail();
		((View) store.findViewById(R.id.comment_reserve).getParent()).performClick();
		// The intent the store page started is reused with key_reserve_type 2 added, which the
		// server records as service_mode 2.
		Intent in = shadowOf(store).getNextStartedActivity().putExtra("key_reserve_type", 2);
		Activity reserve = Robolectric.buildActivity(CommentReserveActivity.class, in).setup().get();
		reserve.findViewById(R.id.tv_item).performClick();
		((AdapterView<?>) popup(R.id.item_list).findViewById(R.id.item_list)).performItemClick(null, 1, 1);
		reserve.findViewById(R.id.tv_time).performClick();
		ReserveTime day = pickTime(1, 0);
		// Closing the reopened popup without choosing must leave the picked day and slot in place.
		reopenTime(reserve, R.id.tv_time);

		TestSupport.type(reserve, R.id.ed_name, "小明");
		// In this mode a name alone is not enough; submit stays disabled until an address is
		// typed.
		assertFalse(reserve.findViewById(R.id.submit).isEnabled());
		TestSupport.type(reserve, R.id.ed_address, "福田区深南中路1号");
		JsonObject order = confirm(reserve);
		assertEquals(2, order.get("service_mode").getAsInt());
		assertEquals("福田区深南中路1号", order.get("pick_up_add").getAsString());
		assertEquals(day.getDate(), order.get("order_date").getAsString());
		assertEquals(day.getTimes().get(0).getTime(), order.get("order_time").getAsString());
	}

	@Test
	public void opensPackageBookingWithNoUserLoaded() {
		// Built with no server and no login, the page must open with the phone field empty.
		Activity reserve = Robolectric.buildActivity(ReserveActivity.class).setup().get();
		assertEquals("", ((TextView) reserve.findViewById(R.id.ed_phone)).getText().toString());
	}

	@Test
	public void aBookingStoreWithoutPicturesOpensNoPictureScreen() {
		TestSupport.startServer();
		// Store 1 loses its images array, so the detail page has no pictures to show.
		StubServer.state().getAsJsonArray("stores").get(0).getAsJsonObject().remove("images");
		final Activity detail = Robolectric.buildActivity(ReserveStoreDetailActivity.class,
				new Intent().putExtra("key_store", new Gson().fromJson("{id:1}", Stores.class))).setup().get();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A filled address marks the store reply as handled.
				return ((TextView) detail.findViewById(R.id.address)).length() > 0;
			}
		});
		detail.findViewById(R.id.store_image).performClick();
		// Tapping the picture area with no images starts no activity.
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void nearStoresShowGradesAndKeepTheListThroughLaterPages() {
		Locale old = Locale.getDefault();
		// The test runs under the German locale, and the finally block restores the previous
		// default for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			TestSupport.startServer();
			// Enlarges the stores table so the near-store list has further pages after the first
			// 20 rows.
			TestSupport.copyRows("stores", 0, 40, 10);
			ActivityController<SelectStoreActivity> c = Robolectric.buildActivity(SelectStoreActivity.class).setup();
			ReserveNearStoreListFragment near = (ReserveNearStoreListFragment) ((FragmentActivity) c.get())
					.getSupportFragmentManager().getFragments().get(0);
			final ListView list = (ListView) near.getView().findViewById(R.id.store_list);
			final View loading = near.getView().findViewById(R.id.img_loading);
			TestSupport.waitRows(list, 20);
			// a refresh while page two loads is dropped; page two takes the loading view away again
			TestSupport.loadMore(list);
			near.onRefresh();
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return TestSupport.rows(list).size() == 40 && !loading.isShown();
				}
			});

			// page three fails after the user has left
			StubServer.stop();
			TestSupport.loadMore(list);
			// The activity is destroyed while page three is still in flight, and the 1000 ms idle
			// lets its failure arrive afterwards.
			c.pause().stop().destroy();
			TestSupport.idleFor(1000);
			// Even with the screen gone, the failed page must leave the footer spinner hidden.
			assertEquals(View.GONE, TestSupport.footer(list).findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		} finally {
			Locale.setDefault(old);
		}
	}
}
