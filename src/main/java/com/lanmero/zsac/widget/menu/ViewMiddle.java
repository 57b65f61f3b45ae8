/*
 * Works as a two-column picker. Tapping a group in the left list fills the right list with that
 * group's children, or reports the group itself when it has none. Children are looked up in the
 * SparseArray by the group's index in groups. Choices go to OnSelectListener: getValue for a child
 * and getParentValue for a group without children. show and hide are required by ViewBaseAction,
 * which ExpandTabView calls, and both do nothing here.
 */
package com.lanmero.zsac.widget.menu;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanmero.zsac.R;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * ViewMiddle，左边大类、右边小类的两列选项列表视图
 */
public class ViewMiddle extends LinearLayout implements ViewBaseAction {

	private ListView mGroupListView;
	private ListView mChildListView;
	private ArrayList<String> mGroups;
	private SparseArray<LinkedList<String>> mChildren;
	private OnSelectListener mOnSelectListener;

	public ViewMiddle(Context context, ArrayList<String> groups, SparseArray<LinkedList<String>> children) {
		super(context);
		mGroups = groups;
		mChildren = children;
		LayoutInflater.from(context).inflate(R.layout.view_region, this, true);
		setBackgroundColor(Color.WHITE);
		mGroupListView = findViewById(R.id.listView);
		mChildListView = findViewById(R.id.listView2);

		TextAdapter groupAdapter = new TextAdapter(context, groups.toArray(new String[groups.size()]),
				R.drawable.store_menu_choice, R.drawable.choose_eara_item_selector, false);
		groupAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				showChildren(position);
			}
		});
		mGroupListView.setAdapter(groupAdapter);
	}

	private void showChildren(final int groupPosition) {
		// The key is the group's position, so children must be stored under matching indices, for
		// example key 0 for groups.get(0).
		final LinkedList<String> children = mChildren.get(groupPosition);
		// 没有小类的大类直接选中
		if (children == null || children.isEmpty()) {
			// Clears the right list so the previous group's children do not stay visible.
			mChildListView.setAdapter(null);
			if (mOnSelectListener != null) {
				mOnSelectListener.getParentValue(groupPosition, mGroups.get(groupPosition));
			}
			return;
		}
		// A new adapter is built for each group tap, so the child mark starts cleared every time a
		// group is chosen.
		TextAdapter childAdapter = new TextAdapter(getContext(), children.toArray(new String[children.size()]),
				R.drawable.store_menu_choice, R.drawable.choose_eara_item_selector, false);
		childAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				if (mOnSelectListener != null) {
					// children is captured for this adapter, so the reported text always belongs
					// to the group that built the list.
					mOnSelectListener.getValue(groupPosition, position, children.get(position));
				}
			}
		});
		mChildListView.setAdapter(childAdapter);
	}

	@Override
	public void show() {

	}

	@Override
	public void hide() {

	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		mOnSelectListener = onSelectListener;
	}

	public interface OnSelectListener {
		public void getValue(int parentIndex, int childIndex, String showString);

		public void getParentValue(int position, String showString);
	}
}
