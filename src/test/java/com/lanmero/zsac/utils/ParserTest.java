/*
 * Checks that Parser handles a reply body that is not JSON, such as an HTML error page. Each of
 * its entry points must fail softly: a failed status, an error entity with a message, null data
 * and an empty list.
 */
package com.lanmero.zsac.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmero.api.http.ResponseInfo;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.CarCatalog;
import com.lanmero.zsac.http.resp.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	private static ResponseInfo<String> reply(String body) {
		// The status is always 200, so any failure must come from the body alone.
		return new ResponseInfo<String>(body, 200);
	}

	@Test
	public void notJson() {
		ResponseInfo<String> r = reply("<html>502 Bad Gateway</html>");
		assertFalse(Parser.isSuccess(r));
		RespEntity<UserInfo> resp = Parser.toRespEntity(r, UserInfo.class);
		// Only a non-zero code is required, so the exact error code is free to change; the message
		// is the user-facing data-error text.
		assertTrue(resp.getCode() != 0);
		assertEquals("数据错误，请稍后重试", resp.getMsg());
		assertNull(Parser.toDataEntity(r, UserInfo.class));
		// The list parser must return an empty list, not null, so callers can iterate over it
		// without a check.
		assertTrue(Parser.toListEntity(r, CarCatalog.class).isEmpty());
	}
}
