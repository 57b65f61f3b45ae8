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
		return new ResponseInfo<String>(body, 200);
	}

	@Test
	public void goodReply() {
		ResponseInfo<String> r = reply("{\"code\":0,\"msg\":\"处理成功\",\"data\":{\"user_id\":7,\"mt\":13812345678,"
				+ "\"cars\":[{\"brand_id\":\"101\",\"is_default\":1}]},\"is_encrypt\":0}");
		assertTrue(Parser.isSuccess(r));
		RespEntity<UserInfo> resp = Parser.toRespEntity(r, UserInfo.class);
		assertEquals(0, resp.getCode());
		assertEquals(13812345678L, resp.getData().getMt());
		assertEquals("101", Parser.toDataEntity(r, UserInfo.class).getCars().get(0).getBrand_id());
		assertEquals("{\"user_id\":7,\"mt\":13812345678,\"cars\":[{\"brand_id\":\"101\",\"is_default\":1}]}",
				Parser.toRespEntity(r, String.class).getData());

		ResponseInfo<String> list = reply("{\"code\":0,\"msg\":\"\",\"data\":[{\"id\":\"101\",\"name\":\"奥迪\"}]}");
		assertEquals("奥迪", Parser.toListEntity(list, CarCatalog.class).get(0).getName());
	}

	@Test
	public void errorCode() {
		ResponseInfo<String> r = reply("{\"code\":302,\"msg\":\"用户未注册\",\"data\":null,\"is_encrypt\":0}");
		assertFalse(Parser.isSuccess(r));
		RespEntity<String> resp = Parser.toRespEntity(r, String.class);
		assertEquals(302, resp.getCode());
		assertEquals("用户未注册", resp.getMsg());
		assertNull(Parser.toDataEntity(r, UserInfo.class));
		assertTrue(Parser.toListEntity(r, CarCatalog.class).isEmpty());
	}

	@Test
	public void notJson() {
		ResponseInfo<String> r = reply("<html>502 Bad Gateway</html>");
		assertFalse(Parser.isSuccess(r));
		RespEntity<UserInfo> resp = Parser.toRespEntity(r, UserInfo.class);
		assertTrue(resp.getCode() != 0);
		assertEquals("数据错误，请稍后重试", resp.getMsg());
		assertNull(Parser.toDataEntity(r, UserInfo.class));
		assertTrue(Parser.toListEntity(r, CarCatalog.class).isEmpty());
	}
}
