/*
 * Runs the login screen. It checks an 11-digit mobile number and a password of at least six
 * characters, then posts the login. On success it chains two GET requests, first the user profile
 * and then the user's cars, and saves the result to the local database, the preference store and
 * AppLoader. Depending on the car list it then either finishes with RE_LOAD or opens
 * PerfectActivity. One progress dialog spans the whole chain, and mUserInfo carries the profile
 * from the second request into the third. Registration, profile completion and Weixin login are
 * other ways in; the static TMP_RESULT_STATE lets onResume close this screen once a user is
 * stored.
 */
package com.lanmero.zsac.me.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmero.api.DbUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.api.view.annotation.event.OnFocusChange;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.CarInfo;
import com.lanmero.zsac.http.resp.UserInfo;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.me.VerifyMobileActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录
 * 
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    /**
     * Scope string placed on the SendAuth request built in wxLoginClick.
     */
    private static final String WEIXIN_SCOPE = "snsapi_userinfo";

    /**
     * Public and static, so it is shared by every instance and not tied to one activity. onResume
     * reads it once, resets it to DEFAULT, and finishes only if a stored user exists.
     */
    public static ResultState TMP_RESULT_STATE = ResultState.DEFAULT;

    /**
     * Passed to both MobclickAgent.onPageStart and onPageEnd so the two calls name the same page.
     */
    private final String mPageName = "LoginActivity";

    /**
     * Created lazily by saveUserInfo, then closed and set back to null at its end, so each save
     * opens a fresh handle.
     */
    private DbUtils db;
    private ProgressDialog mPrgDialog;
    /**
     * Holds the profile from loadUserInfo until loadUserCars attaches the car list and saves it.
     */
    private UserInfo mUserInfo;
    /**
     * Built on the first Weixin login click and reused on later clicks.
     */
    private IWXAPI mWxApi;

    @ViewInject(R.id.edit_mobilePhone)
    private EditText mMobileEdit;

    @ViewInject(R.id.edit_password)
    private EditText mPasswordEdit;

    @ViewInject(R.id.imgBtn_clearMobile)
    private ImageButton mClearMobileBtn;

    @ViewInject(R.id.imgBtn_clearPassword)
    private ImageButton mClearPasswordBtn;

    @ViewInject(R.id.btn_login)
    private Button mLoginButton;

    @ViewInject(R.id.tv_title_right)
    private TextView mRegisterView;

    /**
     * RELOAD_INFO makes onResume finish with RE_LOAD, REG_SUCCESS makes it finish with
     * REG_SUCCESS, and DEFAULT does nothing.
     */
    public enum ResultState {
        RELOAD_INFO, REG_SUCCESS, DEFAULT
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        setTitleText(R.string.login);
        showBackButton();
        // setCompoundDrawables draws nothing unless the drawable already has bounds, so they are
        // set to its minimum size first.
        Drawable drawable = getResources().getDrawable(R.drawable.gps_close);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
        mBackBtn.setCompoundDrawables(drawable, null, null, null);
        mRegisterView.setText(R.string.register);
        mRegisterView.setVisibility(View.VISIBLE);

        mPrgDialog = new CustomProgressDialog(this);

        // Each listener instance checks both fields, so an edit to either one recomputes the login
        // button state.
        mMobileEdit.addTextChangedListener(new LoginButtonEnableListener());
        mPasswordEdit.addTextChangedListener(new LoginButtonEnableListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);

        // Both cases reset the flag before checking for a user, so a stale flag cannot close the
        // screen on a later resume.
        switch (TMP_RESULT_STATE) {
            case RELOAD_INFO:
                TMP_RESULT_STATE = ResultState.DEFAULT;
                // Both a nonzero stored id and an in-memory user are required; saveUserInfo sets
                // both together.
                if (PreferenceUtils.getInt("key_user_id") != 0
                                && AppLoader.getInstance().getCurrentUser() != null) {
                    // RE_LOAD tells the caller that login finished; REG_SUCCESS is passed on as is so the
                    // caller can tell registration apart.
                    setResult(IntentResult.RE_LOAD);
                    finish();
                }
                break;
            case REG_SUCCESS:
                TMP_RESULT_STATE = ResultState.DEFAULT;
                if (PreferenceUtils.getInt("key_user_id") != 0
                                && AppLoader.getInstance().getCurrentUser() != null) {
                    setResult(IntentResult.REG_SUCCESS);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Request 16 is registration. When it returns REG_SUCCESS, the user is sent to PerfectActivity
        // with type 0.
        if (reqCode == 16
                        && resultCode == IntentResult.REG_SUCCESS) {
            jump2Perfect(0);
        }
        // Request 32 is PerfectActivity. Both of its success codes are reported upward as RE_LOAD.
        if (reqCode == 32) {
            if (resultCode == IntentResult.RE_LOAD
                            || resultCode == IntentResult.REG_SUCCESS) {
                setResult(IntentResult.RE_LOAD);
                finish();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.alpha_show, R.anim.slide_out_bottom);
    }

    @OnClick(R.id.tv_title_right)
    public void registerClick(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        // Request code 16 is matched in onActivityResult to detect a finished registration.
        startActivityForResult(intent, 16);
    }

    @OnClick(R.id.btn_login)
    public void loginClick(View view) {
        // Because && short-circuits, the password is checked only after the mobile number passes,
        // so at most one error toast appears.
        if (verifyMobile() && verifyPassword()) {
            HttpUtils http = new HttpUtils();
            // Both connection and socket timeouts are 5000 ms.
            http.configTimeout(5000);
            http.configSoTimeout(5000);
            ParamUtils params = new ParamUtils();
            params.addBizParam("login_type", 1);
            // verifyMobile already required exactly 11 digits, so the parse succeeds. A long is
            // needed because any 11-digit value, from 10000000000 upward, exceeds int's maximum of
            // 2147483647.
            params.addBizParam("mt", Long.parseLong(mMobileEdit.getText().toString()));
            params.addBizParam("psw", mPasswordEdit.getText().toString());
            params.setSecret(true);

            http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("userLogin"), params.getRequestParams(), new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    // The dialog opened here stays up through loadUserInfo and loadUserCars and is
                    // dismissed only on an error, a cancel, or the final car response.
                    mPrgDialog.setMessage(getResources().getString(R.string.is_login));
                    mPrgDialog.show();
                }

                @Override
                public void onCancelled() {
                    if (mPrgDialog.isShowing()) {
                        mPrgDialog.dismiss();
                    }
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    System.out.println(responseInfo.result);
                    RespEntity<UserInfo> resp = Parser.toRespEntity(responseInfo, UserInfo.class);
                    // Code 0 means success. The dialog is left open because the chain continues
                    // with the profile request.
                    if (resp.getCode() == 0) {
                        UserInfo user = resp.getData();
                        loadUserInfo(user.getUser_id());
                    } else {
                        if (mPrgDialog.isShowing()) {
                            mPrgDialog.dismiss();
                        }
                        ToastUtils.show(LoginActivity.this, resp.getMsg());
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (mPrgDialog.isShowing()) {
                        mPrgDialog.dismiss();
                    }
                    Log.e("userLogin", msg, error);
                    showNetworkErrorDialog();
                }
            });

        }
    }

    @OnClick(R.id.btn_forgetPassword)
    public void forgetPasswordClick(View view) {
        // 忘记密码,跳转到验证手机号页面
        Intent intent = new Intent(this, VerifyMobileActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.btn_wxLogin)
    public void wxLoginClick(View view) {
        // The app id comes from the manifest meta-data under this key.
        final String appId = getMetaValue("weixin_appid");
        if (mWxApi == null) {
            mWxApi = WXAPIFactory.createWXAPI(this, appId, false);
        }
        // 判断当前是否安装微信
        if (!mWxApi.isWXAppInstalled()) {
            ToastUtils.show(this, R.string.wx_not_installed);
        } else {
            // The app is registered with the SDK before the request is sent. The state value
            // travels with the auth request and comes back with its response.
            mWxApi.registerApp(appId);

            SendAuth.Req req = new SendAuth.Req();
            req.scope = WEIXIN_SCOPE;
            req.state = Constants.WEIXIN_LOGIN_STATE;
            mWxApi.sendReq(req);
        }
    }

    @OnClick(R.id.imgBtn_clearMobile)
    public void clearMobile(View view) {
        mMobileEdit.getEditableText().clear();
        // Clearing also fires the text watcher, which disables the login button because one field
        // is now empty.
        mMobileEdit.setSelection(0);
    }

    @OnClick(R.id.imgBtn_clearPassword)
    public void clearPassword(View view) {
        mPasswordEdit.getEditableText().clear();
        mPasswordEdit.setSelection(0);
    }

    @OnFocusChange(R.id.edit_mobilePhone)
    public void mobileFocusChanged(View view, boolean hasFocus) {
        // The clear button shows only while its field has focus.
        mClearMobileBtn.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
    }

    @OnFocusChange(R.id.edit_password)
    public void passwordFocusChanged(View view, boolean hasFocus) {
        mClearPasswordBtn.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null when the package lookup throws, because the exception is swallowed and value
     * keeps its initial null.
     */
    private String getMetaValue(String key) {
        String value = null;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            value = info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return value;
    }

    /**
     * Second step of the chain. On success it keeps the profile and copies in the id from the
     * login response, so the saved record carries that id whatever this response holds. On any
     * failure it dismisses the dialog and stops.
     */
    private void loadUserInfo(final int userId) {
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(5000L);
        http.configTimeout(5000);
        http.configSoTimeout(5000);
        http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getUserInfo", userId), ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

            @Override
            public void onCancelled() {
                if (mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                RespEntity<UserInfo> resp = Parser.toRespEntity(responseInfo, UserInfo.class);
                if (resp.getCode() == 0) {
                    mUserInfo = resp.getData();
                    mUserInfo.setUser_id(userId);
                    loadUserCars(userId);
                } else {
                    if (mPrgDialog.isShowing()) {
                        mPrgDialog.dismiss();
                    }
                    ToastUtils.show(LoginActivity.this, resp.getMsg());
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }
                Log.e("getUserInfo", msg, error);
                showNetworkErrorDialog();
            }
        });
    }

    /**
     * Final step of the chain. It dismisses the dialog as soon as any success response arrives,
     * then saves and routes the user.
     */
    private void loadUserCars(final int userId) {
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(5000L);
        http.configTimeout(5000);
        http.configSoTimeout(5000);
        http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getMyCars", userId), ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

            @Override
            public void onCancelled() {
                if (mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }

                // On a failed result the message is shown and the screen stays open, with nothing
                // saved.
                if (Parser.isSuccess(responseInfo)) {
                    List<CarInfo> carInfos = Parser.toListEntity(responseInfo, CarInfo.class);
                    mUserInfo.setCars(carInfos);
                    // If saving fails, the early return skips both the routing and the success
                    // toast.
                    try {
                        saveUserInfo(mUserInfo);
                    } catch (DbException e) {
                        Log.e("LoginActivity", e.getMessage(), e);
                        ToastUtils.show(LoginActivity.this, R.string.data_error);
                        return;
                    }

                    // A user with at least one car finishes with RE_LOAD. A user with none is sent to
                    // PerfectActivity with type 2 to fill in the profile. Either way the success
                    // toast is shown.
                    if (carInfos != null && carInfos.size() > 0) {
                        setResult(IntentResult.RE_LOAD);
                        finish();
                    } else {
                        jump2Perfect(2);
                    }

                    ToastUtils.show(LoginActivity.this, R.string.login_success);
                } else {
                    RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
                    ToastUtils.show(LoginActivity.this, resp.getMsg());
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }
                Log.e("getMyCars", msg, error);
                showNetworkErrorDialog();
            }
        });
    }

    /**
     * Type 0 is used after registration and type 2 after a login with no cars. Request code 32
     * brings the result back to onActivityResult, which finishes with RE_LOAD.
     */
    private void jump2Perfect(int type) {
        Intent intent = new Intent(this, PerfectActivity.class);
        intent.putExtra("key_activity_type", type);
        intent.putExtra("key_name", "LoginActivity");
        startActivityForResult(intent, 32);
    }

    /**
     * Replaces the stored user with this one and, when the car list is non-empty, replaces the
     * stored cars as well. With an empty or null list the Car table is left untouched and the user
     * gets no car list.
     */
    private void saveUserInfo(UserInfo userInfo) throws DbException {
        if (db == null) {
            db = DbUtils.create(DbHelper.getDaoConfig(this));
        }

        // Dropping the table leaves only the row saved next, so the store holds one user at a
        // time.
        if (db.tableIsExist(User.class)) {
            db.dropTable(User.class);
        }

        User user = new User();
        user.setUid(userInfo.getUser_id());
        user.setMobile(String.valueOf(userInfo.getMt()));
        user.setNickname(userInfo.getNickname());
        user.setPortrait(userInfo.getPortrait());
        user.setSex(userInfo.getSex());
        user.setAreaCode(userInfo.getArea_code());
        user.setSummary(userInfo.getMemo());
        db.save(user);

        List<CarInfo> carInfos = userInfo.getCars();
        if (carInfos != null && carInfos.size() > 0) {
            List<Car> cars = new ArrayList<Car>();
            for (CarInfo carInfo : carInfos) {
                Car car = new Car();
                car.setUid(userInfo.getUser_id());
                car.setBrandId(carInfo.getBrand_id());
                car.setBrandName(carInfo.getBrand_name());
                car.setSeriesId(carInfo.getSeries_id());
                car.setSeriesName(carInfo.getSeries_name());
                car.setModelId(carInfo.getModel_id());
                car.setModelName(carInfo.getModel_name());
                car.setIsDefault(carInfo.getIs_default());
                car.setIcon(carInfo.getIcon());
                cars.add(car);
            }
            // The old Car table is dropped only after the new list has been fully built, just
            // before the new cars are saved.
            if (db.tableIsExist(Car.class)) {
                db.dropTable(Car.class);
            }
            db.saveAll(cars);

            // The user's cars are the rows read back from the table, not the in-memory list that
            // was just built.
            List<Car> dbCars = db.findAll(Car.class);
            user.setCars(dbCars);
        }

        // The preference and the AppLoader user are set only after every database step succeeds; a
        // DbException skips both, and the caller then stays on this screen to let the user retry.
        // The closed database is let go, so a later login opens it again.
        db.close();
        db = null;
        PreferenceUtils.put("key_user_id", user.getUid());
        AppLoader.getInstance().setUser(user);
    }

    /**
     * The length is checked first, then the characters. For example, a 10-character entry gets the
     * length toast, and an 11-character entry ending in a letter gets the format toast. An empty
     * field fails on length, so isDigitsOnly never sees an empty string.
     */
    private boolean verifyMobile() {
        boolean result = false;
        if (mMobileEdit.length() != 11) {
            ToastUtils.show(this, R.string.error_mobile_length);
        } else {
            if (!TextUtils.isDigitsOnly(mMobileEdit.getText().toString())) {
                ToastUtils.show(this, R.string.error_mobile_format);
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Only the length is checked. A 5-character password is rejected and a 6-character one is
     * accepted, whatever its characters.
     */
    private boolean verifyPassword() {
        boolean result = false;
        if (mPasswordEdit.length() < 6) {
            ToastUtils.show(this, R.string.error_password_length);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Enables login only while both fields are non-empty. The full checks still run when the
     * button is clicked.
     */
    class LoginButtonEnableListener implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(mMobileEdit.getText().toString()) || TextUtils.isEmpty(mPasswordEdit.getText().toString())) {
                mLoginButton.setEnabled(false);
            } else {
                mLoginButton.setEnabled(true);
            }
        }
    }
}
