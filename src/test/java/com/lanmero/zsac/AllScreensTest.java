package com.lanmero.zsac;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.lanmero.zsac.db.model.Brand;
import com.lanmero.zsac.http.resp.CarCatalog;
import com.lanmero.zsac.http.resp.MyOrderInfo;
import com.lanmero.zsac.http.resp.Stores;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

	private static <T extends Serializable> T bean(String json, Class<T> type) {
		return new Gson().fromJson(json, type);
	}

	@Test
	public void everyActivityInTheManifestOpens() throws Exception {
		TestSupport.startServer();
		TestSupport.login();
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.lanmero.zsac", PackageManager.GET_ACTIVITIES).activities;
		List<String> failed = new ArrayList<String>();
		for (ActivityInfo info : activities) {
			Intent intent = new Intent().setClassName("com.lanmero.zsac", info.name)
					.putExtra("errCode", -2)
					.putExtra("key_brand", bean("{id:103,name:'大众'}", Brand.class))
					.putExtra("key_series", bean("{id:'103001',name:'朗逸',has_children:2}", CarCatalog.class))
					.putExtra("key_order", bean("{order_id:504,store_id:1,product_name:'小保养'}", MyOrderInfo.class))
					.putExtra("key_descroption", bean("{id:1,descroption:'<p>门店介绍</p>'}", Stores.class))
					.putExtra("end_x", 114057868).putExtra("end_y", 22543099);
			try {
				Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
				TestSupport.idleFor(300);
			} catch (Throwable t) {
				failed.add(info.name + ": " + t);
				t.printStackTrace();
			}
		}
		assertTrue(failed.toString().replace(", ", "\n"), failed.isEmpty());
	}
}
