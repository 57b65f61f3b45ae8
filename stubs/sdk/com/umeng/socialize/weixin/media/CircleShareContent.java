// Stand-in for the Umeng share SDK's CircleShareContent: the WeChat Moments message.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

public class CircleShareContent extends BaseShareContent {
	public void setShareImage(UMImage image) {
	}
}
