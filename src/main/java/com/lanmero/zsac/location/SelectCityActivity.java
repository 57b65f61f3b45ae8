/*
 * Shows a one-entry city list and returns the tapped city to whichever screen started it. onCreate
 * builds the list in memory rather than from the database, with a single City of id 4403, and
 * binds it through SelectCityAdapter using the city_list_item row. onItemClick reads the City back
 * from the adapter by position, puts it in the result Intent under "key_city" and finishes.
 * onResume and onPause pair the analytics page start and end under mPageName.
 */
package com.lanmero.zsac.location;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.model.City;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SelectCityActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	@ViewInject(R.id.btn_back)
	private Button mBtnBack;
	
	private ListView mListView;
	
	private SelectCityAdapter mAdapter;
	
	/**
	 * Page name reported to analytics; onPageStart and onPageEnd must receive the same string so
	 * the pair matches.
	 */
	private final String mPageName = "SelectCityActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_city);
		ViewUtils.inject(this);
		// setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds are set
		// to its intrinsic size before it replaces the back button's left icon.
		Drawable drawable = getResources().getDrawable(R.drawable.gps_close);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
		mBtnBack.setCompoundDrawables(drawable, null, null, null);
		
		super.showBackButton();
		super.setTitleText(R.string.select_city);
		
		mListView = findViewById(R.id.city_list);
		mListView.setOnItemClickListener(this);
		
		// The list is built here and never queried, so only this one city can be picked.
		List<City> cityList = new ArrayList<City>();
		City shenzhen = new City();
		shenzhen.setId(4403);
		shenzhen.setName("深圳");
		cityList.add(shenzhen);
		
		mAdapter = new SelectCityAdapter(this, cityList, R.layout.city_list_item);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
		// The item is looked up by the tapped row's position in the adapter's list.
		City city = (City) mListView.getAdapter().getItem(position);
	    Intent intent = new Intent();
	    intent.putExtra("key_city", city);
		// Result code OK is the same one SelectProvinceActivity returns, so the caller reads
		// "key_city" from either screen the same way.
		setResult(IntentResult.OK, intent);
		finish();
	}
	
}
