/*
 * Shows the signed-in user's followed stores in a list and switches between five panes, only one
 * visible at a time: loading, list, empty, load failure and not logged in. onResume calls init,
 * which reads the current location from AppLoader and calls loadMyStoreList. That method checks
 * the stored user id, sends a GET request, and its callback refills the shared mStoreList that the
 * adapter reads, then picks the pane to show. Views are injected in onCreateView and the adapter
 * is built in onViewCreated, so init returns early until isInit is set. Tapping the failure pane
 * retries the load, and the login and register links open their screens only while no user id is
 * stored.
 */
package com.lanmero.zsac.store;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.resp.Stores;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.me.user.LoginActivity;
import com.lanmero.zsac.me.user.RegisterActivity;
import com.lanmero.zsac.reserve.StoreListAdapter;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.widget.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MyStoreListFragment extends Fragment implements AdapterView.OnItemClickListener {

	@ViewInject(R.id.tv_login)
	private TextView mTvLogin;

	@ViewInject(R.id.tv_register)
	private TextView mTvRegister;

	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;

	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;

	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;

	@ViewInject(R.id.store_list)
	private ListView mListView;

	/**
	 * Holds mStoreList by reference, so updates are made in that list and then announced with
	 * notifyDataSetChanged rather than by giving the adapter a new list.
	 */
	private StoreListAdapter mAdapter;
	private List<Stores> mStoreList = new ArrayList<Stores>();
	@ViewInject(R.id.no_login_layout)
	private LinearLayout mNoLoginView;
	@ViewInject(R.id.address)
	private TextView mAddress;

	private final String mPageName = "MyStoreListFragment";
	/**
	 * Set in onViewCreated and again in onResume; init does nothing while this is false, so no
	 * load starts before the views and adapter exist.
	 */
	private boolean isInit = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_store_list, container,
				false);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAdapter = new StoreListAdapter(getActivity(), mStoreList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		isInit = true;

	}

	/**
	 * Last coordinates read from AppLoader; both start at 0, which init treats as no location
	 * known yet.
	 */
	private double mLongitude;
	private double mLatitude;

	/**
	 * A stored user id of 0 means no one is signed in, so the not-logged-in pane is shown and no
	 * request is sent. The callback runs after this method returns, so mStoreList and the visible
	 * pane change later, not here.
	 */
	private void loadMyStoreList(int userId, String brandIds, int order,
			double latitude, double longitude) {

		if (PreferenceUtils.getInt("key_user_id") == 0) {
			showNoLogin();
			return;
		}
		HttpUtils http = new HttpUtils();
		String url = UrlUtils.getUrl("getMyFollows",
				userId, brandIds, order, latitude, longitude, 0);
		http.send(HttpRequest.HttpMethod.GET, url,
				ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onCancelled() {
						showLoadFailLayout();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println("getMyFollows really data:"
								+ responseInfo.result);
						if (Parser.isSuccess(responseInfo)) {
							List<Stores> result = Parser.toListEntity(
									responseInfo, Stores.class);

							// Clearing first means a null or empty result leaves no old stores
							// behind, and the empty pane is shown instead of the list.
							mStoreList.clear();
							if (result != null && result.size() > 0) {
								showListView();
								mStoreList.addAll(result);
								setupListView();

							} else {
								showEmpty();
							}
						} else {
							showLoadFailLayout();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showLoadFailLayout();
						Log.e("getMyFollows", msg, error);
					}

				});

	}

	/**
	 * Must follow every change to mStoreList so the ListView redraws from the shared list.
	 */
	private void setupListView() {
		mAdapter.notifyDataSetChanged();

	}

	/**
	 * Each show method sets all five panes, hiding four and showing one, so whichever ran last
	 * decides what is visible.
	 */
	private void showLoading() {
		mListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mNoLoginView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
	}

	private void showListView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mNoLoginView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
	}

	private void showEmpty() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mNoLoginView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
	}

	private void showNoLogin() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mNoLoginView.setVisibility(View.VISIBLE);

		// The underline flag is added to the existing paint flags, keeping anti-aliasing.
		mTvLogin.getPaint().setFlags(mTvLogin.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		mTvRegister.getPaint().setFlags(mTvRegister.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

	}

	private void showLoadFailLayout() {
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mNoLoginView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	@OnClick(R.id.layout_load_fail)
	public void reload(View v) {
		refresh();
	}

	/**
	 * Always reloads with fresh coordinates from AppLoader, an empty brand filter and order 0, and
	 * shows the loading pane until the callback picks another one.
	 */
	public void refresh() {
		int userId = PreferenceUtils.getInt("key_user_id");
		String brandIds = "";
		int order = 0;
		showLoading();
		AppLoader loader = AppLoader.getInstance();
		this.mLatitude = loader.getLatitude();
		this.mLongitude = loader.getLongitude();
		loadMyStoreList(userId, brandIds, order, mLatitude, mLongitude);
	}

	public void init() {
		if (!isInit)
			return;
		// A latitude or longitude of exactly 0 is taken as no location yet; both branches read the
		// location again and load with the same arguments, the else branch going through refresh.
		if (mLatitude == 0 || mLongitude == 0) {
			showLoading();
			AppLoader loader = AppLoader.getInstance();
			this.mLatitude = loader.getLatitude();
			this.mLongitude = loader.getLongitude();
			int userId = PreferenceUtils.getInt("key_user_id");
			String brandIds = "";
			int order = 0;
			loadMyStoreList(userId, brandIds, order, mLatitude, mLongitude);
		} else {
			refresh();
		}
	}

	/**
	 * Moves to the first tab and first page of the StoreMainFragment, which is taken to be the
	 * first entry in this fragment manager's fragment list.
	 */
	@OnClick(R.id.tv_go_to_addstore)
	public void addFocusStore(View v) {
		FragmentManager fragmentManager = getFragmentManager();
		List<Fragment> lists = fragmentManager.getFragments();
		StoreMainFragment mainFragment = (StoreMainFragment) lists.get(0);

		mainFragment.setSelectTab(0);
		mainFragment.mPager.setCurrentItem(0, true);
	}

	/**
	 * Opens the login screen only when no user id is stored; once a user is signed in, the tap
	 * does nothing.
	 */
	@OnClick(R.id.tv_login)
	public void login(View v) {
		if (PreferenceUtils.getInt("key_user_id") == 0) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}
	}

	@OnClick(R.id.tv_register)
	public void register(View v) {
		if (PreferenceUtils.getInt("key_user_id") == 0) {
			Intent intent = new Intent(getActivity(), RegisterActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Setting isInit and calling init here makes every return to this fragment reload the list.
	 * The analytics page start is paired with the page end in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isInit = true;
		// 友盟统计
		MobclickAgent.onPageStart(mPageName); // 统计页面
		init();
	}

	/**
	 * The tapped position indexes mStoreList directly, and that store's id is passed to
	 * StoreDetailActivity under "key_store_id".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position - 1 < mStoreList.size()) {
			Intent intent = new Intent(getActivity(), StoreDetailActivity.class);
			intent.putExtra("key_store_id", mStoreList.get(position)
					.getId());

			startActivity(intent);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPageEnd(mPageName); // 统计页面
	}
}
