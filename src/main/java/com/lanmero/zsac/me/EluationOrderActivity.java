/*
 * Lets the user rate and comment on a finished order taken from the launching intent, optionally
 * attaching images returned by an image picker. The submit button is enabled only while both a
 * rating above zero and non-empty text exist; the rating listener and the text watcher each check
 * that pair. Submitting uploads the picked images one at a time through signed POST requests and
 * collects the returned URLs in mImageUrls. It then posts the comment with grade, text and the URL
 * array. A progress dialog covers the whole chain and is dismissed on each success, error or
 * cancel path.
 */
package com.lanmero.zsac.me;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.RequestParams;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.BaseActivity;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.IntentResult;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.MyOrderInfo;
import com.lanmero.zsac.http.resp.Products;
import com.lanmero.zsac.http.resp.UploadInfo;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.MD5;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.CustomProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class EluationOrderActivity extends BaseActivity {

	@ViewInject(R.id.tv_time)
	private TextView mTvTime;
	@ViewInject(R.id.tv_status)
	private TextView mStatusView;
	@ViewInject(R.id.tv_productName)
	private TextView mTvProductName;
	@ViewInject(R.id.tv_productDetail)
	private TextView mTvProductDetail;
	@ViewInject(R.id.product_layout)
	private LinearLayout mProductLayout;
	@ViewInject(R.id.content)
	private EditText mContent;
	@ViewInject(R.id.submit)
	private Button mSubmit;
	@ViewInject(R.id.e_eluation_ratingbar)
	private RatingBar mRatingBar;
	@ViewInject(R.id.grid_camera)
	private ProgressDialog mPrgDialog;
	
	/**
	 * Local paths from the picker, in pick order. Nothing removes them, so every submit uploads
	 * all of them again.
	 */
	private List<String> mSelectItems = new ArrayList<String>();
	private MyOrderInfo mOrderInfo;
	private User mUser;
	/**
	 * Twice the bar's star value, for example 3.5 stars gives 7, and it is the value sent as
	 * grade.
	 */
	private float mRating;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eluation_order);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.evaluate_order);

		mOrderInfo = (MyOrderInfo) getIntent().getSerializableExtra("key_order");
		mUser = AppLoader.getInstance().getCurrentUser();

		mTvTime.setText(String.format(getString(R.string.finish_time), mOrderInfo.getFinish_time()));
		mStatusView.setText(R.string.ended);

		Products product = mOrderInfo.getProduct();
		// An order without a product hides the product section.
		if (null == product) {
			mProductLayout.setVisibility(View.GONE);
		} else {
			mProductLayout.setVisibility(View.VISIBLE);
			mTvProductName.setText(product.getName());
			mTvProductDetail.setText(product.getDetail());
		}
		mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if (rating > 0 && mContent.getText().length() > 0) {
					mSubmit.setEnabled(true);
				} else {
					mSubmit.setEnabled(false);
				}
				// Doubling keeps the sign, so mRating > 0 exactly when the bar shows a rating
				// above zero. The text watcher below relies on this.
				mRating = rating * 2;
				mRatingBar.setRating(rating);
			}
		});

		mContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The same rule as the rating listener, checked here because typing or deleting
				// text can change it.
				if (mRating > 0 && mContent.getText().length() > 0) {
					mSubmit.setEnabled(true);
				} else {
					mSubmit.setEnabled(false);
				}
			}
		});
		// Assigned here, so this dialog replaces whatever the injection put into the field, and
		// submit uses this instance.
		mPrgDialog = new CustomProgressDialog(this);
	}

	/**
	 * Upload URLs in the same order as mSelectItems. Its size is also the index of the next image
	 * to upload.
	 */
	private List<String> mImageUrls = new ArrayList<String>();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The image picker uses request 16 and result CLOSE. Paths from repeated picks accumulate in
		// mSelectItems.
		if (requestCode == 16 && resultCode == IntentResult.CLOSE) {
			// An empty or missing path list adds nothing.
			ArrayList<String> imagePaths = data.getStringArrayListExtra("key_image_list");
			if (null != imagePaths && imagePaths.size() > 0) {
				mSelectItems.addAll(imagePaths);
			}
		}
	}

	@OnClick(R.id.submit)
	public void submit(View v) {
		mPrgDialog.setMessage(getText(R.string.uploading_comment));
		mPrgDialog.show();

		// The images upload one after another, each success starting the next; the comment is
		// sent once every image has its URL, and a failed upload sends nothing.
		mImageUrls.clear();
		// With no images picked, the comment is posted straight away.
		if (mSelectItems.size() > 0) {
			uploadImage(mSelectItems.get(0));
		} else {
			submitComment();
		}
	}

	private void uploadImage(String imageFile) {
		// The same timestamp goes into the signed string and the t parameter, so the two always
		// match.
		long timestamp = System.currentTimeMillis();
		String signSrc = "UserID=%1$s&PSW=%2$s&Timestamp=%3$s&ID=comment_pic";
		String uploadUrl = UrlUtils.getUploadCommentPic();
		RequestParams params = new RequestParams();
		params.addBodyParameter("u", UrlUtils.getUserId());
		// s is the MD5 of the format string with user id, secret and timestamp filled in. Only u,
		// s, t and the file are sent, not the secret itself.
		params.addBodyParameter("s", MD5.encrypt(String.format(signSrc, UrlUtils.getUserId(), UrlUtils.getSecret(),
				String.valueOf(timestamp))));
		params.addBodyParameter("t", String.valueOf(timestamp));

		params.addBodyParameter("file", new File(imageFile));

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, uploadUrl, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Gson gson = new Gson();
				UploadInfo upload = gson.fromJson(responseInfo.result, UploadInfo.class);
				// State 1 marks a good upload. Any other state stops the chain with a toast, and
				// no comment is posted.
				if (upload.getState() == 1) {
					mImageUrls.add(upload.getUrl());
					// For three images: after the second URL the size is 2, so index 2 uploads
					// next. After the third URL the sizes match and the comment is posted.
					if (mImageUrls.size() < mSelectItems.size()) {
						uploadImage(mSelectItems.get(mImageUrls.size()));
					} else {
						submitComment();
					}
				} else {
					if (mPrgDialog.isShowing()) {
						mPrgDialog.dismiss();
					}
					ToastUtils.show(EluationOrderActivity.this, R.string.upload_failure);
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

	private void submitComment() {
		ParamUtils params = new ParamUtils();
		params.addBizParam("user_id", mUser.getUid());
		params.addBizParam("order_id", mOrderInfo.getId());
		// grade is the doubled rating held in mRating.
		params.addBizParam("grade", mRating);
		params.addBizParam("content", mContent.getText().toString());
		if (mImageUrls.size() > 0) {
			// Added only when at least one image was uploaded, so a comment without pictures
			// carries no images parameter.
			JSONArray images = new JSONArray(mImageUrls);
			params.addBizParam("images", images);
		}

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("addComment"), params.getRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
						// Code 0 means the comment was accepted and the screen closes. Otherwise
						// the server message is shown and the screen stays open. A new submit
						// clears mImageUrls and uploads the images again.
						if (resp.getCode() == 0) {
							ToastUtils.show(EluationOrderActivity.this, "评论成功");
							finish();
						} else {
							ToastUtils.show(EluationOrderActivity.this, resp.getMsg());
						}

					}

					@Override
					public void onCancelled() {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						ToastUtils.show(EluationOrderActivity.this, R.string.cancel);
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

}
