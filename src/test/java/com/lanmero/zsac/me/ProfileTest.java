package com.lanmero.zsac.me;

import static com.lanmero.zsac.TestSupport.back;
import static com.lanmero.zsac.TestSupport.open;
import static com.lanmero.zsac.TestSupport.type;
import static com.lanmero.zsac.TestSupport.waitFinish;
import static com.lanmero.zsac.TestSupport.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanmero.api.DbUtils;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.common.PlaceHelper;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.City;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.home.HomeFragmentTest;
import com.lanmero.zsac.location.SelectProvinceActivity;
import com.lanmero.zsac.location.SelectProvinceCityActivity;
import com.lanmero.zsac.me.user.LoginActivity;
import com.lanmero.zsac.utils.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private UserInfoActivity mInfo;

	/**
	 * Login talks to the stub server, so the server must be started first.
	 */
	@Before
	public void setUp() {
		TestSupport.startServer();
		TestSupport.login();
		new PlaceHelper(AppLoader.getInstance()).initLocationsIfNotExist();
		mInfo = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
	}

	/**
	 * The first stored user is the one TestSupport.login() signs in; tests read its fields to
	 * check what reached the server.
	 */
	private static JsonObject user1() {
		return StubServer.state().getAsJsonArray("users").get(0).getAsJsonObject();
	}

	private String text(int id) {
		return ((TextView) mInfo.findViewById(id)).getText().toString();
	}

	/** Changes the nickname on its screen and waits until the profile shows it as "小刚". */
	private void changeNicknameTo(String typed) {
		// The nickname was typed with surrounding spaces in one caller, so the wait below expects
		// the trimmed text on the profile.
		mInfo.findViewById(R.id.lay_nickname).performClick();
		ModifyNicknameActivity nick = open(mInfo, ModifyNicknameActivity.class);
		type(nick, R.id.edit_nickName, typed);
		nick.findViewById(R.id.tv_title_right).performClick();
		back(mInfo, nick);
		// Returning to the profile does not update it at once; wait until the new name appears
		// instead of asserting right away.
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(R.id.tv_nickName).equals("小刚");
			}
		});
	}

	/**
	 * Needs a dialog to have been opened just before; this clicks a row of the newest dialog's
	 * list.
	 */
	private static void pick(int position) {
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_items)).performItemClick(null, position, position);
	}

	/**
	 * The server only accepts the code it last issued for this number, so it is read back after
	 * the success toast.
	 */
	private static void sendCode(Activity a, String mobile) {
		type(a, R.id.edit_mobilePhone, mobile);
		a.findViewById(R.id.btn_sendVerifyCode).performClick();
		waitToast(a.getString(R.string.get_verify_code_success));
		type(a, R.id.edit_verifyCode, StubServer.lastCode(mobile));
	}

	/**
	 * A successful login must finish the screen with result 259; a password the server rejects
	 * would fail the wait.
	 */
	private static void loginWith(String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_mobilePhone, TestSupport.MOBILE);
		type(login, R.id.edit_password, password);
		login.findViewById(R.id.btn_login).performClick();
		waitFinish(login);
		assertEquals(259, shadowOf(login).getResultCode());
	}

	@Test
	public void resetThenChangePassword() {
		// The password is reset through the forgot-password flow, then logging in with "111111"
		// shows the server took it.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_forgetPassword).performClick();
		VerifyMobileActivity verify = open(login, VerifyMobileActivity.class);
		sendCode(verify, TestSupport.MOBILE);
		type(verify, R.id.edit_newPwd, "111111");
		verify.findViewById(R.id.btn_certain).performClick();
		waitFinish(verify);
		assertEquals(verify.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
		loginWith("111111");

		mInfo.findViewById(R.id.tv_modifyPwd).performClick();
		ModifyPasswordActivity modify = open(mInfo, ModifyPasswordActivity.class);
		// A wrong old password must be refused with a toast and leave the screen open.
		type(modify, R.id.edit_oldPwd, "000000");
		type(modify, R.id.edit_newPwd, "222222");
		type(modify, R.id.edit_confirmPwd, "222222");
		modify.findViewById(R.id.tv_title_right).performClick();
		waitToast("原密码错误");
		// Only the old password is retyped; the new and confirm fields keep "222222" from the
		// first attempt.
		type(modify, R.id.edit_oldPwd, "111111");
		modify.findViewById(R.id.tv_title_right).performClick();
		waitFinish(modify);
		loginWith("222222");
	}

	@Test
	public void codeCountdownStartsAgainAfterANetworkFailure() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_forgetPassword).performClick();
		final VerifyMobileActivity verify = open(login, VerifyMobileActivity.class);
		final Button send = (Button) verify.findViewById(R.id.btn_sendVerifyCode);
		type(verify, R.id.edit_mobilePhone, TestSupport.MOBILE);
		// With the server down the send fails, and the button must show the resend text again.
		StubServer.stop();
		send.performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return send.getText().toString().equals(verify.getString(R.string.resend));
			}
		});
		// A second send after the failure must succeed and lock the button, so the countdown
		// starts again.
		TestSupport.startServer();
		send.performClick();
		waitToast(verify.getString(R.string.get_verify_code_success));
		// the countdown thread's first tick locks the button
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !send.isEnabled();
			}
		});
	}

	@Test
	public void editNicknameSexIntroAndArea() throws Exception {
		// These values come from the stub server's first user; the mobile number is shown masked.
		assertEquals("小明", text(R.id.tv_nickName));
		assertEquals("138****8000", text(R.id.tv_mobilePhone));
		assertEquals("广东 深圳", text(R.id.tv_address));
		changeNicknameTo(" 小刚 ");

		mInfo.findViewById(R.id.lay_sex).performClick();
		// Row 2 of the sex dialog must match entry 2 of R.array.sex on screen and be sent to the
		// server as sex 2.
		pick(2);
		mInfo.findViewById(R.id.lay_summary).performClick();
		ModifySummaryActivity summary = open(mInfo, ModifySummaryActivity.class);
		type(summary, R.id.edit_summary, "周末洗车");
		summary.findViewById(R.id.tv_title_right).performClick();
		back(mInfo, summary);

		mInfo.findViewById(R.id.lay_address).performClick();
		SelectProvinceActivity province = open(mInfo, SelectProvinceActivity.class);
		ListView provinces = (ListView) province.findViewById(R.id.province_list);
		assertEquals(3, provinces.getAdapter().getCount());
		// The first city of the third province is expected to show as "广东 广州" and be saved as area
		// code 4401.
		provinces.performItemClick(null, 2, 2);
		SelectProvinceCityActivity city = open(province, SelectProvinceCityActivity.class);
		((ListView) city.findViewById(R.id.city_list)).performItemClick(null, 0, 0);
		back(province, city);
		back(mInfo, province);
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(R.id.tv_address).equals("广东 广州");
			}
		});

		assertEquals(mInfo.getResources().getStringArray(R.array.sex)[2], text(R.id.tv_sex));
		assertEquals("周末洗车", text(R.id.tv_summary));
		// Every edit must reach both the server and the local User table.
		JsonObject u = user1();
		assertEquals("小刚", u.get("nickname").getAsString());
		assertEquals(2, u.get("sex").getAsInt());
		assertEquals("周末洗车", u.get("memo").getAsString());
		assertEquals("4401", u.get("area_code").getAsString());
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(mInfo));
		User saved = db.findAll(User.class).get(0);
		db.close();
		assertEquals("小刚", saved.getNickname());
		assertEquals("4401", saved.getAreaCode());
		mInfo.finish();
		assertEquals(259, shadowOf(mInfo).getResultCode());
	}

	@Test
	@Config(shadows = HomeFragmentTest.GuangzhouGeocoder.class)
	public void provincePickerLocatesAgainAfterAProvinceWasOpenedFirst() {
		// The fix is simulated before the picker opens; the shadow geocoder turns it into a city.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(23.13);
		fix.setLongitude(113.26);
		shadowOf((LocationManager) mInfo.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		mInfo.findViewById(R.id.lay_address).performClick();
		// Built from the started intent rather than open() so the test can drive the picker's
		// lifecycle step by step.
		ActivityController<SelectProvinceActivity> controller = Robolectric.buildActivity(SelectProvinceActivity.class,
				shadowOf(mInfo).getNextStartedActivity()).create().start().postCreate(null).resume();
		SelectProvinceActivity province = controller.get();
		TextView city = (TextView) province.findViewById(R.id.city);
		assertEquals(province.getString(R.string.locationing), city.getText().toString());
		((ListView) province.findViewById(R.id.province_list)).performItemClick(null, 2, 2);
		// Opening a province stops the picker; locating must start again on restart and fill in
		// the city.
		controller.pause().stop();
		TestSupport.idleFor(100);
		controller.restart().start().resume();
		TestSupport.idleFor(100);
		assertEquals("广州", city.getText().toString());
		province.findViewById(R.id.btn_finish).performClick();
		// Confirming returns result 261 with the located city as "key_city".
		assertEquals(261, shadowOf(province).getResultCode());
		assertEquals(4401, ((City) shadowOf(province).getResultIntent().getSerializableExtra("key_city")).getId());
	}

	@Test
	public void provincePickerRefusesToConfirmWhenLocatingFailed() {
		// No location is simulated here, so locating fails.
		mInfo.findViewById(R.id.lay_address).performClick();
		SelectProvinceActivity province = open(mInfo, SelectProvinceActivity.class);
		TestSupport.idleFor(100);
		assertEquals(province.getString(R.string.localtion_fail), ((TextView) province.findViewById(R.id.city)).getText().toString());
		// Confirming without a located city must only show the failure toast and keep the picker
		// open.
		province.findViewById(R.id.btn_finish).performClick();
		assertEquals(province.getString(R.string.localtion_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(province.isFinishing());
	}

	@Test
	public void uploadAvatar() throws Exception {
		// 旧头像载入后，图片缓存目录已在
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new File(Constants.IMG_CACHE_PATH).isDirectory();
			}
		});
		mInfo.findViewById(R.id.lay_avatar).performClick();
		// Row 0 of the avatar dialog picks from the gallery.
		pick(0);
		Intent gallery = shadowOf(mInfo).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File photo = File.createTempFile("photo", ".png");
		FileOutputStream out = new FileOutputStream(photo);
		// A 400x300 PNG is written so the crop request has a real file to point at.
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(mInfo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = shadowOf(mInfo).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result is returned as a 320x320 bitmap in "data", so a shown width of 320 means
		// the new avatar was loaded.
		Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(crop.getData().getPath()), 320, 320, true);
		shadowOf(mInfo).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// 显示的是服务器给的地址上的新头像（320x320）
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) mInfo.findViewById(R.id.img_avatar)).getDrawable().getIntrinsicWidth() == 320;
			}
		});
		String url = user1().get("portrait").getAsString();
		// The server stores the upload under /files/portrait_, and the current user must carry the
		// same address.
		assertTrue(url, url.contains("/files/portrait_"));
		assertEquals(url, AppLoader.getInstance().getCurrentUser().getPortrait());
		mInfo.finish();
		assertEquals(259, shadowOf(mInfo).getResultCode());
	}

	@Test
	public void changeMobile() {
		mInfo.findViewById(R.id.lay_mobile).performClick();
		ModifyMobileActivity modify = open(mInfo, ModifyMobileActivity.class);
		sendCode(modify, "13700137000");
		modify.findViewById(R.id.btn_certain).performClick();
		waitFinish(modify);
		// Changing the mobile logs the user out: result 257, no stored user id, and the new number
		// on the server.
		assertEquals(257, shadowOf(modify).getResultCode());
		assertEquals(0, PreferenceUtils.getInt("key_user_id"));
		assertEquals("13700137000", user1().get("mt").getAsString());
		// The profile screen must pass 257 on and finish too.
		back(mInfo, modify);
		assertTrue(mInfo.isFinishing());
		assertEquals(257, shadowOf(mInfo).getResultCode());
	}

	@Test
	public void logOut() throws Exception {
		assertEquals(0x7f0800df, R.id.btn_logout);
		mInfo.findViewById(R.id.btn_logout).performClick();
		assertTrue(mInfo.isFinishing());
		assertEquals(257, shadowOf(mInfo).getResultCode());
		assertEquals(mInfo.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
		// Logging out clears the stored user id, the current user and the User and Car tables.
		assertEquals(0, PreferenceUtils.getInt("key_user_id"));
		assertNull(AppLoader.getInstance().getCurrentUser());
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(mInfo));
		assertTrue(!db.tableIsExist(User.class) && !db.tableIsExist(Car.class));
		db.close();
	}

	@Test
	public void logOutAfterChangingTheNickname() {
		// Logging out after a returned edit screen must still give result 257.
		changeNicknameTo("小刚");
		mInfo.findViewById(R.id.btn_logout).performClick();
		assertEquals(257, shadowOf(mInfo).getResultCode());
	}
}
