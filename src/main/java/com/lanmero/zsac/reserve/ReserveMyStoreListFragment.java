/*
 * Shows the user's followed service providers as a list and opens a tapped provider's detail
 * screen. onViewCreated reads service, car and remark from the host activity's intent and binds
 * mStoreList to the adapter. onResume then calls init, which reads the current coordinates from
 * AppLoader and sends one getMyFollows request. The callback refills mStoreList and picks one of
 * four exclusive states: loading, list, empty text or reload layout, each set by a show method
 * that hides the other three.
 */
package com.lanmero.zsac.reserve;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.widget.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的服务商 列表
 * 
 */
public class ReserveMyStoreListFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Shared with mAdapter and changed in place, so the adapter keeps the same reference;
	 * notifyDataSetChanged must follow each change.
	 */
	private List<Stores> mStoreList = new ArrayList<Stores>();
	private StoreListAdapter mAdapter;

	@ViewInject(R.id.store_list)
	private ListView mListView;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.address)
	private TextView mAddress;

	/**
	 * Set from the host activity's intent in onViewCreated and passed on unchanged in the request
	 * and in the detail intent.
	 */
	private int mService;
	private String mRemark;
	private Car mCar;
	private double mLatitude;
	private double mLongitude;

	private final String mPageName = "ReserveMyStoreListFragment";
	/**
	 * Only the value 2 changes the request: it becomes the last URL argument, and any other value
	 * sends 0. Call setType before the load that should use it.
	 */
	private int mType = 1;
	/**
	 * Keeps init from running before the injected views and adapter exist; onViewCreated and
	 * onResume set it.
	 */
	private boolean isInit = false;

	public void setType(int type){
		this.mType = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_store_list,
				container, false);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Intent intent = getActivity().getIntent();
		mService = intent.getIntExtra("key_service", 0);
		mCar = (Car) intent.getSerializableExtra("key_car");
		mRemark = intent.getStringExtra("key_remark");

		mAdapter = new StoreListAdapter(getActivity(), mStoreList);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		isInit = true;
	}

	/**
	 * 加载我的常去服务商
	 * 
	 * @param uid
	 *            用户ID
	 * @param brandId
	 *            车辆品牌ID
	 * @param lat
	 *            纬度
	 * @param lon
	 *            经度
	 */
	private void loadMyStoreList(int uid, String brandId, int service,
			double lat, double lon) {

		// When the stored user id is 0 the request is skipped and the empty text shown, even if a
		// car supplies a uid.
		int user_id = PreferenceUtils.getInt("key_user_id");
		if (user_id != 0) {
			HttpUtils http = new HttpUtils();
			String url = UrlUtils.getUrl("getMyFollows", uid,
					brandId, service, lat, lon, 0);
			if(mType == 2){
				url = UrlUtils.getUrl("getMyFollows", uid,
						brandId, service, lat, lon, mType);
			}
				
			http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

				@Override
				public void onStart() {
				}

				@Override
				public void onCancelled() {
					showLoadFailLayout();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					System.out
							.println("getMyFollows really data:" + responseInfo.result);
					if (Parser.isSuccess(responseInfo)) {
						List<Stores> stores = Parser.toListEntity(responseInfo,
								Stores.class);
						// Cleared before the size check, so a successful response with no stores
						// also removes the rows shown before.
						mStoreList.clear();
						if (stores != null && stores.size() > 0) {
							showListView();
							mStoreList.addAll(stores);
							setupListView();
						} else {
							showEmpty();
						}
					} else {
						// A response that Parser does not accept is handled like a network failure
						// and offers the reload button.
						showLoadFailLayout();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					showLoadFailLayout();
					Log.e("getMyFollows", msg, error);
				}
			});
		} else {
			showEmpty();
		}
	}

	private void setupListView() {
		mAdapter.notifyDataSetChanged();
	}

	private void showLoading() {
		mListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	private void showListView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	private void showEmpty() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
	}

	private void showLoadFailLayout() {
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	@OnClick(R.id.btn_reload)
	public void reload(View v) {
		refresh();
	}
	
	/**
	 * Uses the selected car's uid and brand when the intent carried a car, otherwise the stored
	 * user id with an empty brand, then reads fresh coordinates from AppLoader for each request.
	 */
	public void refresh(){
		String brandId = "";
		int uid = 0;
		if (mCar == null) {
			uid = PreferenceUtils.getInt("key_user_id");
		} else {
			// 选择车后执行
			uid = mCar.getUid();
			brandId = mCar.getBrandId();
		}
		showLoading();
		AppLoader app = AppLoader.getInstance();
		mLatitude = app.getLatitude();
		mLongitude = app.getLongitude();
		// 加载常去服务商
		loadMyStoreList(uid, brandId, mService, mLatitude, mLongitude);
	}

	public void init() {
		// 加载常去服务商
		if (!isInit) {
			return;
		}

		// 上次定位成功
		if (mLatitude != 0 && mLongitude != 0) {
			refresh();
		} else {
			showLoading();
			String brandId = "";
			int uid = 0;
			if (mCar == null) {
				uid = PreferenceUtils.getInt("key_user_id");
			} else {
				// 选择车辆执行
				uid = mCar.getUid();
				brandId = mCar.getBrandId();
			}
			AppLoader app = AppLoader.getInstance();
			mLatitude = app.getLatitude();
			mLongitude = app.getLongitude();
			// 加载常去服务商
			loadMyStoreList(uid, brandId, mService, mLatitude, mLongitude);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName); // 统计页面
		// Set again before init, so every resume after the view exists reloads the list.
		isInit = true;
		init();
	}

	@OnClick(R.id.add_focus_store)
	public void addFocusStore(View v) {
		// The cast only succeeds inside SelectStoreActivity; any other host throws
		// ClassCastException. It switches that host to its first tab and page.
		SelectStoreActivity activity = (SelectStoreActivity) getActivity();
		activity.setSelectTab(0);
		activity.mPager.setCurrentItem(0, true);
	}

	/**
	 * Forwards the car, service and remark read from the activity intent so the detail screen
	 * continues with the same choices.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(position-1 < mStoreList.size()){
			Intent intent = new Intent(getActivity(), ReserveStoreDetailActivity.class);
			intent.putExtra("key_store", mStoreList.get(position));
			intent.putExtra("key_car", mCar);
			intent.putExtra("key_service", mService);
			intent.putExtra("key_remark", mRemark);
			startActivity(intent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName); // 统计页面
	}
}
