/*
 * Shows the account page: login state, a masked mobile and nickname, an avatar, badge icons for
 * new items, an upgrade notice and entries to account screens. A nonzero "key_user_id" preference
 * counts as logged in. loadUserInfo reads it when the view is created, when the fragment is shown
 * again and after results with request code 1. Badge visibility follows three boolean preferences:
 * onResume refreshes it and the matching entry click clears it. Each entry that needs an account
 * calls toLogin instead when no user id is stored.
 */
package com.lanmero.zsac.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.navisdk.util.common.NetworkUtils;
import com.lanmero.api.BitmapUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.me.settings.SettingsActivity;
import com.lanmero.zsac.me.user.LoginActivity;
import com.lanmero.zsac.me.user.PerfectActivity;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.utils.ShareUtils;
import com.lanmero.zsac.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

public class MeFragment extends Fragment{

	@ViewInject(R.id.tv_title)
	private TextView mTitleView;
	@ViewInject(R.id.tv_username)
	private TextView mUsernameView;
	@ViewInject(R.id.tv_currentVersion)
	private TextView mCurrentVersionView;
	@ViewInject(R.id.img_avatar)
	private ImageView mAvatarView;
	@ViewInject(R.id.tv_myFocus)
	private TextView mMyFocusView;
	/**
	 * Request code used by every startActivityForResult call here, so onActivityResult tells
	 * outcomes apart by result code alone.
	 */
	private int mRequestCode = 1;
	private BitmapUtils mBitmapUtils;
	@ViewInject(R.id.img_newAppoints)
	private ImageView mNewOrderImg;
	@ViewInject(R.id.img_newFocus)
	private ImageView mNewFocusImg;
	@ViewInject(R.id.img_newCashCoupon)
	private ImageView mNewCashCouponImg;
	
