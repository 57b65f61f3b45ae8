// Stand-in for the Umeng share SDK's WeiXinShareContent: the WeChat message.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

public class WeiXinShareContent extends BaseShareContent {
	public void setShareMedia(UMImage image) {
	}
}
