/*
 * Builds every server address from the server_url string resource, which is read again through
 * AppLoader on each call. getUrl appends /api/ and a key, then numbers its arguments a0, a1 and so
 * on in order. For example, getUrl("k", 5, "a b") yields {server}/api/k?a0=5&a1=a+b, because
 * URLEncoder encodes a space as a plus sign, and a null argument becomes "null". The fixed upload,
 * comment picture and share paths are appended directly to the server URL. getSecret supplies the
 * value ParamUtils mixes into its signatures.
 */
package com.lanmero.zsac.http.url;

import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 接口地址，均由字符串资源server_url拼出
 */
public class UrlUtils {

	// 上传接口的账号，服务器端保存相同的一份
	private static final String USER_ID = "10001";
	private static final String SECRET = "f3f206bd3d04b61c";

	private static String getServerUrl() {
		return AppLoader.getInstance().getString(R.string.server_url);
	}

	/** {server_url}/api/{key}?a0=..&a1=..，参数按顺序编码 */
	public static String getUrl(String key, Object... args) {
		StringBuilder sb = new StringBuilder(getServerUrl()).append("/api/").append(key);
		try {
			for (int i = 0; i < args.length; i++) {
				// The first argument takes "?" and the rest take "&", so with no arguments the URL
				// ends at the key.
				sb.append(i == 0 ? "?" : "&").append("a").append(i).append("=")
						.append(URLEncoder.encode(String.valueOf(args[i]), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the JVM, so this only wraps a checked exception that
			// cannot occur.
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	public static String getUploadUrl() {
		return getServerUrl() + "/upload/portrait";
	}

	public static String getUploadCommentPic() {
		return getServerUrl() + "/upload/comment_pic";
	}

	public static String getShareAppUrl() {
		return getServerUrl() + "/share";
	}

	public static String getUserId() {
		return USER_ID;
	}

	public static String getSecret() {
		return SECRET;
	}
}
