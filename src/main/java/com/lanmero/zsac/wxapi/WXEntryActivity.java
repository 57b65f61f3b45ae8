/*
 * Receives the WeChat SDK authorization response and runs a chain of asynchronous HTTP calls that
 * log the user into the app. The chain swaps the code for an access token, fetches the WeChat
 * profile, logs in with its unionid, loads the app profile and then the car list, and stores them
 * in the local database. Each step starts the next from its onSuccess callback, so the order is
 * fixed, and mUserInfo carries the profile from loadUserInfo to loadUserCars. The progress dialog
 * is shown once by the first request and dismissed by whichever step ends the chain. A cancel,
 * transport failure or error reply shows a toast and finishes the activity, while a server code of
 * 302 at login opens registration instead.
 */
package com.lanmero.zsac.wxapi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lanmero.api.DbUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.common.IntentKeys;
import com.lanmero.zsac.common.PreferenceKeys;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.CarInfo;
import com.lanmero.zsac.http.resp.UserInfo;
import com.lanmero.zsac.http.resp.WXAccessTokenInfo;
import com.lanmero.zsac.http.resp.WXUserInfo;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.me.user.LoginActivity;
import com.lanmero.zsac.me.user.RegisterActivity;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class WXEntryActivity extends BaseActivity {

    /**
     * Passed to MobclickAgent.onPageStart and onPageEnd in onResume and onPause.
     */
    private final String mPageName = "WXEntryActivity";

    private ProgressDialog mPrgDialog;

    /**
     * Null until loadUserInfo sets it; loadUserCars adds the cars to it and saves it.
     */
    private UserInfo mUserInfo;

    /**
     * Both templates use positional %n$s slots filled by String.format. The token URL takes the
     * app id, the app secret and the authorization code, and the first two are read from manifest
     * meta-data.
     */
    private static final String GET_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%1$s&secret=%2$s&code=%3$s&grant_type=authorization_code";
    private static final String GET_USER_INFO = "https://api.weixin.qq.com/sns/userinfo?access_token=%1$s&openid=%2$s";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable by the user, so it stays up while the chain runs and closes only through
        // the dismiss calls in the callbacks.
        mPrgDialog = new CustomProgressDialog(this);
        mPrgDialog.setCancelable(false);
        mPrgDialog.setCanceledOnTouchOutside(false);
        // onCreate and onNewIntent both pass their intent here, so a response delivered to an
        // existing instance is handled the same way.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());
        // An errCode of -2 shows the cancel message and closes, 0 continues, and any other code
        // shows the deny message and closes.
        switch (resp.errCode) {
        case -2:
            ToastUtils.show(this, R.string.wx_errcode_cancel);
            finish();
            break;
        case 0:
            // A success whose state is not Constants.WEIXIN_LOGIN_STATE is treated as a share
            // result: it shows the share message and closes without starting the login chain.
            if (resp.state == null
                    || !resp.state.equals(Constants.WEIXIN_LOGIN_STATE)) {
                ToastUtils.show(this, R.string.wx_share_success);
                finish();
                return;
            }
            ToastUtils.show(this, R.string.wx_errcode_success);
            reqAuthAccessToken(resp.code);
            break;
        default:
            ToastUtils.show(this, R.string.wx_errcode_deny);
            finish();
            break;
        }
    }

    /**
     * Returns "" when the package lookup throws; otherwise it returns what Bundle.getString gives,
     * which is null for a missing key.
     */
    private String getMetaValue(String metaKey) {
        String metaValue = "";
        ApplicationInfo appInfo;
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            metaValue = appInfo.metaData.getString(metaKey);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return metaValue;
    }

    /**
     * Shared by every onCancelled callback in the chain. It dismisses the dialog only if it is
     * showing, because the calls can come before or after it is shown.
     */
    private void authCancel() {
        if (mPrgDialog.isShowing()) {
            mPrgDialog.dismiss();
        }
        ToastUtils.show(this, R.string.wx_errcode_cancel);
        finish();
    }
    
    /**
     * Ends the chain with a server-supplied or exception message as the toast text.
     */
    private void authFail(String errmsg) {
        if (mPrgDialog.isShowing()) {
            mPrgDialog.dismiss();
        }
        ToastUtils.show(this, errmsg);
        finish();
    }

    /**
     * Step one: swaps the authorization code for an access token and openid.
     */
    private void reqAuthAccessToken(String code) {
        HttpUtils http = new HttpUtils();
        String url = String.format(GET_ACCESS_TOKEN,
                getMetaValue("weixin_appid"), getMetaValue("weixin_appsecret"),
                code);
        http.send(HttpRequest.HttpMethod.GET, url,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        // The only place the dialog is shown; every later step assumes it is still
                        // visible and dismisses it wherever the chain ends.
                        mPrgDialog.show();
                    }

                    @Override
                    public void onCancelled() {
                        authCancel();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Gson gson = new Gson();
                        WXAccessTokenInfo tokenInfo = gson.fromJson(
                                responseInfo.result, WXAccessTokenInfo.class);
                        // An empty access_token marks an error body, and the errmsg from the same
                        // JSON becomes the toast text.
                        if (TextUtils.isEmpty(tokenInfo.getAccess_token())) {
                            // 请求失败显示错误信息
                            authFail(tokenInfo.getErrmsg());
                        } else {
                            reqWXUserInfo(tokenInfo.getAccess_token(),
                                    tokenInfo.getOpenid());
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (mPrgDialog.isShowing()) {
                            mPrgDialog.dismiss();
                        }
                        Log.e("GET_ACCESS_TOKEN", msg, error);
                        ToastUtils.show(WXEntryActivity.this,
                                R.string.wx_errcode_fail);
                        finish();
                    }

                });
    }

    /**
     * Step two: fetches the WeChat profile. It has no onStart because the dialog is already
     * showing from step one.
     */
    private void reqWXUserInfo(String accessToken, String openId) {
        HttpUtils http = new HttpUtils();
        String url = String.format(GET_USER_INFO, accessToken, openId);
        http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

            @Override
            public void onCancelled() {
                authCancel();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("GET_USER_INFO:" + responseInfo.result);
                Gson gson = new Gson();
                WXUserInfo userInfo = gson.fromJson(responseInfo.result,
                        WXUserInfo.class);
                // A missing unionid counts as failure, because userLogin sends the unionid to the
                // server to identify the account.
                if (TextUtils.isEmpty(userInfo.getUnionid())) {
                    // 请求失败显示错误信息
                    authFail(userInfo.getErrmsg());
                } else {
                    userLogin(userInfo);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (mPrgDialog.isShowing()) {
                    mPrgDialog.dismiss();
                }
                Log.e("GET_USER_INFO", msg, error);
                ToastUtils.show(WXEntryActivity.this, R.string.wx_errcode_fail);
                finish();
            }
        });
    }
    
    /**
     * Passes the WeChat profile to RegisterActivity as an extra, then closes this activity.
     */
    private void userRegister(WXUserInfo userInfo) {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra(IntentKeys.WX_USER_INFO, userInfo);
        startActivity(intent);
        finish();
    }

    /**
     * Step three: posts login_type 4 and the unionid as open_web_uid, with 5-second connect and
     * socket timeouts.
     */
    private void userLogin(final WXUserInfo userInfo) {
        HttpUtils http = new HttpUtils();
        http.configTimeout(5 * 1000);
        http.configSoTimeout(5 * 1000);
        ParamUtils params = new ParamUtils();
        params.addBizParam("login_type", 4);
        params.addBizParam("open_web_uid", userInfo.getUnionid());
        params.setSecret(true);
        http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("userLogin"),
                params.getRequestParams(), new RequestCallBack<String>() {

                    @Override
                    public void onCancelled() {
                        authCancel();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        System.out.println("userLogin:" + responseInfo.result);
                        RespEntity<UserInfo> resp = Parser.toRespEntity(
                                responseInfo, UserInfo.class);
                        // Code 0 passes the returned user id to loadUserInfo, code 302 sends the
                        // WeChat profile to registration, and any other code ends with the server
                        // message.
                        if (resp.getCode() == 0) {
                            UserInfo user = resp.getData();
                            loadUserInfo(user.getUser_id());
                        } else if (resp.getCode() == 302) {//用户不存在
                            // userRegister finishes this activity right after starting
                            // registration, so the dialog is dismissed here first.
                            if (mPrgDialog.isShowing()) {
                                mPrgDialog.dismiss();
                            }
                            userRegister(userInfo);
                        } else {
                            authFail(resp.getMsg());
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (mPrgDialog.isShowing()) {
                            mPrgDialog.dismiss();
                        }
                        Log.e("userLogin", msg, error);
                        ToastUtils.show(WXEntryActivity.this,
                                R.string.wx_errcode_fail);
                        finish();
                    }
                });
    }

    /**
     * Step four: loads the app profile by user id, using a 5-second cache expiry and 5-second
     * timeouts.
     */
    private void loadUserInfo(final int user_id) {
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(5 * 1000);
        http.configTimeout(5 * 1000);
        http.configSoTimeout(5 * 1000);
        http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getUserInfo", user_id),
                ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

                    @Override
                    public void onCancelled() {
                        authCancel();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        System.out
                                .println("getUserInfo:" + responseInfo.result);
                        RespEntity<UserInfo> resp = Parser.toRespEntity(
                                responseInfo, UserInfo.class);
                        if (resp.getCode() == 0) {
                            mUserInfo = resp.getData();
                            // Writes the id passed in onto the loaded profile, and saveUserInfo
                            // later stores that id as the local uid.
                            mUserInfo.setUser_id(user_id);
                            loadUserCars(user_id);
                        } else {
                            authFail(resp.getMsg());
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (mPrgDialog.isShowing()) {
                            mPrgDialog.dismiss();
                        }
                        Log.e("getUserInfo", msg, error);
                        ToastUtils.show(WXEntryActivity.this,
                                R.string.wx_errcode_fail);
                        finish();
                    }
                });
    }

    /**
     * Step five, the last: loads the car list, attaches it to mUserInfo and saves everything.
     */
    private void loadUserCars(final int user_id) {
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(5 * 1000);
        http.configTimeout(5 * 1000);
        http.configSoTimeout(5 * 1000);
        http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getMyCars", user_id),
                ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

                    @Override
                    public void onCancelled() {
                        authCancel();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Dismissed before the branch because every path below ends the activity.
                        if (mPrgDialog.isShowing()) {
                            mPrgDialog.dismiss();
                        }
                        System.out.println("getMyCars:" + responseInfo.result);
                        // Parser.isSuccess decides the branch. On failure the body is parsed again
                        // as RespEntity<String> only to read its msg.
                        if (Parser.isSuccess(responseInfo)) {
                            List<CarInfo> carInfos = Parser.toListEntity(
                                    responseInfo, CarInfo.class);
                            mUserInfo.setCars(carInfos);
                            try {
                                saveUserInfo(mUserInfo);
                                ToastUtils.show(WXEntryActivity.this,
                                        R.string.login_success);
                                // Sets LoginActivity's static TMP_RESULT_STATE to RELOAD_INFO
                                // before finishing.
                                LoginActivity.TMP_RESULT_STATE = LoginActivity.ResultState.RELOAD_INFO;
                                finish();
                            } catch (DbException e) {
                                Log.e("WXEntryActivity", e.getMessage(), e);
                                authFail(e.getMessage());
                            }
                        } else {
                            RespEntity<String> resp = Parser.toRespEntity(
                                    responseInfo, String.class);
                            authFail(resp.getMsg());
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (mPrgDialog.isShowing()) {
                            mPrgDialog.dismiss();
                        }
                        Log.e("getMyCars", msg, error);
                        ToastUtils.show(WXEntryActivity.this,
                                R.string.wx_errcode_fail);
                        finish();
                    }
                });
    }
    
    /**
     * 保存用户信息
     */
    private void saveUserInfo(UserInfo userInfo) throws DbException {
        // Drops any existing User table before saving, which clears earlier user rows.
        DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
        if (db.tableIsExist(User.class)) {
            db.dropTable(User.class);
        }
        User user = new User();
        user.setUid(userInfo.getUser_id());
        // The mobile field is stored as String.valueOf of getMt().
        user.setMobile(String.valueOf(userInfo.getMt()));
        user.setNickname(userInfo.getNickname());
        user.setPortrait(userInfo.getPortrait());
        user.setSex(userInfo.getSex());
        user.setAreaCode(userInfo.getArea_code());
        user.setSummary(userInfo.getMemo()); // 保存个人简介
        db.save(user);

        // 保存我的车辆信息到数据库
        List<CarInfo> carInfos = userInfo.getCars();
        // The Car table is replaced only when the list has at least one entry. With null or no
        // cars, neither the Car table nor the cars on user are touched.
        if (null != carInfos && carInfos.size() > 0) {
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
                cars.add(car);
            }
            if (db.tableIsExist(Car.class)) {
                db.dropTable(Car.class);
            }
            // saveAll runs after the old Car table is dropped. Each Car carries the same uid as
            // the saved User.
            db.saveAll(cars);
            user.setCars(cars);
        }
        db.close();
        // Runs only after all the database calls succeed, because a DbException leaves the method
        // before this point. The user id goes to preferences and the User object to AppLoader.
        PreferenceUtils.put(PreferenceKeys.USER_ID, user.getUid());
        AppLoader.getInstance().setUser(user);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page-start and resume calls are paired with the page-end and pause calls in onPause.
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }
}