	/**
	 * Share service used by shareApp and by the SSO callback forwarding in onActivityResult.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService( "com.umeng.share" );
	/**
	 * Page name passed to the analytics page start in onResume and the page end in onPause.
	 */
	private String mPageName = "MeFragment";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.fragment_me, container,false);
	    // Binds the @ViewInject fields and @OnClick methods to this view; onViewCreated relies on
	    // those fields already being set.
	    ViewUtils.inject(this, view); 
	    	    return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		System.out.println("onViewCreated");
		
		mTitleView.setText(R.string.my);
		
		// Created before loadUserInfo runs because initUserInfoView displays the portrait through
		// it; the same drawable is shown while loading and on failure.
		mBitmapUtils = new BitmapUtils(getActivity(), Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);

		
	 
	    loadUserInfo();


		
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the page's visible time is measured between the two
		// calls.
		MobclickAgent.onPageStart(mPageName);
		// Each badge follows its preference flag. The click handlers below clear the flag, so a
		// badge stays hidden after returning from its list.
		if (PreferenceUtils.getBoolean("key_is_reserve")) {
			mNewOrderImg.setVisibility(View.VISIBLE);
		}else {
			mNewOrderImg.setVisibility(View.GONE);
		}
		
		if (PreferenceUtils.getBoolean("key_is_focus")) {
			mNewFocusImg.setVisibility(View.VISIBLE);
		}else {
			mNewFocusImg.setVisibility(View.GONE);
		}
		
		if (PreferenceUtils.getBoolean("key_is_coupons")) {
			mNewCashCouponImg.setVisibility(View.VISIBLE);
		}else {
			mNewCashCouponImg.setVisibility(View.GONE);
		}
		
		// When there is no upgrade, the text is only emptied and the view's visibility is left as
		// it was.
		if (AppLoader.getInstance().isUpgrade()) {
        	mCurrentVersionView.setVisibility(View.VISIBLE);
        	mCurrentVersionView.setText("有新版本");
		}else {
			mCurrentVersionView.setText("");
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		// Show and hide transitions do not run onResume, so user info and the upgrade notice are
		// refreshed here when the fragment is shown; the badges are not refreshed here.
		if (!hidden) {
			
			loadUserInfo();
			
			if (AppLoader.getInstance().isUpgrade()) {
	        	mCurrentVersionView.setVisibility(View.VISIBLE);
	        	mCurrentVersionView.setText("有新版本");
			}else {
				mCurrentVersionView.setText("");
			}
			
			
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == mRequestCode) {
			// RE_LOGIN reopens login after refreshing. This matches the RE_LOGIN result
			// ModifyMobileActivity sets after it clears the stored user id.
			if (resultCode == IntentResult.RE_LOGIN) {
				loadUserInfo();
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				getActivity().startActivityForResult(intent, mRequestCode);
			}
			// RE_LOAD only refreshes the displayed user, without opening any screen.
			if (resultCode == IntentResult.RE_LOAD) {
				loadUserInfo();
			}
			// REG_SUCCESS refreshes the view and then opens PerfectActivity. jump2Perfect checks the
			// user id again and falls back to login when it is 0.
			if (resultCode == IntentResult.REG_SUCCESS) {
				loadUserInfo();
				jump2Perfect();
			}
		}
		/**使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		// The SSO handler lookup runs for every request code, not only mRequestCode, so share
		// authorization results reach the share service.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		
	}

	private void jump2Perfect() {
		// Opens PerfectActivity with activity type 0 and this page's name as extras.
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			Intent intent = new Intent(getActivity(), PerfectActivity.class);
			intent.putExtra("key_activity_type", 0);
			intent.putExtra("key_name", mPageName);
			startActivity(intent);
		}else {
			toLogin();
		}
		
	}



	@OnClick(R.id.ll_shareApp)
	public void shareApp(View v){
		
		// Without a network, only a toast is shown and no share panel opens.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			
			
			ToastUtils.show(getActivity(), R.string.network_not_conn);
		} else {

			ShareUtils shareUtils = ShareUtils.getInstance();
			// The WeChat and circle messages are set before openShare. The generic message joins
			// content, app name and URL with '#', as in content#name#url.
			shareUtils.setWeixinMsg(
					getString(R.string.share_content),
					"",
					UrlUtils.getShareAppUrl());
			shareUtils.setCircleMsg(
					getString(R.string.share_content),
					getString(R.string.share_content),
					UrlUtils.getShareAppUrl());
			// 设置分享内容
			shareUtils.setShareMsg(
					mController,
					getActivity(),
					new StringBuilder()
							.append(getString(R.string.share_content))
							.append("#")
							.append(getString(R.string.app_name))
							.append("#")
							.append(UrlUtils.getShareAppUrl()).toString(),
					getString(R.string.share_content),
					UrlUtils.getShareAppUrl());

			shareUtils.openShare(mController, getActivity());
		}
	}

	private void loadUserInfo() {
		System.out.println("loadUserInfo()");
		
		// When logged in, a placeholder text is set first and initUserInfoView overwrites it if a
		// current user exists. When logged out, the avatar goes back to the default so an earlier
		// portrait does not remain.
		if (PreferenceUtils.getInt("key_user_id") != 0 ) {
			mUsernameView.setText(R.string.logined);
			
			
			initUserInfoView();
		}else {
			mUsernameView.setText(R.string.not_login);
			mAvatarView.setImageResource(R.drawable.default_pic_03);
		}
	}

	private void initUserInfoView() {
		User user = AppLoader.getInstance().getCurrentUser();
		// Without a current user, the placeholder text from loadUserInfo stays.
		if (user != null) {
			//手机号为11位，替换中间四位
			String mobile = user.getMobile();
			// Keeps the first three characters and those from index 7 on, so 12345678901 becomes
			// 123****8901; the mobile must have at least seven characters.
			mobile = mobile.substring(0, 3) + "****" + mobile.substring(7);
			if (!TextUtils.isEmpty(user.getNickname())) {
				String str = user.getNickname()+"\n"+mobile;
				SpannableStringBuilder builder = new SpannableStringBuilder(str); 
				ForegroundColorSpan greySpan = new ForegroundColorSpan(getResources().getColor(R.color.gray));
				// Greys the masked mobile part. For nickname Tom and 123****8901 the text is
				// Tom\n123****8901, and the span covers indices 4 to 15.
				builder.setSpan(greySpan, str.indexOf(mobile), str.length() , Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				mUsernameView.setText(builder);
			}else {
				mUsernameView.setText(mobile);
				
			}

			// An empty portrait leaves whatever image the avatar view already shows.
			if (!TextUtils.isEmpty(user.getPortrait())) {
				System.out.println("portrait="+user.getPortrait());
				mBitmapUtils.display(mAvatarView, user.getPortrait());
			}
		}
		
	}

	
	private void toLogin() {
		// The toast needs getResources, so it is shown only while the fragment is attached; the
		// login screen opens either way.
		if (this.isAdded()) {
			ToastUtils.show(getActivity(), getResources().getString(R.string.toast_not_login));
		}
		
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		getActivity().startActivityForResult(intent, mRequestCode);
		// Login slides in from the bottom while the current screen fades.
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.alpha_hide);
	}
	
	@OnClick(R.id.rl_info)
	public void infoClick(View v){
	
		// Unlike the other entries, the user info screen is opened for a result with mRequestCode,
		// through the host activity.
		if (PreferenceUtils.getInt("key_user_id") != 0) {

			Intent intent = new Intent(getActivity(),UserInfoActivity.class);
			getActivity().startActivityForResult(intent, mRequestCode);
		}else {
			toLogin();
		}
		
	}
	
	@OnClick(R.id.ll_carInfo)
	public void carInfoClick(View v){
		if (PreferenceUtils.getInt("key_user_id") != 0) {

			Intent intent = new Intent(getActivity(), CarInfoMgrActivity.class);
			startActivity(intent);
		}else {
			toLogin();
		}
		
	}
	
	
	@OnClick(R.id.ll_myCashCoupon)
	public void myCashCouponClick(View v){
		
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			
			
			// Clearing the flag and hiding the badge before the list opens keeps the badge gone
			// when onResume runs again.
			if (PreferenceUtils.getBoolean("key_is_coupons")) {
				PreferenceUtils.put("key_is_coupons", false);
				mNewCashCouponImg.setVisibility(View.GONE);
			}
			
			Intent intent = new Intent(getActivity(),MyCashCouponListActivity.class);
			startActivity(intent);
		}else {
			toLogin();
		}
		
		
	}
	
	@OnClick(R.id.ll_myfocus)
	public void myfocusClick(View v){
		
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			
			// Same badge clearing as for coupons, using key_is_focus.
			if (PreferenceUtils.getBoolean("key_is_focus")) {
				PreferenceUtils.put("key_is_focus", false);
				mNewFocusImg.setVisibility(View.GONE);
			}
	
			Intent intent = new Intent(getActivity(),MyFollowStoreListActivity.class);
			startActivity(intent);
		}else {
			toLogin();
		}
		
		
	}

	
	@OnClick(R.id.ll_myAppoints)
	public void myAppointsClick(View v){
		
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			
			
			// Same badge clearing, using key_is_reserve.
			if (PreferenceUtils.getBoolean("key_is_reserve")) {
				PreferenceUtils.put("key_is_reserve", false);
				mNewOrderImg.setVisibility(View.GONE);
			}
			
			Intent intent = new Intent(getActivity(),MyOrderListActivity.class);
			startActivity(intent);
		}else {
			toLogin();
		}
		
		
	}
	
	@OnClick(R.id.ll_myMessage)
	public void myMessageClick(View v){
		
		// Messages have no badge, so only the login check applies.
		if (PreferenceUtils.getInt("key_user_id") != 0) {
		
			Intent intent = new Intent(getActivity(),MyMessageListActivity.class);
			startActivity(intent);
		}else {
			toLogin();
		}
		
	}
	
	@OnClick(R.id.iv_setting)
	public void moreClick(View v){

		// Settings open without any login check.
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		startActivity(intent);
		
	}

	@Override
	public void onPause() {
		super.onPause();

		// Ends the analytics page started in onResume.
		MobclickAgent.onPageEnd(mPageName);
	}
	
}
