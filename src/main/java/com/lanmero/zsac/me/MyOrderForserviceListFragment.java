/*
 * Lists the current user's orders for status filter 1 in a pull-to-refresh list, 20 per page.
 * loadListData fetches one page, replaces the rows on page 1 or appends them on later pages,
 * pushes the tab counters to the host MyOrderListActivity and decides whether load-more stays
 * enabled. View setup, refresh and resume all request page 1, load-more requests the page after
 * mCurrentPage, and isLoading keeps at most one request in flight. Tapping a row opens
 * MyOrderDetailActivity for that order.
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

public class MyOrderForserviceListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
	private List<MyOrderInfo> mData;
	private MyOrderListAdapter mAdapter;
	private User mUser;

	/**
	 * mHasMore controls pull-to-load. isLoading is set before a request and cleared in every
	 * callback. mCurrentPage is the last page that loaded successfully.
	 */
	private boolean mHasMore = false;
	private boolean isLoading = false;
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
		// The adapter and mData must exist before the first load adds rows.
		initListView();
		loadListData(1);
	}

	private void initListView() {
		mData = new ArrayList<MyOrderInfo>();
		// The adapter holds mData itself, so a clear or addAll followed by notifyDataSetChanged is
		// enough to update the list.
		mAdapter = new MyOrderListAdapter(getActivity(), R.layout.item_my_order, mData);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
	}

	private void loadListData(final int page) {
		// A call made while a request is pending is dropped, not queued. For example, onResume
		// right after onViewCreated sends no second page-1 request if the first is still pending.
		if (!isLoading) {
			isLoading = true;
			int status = 1;
			String url = UrlUtils.getUrl("getOrders", page, 20,mUser.getUid(),status);
			System.out.println(url);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

				@Override
				public void onStart() {
					if (page == 1) {
						showLoading();
					}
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
						// The page number only advances on success, so a failed load-more asks for
						// the same page next time.
						mCurrentPage = page;
						if (page == 1) {
							mData.clear();
						}
						mData.addAll(orderList.getList());
						
						// getActivity can be null once the fragment is detached. The cast requires
						// the host to be MyOrderListActivity.
						MyOrderListActivity activity = (MyOrderListActivity)getActivity();
						if (activity != null) {
							List<StatusNum> status_num = orderList.getStatus_num();
							int allNum = 0;
							int forserviceNum = 0;
							int toevaluateNum = 0;
							// Status entries 0, 1 and 2 fill the all, for-service and to-evaluate
							// counters. A status missing from the list leaves its counter at 0,
							// and setNum then hides that badge.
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
							activity.setNum(allNum, forserviceNum,toevaluateNum);
						}
						// Example with a total of 45: after pages 1 and 2 there are 40 rows, so
						// more can be loaded. Page 3 brings the count to 45 and turns load-more
						// off.
						if (mData.size() < orderList.getTotal_num()) {
							 mHasMore = true;
						} else {
							mHasMore = false;
						}
						fillListView();
					} else {
						if (page == 1) {
							showLoadFailLayout();
						}
						// The error body is parsed a second time just to get its message for the
						// toast.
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
					if (page == 1) {
						showLoadFailLayout();
					} else {
						showNetworkErrorDialog();
					}
					mListView.stopRefresh();
					mListView.stopLoadMore();
					isLoading = false;
					Log.e("getOrders", msg, error);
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
		// The refresh label shows device local time at the moment the list is filled.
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
	public void onResume() {
		super.onResume();
		loadListData(1);
	}
	
	@Override
	public void onLoadMore() {
		loadListData(mCurrentPage + 1);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// List positions run one ahead of mData, so position 1 reads mData.get(0).
		MyOrderInfo orderInfo = mData.get(position - 1);
		Intent intent = new Intent(getActivity(),MyOrderDetailActivity.class);
		intent.putExtra("key_order_id", orderInfo.getId());
		startActivityForResult(intent, 1);
	}


}
