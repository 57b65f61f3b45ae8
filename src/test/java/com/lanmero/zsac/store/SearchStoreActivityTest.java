/*
 * Drives the store search screen by firing the keyboard's search action on its text field. Empty
 * text must give a toast. A keyword must list the matching store, and tapping that row must open
 * the store detail with that store's id. The second test fills the results to a full page under a
 * German locale, where the decimal separator is a comma, and then checks that a failed next-page
 * load stops the loading.
 */
package com.lanmero.zsac.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SearchStoreActivityTest {

	@Test
	public void keywordFindsTheStoreAndEmptyTextIsRefused() {
		TestSupport.startServer();
		// The position is set on AppLoader before the activity is built, so it is already in place
		// when the search runs.
		AppLoader.getInstance().setLatitude(22.55);
		AppLoader.getInstance().setLongitude(114.12);
		SearchStoreActivity search = Robolectric.buildActivity(SearchStoreActivity.class).setup().get();
		EditText text = (EditText) search.findViewById(R.id.edit_search_text);

		// At this point the field is still empty, which is the case that must be refused.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(search.getString(R.string.search_text_not_empty), ShadowToast.getTextOfLatestToast());

		text.setText("快捷");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final ListView list = (ListView) search.findViewById(R.id.listView_store);
		TestSupport.waitRows(list, 1);
		// `populateItems()` creates the row views; the text match on the next line cannot find a
		// row without them.
		shadowOf(list).populateItems();
		shadowOf(list).clickFirstItemContainingText("快捷汽修(罗湖店)");
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
		// 3 is the id the stub server gives the store with this name, so the intent must carry the
		// id from the row's own data.
		assertEquals(3, detail.getIntExtra("key_store_id", 0));
	}

	@Test
	public void resultsShowInACommaDecimalLocaleAndAFailedNextPageStopsLoading() {
		TestSupport.startServer();
		// The extra store rows let the search return the 20 rows awaited below, so a further page
		// can be asked for.
		TestSupport.copyRows("stores", 2, 20, 900);
		AppLoader.getInstance().setLatitude(22.55);
		AppLoader.getInstance().setLongitude(114.12);
		Locale old = Locale.getDefault();
		// German formats numbers with a comma, for example 6,42; the finally block restores the
		// locale so that other tests are not run under it.
		Locale.setDefault(Locale.GERMANY);
		try {
			SearchStoreActivity search = Robolectric.buildActivity(SearchStoreActivity.class).setup().get();
			EditText text = (EditText) search.findViewById(R.id.edit_search_text);
			text.setText("快捷");
			text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			ListView list = (ListView) search.findViewById(R.id.listView_store);
			TestSupport.waitRows(list, 20);
			shadowOf(list).populateItems();

			// The helper fails the next-page request and checks the list's reaction; it is called
			// while the list is showing the full page.
			TestSupport.failLoadMore(list);
		} finally {
			Locale.setDefault(old);
		}
	}
}
