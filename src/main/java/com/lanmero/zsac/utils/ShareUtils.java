/*
 * Configures a Umeng social share controller for Sina Weibo, Tencent Weibo, WeChat, WeChat
 * Moments, QZone and QQ, and opens its share panel. Callers may first store per-channel text with
 * setWeixinMsg and setCircleMsg on the shared instance. setShareMsg then prefers those stored
 * values over its own arguments, clears them, and registers handlers whose app keys it reads from
 * the application's manifest meta-data. openShare only shows the panel, so setShareMsg has to run
 * on the same controller first.
 */
package com.lanmero.zsac.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanmero.zsac.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

@SuppressWarnings("deprecation")
public class ShareUtils {
	/**
	 * Lazily created shared instance that holds the pending WeChat and Moments text between the
	 * setWeixinMsg/setCircleMsg calls and the next setShareMsg.
	 */
	private static ShareUtils utils;
	/**
	 * Pending WeChat friend-chat text, filled by setWeixinMsg or by setShareMsg's fallback and
	 * nulled at the end of every setShareMsg call.
	 */
	private String mWeixinContent, mWeixinTitle, mWeixinTargetUrl;
	private String mCircleContent, mCircleTitle, mCircleTargetUrl;

	public static ShareUtils getInstance() {
		if (utils == null) {
			utils = new ShareUtils();
		}

		return utils;
	}

