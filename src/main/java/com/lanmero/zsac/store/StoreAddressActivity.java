/*
 * Shows a store name above a Baidu map centred on coordinates held by the AppLoader instance, with
 * a marker at that point. onCreate injects views, moves and zooms the map, and adds the marker. It
 * then hides the map's zoom controls and removes one more child view from the map. The lifecycle
 * methods forward pause, resume and destroy to the MapView, and onDestroy also recycles the marker
 * bitmap.
 */
package com.lanmero.zsac.store;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 门店地址页
 */
public class StoreAddressActivity extends BaseActivity {

	private MapView mMapView;
	@ViewInject(R.id.address)
	private TextView mAddress;
	
	private BaiduMap mBaiduMap;
	
	/**
	 * Created once per activity instance from a drawable; initOverlay uses it for the marker and
	 * onDestroy recycles it.
	 */
	private BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_address);
		ViewUtils.inject(this);
		String address = getIntent().getStringExtra("key_store_name");
		AppLoader app = AppLoader.getInstance();
		// Coordinates come from the app-wide AppLoader, not from the intent, and are cast to float
		// before the LatLng is built.
		float latitude = (float) app.getLatitude();
		float  longitude = (float)app.getLongitude();
		mAddress.setText(address);
		mMapView = findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap(); 
		MapStatusUpdate update = MapStatusUpdateFactory
				.newLatLng(new LatLng(latitude, longitude));
		mBaiduMap.animateMapStatus(update);
		mBaiduMap.setMyLocationEnabled(true);
        // Zoom level 14 is applied as a separate status update after the animated move to the
        // centre.
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(14.0f);  
        mBaiduMap.setMapStatus(u);
        initOverlay(latitude,longitude);
		// Scans the map's children for the ZoomControls view so it can be hidden below.
		int count = mMapView.getChildCount();
		View zoom = null;
		for (int i = 0; i < count; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				break;
			}
		}
		// 隐藏地图缩放控件
		zoom.setVisibility(View.GONE);
		
		mMapView.removeViewAt(1);
	}

	@OnClick(R.id.back)
	public void back(View v) {
		finish();
	}
	
	
	/**
	 * Adds one non-draggable marker at the given point with z-index 7, so it draws above overlays
	 * that have a lower z-index.
	 */
	public void initOverlay(float latitude , float longitude) {
		LatLng ll = new LatLng(latitude, longitude);
		OverlayOptions options = new MarkerOptions()
				.position(ll)
				.icon(markerIcon)
				.zIndex(7)
				.draggable(false);
		mBaiduMap.addOverlay(options);
	}
	
	
	private  final String mPageName = "StoreAddressActivity";  
	
	@Override  
	protected void onPause() {  
	    MobclickAgent.onPageEnd(mPageName);  
	    MobclickAgent.onPause(this);  
	    mMapView .onPause();
	    super.onPause();
	}  

	@Override  
	protected void onResume() {  
	    MobclickAgent.onPageStart(mPageName);  
	    MobclickAgent.onResume(this);  
		mMapView .onResume();
	    super.onResume();  
	}  
	
	@Override
	protected void onDestroy() {
		// Location display is switched off and the map view destroyed before super.onDestroy, and
		// the field is cleared afterwards.
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		markerIcon.recycle();
		super.onDestroy();
	}
	
}
