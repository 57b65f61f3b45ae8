/*
 * Lists service providers near the current location page by page on an XListView with
 * pull-to-refresh and pull-to-load-more, and opens a tapped provider's detail screen. refresh,
 * init and onLoadMore read city and coordinates from AppLoader and call loadNearStoreList, which
 * sends a getNearStores request unless one is in flight. Page 1 replaces mStoreList and later
 * pages append to it; mCurrentPage and mHasMore, updated on success, set the next page number and
 * whether load-more stays enabled. A failed first page shows the reload layout; a failed later
 * page keeps the list and shows a toast or a dialog.
 */
package com.lanmero.zsac.reserve;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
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
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.City;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.NearStoreList;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomDialog;
import com.lanmero.zsac.widget.LoadingView;
import com.lanmero.zsac.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReserveNearStoreListFragment extends Fragment implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	/**
	 * Shared with mAdapter and changed in place; page 1 replaces its contents and each later page
	 * appends.
	 */
	private List<Stores> mStoreList = new ArrayList<Stores>();
	private StoreListAdapter mAdapter;

	@ViewInject(R.id.store_list)
	private XListView mListView;
	@ViewInject(R.id.menu_layout)
	private LinearLayout mMenuLayout;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.address)
	private TextView mAddress;

	private int mService;
	private String mRemark;
	private Car mCar;
	/**
	 * True while the loaded rows are fewer than the server's total_num; setupListView turns
	 * pull-to-load on or off from it.
	 */
	private boolean mHasMore = false;
	/**
	 * Set just before a request is sent and cleared in onCancelled, onSuccess and onFailure; while
	 * true, loadNearStoreList drops new calls instead of queueing them.
	 */
	private boolean isLoading = false;
	/**
	 * Last page that loaded successfully; onLoadMore asks for the page after it, so a failed page
	 * is asked for again on the next pull.
	 */
	private int mCurrentPage = 1;
	
	private double mLatitude;
	private double mLongitude;
	
	private final String mPageName = "ReserveNearStoreListFragment";
	/**
	 * Only the value 2 changes the request, as the ninth URL argument in place of 0; call setType
	 * before the load that should use it.
	 */
	private int mType = 1;
	private boolean isInit = false;

	public void setType(int type){
		this.mType = type;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_near_store_list,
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

		mMenuLayout.setVisibility(View.GONE);

		mAdapter = new StoreListAdapter(getActivity(), mStoreList);

		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);

		isInit = true;
		// On first display init runs here and again from onResume; if the first request is still
		// in flight, the isLoading guard drops the second.
		init();
	}

	/**
	 * 加载附近服务商
	 * 
	 * @param brandId
	 *            车辆品牌id
	 * @param catid
	 *            服务项目
	 * @param page
	 *            页码
	 * @param num
	 *            记录数
	 * @param city
	 *            城市
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 */
	private void loadNearStoreList(String brandId, int catid, final int page,
			int num, String city, double latitude, double longitude) {
		if (!isLoading) {
			HttpUtils http = new HttpUtils();
			String url = UrlUtils.getUrl("getNearStores", // 接口
					brandId, // 车辆品牌
					catid, // 服务项目
					page, // 页码
					num, // 记录数
					city, // 城市
					latitude, // 当前纬度
					longitude, // 当前经度
					0,
					"",
					0,
					0,
					1);
			if(mType == 2){
				url = UrlUtils.getUrl("getNearStores", // 接口
						brandId, // 车辆品牌
						catid, // 服务项目
						page, // 页码
						num, // 记录数
						city, // 城市
						latitude, // 当前纬度
						longitude, // 当前经度
						mType,
						"",
						0,
						0,
						1);
			}
			isLoading = true;
			http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

				@Override
				public void onStart() {
				}

				@Override
				public void onCancelled() {
					// Only a cancelled first page replaces the screen; a cancelled later page
					// leaves the list as it was.
					if (page == 1) {
						showLoadFailLayout();
					}
					isLoading = false;
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					System.out
							.println("getNearStores really data:" + responseInfo.result);
					if (Parser.isSuccess(responseInfo)) {
						// Every page shows the list: a refresh dropped while a later page loads
						// has hidden it behind the loading view.
						showListView();
						NearStoreList storeList = Parser.toDataEntity(
								responseInfo, NearStoreList.class);

						// Moves only on a successful response, even when the page came back with
						// no rows.
						mCurrentPage = page;
						if (page == 1) {
							mStoreList.clear();
						}
						if (storeList != null && storeList.getList().size() > 0) {
							mStoreList.addAll(storeList.getList());
						} 
						
						// Example: with total_num 25 and pages of 10 rows, after pages 1 and 2 the
						// list holds 20, below 25, so load-more stays on; page 3 brings it to 25
						// and turns it off. A null body also turns it off.
						if(storeList != null && mStoreList.size() < storeList.getTotal_num()){
							mHasMore = true;
						}else{
							mHasMore = false;
						}
						
						setupListView();
					} else {
						if (page == 1) {
							showLoadFailLayout();
						} else {
							// For a later page, the server's message is shown as a toast and the
							// current list stays visible. Once the user has left the screen there
							// is no activity to show it on. The rows are checked again, as
							// showListView shows the empty text.
							showListView();
							mAdapter.notifyDataSetChanged();
							RespEntity<String> resp = Parser.toRespEntity(
									responseInfo, String.class);
							if (getActivity() != null) {
								ToastUtils.show(getActivity(), resp.getMsg());
							}
						}
						// setupListView is not reached on this path, so the pull indicators are
						// stopped here.
						mListView.stopRefresh();
						mListView.stopLoadMore();
					}
					isLoading = false;
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (page == 1) {
						showLoadFailLayout();
					} else {
						// The dialog is used only for later pages; a first-page failure shows the
						// reload layout instead. Once the user has left the screen there is no
						// activity to build it on.
						showListView();
						mAdapter.notifyDataSetChanged();
						if (getActivity() != null) {
							showNetworkErrorDialog();
						}
					}
					mListView.stopRefresh();
					mListView.stopLoadMore();
					isLoading = false;
					Log.e("getMyFollows", msg, error);
				}
			});
		}
	}

	/**
	 * The positive button opens the system Wi-Fi settings and the negative one only closes the
	 * dialog; it needs an attached activity, which the caller checks.
	 */
	protected void showNetworkErrorDialog() {
		CustomDialog dialog = new CustomDialog.Builder(getActivity())
		.setTitle(R.string.network_error_title)
		.setMessage(R.string.network_error_msg)
		.setPositiveButton(R.string.setting_network, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
			}
		}).setNegativeButton(R.string.cancel, null)
		.create();
		dialog.show();
	}

	@SuppressLint("SimpleDateFormat")
	protected void setupListView() {

		mAdapter.notifyDataSetChanged();
		if (mHasMore) {
			// 显示加载更多
			mListView.setPullLoadEnable(true);
		} else {
			// 不显示加载更多
			mListView.setPullLoadEnable(false);
		}

		// 刷新时间显示 ： 显示系统当前时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(new Date());
		mListView.setRefreshTime(date);

		// 停止刷新
		mListView.stopRefresh();
		// 停止加载更多
		mListView.stopLoadMore();
	}

	private void showLoading() {
		mListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	/**
	 * Unlike the other show methods it hands the empty text to the list as its empty view and
	 * forces it visible; on the adapter's next change the list shows either the text or the rows.
	 */
	private void showListView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mEmptyView.setText(R.string.no_near_stores);
		mListView.setEmptyView(mEmptyView);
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
	
	@Override
	public void onRefresh() {
		refresh();
	}

	/**
	 * Asks for mCurrentPage + 1 with the city id from AppLoader, or an empty city when none is
	 * set.
	 */
	@Override
	public void onLoadMore() {
		// 附近服务商列表 , 加载更多
		AppLoader app = AppLoader.getInstance();
		City city = app.getCity();
		
		String cityStr = "";
		if(city != null){
			cityStr = city.getId() + "";
		}
		
		mLatitude = app.getLatitude();
		mLongitude = app.getLongitude();
		loadNearStoreList(mCar == null ? "" : mCar.getBrandId(), mService,
				mCurrentPage + 1, Constants.PAGE_SIZE, cityStr, mLatitude, mLongitude);
	}

	public void init() {
		
		if(!isInit){
			return;
		}
		
		// Both branches send a page-1 request with fresh AppLoader coordinates; the check only
		// chooses whether refresh does it. The coordinates stay 0 until the first load, so the
		// first call takes the else branch.
		if(mLatitude != 0 && mLongitude != 0){
			refresh();
		}else {
			showLoading();
			AppLoader app = AppLoader.getInstance();
			City city = app.getCity();
			
			String cityStr = "";
			if(city != null){
				cityStr = city.getId() + "";
			}
			
			mLatitude = app.getLatitude();
			mLongitude = app.getLongitude();
			loadNearStoreList(mCar == null ? "" : mCar.getBrandId(), mService, 1,
					Constants.PAGE_SIZE, cityStr, mLatitude, mLongitude);
		}
	}
	
	/**
	 * Used by pull-down, the reload button and init; it always asks for page 1, whose success
	 * clears rows loaded earlier.
	 */
	private void refresh(){
		// 附近服务商列表 ，下拉刷新
		showLoading();
		AppLoader app = AppLoader.getInstance();
		City city = app.getCity();
		
		String cityStr = "";
		if(city != null){
			cityStr = city.getId() + "";
		}
		
		mLatitude = app.getLatitude();
		mLongitude = app.getLongitude();
		loadNearStoreList(mCar == null ? "" : mCar.getBrandId(), mService, 1,
				Constants.PAGE_SIZE, cityStr, mLatitude, mLongitude);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions run one ahead of mStoreList indices, so position 1 opens the first store.
		if(position -1 < mStoreList.size()){
			Intent intent = new Intent(getActivity(), ReserveStoreDetailActivity.class);
			intent.putExtra("key_store", mStoreList.get(position - 1));
			intent.putExtra("key_car", mCar);
			intent.putExtra("key_service", mService);
			intent.putExtra("key_remark", mRemark);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName); // 统计页面
		
		// Each resume reloads page 1, so pages added by load-more are replaced once that response
		// arrives.
		isInit = true;
		init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName); // 统计页面
	}
}
