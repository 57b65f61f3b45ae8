/*
 * Builds one toggle button per panel view in setValue. The tapped button's panel is shown in a
 * single shared PopupWindow anchored below the row. Each tap first closes whatever panel is open,
 * so at most one is shown, and reopens only if the tapped button ended up checked. Panel views
 * must implement ViewBaseAction, because show and hide are called as they open and close. setValue
 * must run before any button exists.
 */
package com.lanmero.zsac.widget.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.lanmero.zsac.R;

import java.util.ArrayList;

/**
 * 一排筛选按钮，点击按钮在下方弹出对应的选项面板，再点一次或按返回键收起
 */
public class ExpandTabView extends LinearLayout {

	private ArrayList<View> mViewArray;
	private ToggleButton mSelectedButton;
	private PopupWindow mPopupWindow;
	private FrameLayout mPopupContent;

	public ExpandTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setValue(ArrayList<String> textArray, ArrayList<View> viewArray) {
		mViewArray = viewArray;
		mPopupContent = new FrameLayout(getContext());
		// One popup and one container serve every panel. closePanel empties the container, so a
		// panel view is never attached twice.
		mPopupWindow = new PopupWindow(mPopupContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
		// textArray needs at least as many entries as viewArray. The index becomes the button's
		// tag, which maps the button back to its panel view.
		for (int i = 0; i < viewArray.size(); i++) {
			ToggleButton button = (ToggleButton) LayoutInflater.from(getContext()).inflate(R.layout.toggle_button, this, false);
			button.setTextOn(textArray.get(i));
			button.setTextOff(textArray.get(i));
			button.setText(textArray.get(i));
			button.setTag(i);
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					ToggleButton button = (ToggleButton) view;
					// Tapping the open button unchecks it, so its panel just closes. Tapping
					// another button closes and unchecks the old one, then opens the new one.
					closePanel();
					if (button.isChecked()) {
						openPanel(button);
					}
				}
			});
			addView(button);
		}
	}

	private void openPanel(ToggleButton button) {
		mSelectedButton = button;
		View view = mViewArray.get((Integer) button.getTag());
		mPopupContent.addView(view);
		((ViewBaseAction) view).show();
		mPopupWindow.showAsDropDown(this);
	}

	private void closePanel() {
		if (mSelectedButton != null) {
			View view = mViewArray.get((Integer) mSelectedButton.getTag());
			((ViewBaseAction) view).hide();
			mPopupWindow.dismiss();
			mPopupContent.removeAllViews();
			// Unchecking here keeps the toggle in step with the popup when closing comes from the
			// back key.
			mSelectedButton.setChecked(false);
			mSelectedButton = null;
		}
	}

	/**
	 * 收起打开的面板
	 * 
	 * @return 有面板被收起时为true
	 */
	public boolean onPressBack() {
		boolean open = mSelectedButton != null;
		closePanel();
		return open;
	}
}
