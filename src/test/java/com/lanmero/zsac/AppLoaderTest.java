/*
 * Writes user 7 and two cars straight into the app database, clears the in-memory user and stores
 * 7 under key_user_id. It then checks that getCurrentUser rebuilds that user from storage, with
 * both cars attached. The default car (isDefault 1) must be listed first, even though it was saved
 * second.
 */
package com.lanmero.zsac;

import static org.junit.Assert.assertEquals;

import com.lanmero.api.DbUtils;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLoaderTest {

	private static Car car(String seriesName, int isDefault) {
		Car car = new Car();
		car.setUid(7);
		car.setSeriesName(seriesName);
		car.setIsDefault(isDefault);
		return car;
	}

	@Test
	public void coldStartLoadsSavedUserWithCars() throws Exception {
		AppLoader app = AppLoader.getInstance();
		User user = new User();
		user.setUid(7);
		user.setMobile("13812345678");
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(app));
		db.save(user);
		db.saveAll(Arrays.asList(car("A4L", 0), car("Q5", 1)));
		db.close();
		// Without this, the result could come from a user already held in memory instead of from
		// storage.
		app.setUser(null);
		PreferenceUtils.put("key_user_id", 7);

		User loaded = app.getCurrentUser();

		assertEquals("13812345678", loaded.getMobile());
		List<Car> cars = loaded.getCars();
		assertEquals(2, cars.size());
		// Q5 was saved second, so being first shows the cars are ordered with the default one
		// leading.
		assertEquals("Q5", cars.get(0).getSeriesName());
	}
}
