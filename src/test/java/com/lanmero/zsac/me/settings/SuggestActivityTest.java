/*
 * The feedback screen refuses whitespace-only text with a toast. With text and a contact filled
 * in, it sends both, closes itself and thanks the user. The stub server's recorded suggestions
 * show what arrived.
 */
package com.lanmero.zsac.me.settings;

import static org.junit.Assert.assertEquals;


import com.google.gson.JsonObject;
import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SuggestActivityTest {

	@Test
	public void emptyFeedbackIsRefusedTextReachesTheServer() {
		TestSupport.startServer();
		final SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class).setup().get();
		// Two spaces are refused like an empty field, so blank input counts as empty.
		TestSupport.type(suggest, R.id.edit_suggess, "  ");
		suggest.findViewById(R.id.r_submit).performClick();
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());

		TestSupport.type(suggest, R.id.edit_suggess, "希望支持夜间预约");
		TestSupport.type(suggest, R.id.edit_contactWay, "13800138000");
		suggest.findViewById(R.id.r_submit).performClick();
		// The thank-you toast is read only after the screen finishes, since the submit reply is
		// handled asynchronously.
		TestSupport.waitFinish(suggest);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		// Index 0 takes this submission to be the only suggestion the stub server holds after
		// startServer.
		JsonObject sent = StubServer.state().getAsJsonArray("suggestions").get(0).getAsJsonObject();
		assertEquals("希望支持夜间预约", sent.get("content").getAsString());
		assertEquals("13800138000", sent.get("contact").getAsString());
	}
}
