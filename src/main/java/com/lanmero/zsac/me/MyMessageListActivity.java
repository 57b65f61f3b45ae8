/*
 * Shows the current user's messages in a pull-to-refresh list, fetched from the server twenty at a
 * time. loadMessageList takes a cursor: mid 0 asks for the first page and switches whole-screen
 * states (loading, list, failure), while a later mid appends rows and only stops the footer. The
 * isLoading flag is shared by refresh, load-more and reload, and drops any new fetch while one is
 * pending. Tapping a row marks an unread message as read first, then routes by open_type to a
 * detail screen, the browser, a store, a coupon or an order. Clearing sends the ids of the loaded
 * messages and then reloads from the first page.
 */
package com.lanmero.zsac.me;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.api.view.annotation.event.OnItemClick;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.MyMessageInfo;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.preferential.DealsDetailActivity;
import com.lanmero.zsac.store.CouponsDetailActivity;
import com.lanmero.zsac.store.StoreDetailActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomDialog;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.lanmero.zsac.widget.LoadingView;
import com.lanmero.zsac.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * 消息列表Activity
 * 
 */
@ContentView(R.layout.activity_my_message_list)
public class MyMessageListActivity extends BaseActivity implements XListView.IXListViewListener {

	@ViewInject(R.id.listView_message)
	private XListView mListView;

	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;

	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;

	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;

	@ViewInject(R.id.tv_title_right)
	private TextView mClearView;

	/**
	 * True only when the last page came back with exactly 20 rows; setupMessageListView turns
	 * pull-to-load on or off from it.
	 */
	private boolean mHasMore = false;
	/**
	 * Set before a fetch starts and cleared in onCancelled, onSuccess and onFailure, so refresh,
	 * reload and load-more calls made in between do nothing.
	 */
	private boolean isLoading = false;
	/** 最后一条消息的ID */
	private long mLastMid = 0L;

	/**
	 * The same list instance is handed to the adapter in initListView, so rows are changed in
	 * place and then announced with notifyDataSetChanged.
	 */
	private List<MyMessageInfo> mMsgList;
	private MessageListAdapter mAdapter;

