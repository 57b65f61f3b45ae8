/*
 * Binds each Services entry to a row of the shared item_select_type layout and shows its service
 * name; counting and row reuse come from CommonAdapter.
 */
package com.lanmero.zsac.store;

import android.content.Context;
import android.widget.TextView;

import com.lanmero.zsac.R;
import com.lanmero.zsac.http.resp.Services;
import com.lanmero.zsac.utils.CommonAdapter;
import com.lanmero.zsac.utils.ViewHolder;

import java.util.List;

/**
 * 筛选弹窗里的服务类型列表
 */
public class ServiceTypeAdapter extends CommonAdapter<Services> {

	public ServiceTypeAdapter(Context context, List<Services> list) {
		super(context, list, R.layout.item_select_type);
	}

	@Override
	public void convert(ViewHolder helper, Services item) {
		TextView name = helper.getView(R.id.tv_name);
		name.setText(item.getService_name());
	}
}
