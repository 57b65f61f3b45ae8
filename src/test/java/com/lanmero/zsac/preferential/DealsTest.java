/*
 * Tests the deals list and the deal detail screen against the stub server. ids reduces the list's
 * coupon rows to an id string. pick optionally opens a filter popup, taps a row and waits until
 * the list shows the expected ids, so each filter step is checked by the rows it leaves. The other
 * tests cover paging with a refresh dropped mid-load, a failed third page, grabbing a coupon and
 * seeing it in the user's coupon list, a deal that fails to load, and a cut-short cached picture.
 */
package com.lanmero.zsac.preferential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.http.resp.CashCoupon;
import com.lanmero.zsac.me.MyCashCouponListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DealsTest {

	/**
	 * Returns the ids of the list's coupon rows in order, as in "[202, 203, 204]", the form pick
	 * compares against.
	 */
	private static String ids(ListView list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (CashCoupon c : TestSupport.<CashCoupon>rows(list)) {
			ids.add(c.getId());
		}
		return ids.toString();
	}

	private static void pick(final GrabDealsActivity a, int button, int row, final String shown) {
		// Button 0 means no popup is opened; the call only waits for the rows already loading, as
		// the first call in the test does.
		if (button != 0) {
			a.findViewById(button).performClick();
			// The filter choices live in the latest popup window the application showed, not among
			// the activity's views.
			ListView types = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()
					.findViewById(R.id.type_listview);
			types.performItemClick(null, row, row);
		}
		final ListView list = (ListView) a.findViewById(R.id.deals_list);
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Requiring isShown as well means the list must be visible again, not just holding
				// the right rows behind the loading view.
				return list.isShown() && shown.equals(ids(list));
			}
		});
	}

	@Test
	public void listsDealsAndFiltersByType() {
		TestSupport.startServer();
		GrabDealsActivity a = Robolectric.buildActivity(GrabDealsActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.deals_list);
		pick(a, 0, 0, "[202, 203, 204]");
		// Type row 3 leaves only coupon 203, and type row 0 brings all three back.
		pick(a, R.id.btn_type, 3, "[203]");
		pick(a, R.id.btn_type, 0, "[202, 203, 204]");
		pick(a, R.id.btn_coupons_type, 2, "[202, 204]");

		// List position 1 yields coupon 202, the first data row, so item positions run one ahead
		// of the data.
		list.performItemClick(null, 1, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(DealsDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(202, next.getIntExtra("key_coupon_id", 0));
	}

	@Test
	public void laterPagesKeepTheListShownAndStopTheirFooter() {
		TestSupport.startServer();
		// Enlarges the coupons table so a second page exists; the first page holds 20 rows and the
		// second brings the total to 40.
		TestSupport.copyRows("coupons", 2, 40, 300);
		GrabDealsActivity a = Robolectric.buildActivity(GrabDealsActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.deals_list);
		final View loading = a.findViewById(R.id.img_loading);
		TestSupport.waitRows(list, 20);
		// a refresh while page two loads is dropped; page two takes the loading view away again
		TestSupport.loadMore(list);
		a.onRefresh();
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Forty rows shows that page two was appended rather than replaced by a refresh
				// back to page one.
				return TestSupport.rows(list).size() == 40 && !loading.isShown();
			}
		});
		assertTrue(list.isShown());

		// With the server stopped, page three fails and an error dialog shows; the footer spinner
		// must be hidden and the 40 rows kept.
		StubServer.stop();
		TestSupport.loadMore(list);
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals(View.GONE, TestSupport.footer(list).findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		assertEquals(40, TestSupport.rows(list).size());
	}

	/**
	 * Builds the detail screen for a coupon id and returns once the name field is filled, which
	 * marks the detail reply as handled.
	 */
	private static DealsDetailActivity open(int id) {
		final DealsDetailActivity a = Robolectric.buildActivity(DealsDetailActivity.class,
				new Intent().putExtra("key_coupon_id", id)).setup().get();
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) a.findViewById(R.id.name)).getText().length() > 0;
			}
		});
		return a;
	}

	@Test
	public void grabsADealOnlyInItsWindow() {
		TestSupport.startServer();
		TestSupport.login();
		final DealsDetailActivity a = open(202);
		// Coupon 202's seed data leaves two coupons to grab.
		assertEquals("仅剩2张", ((TextView) a.findViewById(R.id.num)).getText().toString());
		a.findViewById(R.id.grab).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.findViewById(R.id.robed).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(a.getString(R.string.coupons_success), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.grab).getVisibility());
		// Coupon index 1 on the server is 202, whose get_num must read 49 after this one grab.
		assertEquals(49, StubServer.state().getAsJsonArray("coupons").get(1).getAsJsonObject().get("get_num").getAsInt());
		a.findViewById(R.id.robed).performClick();
		MyCashCouponListActivity mine = TestSupport.open(a, MyCashCouponListActivity.class);
		((ViewGroup) mine.findViewById(R.id.layout_tabs)).getChildAt(1).performClick();
		assertEquals(1, ((ViewPager) mine.findViewById(R.id.pager)).getCurrentItem());
		// The fragment at index 1 backs the second tab, and its list is reached through the
		// fragment manager.
		final ListView store = (ListView) mine.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.listView);
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The second tab must list two coupons, the one just grabbed first.
				return TestSupport.rows(store).size() == 2;
			}
		});
		CashCoupon got = TestSupport.<CashCoupon>rows(store).get(0);
		assertEquals("10元抢100元保养券", got.getName());
		assertEquals(0, got.getStatus());

		// Coupon 204 is outside its window, so its grab button shows the not-started text and is
		// disabled.
		Button closed = (Button) open(204).findViewById(R.id.grab);
		assertEquals(a.getString(R.string.activity_not_start), closed.getText().toString());
		assertFalse(closed.isEnabled());
	}

	@Test
	public void storeButtonsDoNothingWhenTheDealFailedToLoad() {
		TestSupport.startServer();
		DealsDetailActivity a = Robolectric.buildActivity(DealsDetailActivity.class,
				new Intent().putExtra("key_coupon_id", 999)).setup().get();
		// Id 999 is not among the seeded coupons, so the server replies that the coupon does not
		// exist.
		TestSupport.waitToast("优惠券不存在");
		a.findViewById(R.id.tel).performClick();
		a.findViewById(R.id.tv_name).performClick();
		// With no deal loaded, the phone and store-name taps start no activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Native graphics decode the cached picture for real; the default stand-in makes one of any file. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsDealWhosePictureIsPartlyDownloaded() throws Exception {
		TestSupport.startServer();
		try {
			File part = new File(Constants.IMG_CACHE_PATH, "coupon_203_d.png");
			part.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(part);
			// Only four bytes are written, so the cached picture is cut short and cannot be
			// decoded.
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
			out.close();
			TextView detail = (TextView) open(203).findViewById(R.id.tv_detail);
			// The detail text must still load even though the picture fails to decode.
			assertTrue(detail.getText().toString().startsWith("所有合作门店通用"));
		} finally {
			// a server this test's sandbox started would keep the port from the other tests' sandbox
			StubServer.stop();
		}
	}
}
