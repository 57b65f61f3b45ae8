/*
 * Checks the order list tabs, order detail and evaluation against the stub server's orders and
 * comments arrays. tab builds MyOrderListActivity, switches to a tab and returns that tab's list
 * once rows have loaded. row skips the header row, and order and copies read and grow the server's
 * orders array. Row positions passed to the adapter are one more than the row index because of the
 * header.
 */
package com.lanmero.zsac.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.resp.CommentsList;
import com.lanmero.zsac.http.resp.MyOrderInfo;
import com.lanmero.zsac.me.adapter.MyOrderListAdapter;
import com.lanmero.zsac.store.CommentsListActivity;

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

/** Jobs 37-39: my orders with cancel, an order's detail, evaluating a finished order. */
@RunWith(RobolectricTestRunner.class)
public class MyOrderTest {

	/** Opens my orders (as Me's ll_myAppoints does), taps tab page and returns that tab's loaded list. */
	public static ListView tab(int page, Class<?> type) {
		// A new order screen is built on every call, so each tab is checked on a fresh screen.
		MyOrderListActivity orders = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
		((ViewGroup) orders.findViewById(R.id.layout_tabs)).getChildAt(page).performClick();
		TestSupport.idleFor(100);
		ListView found = null;
		// Takes the listView of the last fragment of the given type. If none matches, found stays
		// null and the wait below throws a NullPointerException.
		for (Fragment f : orders.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				found = (ListView) f.getView().findViewById(R.id.listView);
			}
		}
		final ListView list = found;
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The count includes a header and a footer, so more than 2 means at least one
				// order has loaded.
				return list.getAdapter().getCount() > 2;
			}
		});
		return list;
	}

	/** Row i of the list (the list's header row comes first). */
	public static MyOrderInfo row(ListView list, int i) {
		// Adds 1 to skip the header. For example, row(list, 3) reads adapter position 4.
		return (MyOrderInfo) list.getAdapter().getItem(i + 1);
	}

	/**
	 * Scans the server's orders in order and returns the first with that id, or null.
	 */
	private static JsonObject order(int id) {
		for (Object o : StubServer.state().getAsJsonArray("orders")) {
			if (((JsonObject) o).get("id").getAsInt() == id) {
				return (JsonObject) o;
			}
		}
		return null;
	}

	/** Adds n copies of the seeded order id, so that its tabs have more than one page. */
	private static void copies(int id, int n) {
		JsonArray orders = StubServer.state().getAsJsonArray("orders");
		for (int i = 0; i < n; i++) {
			// Each copy takes the id 600 plus the array's current size. With 10 orders the first
			// copy gets 610 and the next 611, since the array grows on each add.
			JsonObject o = order(id).deepCopy();
			o.addProperty("id", 600 + orders.size());
			orders.add(o);
		}
	}

	@Test
	public void failedLoadMoreStopsTheFooterInEachTab() {
		TestSupport.startServer();
		TestSupport.login();
		Class<?>[] tabs = { MyOrderAllListFragment.class, MyOrderForserviceListFragment.class,
				MyOrderToevaluateListFragment.class };
		for (int page = 0; page < tabs.length; page++) {
			// Copies pile up across loop passes. Each tab gets 21 more of orders 501 and 504, so
			// every tab has more rows than one page shows.
			copies(501, 21);
			copies(504, 21);
			ListView list = tab(page, tabs[page]);
			View footer = TestSupport.footer(list);
			// Stops the server before the footer tap, so the load-more request fails.
			StubServer.stop();
			footer.findViewById(R.id.xlistview_footer_content).performClick();
			final TextView hint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
			// The hint changes to the loading text at the moment of the tap, before the request
			// fails.
			assertEquals("正在加载…", hint.getText().toString());
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					// After the failure, the footer must return to its idle hint. Otherwise it
					// would stay stuck on loading.
					return hint.getText().toString().equals("查看更多");
				}
			});
			// Restarted for the next tab.
			TestSupport.startServer();
		}
	}

	@Test
	public void recycledRowHidesTheButtonsOfItsLastOrder() {
		Gson gson = new Gson();
		List<MyOrderInfo> orders = new ArrayList<MyOrderInfo>();
		// Status 20 shows the cancel button and status 93 hides it. The test uses the two to check
		// recycling.
		orders.add(gson.fromJson("{id:1,status:20}", MyOrderInfo.class));
		orders.add(gson.fromJson("{id:2,status:93}", MyOrderInfo.class));
		MyOrderListAdapter adapter = new MyOrderListAdapter(Robolectric.buildActivity(Activity.class).setup().get(),
				R.layout.item_my_order, orders);
		View row = adapter.getView(0, null, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_cancel_order).getVisibility());
		// Reuses the first row's view for the second order. The cancel button must then be hidden,
		// not left visible from the first order.
		adapter.getView(1, row, null);
		assertEquals(View.GONE, row.findViewById(R.id.btn_cancel_order).getVisibility());
	}

	@Test
	public void cancelOrder() {
		TestSupport.startServer();
		TestSupport.login();
		final ListView all = tab(0, MyOrderAllListFragment.class);
		// Subtracting header and footer leaves four orders.
		assertEquals(4, all.getAdapter().getCount() - 2);
		assertEquals(501, row(all, 3).getId());
		// Adapter position 4 is row 3, order 501.
		all.getAdapter().getView(4, null, all).findViewById(R.id.btn_cancel_order).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		TestSupport.waitRows(all, 3);
		// Cancelling sets order 501 to status 94 on the server.
		assertEquals(94, order(501).get("status").getAsInt());
	}

	@Test
	public void orderDetail() {
		TestSupport.startServer();
		TestSupport.login();
		ListView all = tab(0, MyOrderAllListFragment.class);
		assertEquals(503, row(all, 1).getId());
		// Position 2 is row 1, order 503, checked just above.
		all.performItemClick(null, 2, 2);
		final Activity detail = TestSupport.open((Activity) all.getContext(), MyOrderDetailActivity.class);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) detail.findViewById(R.id.tv_name)).length() > 0;
			}
		});
		assertEquals("驰骋汽车美容中心(福田店)", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("小保养套餐(机油+机滤)", ((TextView) detail.findViewById(R.id.tv_productName)).getText().toString());
		assertEquals("已完成", ((TextView) detail.findViewById(R.id.tv_status)).getText().toString());
		assertEquals("完成时间:2015-05-02 11:00:00", ((TextView) detail.findViewById(R.id.tv_time)).getText().toString());
	}

	/**
	 * Native graphics decode an empty file to no bitmap, as a device does. This sandbox's server
	 * may not own the port, so the user is set here rather than logged in through another test's
	 * server state; the port is let go at the end.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void orderDetailWithAPartlyDownloadedPicture() throws Exception {
		try {
			TestSupport.startServer();
			// The user is set directly instead of through login, and only uid 1 is filled in.
			AppLoader.getInstance().setUser(new Gson().fromJson("{uid:1}", User.class));
			new File(Constants.IMG_CACHE_PATH).mkdirs();
			// Writes an empty image file where the product picture is cached. The detail screen
			// must still load and show the text.
			new FileOutputStream(Constants.IMG_CACHE_PATH + "product_101_d.png").close();
			Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("key_order_id", 503);
			final Activity detail = Robolectric.buildActivity(MyOrderDetailActivity.class, intent).setup().get();
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return ((TextView) detail.findViewById(R.id.tv_productDetail)).length() > 0;
				}
			});
			assertTrue(((TextView) detail.findViewById(R.id.tv_productDetail)).getText().toString().startsWith("更换机油"));
		} finally {
			// Stops the server even when an assertion fails.
			StubServer.stop();
		}
	}

	@Test
	public void evaluateFinishedOrder() {
		TestSupport.startServer();
		TestSupport.login();
		ListView toEvaluate = tab(2, MyOrderToevaluateListFragment.class);
		assertEquals(504, row(toEvaluate, 0).getId());
		// Adapter position 1 is row 0, order 504.
		toEvaluate.getAdapter().getView(1, null, toEvaluate).findViewById(R.id.btn_evaluation).performClick();
		final Activity ev = TestSupport.open((Activity) toEvaluate.getContext(), EluationOrderActivity.class);
		((RatingBar) ev.findViewById(R.id.e_eluation_ratingbar)).setRating(4);
		TestSupport.type(ev, R.id.content, "打蜡很亮");
		// Submit is enabled once there is a rating and some text.
		assertTrue(ev.findViewById(R.id.submit).isEnabled());
		ev.findViewById(R.id.submit).performClick();
		TestSupport.waitFinish(ev);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// A successful submit marks the order with is_comments 1 on the server.
		assertEquals(1, order(504).get("is_comments").getAsInt());

		// Opens store 1's comments, which must list the new comment first at position 1.
		Intent ci = new Intent(ev, CommentsListActivity.class).putExtra("key_store_id", 1);
		final ListView comments = (ListView) Robolectric.buildActivity(CommentsListActivity.class, ci).setup().get()
				.findViewById(R.id.comments_list);
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return comments.getAdapter().getCount() > 2;
			}
		});
		CommentsList first = (CommentsList) comments.getAdapter().getItem(1);
		assertEquals("打蜡很亮", first.getContent());
		// The rating of 4 comes back as grade 8.
		assertEquals(8, first.getGrade(), 0);
	}

	@Test
	public void evaluateWithTwoImages() throws Exception {
		TestSupport.startServer();
		TestSupport.login();
		ListView toEvaluate = tab(2, MyOrderToevaluateListFragment.class);
		toEvaluate.getAdapter().getView(1, null, toEvaluate).findViewById(R.id.btn_evaluation).performClick();
		EluationOrderActivity ev = TestSupport.open((Activity) toEvaluate.getContext(), EluationOrderActivity.class);
		ArrayList<String> images = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			File f = File.createTempFile("pic", ".png");
			FileOutputStream out = new FileOutputStream(f);
			// Each image is a real 40 by 30 PNG in a temp file, so it can be read when uploaded.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			images.add(f.getPath());
		}
		// Calls onActivityResult directly with request 16 and result 258, passing the two paths
		// under key_image_list.
		ev.onActivityResult(16, 258, new Intent().putStringArrayListExtra("key_image_list", images));
		((RatingBar) ev.findViewById(R.id.e_eluation_ratingbar)).setRating(5);
		TestSupport.type(ev, R.id.content, "有图");
		ev.findViewById(R.id.submit).performClick();
		TestSupport.waitFinish(ev);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// The new comment is index 3 of the server's comments array, and its two images must be
		// stored with it.
		JsonObject comment = (JsonObject) StubServer.state().getAsJsonArray("comments").get(3);
		assertEquals("有图", comment.get("content").getAsString());
		assertEquals(2, comment.getAsJsonArray("images").size());
	}
}
