/*
 * Turns a response body string into JSON and reads its code, msg and data fields. toJson parses
 * once and gives null for anything that is not a JSON object. getCode and getData read from that
 * object, and the public methods combine them into a success flag, a RespEntity, one data object
 * or a list.
 */
package com.lanmero.zsac.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.http.RespEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析服务器返回：{"code":0,"msg":"...","data":...}，code为0表示成功
 */
public class Parser {

	private static final Gson sGson = new Gson();

	private static JsonObject toJson(ResponseInfo<String> responseInfo) {
		try {
			JsonElement element = JsonParser.parseString(responseInfo.result);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int getCode(JsonObject json) {
		try {
			return json.get("code").getAsInt();
		} catch (RuntimeException e) {
			// -1 covers a missing or non-numeric code, so such a response never counts as success.
			return -1;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T getData(JsonObject json, Class<T> clazz) {
		JsonElement data = json == null ? null : json.get("data");
		if (data == null || data.isJsonNull()) {
			return null;
		}
		if (clazz == String.class) {
			// String callers get a primitive without quotes and an object or array as raw JSON
			// text, so data {"a":1} returns {"a":1}.
			return (T) (data.isJsonPrimitive() ? data.getAsString() : data.toString());
		}
		try {
			return sGson.fromJson(data, clazz);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static boolean isSuccess(ResponseInfo<String> responseInfo) {
		JsonObject json = toJson(responseInfo);
		return json != null && getCode(json) == 0;
	}

	public static <T> RespEntity<T> toRespEntity(ResponseInfo<String> responseInfo, Class<T> clazz) {
		JsonObject json = toJson(responseInfo);
		if (json == null) {
			// A body that is not a JSON object becomes code -1, with the data_error string as its
			// message.
			return new RespEntity<T>(-1,
					AppLoader.getInstance().getString(R.string.data_error), null);
		}
		JsonElement msg = json.get("msg");
		return new RespEntity<T>(getCode(json),
				msg == null || msg.isJsonNull() ? null : msg.getAsString(), getData(json, clazz));
	}

	public static <T> T toDataEntity(ResponseInfo<String> responseInfo, Class<T> clazz) {
		// The code is not checked, so data is returned even for a failed response.
		return getData(toJson(responseInfo), clazz);
	}

	public static <T> List<T> toListEntity(ResponseInfo<String> responseInfo, Class<T> clazz) {
		JsonObject json = toJson(responseInfo);
		JsonElement data = json == null ? null : json.get("data");
		if (data != null && data.isJsonArray()) {
			try {
				return sGson.fromJson(data,
						TypeToken.getParameterized(List.class, clazz).getType());
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		// Never returns null: missing, non-array or unparsable data gives an empty list.
		return new ArrayList<T>();
	}
}