	/**
	 * Shared by the mark-read and clear requests.
	 */
	private ProgressDialog mPrgDialog;
	private User mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setTitleText(R.string.message);
		showBackButton();
		mClearView.setVisibility(View.VISIBLE);
		mClearView.setText(R.string.clear);
		mPrgDialog = new CustomProgressDialog(this);
		// Read once; its uid goes into every request this screen sends.
		mUser = AppLoader.getInstance().getCurrentUser();
		initListView();
		loadMessageList(0L);
	}

	/**
	 * The 20 passed into the URL must match the size check in onSuccess, or mHasMore will be
	 * wrong.
	 */
	private void loadMessageList(final long mid) {
		if (!isLoading) {
			isLoading = true;
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getMyMessage",
					mUser.getUid(), mid, 20, 1), ParamUtils
					.getBaseRequestParams(), new RequestCallBack<String>() {
				@Override
				public void onStart() {
					// Only the first page hides the list behind the loading view; a load-more
					// keeps the current rows on screen.
					if (mid == 0) {
						showLoading();
					}
				}

				@Override
				public void onCancelled() {
					if (mid == 0) {
						showLoadFailLayout();
					}
					isLoading = false;
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					System.out.println(responseInfo.result);
					if (Parser.isSuccess(responseInfo)) {
						// Clearing only for mid 0 makes a refresh replace the rows, while later
						// pages append to them.
						if (mid == 0) {
							showListView();
							mMsgList.clear();
						}
						List<MyMessageInfo> msgList = Parser.toListEntity(
								responseInfo, MyMessageInfo.class);
						mMsgList.addAll(msgList);
						// The next page's cursor is the mid of the last loaded row; an empty list
						// resets it to 0, so a later onLoadMore would act as a first-page load.
						mLastMid = mMsgList.size() == 0 ? 0 : mMsgList.get(
								mMsgList.size() - 1).getMid();
						// Example: pages of 20, 20 and 5 rows give true, true, false. A final page
						// of exactly 20 leaves pull-to-load on, and the next fetch returns 0 rows
						// and turns it off.
						if (msgList.size() == 20) {
							mHasMore = true;
						} else {
							mHasMore = false;
						}
						setupMessageListView();
					} else {
						// Any non-success response, even on a later page, replaces the list with
						// the fail layout.
						RespEntity<String> resp = Parser.toRespEntity(
								responseInfo, String.class);
						ToastUtils.show(MyMessageListActivity.this, resp
								.getMsg());
						showLoadFailLayout();
					}
					isLoading = false;
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					Log.e("getMyMessage", msg, error);
					// A failed later page keeps the loaded rows and only stops the footer.
					if (mid == 0) {
						showLoadFailLayout();
					} else {
						showNetworkErrorDialog();
						mListView.stopLoadMore();
					}
					isLoading = false;
				}
			});
		}
	}

	/**
	 * Refreshes the adapter, sets pull-to-load from mHasMore, stamps the refresh time and ends
	 * both the refresh and load-more indicators.
	 */
	protected void setupMessageListView() {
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

		// With no rows the clear button is greyed out and disabled, so clearAllMessage is not
		// reached from it with an empty id list.
		if (mMsgList == null || mMsgList.size() == 0) {
			mClearView.setTextColor(getResources().getColor(R.color.light_gray));
			mClearView.setEnabled(false);
		} else {
			mClearView.setTextColor(Color.WHITE);
			mClearView.setEnabled(true);
		}
	}

	/**
	 * Must run before the first loadMessageList, because its callbacks use mMsgList and mAdapter.
	 */
	private void initListView() {
		mMsgList = new ArrayList<MyMessageInfo>();
		mAdapter = new MessageListAdapter(this, R.layout.item_my_message,
				mMsgList);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
	}

	/**
	 * This method and the two after it each show one of loading, list or failure and hide the
	 * others.
	 */
	protected void showLoading() {
		mListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	protected void showListView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		// Lets the list show mEmptyView by itself whenever the adapter has no rows.
		mListView.setEmptyView(mEmptyView);
	}

	protected void showLoadFailLayout() {
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRefresh() {
		// Restarts from mid 0; it is ignored if a fetch is still pending.
		loadMessageList(0);
	}

	@OnClick(R.id.btn_reload)
	public void reloadClick(View v) {
		onRefresh();
	}

	@Override
	public void onLoadMore() {
		// Continues after the last loaded row, using the cursor set in onSuccess.
		loadMessageList(mLastMid);
	}

	@OnItemClick(R.id.listView_message)
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Row positions are one ahead of mMsgList indexes, so position 1 is mMsgList.get(0).
		final MyMessageInfo msgInfo = mMsgList.get(position - 1);
		// 未读消息，调用标记为已读接口
		if (msgInfo.getStatus() == 0) {
			ParamUtils params = new ParamUtils();
			params.addBizParam("uid", mUser.getUid());
			// The read request uses getId, while paging uses getMid.
			params.addBizParam("mid", msgInfo.getId());
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("readMyMessage"), params
					.getRequestParams(), new RequestCallBack<String>() {
				@Override
				public void onStart() {
					mPrgDialog.show();
				}

				@Override
				public void onCancelled() {
					if (mPrgDialog.isShowing()) {
						mPrgDialog.dismiss();
					}
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (mPrgDialog.isShowing()) {
						mPrgDialog.dismiss();
					}
					RespEntity<String> resp = Parser.toRespEntity(responseInfo,
							String.class);
					// Only code 0 opens the message. Nothing here changes msgInfo's status, so the
					// row keeps sending the read request until the list is reloaded.
					if (resp.getCode() == 0) {
						// 调用成功，显示消息内容
						showMessageDetail(msgInfo);
					} else {
						ToastUtils.show(MyMessageListActivity.this, resp
								.getMsg());
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (mPrgDialog.isShowing()) {
						mPrgDialog.dismiss();
					}
					Log.e("readMyMessage", msg, error);
					showNetworkErrorDialog();
				}
			});
		} else {
			// 消息已读，直接显示消息内容
			showMessageDetail(msgInfo);
		}
	}

	/**
	 * open_type 1 to 5 each open a different target; any other value does nothing.
	 */
	protected void showMessageDetail(MyMessageInfo msgInfo) {
		switch (msgInfo.getOpen_type()) {
		case 1:
			// 查看消息详情
			Intent detailIntent = new Intent(this,
					MyMessageDetailActivity.class);
			detailIntent.putExtra("key_content", msgInfo.getContent());
			startActivity(detailIntent);
			break;
		case 2:
			// 打开网址
			String url = msgInfo.getUrl();
			// The trimmed URL must start with "http", which also admits https, but Uri.parse is
			// given the untrimmed string.
			if (!TextUtils.isEmpty(url) && url.trim().startsWith("http")) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				Uri contentUri = Uri.parse(url);
				browserIntent.setData(contentUri);
				startActivity(browserIntent);
			} else {
				ToastUtils.show(this, R.string.url_is_empty);
			}
			break;
		case 3:
			// 打开商家详情
			Intent storeIntent = new Intent(this, StoreDetailActivity.class);
			storeIntent.putExtra("key_store_id", msgInfo.getTarget_id());
			startActivity(storeIntent);
			break;
		case 4:
			// 打开优惠券详情
			if (msgInfo.getJson_content() != null && msgInfo.getJson_content().getIs_activity() == 1) {
				Intent couponIntent = new Intent(this, DealsDetailActivity.class);
				couponIntent.putExtra("key_coupon_id", msgInfo.getTarget_id());
				startActivity(couponIntent);
			} else {
				Intent couponIntent = new Intent(this, CouponsDetailActivity.class);
				couponIntent.putExtra("key_coupon_id", msgInfo.getTarget_id());
				startActivity(couponIntent);
			}
			break;
		case 5:
			// 打开订单详情
			Intent orderIntent = new Intent(this, MyOrderDetailActivity.class);
			orderIntent.putExtra("key_order_id", msgInfo.getTarget_id());
			startActivity(orderIntent);
			break;
		}
	}

	@OnClick(R.id.tv_title_right)
	public void clearAllClick(View v) {
		// The clear runs only from the positive button, after the dialog is dismissed.
		CustomDialog dialog = new CustomDialog.Builder(this)
				.setTitle(R.string.clear_message)
				.setMessage(R.string.confirm_clear_all_message)
				.setPositiveButton(R.string.certain,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int position) {
								dialog.dismiss();
								clearAllMessage();
							}
						}).setNegativeButton(R.string.cancel, null).create();
		dialog.show();
	}

	/**
	 * Only messages already loaded into mMsgList are listed, so rows on pages not yet fetched are
	 * not sent.
	 */
	protected void clearAllMessage() {
		List<Integer> ids = new ArrayList<Integer>();
		for (MyMessageInfo msg : mMsgList) {
			ids.add(msg.getId());
		}
		JSONArray mids = new JSONArray(ids);
		ParamUtils params = new ParamUtils();
		params.addBizParam("mids", mids);
		params.addBizParam("uid", mUser.getUid());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("cleanMyMessage"), params
				.getRequestParams(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				// This message is set only here and is never reset, so a later mark-read request
				// shows the same text on the shared dialog.
				mPrgDialog.setMessage(getText(R.string.clearing));
				mPrgDialog.show();
			}

			@Override
			public void onCancelled() {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
				RespEntity<String> resp = Parser.toRespEntity(responseInfo,
						String.class);
				if (resp.getCode() == 0) {
					ToastUtils.showCenter(MyMessageListActivity.this, R.string.cleared, R.drawable.info_ico_success);
					// Reloads from the first page so the list shows what the server still holds.
					onRefresh();
				} else {
					ToastUtils.show(MyMessageListActivity.this,
							R.string.clear_fail);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
				Log.e("cleanMyMessage", msg, error);
				showNetworkErrorDialog();
			}
		});
	}

	/**
	 * Reuses convertView when one is given and binds only the title and create time of each row.
	 */
	class MessageListAdapter extends ArrayAdapter<MyMessageInfo> {
		private Context context;
		private int resource;

		public MessageListAdapter(Context context, int resource,
				List<MyMessageInfo> objects) {
			super(context, resource, objects);
			this.context = context;
			this.resource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyMessageInfo msg = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(resource,
						null);
			}
			TextView titleView = convertView
					.findViewById(R.id.tv_messageTitle);
			TextView dateView = convertView
					.findViewById(R.id.tv_date);
			titleView.setText(msg.getTitle());
			dateView.setText(msg.getCreate_time());
			return convertView;
		}

	}

	/**
	 * The same name is used to start page tracking in onResume and end it in onPause.
	 */
	private final String mPageName = "MyMessageListActivity";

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
