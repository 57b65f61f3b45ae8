/*
 * Shows paged user comments for the store and product ids taken from the intent, in a
 * pull-to-refresh list. onCreate, the reload button, pull-to-refresh and load-more all call
 * loadCommentsList. Its callbacks fill the shared mList that the adapter reads, then call
 * setupListView. The screen switches between a loading view, the list with its empty view, and a
 * failure layout. Only page-1 results move between these; later pages append rows or report errors
 * without leaving the list.
 */
package com.lanmero.zsac.store;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.Comments;
import com.lanmero.zsac.http.resp.CommentsList;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.LoadingView;
import com.lanmero.zsac.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentsListActivity extends BaseActivity implements XListView.IXListViewListener{
	
	@ViewInject(R.id.comments_list)
	private XListView mListView;
	private CommentsListAdapter mAdapter;
	/**
	 * Set only from a successful reply; decides whether pull-to-load-more stays enabled.
	 */
	private boolean mHasMore = false;
	private boolean isLoading = false;
	/**
	 * Counts the requests sent; a reply to one that a newer request has replaced is dropped.
	 */
	private int mLoadCount = 0;
	/**
	 * Advanced only on a successful reply, so a failed load-more asks for the same next page
	 * again.
	 */
	private int mCurrentPage = 1;
	/**
	 * Shared by reference with the adapter; it is cleared and appended in place, never replaced.
	 */
	private List<CommentsList> mList = new ArrayList<CommentsList>();
	
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	
	private int mStoreId;
	private int mProductId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments_list);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.user_evaluation);
		
		Intent data = this.getIntent();
		// Both ids default to 0 when the intent lacks them, and they are reused for every later
		// page.
		mStoreId = data.getIntExtra("key_store_id", 0);
		mProductId = data.getIntExtra("key_product_id", 0);
		
		// A fifth of the screen width, e.g. 216 on a 1080-pixel screen, which the adapter hands to
		// each row's images adapter.
		int displayWidth = this.getWindowManager().getDefaultDisplay().getWidth()/5;
		mAdapter = new CommentsListAdapter(mList,this,displayWidth);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		showLoading();
		loadCommentsList(mStoreId,mProductId,1, Constants.PAGE_SIZE);
		
	}
	
	
	/**
	 * Page 1 replaces the list and toggles the full-screen loading and failure layouts; later
	 * pages append and report errors with a toast or a dialog. While a request is in flight a
	 * load-more is ignored, but page 1 is sent and replaces it.
	 */
	private void loadCommentsList(int store_id, int product_id, final int page,
			int limit) {

		if (!isLoading || page == 1) {
			// Captures this request's number so each callback can tell whether a newer request has
			// started since.
			final int load = ++mLoadCount;

			HttpUtils http = new HttpUtils();
			String url = UrlUtils.getUrl("getComments", store_id, product_id,page,limit);

			// Set before send and cleared in every terminal callback of the latest request; if it
			// were missed the list would stop loading for good.
			isLoading = true;
			
			http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
						}

						@Override
						public void onCancelled() {
							if (load != mLoadCount) {
								return;
							}
							// A cancelled page-1 load leaves nothing to show, so the failure
							// layout appears.
							if (page == 1) {
								showLoadFailLayout();
							}
							mListView.stopRefresh();
							mListView.stopLoadMore();
							isLoading = false;
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (load != mLoadCount) {
								return;
							}
							System.out.println("getComments really data:"+responseInfo.result);
							if (Parser.isSuccess(responseInfo)) {
								if (page == 1) {
									showListView();
								}
								Comments commentsList = Parser.toDataEntity(responseInfo,
										Comments.class);
								
								// Records the page before rows are added, so onLoadMore asks for
								// the page after it.
								mCurrentPage = page;
								if (page == 1) {
									mList.clear();
								}
								
								if(commentsList!=null&&commentsList.getList().size()>0){
									mList.addAll(commentsList.getList());
								}
								
								// More rows remain while those held are fewer than the server's
								// total, e.g. 10 of 25; a missing body ends paging.
								if (commentsList != null && mList.size() < commentsList.getTotal_num()) {
									mHasMore = true;
								} else {
									mHasMore = false;
								}
								setupListView();
							} else {
								if (page == 1) {
									showLoadFailLayout();
								} else {
									// Later pages keep the rows already shown and show the
									// server's message as a toast instead.
									RespEntity<String> resp = Parser
											.toRespEntity(responseInfo,
													String.class);
									ToastUtils.show(CommentsListActivity.this, resp.getMsg());
								}
								mListView.stopRefresh();
								mListView.stopLoadMore();
							}
							// Cleared after both success and error replies; a stale reply returns
							// above and leaves the flag to the newer request.
							isLoading = false;
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (load != mLoadCount) {
								return;
							}
							if (page == 1) {
								showLoadFailLayout();
							} else {
								// A failed load-more keeps the list and shows a dialog rather than
								// the full-screen failure layout.
								showNetworkErrorDialog();
							}
							mListView.stopRefresh();
							mListView.stopLoadMore();
							isLoading = false;

							Log.e("getComments", msg, error);
						}

					});
		}
	}

	@SuppressLint("SimpleDateFormat")
	protected void setupListView() {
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

		// Once set as the list's empty view, its visibility follows the adapter, and it shows
		// while there are no rows.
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
		onRefresh();
	}

	@Override
	public void onRefresh() {
		showLoading();
		loadCommentsList(mStoreId,mProductId,1, Constants.PAGE_SIZE);
		
	}

	@Override
	public void onLoadMore() {
		// Requests the page after the last successful one, e.g. page 3 after page 2; it is ignored
		// while a request is in flight.
		loadCommentsList(mStoreId,mProductId,mCurrentPage + 1, Constants.PAGE_SIZE);
		
	}
	
	
}
