// Stand-in for the Umeng share SDK's per-platform share message (text, title, link, image).
package com.umeng.socialize.media;

public abstract class BaseShareContent extends UMediaObject {
	private String mShareContent;
	private String mTitle;
	private String mTargetUrl;
	protected UMImage mShareImage;

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTargetUrl(String targetUrl) {
		mTargetUrl = targetUrl;
	}
}
