/*
 * Demo screen that binds views by annotation, loads two remote images, sends a sample POST and
 * GET, and imports place data into the database on a worker thread. onCreateView inflates the
 * layout and injects the annotated fields, which onViewCreated and the click handlers rely on. The
 * import thread records start and end times in fields and signals a main-looper handler, which
 * shows a toast at the start and the elapsed seconds at the end.
 */
package com.lanmero.zsac.discover;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.DbUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.zsac.R;
import com.lanmero.zsac.common.Constants;
import com.lanmero.zsac.common.PlaceHelper;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.Parser;

import java.util.Calendar;

public class DiscoverFragment extends Fragment {

	/**
	 * Fields marked with ViewInject stay null until ViewUtils.inject runs in onCreateView, which
	 * binds each one to the view with the given id.
	 */
	@ViewInject(R.id.tv_title)
	private TextView titleText;
	@ViewInject(R.id.textView1)
	private TextView text1;
	@ViewInject(R.id.editText1)
	private EditText nameEdit;
	@ViewInject(R.id.editText2)
	private EditText ageEdit;
	@ViewInject(R.id.editText3)
	private EditText highEdit;

	private BitmapUtils bitmapUtils;
	private DbUtils db;
	/**
	 * Start and end times in milliseconds of the place import, written on the worker thread and
	 * read by the handler for the finish dialog.
	 */
	private long btime;
	private long etime;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_demo, container, false);
		// Injection must come before the setText below; otherwise titleText would still be null.
		ViewUtils.inject(this, view);

		titleText.setText("标题");

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initXMas();

		db = DbUtils.create(getActivity().getApplicationContext(),
				Constants.DB_NAME);

		bitmapUtils = new BitmapUtils(getActivity().getApplicationContext(),
				Constants.IMG_CACHE_PATH);
		bitmapUtils.configDefaultBitmapMaxSize(200, 200);
		bitmapUtils.configDefaultLoadingImage(R.drawable.ic_launcher);
		ImageView img1 = view.findViewById(R.id.imageView1);
		ImageView img2 = view.findViewById(R.id.imageView2);
		bitmapUtils
				.display(
						img1,
						"http://h.hiphotos.baidu.com/image/pic/item/242dd42a2834349bac5af9fccaea15ce36d3be6f.jpg");
		bitmapUtils
				.display(
						img2,
						"http://d.hiphotos.baidu.com/image/pic/item/b3119313b07eca8056d93e68932397dda0448364.jpg");
	}

	/**
	 * Adds an icon to the title between Christmas Eve and New Year's Day. Calendar months are zero
	 * based, so 11 is December and 0 is January, and the window runs from December 24 at 11:00
	 * this year to January 1 00:00 next year. January 1 lies before this year's December 24, so
	 * the second test covers it: January 1 at 10:00 passes only that check.
	 */
	private void initXMas() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		Calendar beginCal = Calendar.getInstance();
		Calendar endCal = Calendar.getInstance();
		beginCal.set(year, 11, 24, 11, 0);
		endCal.set(year + 1, 0, 1, 0, 0);

		if ((cal.after(beginCal) && cal.before(endCal))
				|| (month == 0 && day == 1)) {
			// 圣诞至元旦期间随机显示标题图标
			int[] xMasImages = new int[] { R.drawable.ic_launcher,
					R.drawable.ic_launcher, R.drawable.ic_launcher };
			// Math.random() times 3 lies in [0, 3), so the cast picks index 0, 1 or 2.
			Drawable xMasDrawable = getResources().getDrawable(
					xMasImages[(int) (Math.random() * xMasImages.length)]);
			// setCompoundDrawables draws a drawable only once its bounds are set, so the icon is
			// sized to 50 by 50 pixels here.
			xMasDrawable.setBounds(0, 0, 50, 50);
			titleText.setCompoundDrawables(xMasDrawable, null, null, null);
		}

	}

	/**
	 * Sends four sample business parameters, including Chinese text and special characters, as a
	 * POST to the test URL and shows the parsed total_num in text1.
	 */
	@OnClick(R.id.cus_button)
	public void httpPost(View v) {
		HttpUtils http = new HttpUtils();
		http.configSoTimeout(5000);
		ParamUtils params = new ParamUtils();
		params.addBizParam("cname", "中文名");
		params.addBizParam("digit", "12345");
		params.addBizParam("letter", "abcdefg");
		params.addBizParam("specialChar", "_)(*&^%$#@!");

		System.out.println(UrlUtils.getUrl("test"));
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("test"),
				params.getRequestParams(), new RequestCallBack<String>() {
					@Override
					public void onStart() {
						text1.setText("START");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Only a 200 status is handled; any other code leaves text1 showing START.
						if (responseInfo.statusCode == 200) {
							System.out.println(responseInfo.result);
							// The printed server body is replaced with this fixed JSON, so Parser
							// sees code 0 and text1 shows total_num 0 whatever the server
							// returned.
							String result = "{\"data\":{\"total_num\":0},\"code\":0,\"msg\":\"处理成功\",\"is_encrypt\":0}";
							responseInfo.result = result;

							if (Parser.isSuccess(responseInfo)) {
								DemoResp data = Parser.toDataEntity(
										responseInfo, DemoResp.class);
								text1.setText(String.valueOf(data
										.getTotal_num()));
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	/**
	 * Fetches a page by GET and writes the raw body, or Failure, into text1; a cancelled request
	 * only shows a toast.
	 */
	public void httpGet(View v) {
		HttpUtils http = new HttpUtils();
		// Cached responses to this request expire after 1000 * 5 = 5000 ms.
		http.configCurrentHttpCacheExpiry(1000 * 5);
		http.configSoTimeout(5000);
		http.send(HttpRequest.HttpMethod.GET, "http://www.baidu.com/s",
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						text1.setText("START");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						text1.setText(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						text1.setText("Failure");
					}

					@Override
					public void onCancelled() {
						Toast.makeText(getActivity(), "Cancelled",
								Toast.LENGTH_SHORT).show();
					}
				});

	}

	@OnClick(R.id.add_user)
	public void insert(View v) {
	}

	@OnClick(R.id.find_all)
	public void query(View v) {
	}

	@OnClick(R.id.find_unique)
	public void queryUnique(View view) {
	}

	/**
	 * Times the place import started from the create_relation button; once the tables exist,
	 * PlaceHelper skips reading and saving, so a second tap only measures the table check.
	 */
	@OnClick(R.id.create_relation)
	public void insetProvincesAndCitiesAndDistricts(View view) {
		// The import runs off the main thread because reading and inserting the whole place list
		// is slow. The application context is taken here, while the fragment is attached.
		final Context context = getActivity().getApplicationContext();
		new Thread(new Runnable() {

			public void run() {
				handler.sendEmptyMessage(0);
				btime = System.currentTimeMillis();
				PlaceHelper helper = new PlaceHelper(context);
				helper.initLocationsIfNotExist();
				etime = System.currentTimeMillis();
				// Sent only after etime is written, so the handler reads both times when it
				// computes the duration.
				handler.sendEmptyMessage(1);
			}
		}).start();
	}

	/**
	 * Messages: 0 means the import started, 1 means it finished. Both are shown on the main
	 * looper, and neither once the fragment has left its activity.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}
			if (msg.what == 0) {
				Toast.makeText(getActivity(), "开始插入", Toast.LENGTH_SHORT)
						.show();
			}
			if (msg.what == 1) {
				// The difference is divided as long integers before it is joined to the text, so
				// 2500 ms shows as 2 seconds.
				new AlertDialog.Builder(getActivity()).setMessage(
						"插入完成,用时" + (etime - btime) / 1000).create().show();
			}
		};
	};

}
