/*
 * Shows the signed-in user's profile and sends each edit to the server through the perfectUserInfo
 * request. After the server accepts an edit, the method stores it in the in-memory user, writes
 * that single column to the local database and redraws the screen. Text and address edits come
 * back from child screens started with request code 16. Avatar changes run gallery or camera, then
 * crop, save, upload, and finally a perfectUserInfo call with the uploaded URL. finish() reports
 * RE_LOAD when the nickname or avatar changed, and logout reports RE_LOGIN.
 */
package com.lanmero.zsac.me;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanmero.api.BitmapUtils;
import com.lanmero.api.DbUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.RequestParams;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.DbHelper;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.City;
import com.lanmero.zsac.db.model.Province;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.UploadInfo;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.location.SelectProvinceActivity;
import com.lanmero.zsac.utils.DeviceUtils;
import com.lanmero.zsac.utils.MD5;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.PreferenceUtils;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.ChoiceDialog;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;

@ContentView(R.layout.activity_user_info)
public class UserInfoActivity extends BaseActivity {

	@ViewInject(R.id.tv_nickName)
	private TextView mNickNameView;

	@ViewInject(R.id.tv_sex)
	private TextView mSexView;

	@ViewInject(R.id.tv_mobilePhone)
	private TextView mMobileView;

	@ViewInject(R.id.tv_address)
	private TextView mAddressView;

	@ViewInject(R.id.tv_summary)
	private TextView mSummaryView;

	@ViewInject(R.id.tv_modifyPwd)
	private TextView mModifyPwdView;

	@ViewInject(R.id.img_avatar)
	private ImageView mAvatarImg;

	private ProgressDialog mPrgDialog;

	/**
	 * These three image request codes must differ from each other and from 16, which
	 * onActivityResult reserves for the edit screens.
	 */
	private static final int IMAGE_REQUEST_CODE = 273;

	private static final int CAMERA_REQUEST_CODE = 274;

	private static final int ZOOM_REQUEST_CODE = 275;

	/**
	 * The camera writes its photo to this file name under Constants.SD_CARD, and the camera result
	 * handler reads the same file back.
	 */
	private static final String AVATAR_IMG_NAME = "zsac_avatar_tmp.jpg";

	private BitmapUtils mBitmapUtils;

	private User mUser;

	/**
	 * Set only after a nickname or avatar save succeeds; finish() turns it into the RE_LOAD
	 * result.
	 */
	private boolean mNeedReload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

