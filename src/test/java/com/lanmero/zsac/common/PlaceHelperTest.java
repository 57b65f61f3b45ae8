package com.lanmero.zsac.common;

import static org.junit.Assert.assertEquals;

import com.lanmero.api.DbUtils;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.City;
import com.lanmero.zsac.db.model.Province;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceHelperTest {

	@Test
	public void fillsPlacesFromAssetOnce() throws Exception {
		AppLoader app = AppLoader.getInstance();
		new PlaceHelper(app).initLocationsIfNotExist();
		new PlaceHelper(app).initLocationsIfNotExist();

		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(app));
		City city = db.findById(City.class, 4403);
		assertEquals("深圳", city.getName());
		assertEquals("广东", db.findById(Province.class, city.getPid()).getName());
		assertEquals(4, db.findAll(City.class).size());
		db.close();
	}
}
