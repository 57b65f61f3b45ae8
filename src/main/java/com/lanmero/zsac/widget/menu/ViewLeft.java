/*
 * Shows a single-column list of options. It inflates a layout holding a ListView, fills it through
 * a TextAdapter with the given labels, and on a click records the label and passes the paired int
 * value and label to the registered OnSelectListener. items and itemValues are parallel arrays, so
 * a click at position p reads both arrays at p.
 */
package com.lanmero.zsac.widget.menu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanmero.zsac.R;

/**
 * ViewLeft，单列选项列表视图
 */
public class ViewLeft extends RelativeLayout implements ViewBaseAction {

    // Context，系统信息
    private Context mContext;
    private ListView mListView;
    private TextAdapter adapter;
    private String mDistance;
    /**
     * Must hold at least as many entries as items, because the click handler reads both arrays at
     * the same position.
     */
    private int[] itemValues;
    private String[] items;
    /**
     * Keeps this placeholder until the first click; after that getShowText returns the most
     * recently clicked label.
     */
    private String showText = "item1";// 显示text文本

    /**
     * 构造函数
     * 
     * @param context
     * @param attrs
     */
    public ViewLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 构造函数
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ViewLeft(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Only this constructor sets items and itemValues, and it must assign both before init,
     * because init hands items to the adapter.
     */
    public ViewLeft(Context context, String[] items, int[] value) {
        super(context);
        this.itemValues = value;
        this.items = items;
        init(context);
    }

    public String getShowText() {
        return showText;
    }

    /**
     * 初始化
     * 
     * @param context
     */
    private void init(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_distance, this, true);
        setBackgroundColor(Color.WHITE);

        mListView = findViewById(R.id.listView);
        adapter = new TextAdapter(context,
                items, R.drawable.store_menu_choice,
                R.drawable.choose_eara_item_selector,false);
        adapter.setTextSize(15.0f);

        mListView.setAdapter(adapter);

        adapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // The label is recorded even when no listener is registered.
                showText = items[position];
                // The listener field is read at click time, so a listener set after construction
                // still receives later clicks.
                if (mOnSelectListener != null) {
                    mOnSelectListener
                            .getValue(itemValues[position], items[position]);
                }
            }
        });

    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    /******************** 选择监听Start ************************/
    private OnSelectListener mOnSelectListener;

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        mOnSelectListener = onSelectListener;
    }

    /**
     * The first argument receives itemValues[position] and the second the clicked label.
     */
    public interface OnSelectListener {
        public void getValue(int distance,String showText);
    }

    /******************** 选择监听End ************************/


}
