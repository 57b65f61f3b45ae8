/*
 * Lists all of the user's orders (status 0) in a pull-to-refresh list, loaded page by page, 20 to
 * a page. loadListData(page) is guarded by isLoading: page 1 replaces the rows and switches
 * whole-screen states, while later pages append. Each successful response also tallies per-status
 * order counts and passes them to the host MyOrderListActivity. Loads start when the view is
 * created, on every resume, on refresh and on load-more; tapping a row opens that order's details.
 */
package com.lanmero.zsac.me;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseListFragment;
import com.lanmero.zsac.R;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.MyOrderInfo;
import com.lanmero.zsac.http.resp.MyOrderList;
import com.lanmero.zsac.http.resp.StatusNum;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.me.adapter.MyOrderListAdapter;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 所有的订单列表：即我的订单界面中，全部按钮选中时的显示内容
 * 
 */
public class MyOrderAllListFragment extends BaseListFragment implements
		AdapterView.OnItemClickListener {

	private List<MyOrderInfo> mData;

	private MyOrderListAdapter mAdapter;

	private boolean mHasMore = false;
	private boolean isLoading = false;
	/**
	 * The last page loaded successfully; it changes only in onSuccess, so a failed load-more asks
	 * for the same page again.
	 */
	private int mCurrentPage = 1;

	private User mUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUser = AppLoader.getInstance().getCurrentUser();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mEmptyView.setText(R.string.no_order_list);
		initListView();
		loadListData(1);
	}

	private void initListView() {
		mData = new ArrayList<MyOrderInfo>();
		mAdapter = new MyOrderListAdapter(getActivity(), R.layout.item_my_order,
				mData);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
	}

	private void loadListData(final int page) {
		if (!isLoading) {
			isLoading = true;
			int status = 0; //全部
			// Logs the same URL that is sent on the next line.
			System.out.println(UrlUtils.getUrl("getOrders", page,
					20, mUser.getUid(), status));
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getOrders", page,
					20, mUser.getUid(), status),
					ParamUtils.getBaseRequestParams(),
					new RequestCallBack<String>() {
						@Override
						public void onStart() {
							if (page == 1) {
								showLoading();
							}
						}

						@Override
						public void onCancelled() {
							if (page == 1) {
								showLoadFailLayout();
							}
							mListView.stopRefresh();
							mListView.stopLoadMore();
							isLoading = false;
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (Parser.isSuccess(responseInfo)) {
								System.out.println(responseInfo.result);
								if (page == 1) {
									showListView();
								}
								MyOrderList orderList = Parser.toDataEntity(
										responseInfo, MyOrderList.class);
								// Set on success, before the rows are appended, so onLoadMore asks
								// for the page after this one.
								mCurrentPage = page;
								if (page == 1) {
									mData.clear();
								}
								mData.addAll(orderList.getList());
								// The host activity may be null if the fragment has been detached,
								// in which case the counts are skipped.
								MyOrderListActivity activity = ((MyOrderListActivity) getActivity());
								if (activity != null) {
									List<StatusNum> status_num = orderList.getStatus_num();
									int allNum = 0;
									int forserviceNum = 0;
									int toevaluateNum = 0;
									// A status missing from status_num leaves its count at 0; if a
									// status appears twice, the later entry wins.
									for (int i = 0; i < status_num.size(); i++) {
										StatusNum statusNum = status_num.get(i);
										if (statusNum.getStatus() == 0) {
											allNum = statusNum.getNum();
										}
										if (statusNum.getStatus() == 1) {
											forserviceNum = statusNum.getNum();
										}
										if (statusNum.getStatus() == 2) {
											toevaluateNum = statusNum.getNum();
										}
									}
									activity.setNum(allNum, forserviceNum, toevaluateNum);
								}
								// Example: total_num 45 gives true after 20 and after 40 rows, and
								// false at 45.
								if (mData.size() < orderList.getTotal_num()) {
									mHasMore = true;
								} else {
									mHasMore = false;
								}
								fillListView();
							} else {
								// A later-page error keeps the loaded rows and only shows a toast.
								if (page == 1) {
									showLoadFailLayout();
								}
								RespEntity<String> resp = Parser
										.toRespEntity(responseInfo,
												String.class);
								ToastUtils.show(getActivity(), resp.getMsg());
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
								showNetworkErrorDialog();
							}
							Log.e("getOrders", msg, error);
							mListView.stopRefresh();
							mListView.stopLoadMore();
							isLoading = false;
						}
					});
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void fillListView() {
		mAdapter.notifyDataSetChanged();
		if (mHasMore) {
			mListView.setPullLoadEnable(true);
		} else {
			mListView.setPullLoadEnable(false);
		}
		mListView.setRefreshTime(new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss").format(new Date()));
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		loadListData(1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads page 1 on every resume, including a return from the detail screen. On first
		// display it is dropped if the request from onViewCreated is still pending.
		loadListData(1);
	}
	
	@Override
	public void onLoadMore() {
		loadListData(mCurrentPage + 1);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Row positions are one ahead of mData indexes, so position 1 is mData.get(0).
		MyOrderInfo orderInfo = mData.get(position - 1);
	    Intent intent = new Intent(getActivity(), MyOrderDetailActivity.class);
	    intent.putExtra("key_order_id", orderInfo.getId());
	    startActivityForResult(intent, 1);
	}

}