		// The views are filled only when a current user exists; otherwise the screen keeps its
		// layout defaults.
		mUser = AppLoader.getInstance().getCurrentUser();
		mPrgDialog = new CustomProgressDialog(this);
		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);

		setTitleText(R.string.my_info);
		showBackButton();

		if (mUser != null) {
			initView();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 16 is shared by the nickname, summary, address and mobile screens, so the
		// result code alone decides what to do.
		if (requestCode == 16) {
			if (resultCode == IntentResult.RE_LOGIN) {
				// 成功后回设结果代码，重新登陆
				mNeedReload = false;
				setResult(IntentResult.RE_LOGIN);
				// 返回主页
				finish();
			}

			// 退出
			if (resultCode == IntentResult.CLOSE) {
				finish();
			}

			if (resultCode == IntentResult.RE_LOAD) {
				initView();
			}

			// SUBMIT carries a typed text edit: "key_type" is the perfectUserInfo type (2 nickname,
			// 32 summary) and "key_value" the new text; blank text after trimming is not sent.
			if (resultCode == IntentResult.SUBMIT) {
				int type = data.getIntExtra("key_type", 0);
				String value = data.getStringExtra("key_value");
				value = value.trim();
				if (!TextUtils.isEmpty(value)) {
					perfectUserInfo(type, value);
				}
			}
			// OK carries the chosen City; its id is sent as the area code (type 16) and later
			// looked up again by getCityName.
			if (resultCode == IntentResult.OK) {
				City city = (City) data.getSerializableExtra("key_city");
				perfectUserInfo(16, String.valueOf(city.getId()));
			}
		}

		// This stops cancelled picks and every request-16 result here, so the switch below handles
		// only the avatar flow.
		if (resultCode == RESULT_CANCELED || requestCode == 16) {
			return;
		}

		switch (requestCode) {
		case IMAGE_REQUEST_CODE:
			// The gallery returns a content Uri, which goes straight to cropping.
			startPhotoZoom(data.getData());
			break;

		// The camera result carries no image; the photo is read from the file named by
		// EXTRA_OUTPUT in modifyAvatar. With no SD card that extra was never set, so the failure
		// toast is shown.
		case CAMERA_REQUEST_CODE:
			if (DeviceUtils.hasSDCard()) {
				File tmpFile = new File(Constants.SD_CARD, AVATAR_IMG_NAME);
				if (tmpFile.exists()) {
					startPhotoZoom(Uri.fromFile(tmpFile));
				} else {
					ToastUtils.show(this, R.string.not_find_photo);
				}
			} else {
				ToastUtils.show(this, R.string.save_photo_fail);
			}

			break;

		// The crop result holds the bitmap because startPhotoZoom asks for return-data.
		case ZOOM_REQUEST_CODE:
			if (data != null) {
				String avaFile = saveAvatar(data);
				if (avaFile != null) {
					uploadAvatar(avaFile);
				}
			}
			break;
		}
	}

	@Override
	public void finish() {
		// RE_LOAD tells the caller that the nickname or avatar changed and its view should reload; a
		// RE_LOGIN from logout or re-login clears this flag first, so it is never replaced.
		if (mNeedReload) {
			setResult(IntentResult.RE_LOAD);
		}
		super.finish();
	}

	private void uploadAvatar(String avaFile) {

		// The same timestamp goes into the signature and into the "t" parameter, so the two values
		// always match.
		long timestamp = System.currentTimeMillis();

		String signSrc = "UserID=%1$s&PSW=%2$s&Timestamp=%3$s&ID=portrait";
		String uploadUrl = UrlUtils.getUploadUrl();

		RequestParams params = new RequestParams();

		params.addBodyParameter("u", UrlUtils.getUserId());
		// The signature is the MD5 of the formatted string, filled with the user id, the secret
		// and the timestamp.
		params.addBodyParameter("s", MD5.encrypt(String.format(signSrc, UrlUtils.getUserId(), UrlUtils.getSecret(), String.valueOf(timestamp))));
		params.addBodyParameter("t", String.valueOf(timestamp));
		params.addBodyParameter("file", new File(avaFile));

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, uploadUrl, params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				mPrgDialog.setMessage(getText(R.string.uploading_your_avatar));
				mPrgDialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}

				Gson gson = new Gson();
				UploadInfo upload = gson.fromJson(responseInfo.result, UploadInfo.class);

				// A state of 1 means the file was stored. The returned URL becomes the portrait
				// only after the perfectUserInfo type 4 call also succeeds.
				if (upload.getState() == 1) {
					perfectUserInfo(4, upload.getUrl());
				} else {
					ToastUtils.show(UserInfoActivity.this, R.string.upload_failure);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}

				Log.e("upload", msg, error);

				showNetworkErrorDialog();
			}

		});

	}

	/**
	 * The type selects the field: 2 nickname, 4 portrait, 8 sex, 16 area code, 32 summary. Any
	 * other type sends only user_id and type. The value is an Integer for type 8 (the sex list
	 * position) and a String otherwise, and the casts in onSuccess depend on that.
	 */
	private void perfectUserInfo(final int type, final Object value) {

		ParamUtils params = new ParamUtils();
		params.addBizParam("user_id", mUser.getUid());
		params.addBizParam("type", type);

		switch (type) {
		case 2:
			params.addBizParam("nickname", value);
			break;

		case 4:
			params.addBizParam("portrait", value);
			break;

		case 8:
			params.addBizParam("sex", value);
			break;

		case 32:
			params.addBizParam("memo", value);
			break;

		case 16:
			params.addBizParam("area_code", value);
			break;
		}

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("perfectUserInfo"), params.getRequestParams(), new RequestCallBack<String>() {

			@Override
			public void onStart() {
				mPrgDialog.setMessage(getText(R.string.saving_your_info));
				mPrgDialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}

				RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
				// A code of 0 means the server accepted the change. Only then are the local user,
				// the database and the view updated; otherwise the server's message is shown.
				if (resp.getCode() == 0) {

					switch (type) {
					case 4:
						// The avatar is redrawn from the URL directly, because initInfo does not
						// draw the avatar.
						loadAvatarToView((String) value);
						mUser.setPortrait((String) value);
						updateUser("portrait");
						// Nickname and portrait also appear outside this screen, so finish()
						// reports RE_LOAD for them; sex, summary and area code only refresh this
						// screen.
						mNeedReload = true;
						break;
					case 8:
						mUser.setSex((Integer) value);
						updateUser("sex");
						initInfo();
						break;
					case 32:
						mUser.setSummary((String) value);
						updateUser("summary");
						initInfo();
						break;
					case 2:
						mUser.setNickname((String) value);
						updateUser("nickname");
						initInfo();
						mNeedReload = true;
						break;
					case 16:
						mUser.setAreaCode((String) value);
						updateUser("areaCode");
						initInfo();
						break;
					}

				} else {
					ToastUtils.show(UserInfoActivity.this, resp.getMsg());
				}
			}

			@Override
			public void onCancelled() {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
				ToastUtils.show(UserInfoActivity.this, R.string.cancel);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}

				Log.e("perfectUserInfo", msg, error);

				showNetworkErrorDialog();
			}
		});
	}

	/**
	 * Returns the absolute path of avatar.png in the image cache, or null when the crop result has
	 * no extras or writing fails. An earlier file with that name is replaced.
	 */
	private String saveAvatar(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");

			File avaFile = new File(Constants.IMG_CACHE_PATH, "avatar.png");
			if (avaFile.exists()) {
				avaFile.delete();
			}

			try {
				FileOutputStream fos = new FileOutputStream(avaFile);
				// The bitmap is written as PNG at quality 100, so the uploaded file matches the
				// cropped image.
				photo.compress(Bitmap.CompressFormat.PNG, 100, fos);

				fos.flush();
				fos.close();

				Log.d("save", avaFile.getAbsolutePath());

				return avaFile.getAbsoluteFile().toString();
			} catch (Exception e) {
				ToastUtils.show(this, R.string.save_photo_fail);
			}
		}

		return null;
	}

	private void initView() {
		initInfo();

		// An empty portrait leaves the image view unchanged.
		if (!TextUtils.isEmpty(mUser.getPortrait())) {
			loadAvatarToView(mUser.getPortrait());
		}

	}

	private void initInfo() {
		String mobile = mUser.getMobile();
		// Masks the middle four digits. For example, 13812345678 becomes 138 + **** + 5678 =
		// 138****5678. The code needs at least seven characters.
		mobile = mobile.substring(0, 3) + "****" + mobile.substring(7);

		// When no nickname is set, the masked mobile number is shown in its place.
		mNickNameView.setText(TextUtils.isEmpty(mUser.getNickname()) ? mobile : mUser.getNickname());
		// Sex is stored as an index into R.array.sex, the same list modifySex offers, so position
		// 1 there reads back as entry 1 here.
		mSexView.setText(getResources().getStringArray(R.array.sex)[mUser.getSex()]);
		mSummaryView.setText(mUser.getSummary());
		mAddressView.setText(getCityName(mUser.getAreaCode()));
		mMobileView.setText(mobile);
	}

	/**
	 * The area code is a City id. This looks up the city, then its province by pid, and returns
	 * "Province City". It returns an empty string when the code is empty, when the city or
	 * province is missing, or on a database error.
	 */
	private CharSequence getCityName(String areaCode) {
		String cityName = "";

		if (TextUtils.isEmpty(areaCode)) {
			return cityName;
		}

		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			City city = db.findById(City.class, Integer.parseInt(areaCode));

			if (city != null) {
				Province province = db.findById(Province.class, city.getPid());
				// The database is closed in both branches because the lookup is not wrapped in
				// finally.
				db.close();

				if (province != null) {
					cityName = province.getName() + " " + city.getName();
				}
			}else{
				db.close();
			}

		} catch (DbException e) {
			e.printStackTrace();
		}

		return cityName;
	}

	/**
	 * Drops the cached User and Car tables so the next sign-in starts with none of this user's
	 * stored rows.
	 */
	private void clearUserDatabase() {
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			db.dropTable(User.class);
			db.dropTable(Car.class);
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes only the named column of mUser, then sets the user on AppLoader so other screens read
	 * the new value. A database error is only printed, and the in-memory change stays.
	 */
	private void updateUser(String column) {
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));

			db.update(mUser, column);
			db.close();

			AppLoader.getInstance().setUser(mUser);

		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri 待裁剪图片
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		// With return-data set, the cropped bitmap comes back in the result's "data" extra, which
		// saveAvatar reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, ZOOM_REQUEST_CODE);
	}

	private void loadAvatarToView(String url) {
		mBitmapUtils.display(mAvatarImg, url);
	}

	@OnClick(R.id.tv_modifyPwd)
	public void modifyPassword(final View v) {
		Intent intent = new Intent(this, ModifyPasswordActivity.class);
		startActivity(intent);
	}

	@OnClick(R.id.lay_avatar)
	public void modifyAvatar(final View v) {

		ChoiceDialog.Builder builder = new ChoiceDialog.Builder(this);
		builder.setItems(R.array.avatar_choice_type, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int position) {
				dialog.dismiss();

				// Position 0 of avatar_choice_type opens the gallery and position 1 opens the
				// camera.
				switch (position) {
				case 0:
					Intent intentFromGallery = new Intent();
					intentFromGallery.setType("image/*"); // 设置文件类型
					intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
					break;

				case 1:
					Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

					// 判断存储卡是否可以用，可用进行存储
					if (DeviceUtils.hasSDCard()) {
						intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Constants.SD_CARD, AVATAR_IMG_NAME)));
					}

					startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
					break;
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, null);
		ChoiceDialog dialog = builder.create();
		dialog.show();
	}

	@OnClick(R.id.lay_nickname)
	public void modifyNickname(final View v) {
		Intent intent = new Intent(this, ModifyNicknameActivity.class);
		// key_type tells the edit screen which field it edits. onActivityResult reads key_type
		// back from the SUBMIT result as the perfectUserInfo type.
		intent.putExtra("key_type", 2);
		startActivityForResult(intent, 16);
	}

	@OnClick(R.id.lay_sex)
	public void modifySex(final View v) {

		ChoiceDialog.Builder builder = new ChoiceDialog.Builder(this).setItems(R.array.sex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int position) {
				dialog.dismiss();
				// The list position is sent as the sex value, matching the index initInfo uses.
				perfectUserInfo(8, position);
			}
		}).setNegativeButton(R.string.cancel, null);

		ChoiceDialog dialog = builder.create();
		dialog.show();
	}

	@OnClick(R.id.lay_address)
	public void modifyAddress(final View v) {
		Intent intent = new Intent(this, SelectProvinceActivity.class);
		startActivityForResult(intent, 16);
	}

	@OnClick(R.id.lay_summary)
	public void modifySummary(final View v) {
		Intent intent = new Intent(this, ModifySummaryActivity.class);
		intent.putExtra("key_type", 32);
		startActivityForResult(intent, 16);
	}

	@OnClick(R.id.lay_mobile)
	public void modifyMobile(final View v) {
		Intent intent = new Intent(this, ModifyMobileActivity.class);
		startActivityForResult(intent, 16);
	}

	@OnClick(R.id.btn_logout)
	public void logout(final View v) {
		// The in-memory user, preferences, cached tables and car are cleared before returning, so
		// the caller starts from a signed-out state.
		AppLoader.getInstance().setUser(null);
		PreferenceUtils.clear();
		clearUserDatabase();

		AppLoader.getInstance().setCar(null);
		ToastUtils.show(this, R.string.logout_success);

		// The flag is cleared so finish() does not replace RE_LOGIN with RE_LOAD.
		mNeedReload = false;
		setResult(IntentResult.RE_LOGIN);
		finish();
	}

	/**
	 * The same name is passed to onPageStart and onPageEnd so the analytics page start and end
	 * pair up.
	 */
	private final String mPageName = "UserInfoActivity";

	@Override
	public void onResume() {
		super.onResume();
		// onResume starts the analytics page and onPause ends it, so every page start has a
		// matching end.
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
