// Stand-in for the Umeng share SDK's per-platform share message (text, title, link, image).
package com.umeng.socialize.media;

public abstract class BaseShareContent extends UMediaObject {
	public void setShareContent(String content) {
	}

	public void setTitle(String title) {
	}

	public void setTargetUrl(String targetUrl) {
	}
}
