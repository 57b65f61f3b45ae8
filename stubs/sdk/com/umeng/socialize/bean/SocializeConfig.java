// Stand-in for the Umeng share SDK's SocializeConfig: one shared set of the platforms the share board would offer.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class SocializeConfig {
	private static final SocializeConfig sConfig = new SocializeConfig();

	private final Set<SHARE_MEDIA> mPlatforms = new LinkedHashSet<SHARE_MEDIA>();

	public static SocializeConfig getSocializeConfig() {
		return sConfig;
	}

	public void setSsoHandler(UMSsoHandler handler) {
		mPlatforms.add(handler.getPlatform());
	}

	/** No authorisation is ever started here, so no handler waits for a result. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}

	public void removePlatform(SHARE_MEDIA... platforms) {
		mPlatforms.removeAll(Arrays.asList(platforms));
	}
}
