/*
 * Hosts the three bottom tabs (store, home, me) in frame_container and handles back-to-exit. Each
 * tab click creates its fragment on first use; showFragment then shows it and hides the other
 * fragments the FragmentManager holds, and changeNaviButtonStatus marks tab index 0, 1 or 2 as
 * selected. onResume shows or hides a red dot from stored preference flags. onKeyDown lets
 * StoreFragment handle a key first, before the double-press exit logic.
 */
package com.lanmero.zsac.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.navisdk.BaiduNaviManager;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.BaseFragmentActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.common.PreferenceKeys;
import com.lanmero.zsac.home.HomeFragment;
import com.lanmero.zsac.me.MeFragment;
import com.lanmero.zsac.store.StoreFragment;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

@ContentView(R.layout.activity_main)
public class MainActivity extends BaseFragmentActivity {
	@ViewInject(R.id.layout_navigation_bar)
	private LinearLayout navigationBarLayout;

	@ViewInject(R.id.img_redDot)
	private ImageView mRedDot;

	private FragmentManager fm;
	private Fragment storeFragment;
	private Fragment homeFragment;
	private Fragment meFragment;
	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * is far more than 2000 ms after it and only shows the toast.
	 */
	private long mExitTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewUtils.inject(this);

		fm = getSupportFragmentManager();

		if (null == homeFragment) {
			homeFragment = new HomeFragment();
		}
		showFragment(homeFragment);
		// Index 1 is the home tab, the same index homeTabClick uses.
		changeNaviButtonStatus(1);
		
		BaiduNaviManager.getInstance().initEngine(this, Constants.SD_CARD, null, null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		boolean isReserve = PreferenceUtils.getBoolean(PreferenceKeys.IS_RESERVE, false);
    	boolean isFocus = PreferenceUtils.getBoolean(PreferenceKeys.IS_FOCUS, false);
    	boolean isCoupons = PreferenceUtils.getBoolean(PreferenceKeys.IS_COUPONS, false);
    	boolean isMessage = PreferenceUtils.getBoolean(PreferenceKeys.IS_MESSAGE, false);

		// A stored USER_ID of 0 counts as logged out, and the message flag lights the dot only for
		// a logged-in user.
		boolean isLogin = PreferenceUtils.getInt(PreferenceKeys.USER_ID) != 0;
		
		// With isMessage true, USER_ID 0 and the other three flags false, the dot is hidden.
		if (isReserve || isFocus || isCoupons || (isMessage && isLogin)) {
			mRedDot.setVisibility(View.VISIBLE);
		} else {
			mRedDot.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@OnClick(R.id.btn_store)
	public void storeTabClick(View v) {
		if (null == storeFragment) {
			storeFragment = new StoreFragment();
		}
		showFragment(storeFragment);
		changeNaviButtonStatus(0);
	}

	@OnClick(R.id.btn_home)
	public void homeTabClick(View v) {
		if (null == homeFragment) {
			homeFragment = new HomeFragment();
		}
		showFragment(homeFragment);
		changeNaviButtonStatus(1);
	}

	@OnClick(R.id.btn_me)
	public void meTabClick(View v) {
		if (null == meFragment) {
			meFragment = new MeFragment();
		}
		showFragment(meFragment);
		changeNaviButtonStatus(2);
	}

	private void showFragment(Fragment targetFragment) {
		// A fragment that is already visible needs no transaction, so repeated taps on the current
		// tab do nothing.
		if (!targetFragment.isVisible()) {
			List<Fragment> fragList = fm.getFragments();
			FragmentTransaction transaction = fm.beginTransaction();
			// The target was added earlier, so it is shown if hidden and every other fragment is
			// hidden.
			if (null != fragList && fragList.contains(targetFragment)) {
				for (Fragment frag : fragList) {
					if (frag.equals(targetFragment) && frag.isHidden()) {
						transaction.show(frag);
					} else {
						transaction.hide(frag);
					}
				}
				transaction.commit();
			} else {
				// First time for this fragment: all existing fragments are hidden and it is added
				// to frame_container in the same transaction.
				if (fragList != null && fragList.size() > 0) {
					for (Fragment frag : fragList) {
						transaction.hide(frag);
					}
				}
				transaction.add(R.id.frame_container, targetFragment);
				transaction.commit();
			}
		}
	}

	/**
	 * Each child of navigationBarLayout is cast to RelativeLayout, and its first child carries the
	 * selected state; the child order gives the index, with store at 0, home at 1 and me at 2.
	 */
	private void changeNaviButtonStatus(int selectedIndex) {
		int naviTabCount = navigationBarLayout.getChildCount();
		for (int i = 0; i < naviTabCount; i++) {
			RelativeLayout v = (RelativeLayout) navigationBarLayout
					.getChildAt(i);
			if (i == selectedIndex) {
				v.getChildAt(0).setSelected(true);
			} else {
				v.getChildAt(0).setSelected(false);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// onPressback is consulted for every key, not only back, and returning true consumes the
		// key before the exit handling runs.
		if (null != storeFragment) {
			if (((StoreFragment) storeFragment).onPressback())
				return true;
		}

		boolean result;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Presses 1500 ms apart finish the activity; presses 2500 ms apart only show the toast
			// again and reset mExitTime.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				ToastUtils.show(getApplication(), "再按一次退出程序");
				mExitTime = System.currentTimeMillis();
				result = true;
			} else {
				finish();
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
