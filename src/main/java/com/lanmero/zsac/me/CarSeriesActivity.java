/*
 * Lets the user pick a car series for a brand taken from the launching intent, loading the series
 * list over HTTP into a list view. onCreate reads the brand, sends the request and binds the
 * adapter to mCarCatalogList. The request callbacks refill the adapter and switch between the
 * loading, list and fail views. A tap either returns the choice at once or opens the model screen
 * with request code 32. A CLOSE result from that screen is passed back up unchanged, so both
 * screens close together.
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
 * Shows the car series of the brand passed in as "key_brand". Picking a series with no children
 * returns result code CLOSE with the brand and series. Otherwise the model screen opens.
 */
@ContentView(R.layout.activity_series)
public class CarSeriesActivity extends BaseActivity {
	/**
	 * Passed to the adapter as its backing list at setup. After a load this field points at the
	 * parsed list, while the adapter keeps this first list object with the same rows copied in, so
	 * click positions still match.
	 */
	private List<CarCatalog> mCarCatalogList = new ArrayList<CarCatalog>();
	private SeriesListAdapter mAdapter;
	private Brand mBrand;
	@ViewInject(R.id.tv_brandName)
	private TextView mBrandNameView;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	@ViewInject(R.id.listView_series)
	private ListView mSeriesListView;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;

	/**
	 * Name reported to the analytics page start and end calls in onResume and onPause.
	 */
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
	 * Only the loading indicator is hidden here; the list view keeps whatever visibility it had.
	 */
	private void showLoadFailLayout() {
		mLoadingView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		setTitleText(R.string.series_choose);
		showBackButton();
		// The extra must be present, since mBrand is dereferenced just below and put into every
		// result intent.
		mBrand = (Brand) getIntent().getSerializableExtra("key_brand");
		mBrandNameView.setText(mBrand.getName());

		// The numeric brand id becomes the URL argument through string concatenation, for example
		// id 7 becomes "7".
		loadSeries(mBrand.getId() + "");
		setupListView();
	}

	private void setupListView() {
		mAdapter = new SeriesListAdapter(this, R.layout.item_series, mCarCatalogList);
		// The empty view stands in for the list whenever the adapter holds no rows.
		mSeriesListView.setEmptyView(mEmptyView);
		mSeriesListView.setAdapter(mAdapter);
	}

	@OnItemClick(R.id.listView_series)
	public void onSeriesItemClick(AdapterView<?> parent, View view, int position, long id) {
		CarCatalog carCatalog = mCarCatalogList.get(position);
		// 0 means the series has no child models, so the choice is complete here; any other value
		// leads to the model screen.
		if (carCatalog.getHas_children() == 0) {
			Intent intent = new Intent();
			intent.putExtra("key_brand", mBrand);
			intent.putExtra("key_series", carCatalog);
			// CLOSE is the selection result code. The same code is forwarded from the model screen
			// below.
			setResult(IntentResult.CLOSE, intent);
			finish();
		} else {
			Intent intent = new Intent(this, CarModelActivity.class);
			intent.putExtra("key_brand", mBrand);
			intent.putExtra("key_series", carCatalog);
			// 32 is what onActivityResult matches to recognise the model screen's answer.
			startActivityForResult(intent, 32);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result, such as backing out of the model screen, keeps this screen open for
		// another choice.
		if (requestCode == 32 && resultCode == IntentResult.CLOSE) {
			// The model screen's intent is returned as it is, so its extras decide what the caller
			// receives.
			setResult(IntentResult.CLOSE, data);
			finish();
		}
	}

	class SeriesListAdapter extends ArrayAdapter<CarCatalog> {
		private List<CarCatalog> mList;
		private int resource;

		public SeriesListAdapter(Context context, int resource, List<CarCatalog> objects) {
			super(context, resource, objects);
			this.resource = resource;
			this.mList = objects;
		}

		/**
		 * Copies the rows into the list given to the constructor instead of swapping it, so
		 * ArrayAdapter's own reference to that list sees them. The caller must still call
		 * notifyDataSetChanged.
		 */
		public void setData(List<CarCatalog> list) {
			if (mList != null) {
				mList.clear();
				mList.addAll(list);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CarCatalog carCatalog = mList.get(position);
			LinearLayout layout = null;
			if (convertView == null) {
				// The root of item_series must be a LinearLayout for this cast. Recycled rows are
				// reused and only their name text is reset.
				layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(resource, null);
			} else {
				layout = (LinearLayout) convertView;
			}

			TextView nameView = layout.findViewById(R.id.tv_seriesName);
			nameView.setText(carCatalog.getName());
			return layout;

		}

	}

	private void loadSeries(String brandId) {
		HttpUtils http = new HttpUtils();
		// Cache expiry, socket timeout and connect timeout are each 5 seconds (5 * 1000 ms).
		http.configCurrentHttpCacheExpiry(5 * 1000);
		http.configSoTimeout(5 * 1000);
		http.configTimeout(5 * 1000);
		String url = UrlUtils.getUrl("getCarList", brandId);
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// A response that is not a success shows the fail layout, as a network failure does.
				if (Parser.isSuccess(responseInfo)) {
					showSeriesView();
					// The adapter receives a copy of these rows through setData, so its list and
					// this field hold the same rows in the same order.
					mCarCatalogList = Parser.toListEntity(responseInfo, CarCatalog.class);
					mAdapter.setData(mCarCatalogList);
					mAdapter.notifyDataSetChanged();
				} else {
					showLoadFailLayout();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure also shows an error dialog, which an unsuccessful response
				// does not.
				showNetworkErrorDialog();
				showLoadFailLayout();
			}

		});
	}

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
