/*
 * Exercises the car manager screen against the stub server and the local database together.
 * pickBmw replays a car-picker result for one BMW model, and tapDelete builds a row view and opens
 * its delete confirmation. serverCars and localCars read the two stores of car data, so each step
 * can be checked on both sides and in the logged-in user held by AppLoader. The single test
 * depends on its order: add, reject a duplicate, delete the default car, then fail to delete the
 * last car.
 */
package com.lanmero.zsac.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.lanmero.api.DbUtils;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.Brand;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.http.resp.CarCatalog;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CarInfoMgrActivityTest {

	private CarInfoMgrActivity mActivity;

	/** What the car picker returns for 宝马 宝马3系 and its one model. */
	private void pickBmw() {
		Gson gson = new Gson();
		Intent picked = new Intent()
				.putExtra("key_brand", gson.fromJson("{id:102,name:'宝马'}", Brand.class))
				.putExtra("key_series", gson.fromJson("{id:'102001',name:'宝马3系'}", CarCatalog.class))
				.putExtra("key_model", gson.fromJson("{id:'102001001',name:'2015款 320Li 时尚型'}", CarCatalog.class));
		mActivity.findViewById(R.id.btn_addCar).performClick();
		// Returns brand, series and model to the intent started by btn_addCar, with result code
		// 0x105. A full model id is present, so the pick can be saved.
		shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivity(), 0x105, picked);
	}

	/**
	 * Read again on each call, so the polling conditions see the list as it is now.
	 */
	private ListAdapter rows() {
		return ((ListView) mActivity.findViewById(R.id.listView_carInfo)).getAdapter();
	}

	/**
	 * Builds a fresh row view for the given position, taps its delete button and returns the
	 * confirmation dialog that opens.
	 */
	private Dialog tapDelete(int row) {
		rows().getView(row, null, null).findViewById(R.id.delete).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static JsonArray serverCars() {
		return StubServer.state().getAsJsonArray("user_cars");
	}

	/**
	 * Counts Car rows in the app database, opening and closing a connection on every call.
	 */
	private long localCars() throws Exception {
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(mActivity));
		long n = db.findAll(Car.class).size();
		db.close();
		return n;
	}

	@Test
	public void addADuplicateDeleteTheDefaultAndNotTheLast() throws Exception {
		TestSupport.startServer();
		TestSupport.login();
		mActivity = Robolectric.buildActivity(CarInfoMgrActivity.class).setup().get();
		// The logged-in user starts with exactly one car.
		assertEquals(1, rows().getCount());

		pickBmw();
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows().getCount() == 2;
			}
		});
		assertEquals(2, serverCars().size());
		// A successful add must reach both the stub server and the local table.
		assertEquals(2, localCars());
		pickBmw();
		// Picking the same model again is refused with a toast, and no wait is needed.
		assertEquals("该车辆已存在", ShadowToast.getTextOfLatestToast());

		// the first row is the default car (大众); deleting it makes the 宝马 the server's default
		tapDelete(0).findViewById(R.id.btn_positive).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows().getCount() == 1;
			}
		});
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, localCars());
		assertEquals("宝马", ((Car) rows().getItem(0)).getBrandName());
		// The car left on the server is the model picked above, id 102001001, and it is now
		// flagged is_default 1.
		assertEquals("102001001", serverCars().get(0).getAsJsonObject().get("model_id").getAsString());
		assertEquals(1, serverCars().get(0).getAsJsonObject().get("is_default").getAsInt());
		assertEquals(1, AppLoader.getInstance().getCurrentUser().getCars().size());

		Dialog last = tapDelete(0);
		// With one car left, the delete dialog shows a message that at least one car must be kept.
		assertEquals("至少保留一辆车", ((TextView) last.findViewById(R.id.tv_dialogMsg)).getText().toString());
		last.findViewById(R.id.btn_positive).performClick();
		TestSupport.idleFor(200);
		assertEquals(1, serverCars().size());
		// Confirming that dialog removes nothing: one car stays on the server and one in the
		// database.
		assertEquals(1, localCars());
	}
}
