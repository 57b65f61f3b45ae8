/*
 * Exercises DbUtils against a test.db SQLite file under Robolectric, with two plain classes as
 * table models. config builds a DaoConfig whose upgrade listener records each version step as
 * old->new and drops the whole database. That record lets a test check when an upgrade ran and how
 * often. The first test takes one database through save, query, partial update, delete and table
 * drop. The second reopens the same file at rising and repeated versions.
 */
package com.lanmero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.api.db.sqlite.WhereBuilder;
import com.lanmero.api.exception.DbException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {

	public static class Car {
		/**
		 * Left at 0 before saving; the test expects saving to fill it with 1, 2 and 3 in save
		 * order.
		 */
		private int id;
		private int uid;
		private String seriesId;
		private int isDefault;
		private List<String> tags = new ArrayList<String>();

		Car() {
		}

		Car(int uid, String seriesId, int isDefault) {
			this.uid = uid;
			this.seriesId = seriesId;
			this.isDefault = isDefault;
		}
	}

	public static class City {
		/**
		 * Set by hand before saving, and findById(City.class, 4403) then finds the row by it.
		 */
		private int id;
		private int pid;
		private String name;
	}

	private final Context mContext = RuntimeEnvironment.getApplication();

	private DbUtils.DaoConfig config(int version, final List<String> upgrades) {
		DbUtils.DaoConfig config = new DbUtils.DaoConfig(mContext);
		config.setDbName("test.db");
		config.setDbVersion(version);
		config.setDbUpgradeListener(new DbUtils.DbUpgradeListener() {
			@Override
			public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
				upgrades.add(oldVersion + "->" + newVersion);
				try {
					db.dropDb();
				} catch (DbException e) {
					throw new RuntimeException(e);
				}
			}
		});
		return config;
	}

	@Test
	public void savesFindsUpdatesAndDeletes() throws Exception {
		DbUtils db = DbUtils.create(config(4, new ArrayList<String>()));
		// Querying before any table exists returns an empty list.
		assertTrue(db.findAll(Selector.from(Car.class).where("uid", "=", 1)).isEmpty());

		Car a = new Car(1, "s1", 0);
		Car b = new Car(1, "s2", 1);
		Car c = new Car(2, "s1", 0);
		db.save(a);
		db.configAllowTransaction(true);
		db.saveAll(Arrays.asList(b, c));
		// Each saved object gets its generated key written back into its id field.
		assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(a.id, b.id, c.id));

		// Passing true sorts descending, so b (isDefault 1) comes before a (isDefault 0).
		List<Car> cars = db.findAll(Selector.from(Car.class).where("uid", "=", 1).orderBy("isDefault", true));
		assertEquals(Arrays.asList(b.id, a.id), Arrays.asList(cars.get(0).id, cars.get(1).id));
		assertEquals("s2", cars.get(0).seriesId);
		// Only a matches both conditions; c also has s1 but its uid is 2.
		assertEquals(1, db.count(Selector.from(Car.class).where("uid", "=", 1).and(WhereBuilder.b("seriesId", "=", "s1"))));

		City city = new City();
		city.id = 4403;
		city.pid = 44;
		city.name = "深圳";
		db.saveAll(Arrays.asList(city));
		assertEquals(44, db.findById(City.class, 4403).pid);
		assertEquals(4403, ((City) db.findFirst(Selector.from(City.class).where("name", "=", "深圳"))).id);
		assertNull(db.findById(City.class, 1));

		a.seriesId = "s9";
		a.isDefault = 1;
		// Only the named column is written: seriesId becomes s9, while the stored isDefault stays
		// 0 even though the object holds 1.
		db.update(a, "seriesId");
		Car stored = db.findById(Car.class, a.id);
		assertEquals("s9", stored.seriesId);
		assertEquals(0, stored.isDefault);

		// Deleting a and c leaves only b.
		db.deleteAll(Arrays.asList(a, c));
		assertEquals(1, db.findAll(Car.class).size());

		db.dropTable(Car.class);
		assertFalse(db.tableIsExist(Car.class));
		// After the drop, queries on the missing table return an empty list and a count of 0
		// rather than throwing.
		assertTrue(db.findAll(Car.class).isEmpty());
		assertEquals(0, db.count(Selector.from(Car.class).where("uid", "=", 1)));
		db.close();
	}

	@Test
	public void upgradeDropsTablesOnceWhenVersionRises() throws Exception {
		List<String> upgrades = new ArrayList<String>();
		DbUtils db = DbUtils.create(config(1, upgrades));
		db.save(new Car(1, "s1", 0));
		db.close();

		// Raising the version from 1 to 2 runs the listener, which drops the table saved under
		// version 1.
		db = DbUtils.create(config(2, upgrades));
		assertFalse(db.tableIsExist(Car.class));
		db.close();
		// Opening by name alone, and then at version 2 again, must not upgrade a second time, so
		// exactly one step, 1->2, is recorded.
		DbUtils.create(mContext, "test.db").close();
		DbUtils.create(config(2, upgrades)).close();
		assertEquals(Arrays.asList("1->2"), upgrades);
	}
}
