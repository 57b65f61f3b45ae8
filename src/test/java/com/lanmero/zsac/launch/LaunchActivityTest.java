/*
 * Checks where the launch screen sends the user and what it stores on the way. TestSupport.launch
 * returns the intent the launch screen started. The tests read the app database through DbUtils
 * with DbHelper's config, and set preferences through PreferenceUtils. A first run must fill the
 * place tables and go to the guide. A saved user with no cars must go to profile completion.
 */
package com.lanmero.zsac.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanmero.api.DbUtils;
import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.City;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.main.MainActivity;
import com.lanmero.zsac.me.user.PerfectActivity;
import com.lanmero.zsac.navigation.NavigationActivity;
import com.lanmero.zsac.utils.PreferenceUtils;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		TestSupport.startServer();
	}

	@Test
	public void firstRunFillsPlacesAndOpensGuideWhichLeadsToMain() throws Exception {
		// Nothing is preset, so this is the first run.
		Intent next = TestSupport.launch();

		assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
		// Opens the app database directly to check that first launch filled the city table, then
		// closes it.
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(mApp));
		assertEquals("深圳", db.findById(City.class, 4403).getName());
		db.close();

		NavigationActivity guide = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
		guide.findViewById(R.id.start).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		// Leaving the guide sets key_is_first, and with that flag set a second launch goes
		// straight to MainActivity.
		assertTrue(PreferenceUtils.getBoolean("key_is_first"));
		assertEquals(MainActivity.class.getName(), TestSupport.launch().getComponent().getClassName());
	}

	@Test
	public void savedUserWithoutCarsMustCompleteProfile() throws Exception {
		// Marks the guide as already seen, so routing depends only on the saved user.
		PreferenceUtils.put("key_is_first", true);
		User user = new User();
		user.setUid(2);
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(mApp));
		// The saved user has uid 2 and no cars, which is the case that must lead to
		// PerfectActivity.
		db.save(user);
		db.close();
		PreferenceUtils.put("key_user_id", 2);

		Intent next = TestSupport.launch();

		assertEquals(PerfectActivity.class.getName(), next.getComponent().getClassName());
		// Extra key_activity_type must be 1. The default of 0 would show if the extra were
		// missing.
		assertEquals(1, next.getIntExtra("key_activity_type", 0));
	}
}
