/*
 * Runs the settings screen's update check against the stub server and expects the already-latest
 * toast. It then plants a file in the image cache and checks that the clear-cache row removes the
 * cache directory.
 */
package com.lanmero.zsac.me.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.common.Constants;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void checkUpdateWhenLatestAndClearTheCache() throws Exception {
		TestSupport.startServer();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.r_checkUpdate).performClick();
		TestSupport.waitToast("已是最新版本");

		File cached = new File(Constants.IMG_CACHE_PATH, "a.png");
		// The cache directory may not exist in a fresh sandbox, and createNewFile fails without
		// its parent.
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		assertTrue(cached.exists());
		settings.findViewById(R.id.r_clearCache).performClick();
		TestSupport.waitToast("已清除");
		// The assertion is on CACHE_PATH itself, so the directory must be gone, not merely
		// emptied.
		assertFalse(new File(Constants.CACHE_PATH).exists());
	}
}
