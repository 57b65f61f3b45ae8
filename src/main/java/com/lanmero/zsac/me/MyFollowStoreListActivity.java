/*
 * Lists the stores the current user follows. loadStoreList fetches them with a GET built from the
 * user's uid, and its callback switches among four views through the show* helpers: the loading
 * view, the list, the empty text and a failure panel. The fetched stores are copied into
 * mStoreList, which is the same list object the inner adapter reads, so clearing it, refilling it
 * and calling notifyDataSetChanged is how the rows update. The load runs from onCreate, again from
 * onResume, and whenever the failure panel is tapped.
 */
package com.lanmero.zsac.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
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
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.store.StoreDetailActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_my_follow_store)
public class MyFollowStoreListActivity extends BaseActivity {

	@ViewInject(R.id.listView_store)
	private ListView mStoreListView;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;

	private BitmapUtils mBitmapUtils;
	private StoreListAdapter mAdapter;
	private User mUser;
	/**
	 * Shared with StoreListAdapter and indexed directly by item clicks, so it must be updated in
	 * place with clear and addAll, never reassigned.
	 */
	private List<Stores> mStoreList = new ArrayList<Stores>();
	private final String mPageName = "MyFollowStoreListActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setTitleText(R.string.my_focus);
		showBackButton();

		// mUser must be non-null here, because loadStoreList reads its uid.
		mUser = AppLoader.getInstance().getCurrentUser();

		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDiskCacheEnabled(true);
		mAdapter = new StoreListAdapter(this, R.layout.store_list_item, mStoreList);
		mStoreListView.setAdapter(mAdapter);

		loadStoreList();
	}

	@OnItemClick(R.id.listView_store)
	public void onStoreItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The click position indexes mStoreList directly because the adapter shows that same list
		// in the same order.
		Stores storeInfo = mStoreList.get(position);
		Intent intent = new Intent(MyFollowStoreListActivity.this, StoreDetailActivity.class);
		intent.putExtra("key_store_id", storeInfo.getId());
		startActivity(intent);
	}

	private void loadStoreList() {
		HttpUtils http = new HttpUtils();
		// Only the uid varies between calls; every other argument to the URL builder is a constant
		// here.
		http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getMyFollows", mUser.getUid(), "", 0, 0f, 0f, 0),
				ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

					@Override
					public void onStart() {
						showLoading();
					}

					@Override
					public void onCancelled() {
						showLoadFailLayout();
					};

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println("getMyFollows really data:" + responseInfo.result);

						// A reply can arrive over HTTP and still report failure. Parser decides
						// which, and on failure the server's msg is shown as a toast and the
						// failure panel is displayed.
						if (Parser.isSuccess(responseInfo)) {
							showListView();
							List<Stores> storeList = Parser.toListEntity(responseInfo, Stores.class);
							// Clearing before adding means a successful reply with no stores
							// leaves the list empty. The empty view registered in showListView
							// then appears instead of stale rows.
							mStoreList.clear();
							if (storeList != null && storeList.size() > 0) {
								mStoreList.addAll(storeList);
							}
							setupListView();
						} else {
							showLoadFailLayout();
							RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
							ToastUtils.show(MyFollowStoreListActivity.this, resp.getMsg());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {

						showLoadFailLayout();
						// Network errors are only logged here; the failure panel lets the user
						// retry through reloadClick.
						Log.e("getMyFollows", msg , error);

					}
				});
	}

	private void setupListView() {
		mAdapter.notifyDataSetChanged();
	}

	private void showLoading() {
		mStoreListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	private void showListView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mStoreListView.setVisibility(View.VISIBLE);
		// With the empty view registered, the ListView itself shows mEmptyView whenever the
		// adapter count is zero, so this method does not set mEmptyView's visibility.
		mStoreListView.setEmptyView(mEmptyView);
	}

	private void showLoadFailLayout() {
		mLoadingView.setVisibility(View.GONE);
		mStoreListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	@OnClick(R.id.layout_load_fail)
	public void reloadClick(View v) {
		loadStoreList();
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart(mPageName); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
		loadStoreList();
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	class StoreListAdapter extends BaseAdapter {

		private List<Stores> stores;
		private int resource;
		private LayoutInflater inflater;

		public StoreListAdapter(Context context, int resource, List<Stores> data) {

			this.resource = resource;
			this.stores = data;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count treats a null list as empty, but getItem assumes the list is non-null.
			return stores == null ? 0 : stores.size();
		}

		@Override
		public Object getItem(int position) {
			return stores.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder pattern: the child views are looked up once per inflated row and cached in
			// the row's tag, so recycled rows skip findViewById.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(resource, null);
				holder = new ViewHolder();
				holder.store_image = convertView.findViewById(R.id.store_image);
				holder.certificationed_image = convertView.findViewById(R.id.certificationed_image);
				holder.name = convertView.findViewById(R.id.name);
				holder.address = convertView.findViewById(R.id.address);
				holder.distance = convertView.findViewById(R.id.distance);
				holder.star = convertView.findViewById(R.id.star);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Stores store = (Stores) getItem(position);

			mBitmapUtils.display(holder.store_image, store.getIcon());
			holder.name.setText(store.getName());

			double distance = store.getDistance();
			// Distance is divided by 1000 and shown with two decimals and "km". For example, 1534
			// becomes "1.53km". A value of zero or less sets no text on this row.
			if (distance > 0) {
				distance = distance / 1000.00;
				holder.distance.setText(String.valueOf(String.format("%.2f", distance)) + "km");
			}
			holder.address.setText(store.getAddr());

			double grade = store.getGrade();
			// The grade is rounded to two decimals with a US-locale format, so the decimal point
			// is always '.' and Double.valueOf can parse it back. The result is halved for the
			// star bar: 7.456 becomes "7.46" and then a rating of 3.73.
			java.text.DecimalFormat df = new java.text.DecimalFormat("#.00", new java.text.DecimalFormatSymbols(java.util.Locale.US));
			String gradeText = df.format(grade);
			double roundedGrade = Double.valueOf(gradeText);
			holder.star.setRating((float)(roundedGrade/2));
			if (this.isCertificated(store.getCertificated_info())) {
				holder.certificationed_image.setVisibility(View.VISIBLE);
			} else {
				holder.certificationed_image.setVisibility(View.GONE);
			}

			return convertView;
		}
		/**
		 * Any state of 2 or higher counts as certified. A state of 1 hides the badge; 2 or 3 shows
		 * it.
		 */
		private boolean isCertificated(long authState) {
			boolean isCertificated = false;
			if (authState >= 2L) {
				isCertificated = true;
			}
			return isCertificated;
		}
		class ViewHolder {
			ImageView store_image;
			ImageView certificationed_image;
			TextView name;
			TextView address;
			TextView distance;
			RatingBar star;
		}
	}

}
