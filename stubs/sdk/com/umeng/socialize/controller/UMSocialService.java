// Stand-in for the Umeng share SDK's UMSocialService: keeps what it is given to share; the share board shows nothing.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMediaObject;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {
	private String mShareContent;
	private final Map<Class<?>, UMediaObject> mShareMedia = new HashMap<Class<?>, UMediaObject>();

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	/** The last media of each kind (image, WeChat message, Moments message) is kept. */
	public void setShareMedia(UMediaObject media) {
		mShareMedia.put(media.getClass(), media);
	}

	public void openShare(Activity activity, boolean forceLogin) {
	}

	public String getShareContent() {
		return mShareContent;
	}

	public <T extends UMediaObject> T getShareMedia(Class<T> type) {
		return type.cast(mShareMedia.get(type));
	}
}
