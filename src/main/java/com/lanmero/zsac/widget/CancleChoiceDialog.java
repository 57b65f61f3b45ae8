/*
 * A ChoiceDialog whose Builder builds with the item_dialog_list row layout instead of
 * item_dialog_choice_list; all other setup is inherited.
 */
package com.lanmero.zsac.widget;

import android.content.Context;

import com.lanmero.zsac.R;

/**
 * 确认类操作（如取消关注）的底部选项列表，选项用醒目的红字
 */
public class CancleChoiceDialog extends ChoiceDialog {

	public CancleChoiceDialog(Context context) {
		super(context);
	}

	public static class Builder extends ChoiceDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public CancleChoiceDialog create() {
			return build(new CancleChoiceDialog(mContext), R.layout.item_dialog_list);
		}
	}
}
