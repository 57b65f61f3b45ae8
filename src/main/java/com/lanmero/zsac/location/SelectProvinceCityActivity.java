/*
 * Lists the cities of one province and hands the tapped one back to SelectProvinceActivity.
 * onCreate reads the province id and name from the launching Intent, shows the name, and queryById
 * loads every City whose pid equals that id into SelectCityAdapter with the item_city layout.
 * onItemClick returns the chosen City under "key_city" with result code CITY, which the province
 * screen turns into OK for its own caller.
 */
package com.lanmero.zsac.location;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.api.DbUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.City;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SelectProvinceCityActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	@ViewInject(R.id.province)
	private TextView mProvince;

	private ListView mListView;
	
	private SelectCityAdapter mAdapter;
	
	private final String mPageName = "SelectProvinceCityActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_province_city);
		ViewUtils.inject(this);
		
		super.showBackButton();
		super.setTitleText(R.string.select_city);
		
		mListView = findViewById(R.id.city_list);
		mListView.setOnItemClickListener(this);
		
		Intent intent = getIntent();
		// A missing id falls back to -1, and the query then filters on pid = -1.
		int provinceId = intent.getIntExtra("key_province_id", -1);
		String provinceName = intent.getStringExtra("key_province_name");
		mProvince.setText(provinceName);
		
		queryById(provinceId);
	}
	
	/**
	 * An empty result still sets an adapter, leaving the list blank; a DbException is printed and
	 * leaves any earlier adapter in place.
	 */
	public void queryById(int provinceId) {
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			List<City> cityList = db.findAll(Selector.from(City.class).where("pid", "=", provinceId));
			
			System.out.println("cityList: " + cityList.size());
			// Uses the item_city row layout, while SelectCityActivity passes city_list_item to the
			// same adapter class.
			mAdapter = new SelectCityAdapter(this, cityList, R.layout.item_city);
			mListView.setAdapter(mAdapter);
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long arg3) {
		City city = (City) mListView.getAdapter().getItem(position);
	    Intent intent = new Intent();
	    intent.putExtra("key_city", city);
		// CITY tells SelectProvinceActivity a city was picked; it then forwards the same Intent
		// with OK.
		setResult(IntentResult.CITY, intent);
		finish();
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

}
