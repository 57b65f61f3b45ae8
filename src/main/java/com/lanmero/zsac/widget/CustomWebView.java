/*
 * A WebView set up in its constructor, so layouts that use it have JavaScript on from the start.
 */
package com.lanmero.zsac.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 开启JavaScript、在本视图内打开链接的WebView
 */
public class CustomWebView extends WebView {

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		// Without a WebViewClient, link clicks would be handed off to another app.
		setWebViewClient(new WebViewClient());
	}
}
