/*
 * Seeds the province, city and district tables from a bundled JSON asset the first time it is
 * needed. The constructor opens a database handle from DbHelper's config. initLocationsIfNotExist
 * checks the tables, parses the asset with Gson into Places, saves the three lists and closes the
 * handle at the end, so each instance serves a single call.
 */
package com.lanmero.zsac.common;

import android.content.Context;

import com.google.gson.Gson;
import com.lanmero.api.DbUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.City;
import com.lanmero.zsac.db.model.District;
import com.lanmero.zsac.db.model.Province;
import com.lanmero.zsac.utils.AssetUtils;

import java.util.List;

public class PlaceHelper {
	
	private Context context;
	private DbUtils db;
	
	public PlaceHelper(Context context) {
		this.context = context;
		this.db = DbUtils.create(DbHelper.getDaoConfig(context));
	}
	
	public void initLocationsIfNotExist() {
		try {
			// The import runs only when none of the three tables exists; if any one is present,
			// nothing is read or saved.
			if (!db.tableIsExist(Province.class) && !db.tableIsExist(City.class)
					&& !db.tableIsExist(District.class)) {
				db.configAllowTransaction(true);
				
				StringBuffer sb = AssetUtils.readFile(context, "locations.dat");
				
				Gson gson = new Gson();
				// Gson fills Places by field name, so the JSON needs top-level provinces, cities
				// and districts arrays.
				Places locations = gson.fromJson(sb.toString(), Places.class);
				
				System.out.println("province's count is:" + locations.getProvinces().size());
				System.out.println("city's count is:" + locations.getCities().size());
				System.out.println("districts count is:" + locations.getDistricts().size());
				db.saveAll(locations.getProvinces());
				db.saveAll(locations.getCities());
				db.saveAll(locations.getDistricts());
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		db.close();
	}
	
	class Places {
		private List<Province> provinces;
		private List<City> cities;
		private List<District> districts;
		
		public List<Province> getProvinces() {
			return this.provinces;
		}
		
		public void setProvinces(List<Province> provinces) {
			this.provinces = provinces;
		}
		
		public List<City> getCities() {
			return this.cities;
		}
		
		public void setCities(List<City> cities) {
			this.cities = cities;
		}
		
		public List<District> getDistricts() {
			return this.districts;
		}
		
		public void setDistricts(List<District> districts) {
			this.districts = districts;
		}
	}
}
