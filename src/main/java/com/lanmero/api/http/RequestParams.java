package com.lanmero.api.http;

import com.lanmero.api.http.client.multipart.MultipartEntity;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {

	private final List<NameValuePair> mQueryParams = new ArrayList<NameValuePair>();
	private final List<NameValuePair> mBodyParams = new ArrayList<NameValuePair>();
	private final Map<String, File> mFileParams = new LinkedHashMap<String, File>();
	private HttpEntity mBodyEntity;

	public void addQueryStringParameter(String name, String value) {
		mQueryParams.add(new BasicNameValuePair(name, value));
	}

	public void addBodyParameter(String name, String value) {
		mBodyParams.add(new BasicNameValuePair(name, value));
	}

	/** 加入文件后以 multipart 发送 */
	public void addBodyParameter(String name, File file) {
		mFileParams.put(name, file);
	}

	public void setBodyEntity(HttpEntity entity) {
		mBodyEntity = entity;
	}

	/** URL 编码的查询串；GET 请求没有请求体，body 参数也放进查询串 */
	public String getQueryString(boolean withBodyParams) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(mQueryParams);
		if (withBodyParams) {
			params.addAll(mBodyParams);
		}
		return encode(params);
	}

	/** POST 请求体：设置的 entity 原样发送，有文件时为 multipart，否则为 UTF-8 表单 */
	public HttpEntity getEntity() {
		if (mBodyEntity != null) {
			return mBodyEntity;
		}
		if (!mFileParams.isEmpty()) {
			MultipartEntity entity = new MultipartEntity();
			for (NameValuePair pair : mBodyParams) {
				entity.addPart(pair.getName(), pair.getValue());
			}
			for (Map.Entry<String, File> entry : mFileParams.entrySet()) {
				entity.addPart(entry.getKey(), entry.getValue());
			}
			return entity;
		}
		return new StringEntity(encode(mBodyParams),
				ContentType.create("application/x-www-form-urlencoded", "UTF-8"));
	}

	private static String encode(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (NameValuePair pair : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