	/**
	 * 获取application节点自定义参数的值
	 * 
	 * @param context
	 * @param metaKey
	 * @return
	 */
	private String getMetaValue(Context context, String metaKey) {
		// Returns "" when the package lookup throws NameNotFoundException. The value goes through
		// toString, so non-string meta-data such as a numeric app id also comes back as text.
		String value = "";
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			value = applicationInfo.metaData.get(metaKey).toString();
		} catch (PackageManager.NameNotFoundException e) {
		}
		return value;
	}

	/**
	 * 设置分享内容
	 * 
	 * @param content
	 * @param title
	 * @param targetUrl
	 */
	public void setWeixinMsg(String content, String title, String targetUrl) {
		// Null or empty arguments become "", which setShareMsg treats as unset and replaces with
		// its own arguments.
		if (TextUtils.isEmpty(content)) {
			content = "";
		}
		if (TextUtils.isEmpty(title)) {
			title = "";
		}
		if (TextUtils.isEmpty(targetUrl)) {
			targetUrl = "";
		}
		this.mWeixinContent = content;
		this.mWeixinTitle = title;
		this.mWeixinTargetUrl = targetUrl;
	}

	/**
	 * Same as setWeixinMsg, but the values feed the Moments content built in setShareMsg.
	 */
	public void setCircleMsg(String content, String title, String targetUrl) {
		if (TextUtils.isEmpty(content)) {
			content = "";
		}
		if (TextUtils.isEmpty(title)) {
			title = "";
		}
		if (TextUtils.isEmpty(targetUrl)) {
			targetUrl = "";
		}
		this.mCircleContent = content;
		this.mCircleTitle = title;
		this.mCircleTargetUrl = targetUrl;
	}

	/**
	 * 添加微信分享、QQ分享。。。。
	 * 
	 * @param mController
	 * @param mActivity
	 */
	public void setShareMsg(UMSocialService mController, Activity mActivity, String content, String title,
			String targetUrl) {
		// 添加新浪微博
		mController.getConfig().setSsoHandler(new SinaSsoHandler());

		// 添加腾讯微博
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());

		// 设置微信appid appsecret
		String appid = getMetaValue(mActivity, "weixin_appid");
		String appsecret = getMetaValue(mActivity, "weixin_appsecret");
		// Both handlers use the same WeChat credentials. The first targets friend chats, and the
		// second, switched by setToCircle(true), targets Moments.
		UMWXHandler wxHandler = new UMWXHandler(mActivity, appid, appsecret);
		wxHandler.addToSocialSDK();
		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(mActivity, appid, appsecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		// 微信/朋友圈分享内容、标题
		if (TextUtils.isEmpty(content)) {
			// A missing argument becomes a single space. For example, a null content leaves " " as
			// the fallback for WeChat, Moments and the general share text.
			content = " ";
		}
		if (TextUtils.isEmpty(title)) {
			title = " ";
		}
		if (TextUtils.isEmpty(targetUrl)) {
			targetUrl = " ";
		}
		// The stored Weixin fields are filled only when empty; they are cleared once this share is
		// built, so the next call starts from its own arguments.
		if (TextUtils.isEmpty(mWeixinContent)) {
			mWeixinContent = content;
		}
		if (TextUtils.isEmpty(mWeixinTitle)) {
			mWeixinTitle = title;
		}
		if (TextUtils.isEmpty(mWeixinTargetUrl)) {
			mWeixinTargetUrl = targetUrl;
		}
		// Example: setWeixinMsg("A", "", null) followed by setShareMsg(c, a, "B", "T", "U") shares
		// content "A" to WeChat, because "A" was stored, with title "T" and URL "U", because the
		// stored empties are replaced.
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(mWeixinContent);
		weixinContent.setTitle(mWeixinTitle);
		weixinContent.setTargetUrl(mWeixinTargetUrl);
		weixinContent.setShareMedia(new UMImage(mActivity, R.drawable.ic_launcher));
		mController.setShareMedia(weixinContent);

		if (TextUtils.isEmpty(mCircleContent)) {
			mCircleContent = content;
		}
		if (TextUtils.isEmpty(mCircleTitle)) {
			mCircleTitle = title;
		}
		if (TextUtils.isEmpty(mCircleTargetUrl)) {
			mCircleTargetUrl = targetUrl;
		}
		// 朋友圈分享内容、标题
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(mCircleContent);
		circleMedia.setTitle(mCircleTitle);
		circleMedia.setShareImage(new UMImage(mActivity, R.drawable.ic_launcher));
		circleMedia.setTargetUrl(mCircleTargetUrl);
		mController.setShareMedia(circleMedia);
		mWeixinContent = mWeixinTitle = mWeixinTargetUrl = null;
		mCircleContent = mCircleTitle = mCircleTargetUrl = null;

		// 添加QZone平台
		String qq_appid = getMetaValue(mActivity, "qq_appid");
		String qq_appsecret = getMetaValue(mActivity, "qq_appsecret");
		// QZone and QQ share the qq_appid/qq_appsecret pair. Only the QQ handler gets a target
		// URL, and it is this call's argument after blank-to-space substitution, not a stored
		// WeChat or Moments URL.
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(mActivity, qq_appid, qq_appsecret);
		qZoneSsoHandler.addToSocialSDK();
		// 添加QQ支持
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mActivity, qq_appid, qq_appsecret);
		qqSsoHandler.setTargetUrl(targetUrl);
		qqSsoHandler.addToSocialSDK();

		// 设置分享内容
		mController.setShareContent(content);
		// 设置分享图片
		mController.setShareMedia(new UMImage(mActivity, R.drawable.ic_launcher));

		// 设置平台
		mController.getConfig().removePlatform(SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN, SHARE_MEDIA.TENCENT);

		// 设置为调试模式
		MobclickAgent.setDebugMode(true);
		// 经量统计
		MobclickAgent.openActivityDurationTrack(false); // 禁止默认的页面统计方式
		// These analytics settings are reapplied on every setShareMsg call, so each share setup
		// also requests an online config update.
		MobclickAgent.updateOnlineConfig(mActivity);
	}

	/**
	 * 打开分享面板
	 * 
	 * @param mController
	 * @param mActivity
	 */
	public void openShare(UMSocialService mController, Activity mActivity) {
		// The panel lists what setShareMsg registered on this controller, minus the Renren, Douban
		// and Tencent entries it removed.
		mController.openShare(mActivity, false);
	}

}
