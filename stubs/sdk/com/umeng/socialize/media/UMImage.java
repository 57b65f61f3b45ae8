// Stand-in for the Umeng share SDK's UMImage: an image resource to share.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage extends UMediaObject {
	public UMImage(Context context, int resId) {
	}
}
