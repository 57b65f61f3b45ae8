package com.lanmero.zsac.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.http.resp.CommentsList;
import com.lanmero.zsac.http.resp.MyOrderInfo;
import com.lanmero.zsac.store.CommentsListActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs 37-39: my orders with cancel, an order's detail, evaluating a finished order. */
@RunWith(RobolectricTestRunner.class)
public class MyOrderTest {

	/** Opens my orders (as Me's ll_myAppoints does), taps tab page and returns that tab's loaded list. */
	public static ListView tab(int page, Class<?> type) {
		MyOrderListActivity orders = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
		((ViewGroup) orders.findViewById(R.id.layout_tabs)).getChildAt(page).performClick();
		TestSupport.idleFor(100);
		ListView found = null;
		for (Fragment f : orders.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				found = (ListView) f.getView().findViewById(R.id.listView);
			}
		}
		final ListView list = found;
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 2;
			}
		});
		return list;
	}

	/** Row i of the list (the list's header row comes first). */
	public static MyOrderInfo row(ListView list, int i) {
		return (MyOrderInfo) list.getAdapter().getItem(i + 1);
	}

	private static JsonObject order(int id) {
		for (Object o : StubServer.state().getAsJsonArray("orders")) {
			if (((JsonObject) o).get("id").getAsInt() == id) {
				return (JsonObject) o;
			}
		}
		return null;
	}

	@Test
	public void cancelOrder() {
		TestSupport.startServer();
		TestSupport.login();
		final ListView all = tab(0, MyOrderAllListFragment.class);
		assertEquals(4, all.getAdapter().getCount() - 2);
		assertEquals(501, row(all, 3).getId());
		all.getAdapter().getView(4, null, all).findViewById(R.id.btn_cancel_order).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		TestSupport.waitRows(all, 3);
		assertEquals(94, order(501).get("status").getAsInt());
	}

	@Test
	public void orderDetail() {
		TestSupport.startServer();
		TestSupport.login();
		ListView all = tab(0, MyOrderAllListFragment.class);
		assertEquals(503, row(all, 1).getId());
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

	@Test
	public void evaluateFinishedOrder() {
		TestSupport.startServer();
		TestSupport.login();
		ListView toEvaluate = tab(2, MyOrderToevaluateListFragment.class);
		assertEquals(504, row(toEvaluate, 0).getId());
		toEvaluate.getAdapter().getView(1, null, toEvaluate).findViewById(R.id.btn_evaluation).performClick();
		final Activity ev = TestSupport.open((Activity) toEvaluate.getContext(), EluationOrderActivity.class);
		((RatingBar) ev.findViewById(R.id.e_eluation_ratingbar)).setRating(4);
		TestSupport.type(ev, R.id.content, "打蜡很亮");
		assertTrue(ev.findViewById(R.id.submit).isEnabled());
		ev.findViewById(R.id.submit).performClick();
		TestSupport.waitFinish(ev);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, order(504).get("is_comments").getAsInt());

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
		assertEquals(8, first.getGrade(), 0);
	}
}
