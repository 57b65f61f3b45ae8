/*
 * Builds the request parameters the app sends to the server. A caller creates an instance, adds
 * business parameters with addBizParam and optionally calls setSecret, then calls getRequestParams
 * to produce the POST form. The timestamp is fixed once, in the constructor, so the timestamp
 * field and the one inside the signature always match for that instance. GET requests use the
 * static getBaseRequestParams instead, which takes no business parameters and reads a fresh
 * timestamp on each call.
 */
package com.lanmero.zsac.http;

import com.lanmero.api.http.RequestParams;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.MD5;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求参数。系统级参数：app_id、version、timestamp，GET时放在查询串里；
 * POST为表单：系统级参数 + data（业务级参数的JSON文本），
 * setSecret(true)时再加 sign = MD5(data + timestamp + UrlUtils.getSecret())。
 */
public class ParamUtils {

	private String mTimestamp;
	/**
	 * Collects business parameters, which are serialized as one JSON text into the data field.
	 */
	private JSONObject mBizParams = new JSONObject();
	private boolean isSecret;

	public ParamUtils() {
		mTimestamp = String.valueOf(System.currentTimeMillis());
	}

	/** 业务级参数 */
	public void addBizParam(String key, Object value) {
		try {
			// A JSONException, for example from a non-finite number, is only printed, and that key
			// is then left out of data.
			mBizParams.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 是否签名 */
	public void setSecret(boolean secret) {
		isSecret = secret;
	}

	/** POST参数 */
	public RequestParams getRequestParams() {
		RequestParams params = new RequestParams();
		// Serialized once, so the data field and the signature input are the same text. Parameters
		// added after this call do not appear in the returned params.
		String data = mBizParams.toString();
		params.addBodyParameter("app_id", String.valueOf(Constants.APP_ID));
		params.addBodyParameter("version", String.valueOf(AppLoader.versionCode));
		params.addBodyParameter("timestamp", mTimestamp);
		params.addBodyParameter("data", data);
		if (isSecret) {
			// The signature input is concatenated in the order data, then timestamp, then the
			// value from UrlUtils.getSecret. The server has to rebuild the same string in that
			// order for the two to match.
			params.addBodyParameter("sign", MD5.encrypt(data + mTimestamp + UrlUtils.getSecret()));
		}
		return params;
	}

	/** GET参数，只有系统级参数 */
	public static RequestParams getBaseRequestParams() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("app_id", String.valueOf(Constants.APP_ID));
		params.addQueryStringParameter("version", String.valueOf(AppLoader.versionCode));
		params.addQueryStringParameter("timestamp", String.valueOf(System.currentTimeMillis()));
		return params;
	}
}
