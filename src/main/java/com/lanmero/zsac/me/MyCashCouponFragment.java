/*
 * Lists the current user's cash coupons for one CashCouponStatus in a pull-to-refresh list, 20 per
 * page. loadListData fetches a page and either replaces or extends mData, which the adapter
 * shares. fillListView then refreshes the list and enables load-more while fewer items are held
 * than the server total. onRefresh reloads page 1, and onLoadMore asks for the page after the last
 * one that succeeded. Tapping a row opens MyCashCouponDetailActivity with that coupon's id.
 */
package com.lanmero.zsac.me;

import android.content.Intent;
import android.graphics.Color;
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
import com.lanmero.zsac.http.resp.CashCoupon;
import com.lanmero.zsac.http.resp.MyCashCouponList;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.me.adapter.MyCashCouponListAdapter;
import com.lanmero.zsac.me.e.CashCouponStatus;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyCashCouponFragment extends BaseListFragment implements
        AdapterView.OnItemClickListener {

    private MyCashCouponListAdapter mAdapter;
    /**
     * This is the same list instance the adapter was built with, so notifyDataSetChanged shows
     * changes without passing in a new list.
     */
    private List<CashCoupon> mData;

    private User mUser;

    private boolean mHasMore = false;
    /**
     * Set while a request is in flight and cleared on every callback path. A call made meanwhile
     * is dropped, so a refresh during a load-more is ignored.
     */
    private boolean isLoading = false;

    /**
     * The last page that loaded successfully. Failures leave it unchanged, so the next load-more
     * retries the same page.
     */
    private int mCurrentPage = 1;

    /**
     * Stays null with the no-argument constructor, and requests then use status 0.
     */
    private CashCouponStatus mStatus;

    public MyCashCouponFragment() {
    }

    public MyCashCouponFragment(CashCouponStatus status) {
        mStatus = status;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = AppLoader.getInstance().getCurrentUser();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Values 1 and 2 set the empty-list text. Any other status keeps the base class's text.
        if (mStatus != null) {
            switch (mStatus.value) {
            case 1:
                mEmptyView.setText(R.string.no_all_cash_counpon_list);
                break;
            case 2:
                mEmptyView.setText(R.string.no_all_cash_counpon_list);
                break;
            default:
                break;
            }
        }

        initListView();
        loadListData(1);
    }

    private void initListView() {
        mData = new ArrayList<CashCoupon>();
        mAdapter = new MyCashCouponListAdapter(getActivity(),
                R.layout.item_my_cash_coupon, mData);

        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(this);
        mListView.setDivider(getResources().getDrawable(R.drawable.drawale_ccc));
        mListView.setDividerHeight(1);
        mListView.setBackgroundColor(Color.WHITE);
        mListView.setPadding(0, 0, 0, 0);
        mListView.setOnItemClickListener(this);
    }

    private void loadListData(final int page) {
        if (isLoading) {
            return;
        }

        isLoading = true;

        int status = 0;
        if (mStatus != null) {
            status = mStatus.value;
        }

        System.out.println(UrlUtils.getUrl("getMyCoupons", page, 20,
                mUser.getUid(), 0, status));

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET,
                UrlUtils.getUrl("getMyCoupons", page, 20, mUser.getUid(), -1,
                        status), ParamUtils.getBaseRequestParams(),
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        // Only the first page swaps the whole screen to loading or failure. Later
                        // pages keep the list on screen and end with the footer stopped or a
                        // network dialog.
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
                            MyCashCouponList couponList = Parser.toDataEntity(
                                    responseInfo, MyCashCouponList.class);
                            mCurrentPage = page;
                            if (page == 1) {
                                mData.clear();
                            }
                            // Pages are appended in order. With a total of 45, pages 1 and 2 leave
                            // 40 held with more to load, and page 3 reaches 45 and turns load-more
                            // off.
                            mData.addAll(couponList.getList());
                            if (mData.size() < couponList.getTotal_num()) {
                                mHasMore = true;
                            } else {
                                mHasMore = false;
                            }
                            fillListView();
                        } else {
                            if (page == 1) {
                                showLoadFailLayout();
                            }
                            RespEntity<String> resp = Parser.toRespEntity(
                                    responseInfo, String.class);
                            ToastUtils.show(getActivity(), resp.getMsg());
                            mListView.stopRefresh();
                            mListView.stopLoadMore();
                        }
                        // Clearing the flag only after the list work is done keeps a pull gesture
                        // from starting a second request in between.
                        isLoading = false;
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (page == 1) {
                            showLoadFailLayout();
                        } else {
                            showNetworkErrorDialog();
                        }
                        Log.e("getMyCoupons", msg, error);
                        mListView.stopRefresh();
                        mListView.stopLoadMore();
                        isLoading = false;
                    }
                });
    }

    private void fillListView() {
        mAdapter.notifyDataSetChanged();
        if (mHasMore) {
            // Load-more follows mHasMore, so the footer disappears once the held count reaches the
            // server total.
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
    public void onLoadMore() {
        loadListData(mCurrentPage + 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        CashCoupon coupon = mData.get(position - 1);//去掉头view
        Intent intent = new Intent(getActivity(),
                MyCashCouponDetailActivity.class);
        // The detail screen reads this id from "key_coupon_id" and closes when it is 0.
        intent.putExtra("key_coupon_id", coupon.getId());
        System.out.println("coupon.getId():"+coupon.getId());
        startActivity(intent);

    }
}
