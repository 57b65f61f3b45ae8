/*
 * Opens the store detail screen and the screens reached from it, all against a freshly started
 * stub server with a fixed device position. `openDetail` builds the screen with a store id and
 * waits for the store name, and every test starts from that loaded state. The tests check the
 * shown data, opening a package detail, paging through all comments, and following then
 * unfollowing a store, confirmed both in the UI and in the server's follows list. Several tests
 * run under a German locale, restored in finally, to check that grades and comments still load
 * when the decimal separator is a comma.
 */
package com.lanmero.zsac.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.http.resp.Products;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.me.MyFollowStoreListActivity;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StoreDetailActivityTest {

	@Before
	public void setUp() {
		// Every test gets a new server and the same position; the expected distance of 6.42km
		// depends on this position.
		TestSupport.startServer();
		AppLoader.getInstance().setLatitude(22.55);
		AppLoader.getInstance().setLongitude(114.12);
	}

	private static String text(Activity a, int id) {
		// Any view id passed in must be a TextView, or the cast throws.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Polls until the view shows exactly `text`; waiting on a different string would spin until
	 * the `idleUntil` helper gives up.
	 */
	private static void waitForText(final Activity a, final int id, final String text) {
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(text(a, id));
			}
		});
	}

	/** Opens a store's detail as the list does and waits for it to load. */
	private static Activity openDetail(int storeId, String name) {
		Intent intent = new Intent().putExtra("key_store_id", storeId);
		Activity detail = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().get();
		waitForText(detail, R.id.name, name);
		return detail;
	}

	@Test
	public void detailShowsNameDistancePackagesAndFirstComment() {
		Activity detail = openDetail(1, "驰骋汽车美容中心(福田店)");

		// The distance from the fixed position to store 1 is shown with two decimals and a km
		// suffix.
		assertEquals("6.42km", text(detail, R.id.tv_distance));
		ListView packs = (ListView) detail.findViewById(R.id.pack_list);
		assertEquals(2, packs.getAdapter().getCount());
		// The item at index 1 is the second package in the adapter's order.
		assertEquals("精致洗车", ((Products) packs.getAdapter().getItem(1)).getName());
		// The commenter's phone number is shown masked, with its middle four digits replaced by
		// asterisks.
		assertEquals("139****9000", text(detail, R.id.user_name));
		assertEquals("洗得挺干净。", text(detail, R.id.content));
	}

	@Test
	public void packageDetailOpensFromTheDetail() {
		Activity detail = openDetail(1, "驰骋汽车美容中心(福田店)");
		// A click on row 0 must start PackDetailActivity; `TestSupport.open` then builds the
		// started screen so that it can be inspected.
		shadowOf((ListView) detail.findViewById(R.id.pack_list)).performItemClick(0);
		Activity pack = TestSupport.open(detail, PackDetailActivity.class);
		waitForText(pack, R.id.tv_name, "小保养套餐(机油+机滤)");
		assertEquals("驰骋汽车美容中心(福田店)", text(pack, R.id.tv_store_name));
	}

	@Test
	public void allCommentsPageThroughTheStoresComments() {
		// The copied comments give store 1 more than one page, so the first load stops at 20 rows
		// and the next page brings the total to 23.
		TestSupport.copyRows("comments", 0, 21, 900);
		Activity detail = openDetail(1, "驰骋汽车美容中心(福田店)");
		detail.findViewById(R.id.all_comments).performClick();
		final CommentsListActivity list = TestSupport.open(detail, CommentsListActivity.class);
		// The comment list must receive the same store id that the detail screen was opened with.
		assertEquals(1, list.getIntent().getIntExtra("key_store_id", 0));
		final ListView rows = (ListView) list.findViewById(R.id.comments_list);
		TestSupport.waitRows(rows, 20);
		TestSupport.loadMore(rows);
		TestSupport.waitRows(rows, 23);
	}

	@Test
	public void followShowsUnderMyStoresThenUnfollow() {
		TestSupport.login();
		final Activity detail = openDetail(2, "奥德宝汽车4S店");
		// The attention label shows that the follow state has loaded before the click; the pause
		// that follows lets other pending work settle.
		waitForText(detail, R.id.tv_title_right, detail.getString(R.string.attention));
		TestSupport.idleFor(500);
		detail.findViewById(R.id.tv_title_right).performClick();
		waitForText(detail, R.id.tv_title_right, detail.getString(R.string.attentioned));
		assertEquals(detail.getString(R.string.focus_success), ShadowToast.getTextOfLatestToast());
		// Following adds one entry to the stub server's follows list; unfollowing below takes the
		// count back to 1.
		assertEquals(2, StubServer.state().getAsJsonArray("follows").size());

		Activity mine = Robolectric.buildActivity(MyFollowStoreListActivity.class).setup().get();
		final ListView rows = (ListView) mine.findViewById(R.id.listView_store);
		TestSupport.waitRows(rows, 2);
		// The newly followed store is expected at index 1, after the store the user already
		// follows.
		assertEquals("奥德宝汽车4S店", ((Stores) rows.getAdapter().getItem(1)).getName());

		// While the store is followed, the same button opens a dialog, and its first item confirms
		// the unfollow.
		detail.findViewById(R.id.tv_title_right).performClick();
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_items);
		shadowOf(items).performItemClick(0);
		waitForText(detail, R.id.tv_title_right, detail.getString(R.string.attention));
		assertEquals(detail.getString(R.string.cancel_focus_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, StubServer.state().getAsJsonArray("follows").size());
	}

	@Test
	public void aStoreWithoutPicturesShowsItsGradesWhereTheDecimalSeparatorIsAComma() {
		// Removing the images of the first stub store, before it is opened, tests the no-pictures
		// path.
		StubServer.state().getAsJsonArray("stores").get(0).getAsJsonObject().remove("images");
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			Activity detail = openDetail(1, "驰骋汽车美容中心(福田店)");
			// The grade 4.5 must survive the comma locale; a parse under a comma format would
			// otherwise read or format the value differently.
			assertEquals(4.5f, ((RatingBar) detail.findViewById(R.id.star)).getRating(), 0.01f);
			// With no pictures, tapping the image must not open a viewer.
			detail.findViewById(R.id.store_image).performClick();
			assertNull(shadowOf(detail).getNextStartedActivity());

			shadowOf((ListView) detail.findViewById(R.id.pack_list)).performItemClick(0);
			Activity pack = TestSupport.open(detail, PackDetailActivity.class);
			waitForText(pack, R.id.tv_name, "小保养套餐(机油+机滤)");
			assertEquals(5f, ((RatingBar) pack.findViewById(R.id.user_star)).getRating(), 0.01f);
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void myStoresShowTheGradeUnderACommaDecimalLocale() {
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			TestSupport.login();
			Activity mine = Robolectric.buildActivity(MyFollowStoreListActivity.class).setup().get();
			ListView rows = (ListView) mine.findViewById(R.id.listView_store);
			TestSupport.waitRows(rows, 1);
			// `getView` builds the row directly, so the test does not depend on the ListView
			// having laid the row out.
			View row = rows.getAdapter().getView(0, null, rows);
			assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.star)).getRating(), 0);
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void commentsInACommaDecimalLocaleSurviveARefreshDuringLoadMoreAndAFailedPage() {
		TestSupport.copyRows("comments", 0, 21, 900);
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			CommentsListActivity list = Robolectric.buildActivity(CommentsListActivity.class,
					new Intent().putExtra("key_store_id", 1)).setup().get();
			final ListView rows = (ListView) list.findViewById(R.id.comments_list);
			TestSupport.waitRows(rows, 20);
			shadowOf(rows).populateItems();

			TestSupport.loadMore(rows);
			// The refresh is fired while the next page is still loading; the wait below expects
			// the refresh to win, with exactly the first 20 rows shown.
			list.onRefresh();
			TestSupport.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return rows.getVisibility() == View.VISIBLE && TestSupport.rows(rows).size() == 20;
				}
			});

			// The failed-page check runs only after the refresh has settled, so it tests a failure
			// on a clean list.
			TestSupport.failLoadMore(rows);
		} finally {
			Locale.setDefault(old);
		}
	}
}
