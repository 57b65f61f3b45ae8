// Stand-in for the Umeng share SDK's SocializeConfig: the share board's platforms; the stand-in board shows none.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	public void setSsoHandler(UMSsoHandler handler) {
	}

	/** No authorisation is ever started here, so no handler waits for a result. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}

	public void removePlatform(SHARE_MEDIA... platforms) {
	}
}
