/*
 * Hosts one of two child fragments in R.id.frame_main_panel: a web page when a seller id is stored
 * and the store-site flag is set, otherwise a store list. onCreate creates both children but adds
 * only the chosen one on a fresh start. onViewCreated then adopts whichever child the manager
 * holds, so later calls reach the attached instance. Activity results go to whichever child is
 * visible, while unhiding and the back press go only to the list fragment.
 */
package com.lanmero.zsac.store;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.R;
import com.lanmero.zsac.location.SelectCityActivity;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;

public class StoreFragment extends Fragment{
	
	private FragmentManager mChildManager;
	/**
	 * Set only on a fresh start when a positive seller id is stored; it stays false after a
	 * restore.
	 */
	private boolean isStoreWiFi = false;
	private StoreListFragment mMainFragment;
	private StoreWebFragment mWebFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChildManager = getChildFragmentManager();
		mMainFragment = new StoreListFragment();
		mWebFragment = new StoreWebFragment();
		// After a rotation or a process restore the child manager brings back the child that was
		// shown (after this method returns); onViewCreated takes it over instead of a second add.
		if (savedInstanceState != null) {
			return;
		}
		// A stored seller id above 0 selects the store-WiFi path; the default 0 selects the plain
		// list.
		int sellerId = PreferenceUtils.getInt("key_seller_id", 0);
		if( sellerId > 0 ){
			isStoreWiFi = true;
		}
		System.out.println("sellerId: " + sellerId );
		if( isStoreWiFi ){
			boolean isStoreSiteOpen = PreferenceUtils.getBoolean("key_is_store_site_open",false);
			// The flag is written back with the value of the branch taken: with seller id 0 the
			// list is shown and the flag is reset to false, even if it was stored as true.
			if( isStoreSiteOpen ){
				mChildManager.beginTransaction().add(R.id.frame_main_panel, mWebFragment).commit();
				PreferenceUtils.put("key_is_store_site_open",true);
			}else{
				mChildManager.beginTransaction().add(R.id.frame_main_panel, mMainFragment).commit();
				PreferenceUtils.put("key_is_store_site_open",false);
			}
		}else{
			mChildManager.beginTransaction().add(R.id.frame_main_panel, mMainFragment).commit();
			PreferenceUtils.put("key_is_store_site_open",false);
		}
		
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_store, container, false);
		ViewUtils.inject(this, view);
		System.out.println("onCreateView");
		return view;
	}
	
	@OnClick(R.id.city)
	public void selectProvince(View v) {
		Intent intent = new Intent(getActivity(),SelectCityActivity.class);
		// The result comes back through onActivityResult below, which passes it on to the visible
		// child.
		startActivityForResult(intent, 261);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each child is checked for visibility, so only the one currently attached and shown
		// handles the result.
		if (mMainFragment != null && mMainFragment.isVisible()) {
			mMainFragment.onActivityResult(requestCode, resultCode, data);
		}
		
		if (mWebFragment != null && mWebFragment.isVisible()) {
			mWebFragment.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		System.out.println("onViewCreated");
		// On a restore the manager holds the recreated child. Without replacing the unattached
		// instance made in onCreate, isVisible would return false and results would not be
		// forwarded.
		Fragment restored = mChildManager.findFragmentById(R.id.frame_main_panel);
		if (restored instanceof StoreListFragment) {
			mMainFragment = (StoreListFragment) restored;
		} else if (restored instanceof StoreWebFragment) {
			mWebFragment = (StoreWebFragment) restored;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Only the return to visible is passed on, and only to the list fragment.
		if (!hidden) {
			if (mMainFragment != null && mMainFragment.isVisible()) {
				mMainFragment.onHiddenChanged(hidden);
			}	
		}
	}
    
	private String mPageName = "StoreFragment"; 
	
	@Override  
	public void onResume() {  
	    super.onResume();  
	    MobclickAgent.onPageStart(mPageName);
	}  
	
	@Override   
	public void onPause() {  
	    super.onPause();  
	    MobclickAgent.onPageEnd(mPageName); 
	}    


	/**
	 * Returns whatever the list fragment reports, or false when there is none; the web fragment is
	 * never asked.
	 */
	public boolean onPressback() {
		return mMainFragment != null ? mMainFragment.onPressback() : false;
		
	}
    
}
