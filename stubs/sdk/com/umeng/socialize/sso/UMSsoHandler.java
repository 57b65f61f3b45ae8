// Stand-in for the Umeng share SDK's UMSsoHandler: one share platform; the stand-in board shows none.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {
	public void addToSocialSDK() {
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
