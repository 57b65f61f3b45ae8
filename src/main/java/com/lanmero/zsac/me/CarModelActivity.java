/*
 * Shows the models of one series, fetched from the server with getCarList and the series id, for a
 * brand and series passed in by the caller. onCreate reads both extras, starts the request and
 * builds the adapter. The list is filled later, in the success callback. Three helpers switch
 * between the loading spinner, the list and the fail layout as the request moves along.
 */
package com.lanmero.zsac.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnItemClick;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.model.Brand;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.resp.CarCatalog;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.widget.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Model picker for a brand and series already chosen; it returns all three to the caller with
 * result code CLOSE.
 */
@ContentView(R.layout.activity_series)
public class CarModelActivity extends BaseActivity {

	private Brand mBrand;	// 选择的品牌
	private CarCatalog mCarSeries;	// 已经选择的车系
	/**
	 * The backing list shared with the adapter; setData copies new results into it.
	 */
	private List<CarCatalog> mCarCatalogList = new ArrayList<CarCatalog>();

	@ViewInject(R.id.tv_brandName)
	private TextView mBrandNameView;
	@ViewInject(R.id.listView_series)
	private ListView mSeriesListView;
	private SeriesListAdapter mAdapter;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;

	private final String mPageName = "CarSeriesActivity";
	
	private void showLoading() {
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadFailLayout.setVisibility(View.GONE);
		mSeriesListView.setVisibility(View.GONE);
	}
	
	private void showSeriesView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mSeriesListView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The list's visibility is left as it was.
	 */
	private void showLoadFailLayout() {
		mLoadingView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setTitleText(R.string.model_choose);
		showBackButton();
		
		mBrand = (Brand) getIntent().getSerializableExtra("key_brand");
		mCarSeries = (CarCatalog) getIntent().getSerializableExtra("key_series");

		// Both extras are dereferenced without checks, so the caller must always pass key_brand
		// and key_series.
		mBrandNameView.setText(mBrand.getName() + " " + mCarSeries.getName());

		// The adapter is created on the next line. The success callback uses mAdapter, so it must
		// exist by the time that callback runs.
		loadModels(mCarSeries.getId());
		setupListView();
	}

	private void setupListView() {
		mAdapter = new SeriesListAdapter(this, R.layout.item_series, mCarCatalogList);
		mSeriesListView.setEmptyView(mEmptyView);
		mSeriesListView.setAdapter(mAdapter);
	}

	@OnItemClick(R.id.listView_series)
	public void onSeriesItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Positions match the adapter's rows because both lists hold the same items in the same
		// order.
		CarCatalog carCatalog = mCarCatalogList.get(position);
		Intent intent = new Intent();
		intent.putExtra("key_brand", mBrand);
		intent.putExtra("key_series", mCarSeries);
		intent.putExtra("key_model", carCatalog);
		setResult(IntentResult.CLOSE, intent);
		finish();
	}

	private void loadModels(String id) {
		HttpUtils http = new HttpUtils();
		// 1000 * 5 is 5000 ms, used for the cache expiry and both timeouts.
		http.configCurrentHttpCacheExpiry(1000 * 5);
		http.configSoTimeout(1000 * 5);
		http.configTimeout(1000 * 5);
		String url = UrlUtils.getUrl("getCarList", id);
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// A response that parses but is not a success shows the fail layout, as a network
				// failure does.
				if (Parser.isSuccess(responseInfo)) {
					showSeriesView();
					// The field is pointed at the parsed list, and setData then copies the same
					// items into the adapter's original list. As a result, item clicks and row
					// rendering see the same order.
					mCarCatalogList = Parser.toListEntity(responseInfo, CarCatalog.class);
					mAdapter.setData(mCarCatalogList);
					mAdapter.notifyDataSetChanged();
				} else {
					showLoadFailLayout();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure also opens the shared error dialog, while a failed parse only
				// shows the fail layout.
				showNetworkErrorDialog();
				showLoadFailLayout();
			}
		});
	}

	class SeriesListAdapter extends ArrayAdapter<CarCatalog> {
		private int resource;
		private List<CarCatalog> mList;

		public SeriesListAdapter(Context context, int resource, List<CarCatalog> objects) {
			super(context, resource, objects);
			this.resource = resource;
			mList = objects;
		}

		public void setData(List<CarCatalog> list) {
			// The copy is skipped if the adapter was built without a list.
			if (mList != null) {
				mList.clear();
				mList.addAll(list);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows render from the adapter's own list, not from mCarCatalogList.
			CarCatalog carCatalog = mList.get(position);
			LinearLayout layout;
			if (convertView == null) {
				// A new row is inflated only when there is no view to recycle.
				layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(resource, null);
			} else {
				layout = (LinearLayout) convertView;
			}

			TextView nameView = layout.findViewById(R.id.tv_seriesName);
			nameView.setText(carCatalog.getName());
			return layout;
		}
	}

	@Override
    public void onResume() {
        super.onResume();
        // Analytics use mPageName, so this screen is reported under that name.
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
