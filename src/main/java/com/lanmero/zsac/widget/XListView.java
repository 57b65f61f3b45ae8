/*
 * A ListView with a pull-down header and a load-more footer, both added in the constructor. Touch
 * moves resize the header container, whose height is the pull distance; on release, a pull past
 * the header's natural height starts a refresh and calls onRefresh, and any shorter pull
 * collapses. Loading more starts from a footer tap or when scrolling stops with the last row
 * shown, and it calls onLoadMore. The caller ends each phase with stopRefresh or stopLoadMore. A
 * refresh blocks both pulling and loading more, and a load in progress blocks further loads.
 */
package com.lanmero.zsac.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.zsac.R;

/**
 * 下拉刷新、滑到底部加载更多的ListView。列表头部固定有一个下拉视图，所以数据从位置1开始
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	private IXListViewListener mListViewListener;

	// 下拉头部：mHeaderContainer的高度就是拉出来的距离
	private View mHeaderContainer;
	private View mHeaderArrow;
	private View mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * Natural header height. It is the release threshold and also the height the header holds
	 * during a refresh.
	 */
	private int mHeaderHeight;
	private boolean mRefreshing;
	/**
	 * -1 means no touch is being tracked; an up or cancel resets it, so the next gesture measures
	 * from a fresh baseline.
	 */
	private float mLastY = -1;

	// 底部加载更多
	private View mFooterContent;
	private View mFooterProgress;
	private TextView mFooterHint;
	private boolean mPullLoadEnable;
	private boolean mLoading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		LinearLayout header = new LinearLayout(context);
		mHeaderContainer = inflater.inflate(R.layout.xlistview_header, header, false);
		// The container starts at height 0, so the header stays hidden until it is pulled.
		header.addView(mHeaderContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mHeaderArrow = mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = mHeaderContainer.findViewById(R.id.xlistview_header_time);
		// Uses the height declared in the layout, since nothing has been measured yet inside the
		// constructor.
		mHeaderHeight = mHeaderContainer.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		// Added as a non-selectable header, so adapter position 0 is always this header.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = footer.findViewById(R.id.xlistview_footer_hint_textview);
		// The footer stays hidden until setPullLoadEnable(true) is called.
		mFooterContent.setVisibility(View.GONE);
		mFooterContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);

		setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void stopRefresh() {
		mRefreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private int getHeaderHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
		// Upward moves can drive the height negative, so it is clamped at 0.
		params.height = Math.max(0, height);
		mHeaderContainer.setLayoutParams(params);
		mHeaderArrow.setVisibility(mRefreshing ? View.GONE : View.VISIBLE);
		mHeaderProgress.setVisibility(mRefreshing ? View.VISIBLE : View.GONE);
		if (mRefreshing) {
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else if (height > mHeaderHeight) {
			mHeaderHint.setText(R.string.xlistview_header_hint_ready);
		} else {
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		}
	}

	private void startLoadMore() {
		// Starts only when enabled, idle and not refreshing. mLoading stays set until stopLoadMore
		// clears it.
		if (mPullLoadEnable && !mLoading && !mRefreshing) {
			mLoading = true;
			mFooterProgress.setVisibility(View.VISIBLE);
			mFooterHint.setText(R.string.xlistview_header_hint_loading);
			if (mListViewListener != null) {
				mListViewListener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Gives the first MOVE a baseline when this view never saw the DOWN.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// A pull starts only at the top with a downward move, but an open header also shrinks
			// on upward moves. The 1.8 divisor damps it: a 90 px finger move adds 50 px.
			if (!mRefreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				// 阻尼，拉得越远越慢
				setHeaderHeight((int) (getHeaderHeight() + deltaY / 1.8f));
				// Keeps the list scrolled to its first position, so the growing header stays in
				// view.
				setSelection(0);
			}
			break;
		default:
			// Any action other than down or move, such as up or cancel, ends the gesture.
			mLastY = -1;
			if (!mRefreshing && getHeaderHeight() > 0) {
				// A release past the threshold snaps the header back to its natural height and
				// holds it there for the refresh; a shorter pull collapses it.
				if (getHeaderHeight() > mHeaderHeight) {
					mRefreshing = true;
					setHeaderHeight(mHeaderHeight);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		// The base handler still gets every event, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 用户滑动停下时底部已露出，就加载更多
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			// getCount includes the header and footer, so the last position is the footer row;
			// startLoadMore still checks the enable and busy flags.
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * The receiver has to call stopRefresh or stopLoadMore afterwards; otherwise the busy flags
	 * stay set and block later refreshes or loads.
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
