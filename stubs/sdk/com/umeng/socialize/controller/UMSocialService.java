// Stand-in for the Umeng share SDK's UMSocialService: keeps the text it is given to share; the share board shows nothing.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMediaObject;

public class UMSocialService {
	private String mShareContent;

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return new SocializeConfig();
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void setShareMedia(UMediaObject media) {
	}

	public void openShare(Activity activity, boolean forceLogin) {
	}

	public String getShareContent() {
		return mShareContent;
	}
}
