/*
 * Checks the coupon and message lists of a logged-in user against the stub server. Each test opens
 * a list, waits for rows through TestSupport, clicks an item and follows the intent it starts,
 * reading the filled views or the server state to check the outcome. The message test also clears
 * all messages and checks the empty state, the toast and the disabled clear button.
 */
package com.lanmero.zsac.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.http.resp.CashCoupon;
import com.lanmero.zsac.http.resp.MyMessageInfo;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyCouponsAndMessagesTest {

	@Test
	public void opensACouponsDetail() {
		TestSupport.startServer();
		TestSupport.login();
		MyCashCouponListActivity a = Robolectric.buildActivity(MyCashCouponListActivity.class).setup().get();
		// The coupon screen keeps its list in a fragment, and the first fragment's listView is the
		// one checked.
		ListView general = (ListView) a.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.listView);
		TestSupport.waitRows(general, 1);
		assertEquals(1, TestSupport.<CashCoupon>rows(general).get(0).getStatus());
		// Position 1, because position 0 of the list is not a coupon.
		general.performItemClick(null, 1, 0);
		final MyCashCouponDetailActivity d = TestSupport.open(a, MyCashCouponDetailActivity.class);
		// The detail screen fills its views after a request, so the test waits until the status
		// text is set.
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) d.findViewById(R.id.endstatue)).getText().length() > 0;
			}
		});
		assertEquals("已使用", ((TextView) d.findViewById(R.id.endstatue)).getText().toString());
		assertEquals("820153024402", ((TextView) d.findViewById(R.id.number)).getText().toString());
		assertEquals("全场通用20元券", ((TextView) d.findViewById(R.id.cashname)).getText().toString());
	}

	@Test
	public void readsAndCleansMessages() {
		TestSupport.startServer();
		TestSupport.login();
		final MyMessageListActivity a = Robolectric.buildActivity(MyMessageListActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listView_message);
		// Waits for five messages. The first must be the one titled 邀请好友一起养车.
		TestSupport.waitRows(list, 5);
		MyMessageInfo first = TestSupport.<MyMessageInfo>rows(list).get(0);
		assertEquals("邀请好友一起养车", first.getTitle());

		list.performItemClick(null, 5, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		// Tapping position 5 opens a message detail screen.
		assertEquals(MyMessageDetailActivity.class.getName(), detail.getComponent().getClassName());
		list.performItemClick(null, 2, 0);
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// After the tap on position 2, the order screen starts only once the asynchronous
				// work is done. peek leaves the intent queued for the getNextStartedActivity call
				// below.
				return shadowOf(a).peekNextStartedActivity() != null;
			}
		});
		// The server must have set status 1 on message index 3 before the order detail opened.
		assertEquals(1, StubServer.state().getAsJsonArray("messages").get(3).getAsJsonObject().get("status").getAsInt());
		Intent order = shadowOf(a).getNextStartedActivity();
		assertEquals(MyOrderDetailActivity.class.getName(), order.getComponent().getClassName());
		assertEquals(504, order.getIntExtra("key_order_id", 0));

		a.findViewById(R.id.tv_title_right).performClick();
		// The title's right button asks for confirmation, and the positive button clears every
		// message.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		TestSupport.waitRows(list, 0);
		assertTrue(a.findViewById(R.id.tv_empty).isShown());
		assertEquals(a.getString(R.string.cleared), ShadowToast.getTextOfLatestToast());
		assertEquals(0, StubServer.state().getAsJsonArray("messages").size());
		// With no messages left, the empty view is shown, the server's array is empty and the
		// clear button is disabled.
		assertFalse(a.findViewById(R.id.tv_title_right).isEnabled());
	}
}
