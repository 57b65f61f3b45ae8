/*
 * Shows a paged list of the current user's orders, requested from the "getOrders" endpoint with
 * status 2 and 20 orders per page, and pushes the per-status order counts up to the hosting
 * MyOrderListActivity. Every request goes through loadListData. Page 1, asked for by
 * onViewCreated, onResume and pull-to-refresh, replaces the list. Load-more asks for mCurrentPage
 * + 1 and appends to it. The isLoading flag drops any call made while a request is still in
 * flight, and mHasMore decides whether load-more is offered. Tapping a row opens the detail screen
 * for that order.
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
 * 类描述：待评价列表
 *
 */
public class MyOrderToevaluateListFragment extends BaseListFragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Read once in onCreate; its uid goes into every request URL.
	 */
	private User mUser;
	private MyOrderListAdapter mAdapter;
	private List<MyOrderInfo> mData;
	/**
	 * True while fewer orders are held than the server's total_num; fillListView uses it to switch
	 * pull-to-load on or off.
	 */
	private boolean mHasMore = false;
	/**
	 * Set when a request is sent and cleared by onCancelled, onSuccess and onFailure. When the
	 * screen first appears, onViewCreated and onResume both ask for page 1, and the second call
	 * returns at once if the first is still running.
	 */
	private boolean isLoading = false;
	/**
	 * Last page that loaded successfully. It changes only on success, so a failed load-more
	 * retries the same number: after pages 1 and 2 load, a failed page 3 leaves this at 2, and the
	 * next load-more asks for 3 again.
	 */
	private int mCurrentPage = 1;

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

	/**
	 * The adapter is given mData itself, so later clear/addAll calls followed by
	 * notifyDataSetChanged show the new rows; mData must not be replaced by a new list.
	 */
	private void initListView() {
		mData = new ArrayList<MyOrderInfo>();
		mAdapter = new MyOrderListAdapter(getActivity(),
				R.layout.item_my_order, mData);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
	}

	private void loadListData(final int page) {
		if (isLoading) {
			return;
		}

		isLoading = true;
		// Status code 2 is the same value the status_num loop below counts as the to-evaluate
		// total.
		int status = 2;
		System.out.println(UrlUtils.getUrl("getOrders", page,
				20, mUser.getUid(), status));
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getOrders", page,
				20, mUser.getUid(), status),
				ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// Only the first page swaps the whole screen to the loading state; later
						// pages keep the rows already shown.
						if (page == 1) {
							showLoading();
						}
					}

					@Override
					public void onCancelled() {
						// Besides the fail layout for page 1, the refresh and load-more indicators
						// are stopped and the flag is cleared so the next request can go out.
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

							// Clearing only on page 1 makes a refresh replace the rows instead of
							// duplicating them, while later pages append.
							mCurrentPage = page;
							if (page == 1) {
								mData.clear();
							}
							mData.addAll(orderList.getList());

							// The host must be MyOrderListActivity, or this cast throws; the null
							// check covers a response that arrives after the fragment has left its
							// activity.
							MyOrderListActivity activity = (MyOrderListActivity) getActivity();
							if (activity != null) {
								int allNum = 0;
								int forserviceNum = 0;
								int toevaluateNum = 0;

								List<StatusNum> list = orderList
										.getStatus_num();

								// Status 0, 1 and 2 fill the all, for-service and to-evaluate
								// counters. A status that is absent leaves its counter at 0, and
								// if a status appears twice, the last entry wins.
								for (int i = 0; i < list.size(); ++i) {
									StatusNum statusNum = list.get(i);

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

								activity.setNum(allNum, forserviceNum,
										toevaluateNum);
							}

							// With total_num 45, pages 1 and 2 hold 40 orders, so more is offered;
							// after page 3 the list holds 45 and load-more is turned off.
							if (mData.size() < orderList.getTotal_num()) {
								mHasMore = true;
							} else {
								mHasMore = false;
							}

							fillListView();
						} else {
							// The server answered but reported failure: its message is shown, and
							// isLoading is still cleared after this branch.
							if (page == 1) {
								showLoadFailLayout();
							}

							RespEntity<String> resp = Parser.toRespEntity(
									responseInfo, String.class);

							ToastUtils.show(getActivity(), resp.getMsg());
							mListView.stopRefresh();
							mListView.stopLoadMore();
						}

						isLoading = false;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failure on the first page replaces the screen with the fail layout; on
						// later pages the loaded rows stay and a network error dialog appears
						// instead.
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

	/**
	 * Called after each successful load: it refreshes the adapter, turns load-more on or off from
	 * mHasMore, stamps the refresh time and stops both indicators.
	 */
	@SuppressLint("SimpleDateFormat")
	private void fillListView() {
		mAdapter.notifyDataSetChanged();
		if (mHasMore) {
			mListView.setPullLoadEnable(true);
		} else {
			mListView.setPullLoadEnable(false);
		}
		mListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date()));
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		loadListData(1);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		loadListData(1);
	}
	
	@Override
	public void onLoadMore() {
		loadListData(mCurrentPage + 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The click position is one ahead of the index in mData, so position 1 maps to the first
		// order.
		MyOrderInfo orderInfo = mData.get(position - 1);
		
		Intent intent = new Intent(getActivity(), MyOrderDetailActivity.class);
		intent.putExtra("key_order_id", orderInfo.getId());
		// When the user comes back from the detail screen, onResume reloads page 1, so changes
		// made there show up in the list.
		startActivityForResult(intent, 1);

	}
}
