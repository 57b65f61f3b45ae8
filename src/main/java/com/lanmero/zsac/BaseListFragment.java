/*
 * Abstract list fragment that inflates a shared layout and switches among three states: a loading
 * indicator, the list with its empty-text view, and a load-failure panel whose reload area calls
 * onRefresh. Subclasses supply the XListView listener callbacks, including onRefresh, and call the
 * show methods as loading starts, succeeds or fails.
 */
package com.lanmero.zsac;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmero.zsac.widget.CustomDialog;
import com.lanmero.zsac.widget.LoadingView;
import com.lanmero.zsac.widget.XListView;

public abstract class BaseListFragment extends Fragment implements
		XListView.IXListViewListener {
	protected static final int REQUEST_CODE_1 = 1;
	protected static final int REQUEST_CODE_2 = 1 << 1;

	protected XListView mListView;
	protected TextView mEmptyView;
	protected ViewGroup mLoadFailLayout;
	protected LoadingView mLoadingView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view fields are only set here, so the show methods must not be called before
		// onCreateView has run.
		View rootView = inflater.inflate(R.layout.fragment_list, container,
				false);

		mListView = rootView.findViewById(R.id.listView);
		mEmptyView = rootView.findViewById(R.id.tv_empty);
		mLoadFailLayout = rootView
				.findViewById(R.id.layout_load_fail);

		// The reload area sits inside the failure panel, so tapping it retries through onRefresh.
		LinearLayout reloadLayout = mLoadFailLayout
				.findViewById(R.id.layout_reload);

		reloadLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				onRefresh();

			}
		});

		mLoadingView = rootView.findViewById(R.id.img_loading);

		return rootView;
	}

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
		// Passing mEmptyView lets the list decide its visibility; showLoading and
		// showLoadFailLayout hide it directly instead.
		mListView.setEmptyView(mEmptyView);
	}

	protected void showLoadFailLayout() {
		mLoadingView.setVisibility(View.GONE);

		mListView.setVisibility(View.GONE);

		mEmptyView.setVisibility(View.GONE);

		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	protected void showNetworkErrorDialog() {
		// Built on the hosting activity from getActivity(), so call it only while the fragment is
		// attached.
		CustomDialog customDialog = new CustomDialog.Builder(getActivity())
				.setTitle(R.string.network_error_title)
				.setMessage(R.string.network_error_msg)
				.setPositiveButton(R.string.setting_network, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);

					}
				}).setNegativeButton(R.string.cancel, null).create();

		customDialog.show();
	}

}
