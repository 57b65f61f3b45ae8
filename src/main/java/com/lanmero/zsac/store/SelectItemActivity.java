/*
 * Lets the user pick one service from a grid and passes the choice on to the next booking screen.
 * onCreate reads the car, the reserve flag and the store from the intent. It then fills the shared
 * mList either from a fixed set of five services (reserve flow) or from a GET request for the
 * store's services. A grid tap stores the selection as a bit value in mService, along with its
 * mode, and enables the confirm button. The confirm click then starts SelectStoreActivity in the
 * reserve flow, or ReserveActivity otherwise, carrying the choice forward.
 */
package com.lanmero.zsac.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.resp.Services;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.reserve.ReserveActivity;
import com.lanmero.zsac.reserve.SelectStoreActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.widget.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择服务项目
 */
public class SelectItemActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	
	/**
	 * Selected service as a bit value built in onItemClick; -1 means nothing is chosen yet, and
	 * then the confirm click shows a prompt instead of navigating.
	 */
	private int mService = -1;
	private Car mCar;
	/**
	 * True when the intent asks for the reserve flow; it decides both where the services come from
	 * and which screen the confirm button opens.
	 */
	private boolean isReserve;
	/**
	 * Store id from the intent, 0 when absent; it is used in the services request and forwarded to
	 * ReserveActivity.
	 */
	private int mStoreId;
	private String mStoreName;  
	
	@ViewInject(R.id.item_list)
	private GridView mItemList;
	private SelectItemAdapter mAdapter;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	@ViewInject(R.id.certain)
	private Button mCertain;
	
	/**
	 * Backing list shared with mAdapter; both loaders write into this same instance, so the
	 * adapter keeps seeing it.
	 */
	private List<Services> mList;
	
	/**
	 * Mode of the tapped service, forwarded to ReserveActivity only.
	 */
	private int mServiceMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_item);
		ViewUtils.inject(this);
		super.showBackButton();
		super.setTitleText(getString(R.string.select_item));
		mCar = (Car) getIntent().getSerializableExtra("key_car");
		isReserve = getIntent().getBooleanExtra("key_reserve", false);
		mStoreId = getIntent().getIntExtra("key_store_id",0);
		mStoreName = getIntent().getStringExtra("key_store_name");
		// The list and adapter are set up before either loading branch runs, because both branches
		// write into mList and notify mAdapter.
		mList = new ArrayList<Services>();
		mAdapter = new SelectItemAdapter(this, mList);
		mItemList.setAdapter(mAdapter);
		mItemList.setOnItemClickListener(this);
		
		// Outside the reserve flow the services come from the server for the given store; in the
		// reserve flow no store is chosen yet, so a fixed local list is shown.
		if(!isReserve){
			loadServices(mStoreId);
		}else{
			initServices(mList);
		}
		
	}

	/**
	 * Appends five fixed services with ids 1 to 5 to the given list; it is called with mList
	 * itself, so the adapter refresh below shows them.
	 */
	private void initServices(List<Services> list) {
		Services services1 = new Services();
		services1.setService_id(1);
		services1.setService_name("小保养");
		Services services2 = new Services();
		services2.setService_id(2);
		services2.setService_name("大保养");
		Services services3 = new Services();
		services3.setService_id(3);
		services3.setService_name("洗车");
		Services services4 = new Services();
		services4.setService_id(4);
		services4.setService_name("美容");
		Services services5 = new Services();
		services5.setService_id(5);
		services5.setService_name("维修");
		list.add(services1);
		list.add(services2);
		list.add(services3);
		list.add(services4);
		list.add(services5);
		mAdapter.setList(mList);
		mAdapter.notifyDataSetChanged();
		
	}

	private void loadServices(int storeId){
		HttpUtils http = new HttpUtils();
		String getServices = UrlUtils.getUrl("getServices", storeId);
		// The callbacks drive the view state: onStart shows the spinner, onSuccess swaps in the
		// grid before parsing, and onFailure only shows the network error dialog without changing
		// visibility.
		http.send(HttpRequest.HttpMethod.GET, getServices,
				ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						showLoading();
					};

					@Override
					public void onCancelled() {
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println("getServices really data:"
								+ responseInfo.result);
						showGridView();
						// A reply not flagged as success still leaves the grid visible, so the
						// empty view shows the no-item text.
						if (Parser.isSuccess(responseInfo)) {
							List<Services> list = Parser.toListEntity(
									responseInfo, Services.class);
							init(list);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showNetworkErrorDialog();
					}
				});
		
	}
	
	/**
	 * 显示加载
	 */
	private void showLoading() {
		mItemList.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}
	
	/**
	 * 显示已加载的gridView
	 */
	private void showGridView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mItemList.setVisibility(View.VISIBLE);
		// Registering the empty view lets the grid show the no-item text by itself whenever the
		// adapter has no rows.
		mEmptyView.setText(R.string.no_reserve_item);
		mItemList.setEmptyView(mEmptyView);
	}
	

	/**
	 * Replaces the contents of mList in place rather than swapping the reference, so the adapter
	 * and later taps use the same list.
	 */
	private void init(List<Services> list) {
		if (mList == null) {
			mList = new ArrayList<Services>();
		}
		mList.clear();
		mList.addAll(list);
		mAdapter.setList(mList);
		mAdapter.notifyDataSetChanged();		
	}

	@OnClick(R.id.certain)
	public void certain(View v) {
		jumpToInputUserInfoActivity(mService);
	}

	/**
	 * Both branches refuse to move on while service is -1. The reserve branch sends only the
	 * service and car on to store selection. The other branch already knows the store and forwards
	 * service, mode, car, flag, store id and name to ReserveActivity.
	 */
	private void jumpToInputUserInfoActivity(int service) {
		if(isReserve){
			if (service == -1) {
				Toast.makeText(this, R.string.select_item_prompt,
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(this, SelectStoreActivity.class);
				intent.putExtra("key_service", service);
				intent.putExtra("key_car", mCar);
				startActivity(intent);
			}
		}else{
			if(service == -1){
				Toast.makeText(this, R.string.select_item_prompt,
						Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(this,ReserveActivity.class);
				intent.putExtra("key_service", service);
				intent.putExtra("key_service_mode", mServiceMode);
				intent.putExtra("key_car", mCar);
				intent.putExtra("key_reserve", isReserve);
				intent.putExtra("key_store_id", mStoreId);
				intent.putExtra("key_store_name", mStoreName);
				startActivity(intent);
			}
				
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mList != null && mList.size() > 0) {
			// Shift binds looser than minus, so this is 2 << (id - 1): id 1 gives 2, id 3 gives 8,
			// id 5 gives 32.
			mService = 2 << mList.get(position).getService_id() - 1;
			mServiceMode = mList.get(position).getService_mode();
			mCertain.setEnabled(true);
		}
		// The adapter's selected position is updated even when the list check above fails, and the
		// redraw marks the tapped cell.
		mAdapter.setSelectedPosition(position);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Page name reported to Umeng analytics in onResume and onPause so the start and end calls
	 * pair up.
	 */
	private  final String mPageName = "SelectItemActivity";  

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

}
