/*
 * Bottom-anchored choice dialog. Builder collects an item array resource, an item listener and a
 * cancel button. build then inflates custom_choice_dialog, fills its ListView with the items and
 * wires the cancel button through CustomDialog.Builder.setButton. Finally it pins the window to
 * the bottom at full width with its own animation.
 */
package com.lanmero.zsac.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lanmero.zsac.R;

/**
 * 从底部弹出的选项列表，点选项把它的位置交给监听，下面是取消按钮
 */
public class ChoiceDialog extends Dialog {

	public ChoiceDialog(Context context) {
		super(context, R.style.CustomDialogStyle);
	}

	/**
	 * setItems must be called before create, since build uses both the array and the item
	 * listener.
	 */
	public static class Builder {
		protected Context mContext;
		private String[] mItems;
		private DialogInterface.OnClickListener mItemListener;
		private int mNegativeText;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setItems(int items, DialogInterface.OnClickListener listener) {
			mItems = mContext.getResources().getStringArray(items);
			mItemListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public ChoiceDialog create() {
			return build(new ChoiceDialog(mContext), R.layout.item_dialog_choice_list);
		}

		/**
		 * 用给定的选项行布局填充对话框
		 */
		protected <T extends ChoiceDialog> T build(final T dialog, int itemLayout) {
			View layout = LayoutInflater.from(mContext).inflate(R.layout.custom_choice_dialog, null);
			ListView listView = layout.findViewById(R.id.listView_items);
			// An ArrayAdapter given only a resource id expects each row layout to be a TextView.
			listView.setAdapter(new ArrayAdapter<String>(mContext, itemLayout, mItems));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Item clicks do not dismiss the dialog; the listener must do that if it is
					// wanted.
					mItemListener.onClick(dialog, position);
				}
			});
			// A negative text of 0 hides the button, and a null listener makes it only dismiss.
			CustomDialog.Builder.setButton(dialog, (Button) layout.findViewById(R.id.btn_cancel), mNegativeText,
					mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.getWindow().setWindowAnimations(R.style.ChoiceDialogAnimationStyle);
			return dialog;
		}
	}
}
