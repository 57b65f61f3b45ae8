/*
 * Account tests against the stub server. They cover registering with a texted code, logging in by
 * password or through the chat app, and completing a profile by picking a car through the brand,
 * series and model screens. A further test covers showing a passed car on the brand screen. setUp
 * starts the server before each test. Each flow checks the app's state (saved user id, current
 * user, local Car table) as well as what the stub server recorded.
 */
package com.lanmero.zsac.me.user;

import static com.lanmero.zsac.TestSupport.back;
import static com.lanmero.zsac.TestSupport.open;
import static com.lanmero.zsac.TestSupport.type;
import static com.lanmero.zsac.TestSupport.waitFinish;
import static com.lanmero.zsac.TestSupport.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.api.DbUtils;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.TestSupport;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.main.MainActivity;
import com.lanmero.zsac.me.CarBrandActivity;
import com.lanmero.zsac.me.CarModelActivity;
import com.lanmero.zsac.me.CarSeriesActivity;
import com.lanmero.zsac.me.UserAgreementActivity;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.widget.AlphabeticSideBar;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		// Every test here needs the server, including the brand-screen test, which seeds the
		// server's user_cars table before logging in.
		TestSupport.startServer();
	}

	@Test
	public void registerWithTheSentCode() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The title's right-hand item leads from login to registration.
		login.findViewById(R.id.tv_title_right).performClick();
		RegisterActivity reg = open(login, RegisterActivity.class);

		reg.findViewById(R.id.txt_userAgreement).performClick();
		UserAgreementActivity agreement = open(reg, UserAgreementActivity.class);
		// Agreement text longer than 100 characters shows the document was actually loaded into
		// the view.
		assertTrue(((TextView) agreement.findViewById(R.id.tv_userAgreementContent)).length() > 100);

		type(reg, R.id.edit_mobilePhone, "13700137000");
		type(reg, R.id.edit_password, "abcdef");
		CheckBox agree = (CheckBox) reg.findViewById(R.id.chk_userAgreement);
		// With the agreement unchecked, registration is refused with a toast before any request is
		// made.
		agree.setChecked(false);
		reg.findViewById(R.id.btn_register).performClick();
		assertEquals(reg.getString(R.string.must_agree_user_agreement), ShadowToast.getTextOfLatestToast());
		agree.setChecked(true);
		// Seven digits is too short for a mobile number, so sending a code is refused with the
		// length error.
		type(reg, R.id.edit_mobilePhone, "1370013");
		reg.findViewById(R.id.btn_sendVerifyCode).performClick();
		assertEquals(reg.getString(R.string.error_mobile_length), ShadowToast.getTextOfLatestToast());

		type(reg, R.id.edit_mobilePhone, "13700137000");
		reg.findViewById(R.id.btn_sendVerifyCode).performClick();
		waitToast(reg.getString(R.string.get_verify_code_success));
		// The code is read back from the stub server for this number, so the test does not depend
		// on any fixed code.
		type(reg, R.id.edit_verifyCode, StubServer.lastCode("13700137000"));
		reg.findViewById(R.id.btn_register).performClick();
		waitFinish(reg);

		assertEquals(264, shadowOf(reg).getResultCode());
		// The new account gets id 3, following the seeded users 1 and 2 that the other tests log
		// in as.
		assertEquals(3, PreferenceUtils.getInt("key_user_id"));
		assertEquals("13700137000", AppLoader.getInstance().getCurrentUser().getMobile());
		// Returning to login delivers the register result, and login then starts the profile
		// screen with type 0.
		back(login, reg);
		Intent perfect = shadowOf(login).getNextStartedActivity();
		assertEquals(PerfectActivity.class.getName(), perfect.getComponent().getClassName());
		assertEquals(0, perfect.getIntExtra("key_activity_type", -1));
	}

	@Test
	public void logInWithPasswordOrChatApp() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// No chat app is installed under Robolectric, so this button only shows the not-installed
		// toast.
		login.findViewById(R.id.btn_wxLogin).performClick();
		assertEquals(login.getString(R.string.wx_not_installed), ShadowToast.getTextOfLatestToast());

		type(login, R.id.edit_mobilePhone, TestSupport.MOBILE);
		// A wrong password makes the server reply with the mismatch message, which the screen
		// shows as a toast.
		type(login, R.id.edit_password, "1234567");
		login.findViewById(R.id.btn_login).performClick();
		waitToast("手机号或密码错误");

		type(login, R.id.edit_password, TestSupport.PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		waitFinish(login);
		assertEquals(259, shadowOf(login).getResultCode());
		assertEquals(login.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, PreferenceUtils.getInt("key_user_id"));
		// Opening the app's own database shows whether login copied the server's cars locally.
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(login));
		assertEquals("小明", AppLoader.getInstance().getCurrentUser().getNickname());
		// The first local car must carry model 103001001 from user 1's seeded server data.
		assertEquals("103001001", db.findAll(Car.class).get(0).getModelId());
		db.close();
	}

	@Test
	public void completeProfileWithPickedCar() throws Exception {
		// 用户2没有车：登录后要完善信息
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_mobilePhone, "13900139000");
		type(login, R.id.edit_password, "654321");
		login.findViewById(R.id.btn_login).performClick();
		final LoginActivity l = login;
		// This waits for a started activity, not for login to finish: for user 2, who has no car,
		// login opens the profile screen with type 2.
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(l).peekNextStartedActivity() != null;
			}
		});
		assertEquals(2, open(login, PerfectActivity.class).getIntent().getIntExtra("key_activity_type", -1));

		// 如启动页那样打开（类型1）
		Intent intent = new Intent(login, PerfectActivity.class).putExtra("key_activity_type", 1).putExtra("key_name", "LaunchActivity");
		// Built directly with type 1 and the launch screen's name, so completing should lead on to
		// the main screen.
		final PerfectActivity perfect = Robolectric.buildActivity(PerfectActivity.class, intent).setup().get();
		type(perfect, R.id.tv_nickname, "小红");
		perfect.findViewById(R.id.car).performClick();
		final CarBrandActivity brand = open(perfect, CarBrandActivity.class);
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ListView) brand.findViewById(R.id.listView_brand)).getAdapter() != null;
			}
		});
		ListView brands = (ListView) brand.findViewById(R.id.listView_brand);
		// The stub server supplies four brands.
		assertEquals(4, brands.getAdapter().getCount());
		// 侧边字母条：按住 D（第4行）跳到大众
		AlphabeticSideBar bar = (AlphabeticSideBar) brand.findViewById(R.id.sideBar_alphabet);
		// y = height × 3.5 / 26 lands halfway down the fourth of 26 equal bands of the side bar.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 3.5f / 26, 0));
		assertEquals(2, brands.getSelectedItemPosition());
		// A row view is built with getView and its content layout is clicked; that click, not a
		// list item click, starts the series screen.
		brands.getAdapter().getView(2, null, brands).findViewById(R.id.layout_content).performClick();
		final CarSeriesActivity series = open(brand, CarSeriesActivity.class);
		final ListView seriesList = (ListView) series.findViewById(R.id.listView_series);
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return seriesList.getAdapter().getCount() > 0;
			}
		});
		seriesList.performItemClick(null, 0, 0);
		final CarModelActivity model = open(series, CarModelActivity.class);
		final ListView models = (ListView) model.findViewById(R.id.listView_series);
		TestSupport.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return models.getAdapter().getCount() > 0;
			}
		});
		// Choosing model position 1 makes the model screen finish itself. The three back calls
		// then pass the result down through series and brand to the profile screen.
		models.performItemClick(null, 1, 1);
		assertTrue(model.isFinishing());
		back(series, model);
		back(brand, series);
		back(perfect, brand);
		// The car label joins the brand, series and model names picked on the three screens.
		assertEquals("大众 速腾 2015款 1.4TSI 自动豪华型", ((TextView) perfect.findViewById(R.id.tv_car)).getText().toString());

		perfect.findViewById(R.id.complete).performClick();
		waitFinish(perfect);
		// Completing a profile opened from the launch screen goes on to the main screen.
		assertEquals(MainActivity.class.getName(), shadowOf(perfect).getNextStartedActivity().getComponent().getClassName());
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(perfect));
		List<Car> cars = db.findAll(Car.class);
		db.close();
		// User 2 had no car, so the picked model is the only local row.
		assertEquals(1, cars.size());
		assertEquals("103001002", cars.get(0).getModelId());
		assertEquals("小红", AppLoader.getInstance().getCurrentUser().getNickname());
		// Index 1 of users is user 2; the new nickname must reach the server as well as the local
		// user.
		JsonObject u2 = StubServer.state().getAsJsonArray("users").get(1).getAsJsonObject();
		assertEquals("小红", u2.get("nickname").getAsString());
		String serverCars = StubServer.state().getAsJsonArray("user_cars").toString();
		assertTrue(serverCars, serverCars.contains("103001002"));
	}

	@Test
	public void brandScreenShowsThePassedCarOfThree() {
		// Adds two more cars for user 1 before logging in, so the logged-in user holds three. The
		// id's first three and six digits serve as brand and series ids.
		for (String id : new String[] { "101001001", "102001001" }) {
			JsonObject c = new JsonObject();
			c.addProperty("user_id", 1);
			c.addProperty("brand_id", id.substring(0, 3));
			c.addProperty("series_id", id.substring(0, 6));
			c.addProperty("model_id", id);
			c.addProperty("is_default", 0);
			StubServer.state().getAsJsonArray("user_cars").add(c);
		}
		TestSupport.login();
		// Index 1 of the three cars is passed in, and the brand screen's banner must show that
		// car's names rather than another car's.
		Car middle = AppLoader.getInstance().getCurrentUser().getCars().get(1);
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("key_is_need_car", true).putExtra("key_car", middle);
		CarBrandActivity brand = Robolectric.buildActivity(CarBrandActivity.class, intent).setup().get();
		assertEquals("奥迪 奥迪A4L 2015款 35 TFSI 自动标准型", ((TextView) brand.findViewById(R.id.car_info)).getText().toString());
	}
}
