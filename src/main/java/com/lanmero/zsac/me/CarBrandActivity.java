/*
 * Shows a brand catalog that is fetched over HTTP in an alphabetical list, with a letter side bar
 * and a pinned letter header. The picked brand is either returned to the caller or passed on to
 * the series picker. When asked to, a car from the current user's garage is shown above the list,
 * and tapping it opens the garage picker. mCatalogs is shared by reference with BrandAdapter, and
 * mIndexer is built from the same load. The indexer must be handed to the adapter before the list
 * is attached, because getView and the scroll header both read it.
 */
package com.lanmero.zsac.me;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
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
import com.lanmero.zsac.db.model.Brand;
import com.lanmero.zsac.db.model.Car;
import com.lanmero.zsac.db.model.User;
import com.lanmero.zsac.http.ParamUtils;
import com.lanmero.zsac.http.RespEntity;
import com.lanmero.zsac.http.resp.CarCatalog;
import com.lanmero.zsac.http.url.UrlUtils;
import com.lanmero.zsac.utils.Parser;
import com.lanmero.zsac.utils.ToastUtils;
import com.lanmero.zsac.widget.AlphabeticSideBar;
import com.lanmero.zsac.widget.CustomProgressDialog;
import com.lanmero.zsac.widget.StringIndexer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 品牌选择
 */
@ContentView(R.layout.activity_brand)
public class CarBrandActivity extends BaseActivity {

	@ViewInject(R.id.sideBar_alphabet) private AlphabeticSideBar mSideBar;
	@ViewInject(R.id.listView_brand) private ListView mBrandListView;
	@ViewInject(R.id.layout_letterTitle) private LinearLayout mLetterTitleLayout;
	@ViewInject(R.id.tv_letterTitle) private TextView mLetterTitleView;
	@ViewInject(R.id.tv_toastDialog) private TextView mToastDialogView;
	@ViewInject(R.id.choosebrand) private TextView mChooseBrand;
	@ViewInject(R.id.car_title) private TextView mCarTitle;
	@ViewInject(R.id.car_icon) private ImageView mCarIcon;
	@ViewInject(R.id.car_info) private TextView mCarInfo;
	@ViewInject(R.id.view1) private View mView1;
	@ViewInject(R.id.view2) private View mView2;
	@ViewInject(R.id.car_layout) private LinearLayout mCarLayout;
	
	/**
	 * Shown in onStart of the brand request and dismissed on both success and failure.
	 */
	private ProgressDialog mPrgDialog;
	private BitmapUtils mBitmapUtils;
	
	/**
	 * 品牌目录列表
	 */
	private List<CarCatalog> mCatalogs = new ArrayList<CarCatalog>();
	private BrandAdapter mAdapter;
	private List<String> mLetters = new LinkedList<String>();
	/**
	 * Section indexes from the indexer are positions in this string, so section 1 is "B".
	 */
	private String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Stays null until the first successful load; the side bar listener checks for this.
	 */
	private StringIndexer mIndexer;
	private HttpUtils mHttp;
	/**
	 * Starts at -1 so the first onScroll call always resets and fills the pinned header.
	 */
	private int currentPosition = -1;
	
	/**
	 * 是否需要跳转到车系选择
	 */
	private boolean mIsNeedSeries = false;
	
	/**
	 * 是否需要显示当前车辆
	 */
	private boolean mIsNeedCar = false;
	
	private Car mCar;
	
	private final String mPageName = "CarBrandActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewUtils.inject(this);
		setTitleText(R.string.brand_choose);
		showBackButton();
		
		mPrgDialog = new CustomProgressDialog(this);
		
		// Icons use one placeholder for both loading and failure, are scaled to at most 100x100,
		// and are cached on disk.
		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
		mBitmapUtils.configDiskCacheEnabled(true);
		
		//是否需要跳转到车系选择
		Intent intent = getIntent();
		mIsNeedSeries = intent.getBooleanExtra("key_is_need_series", false);
		mIsNeedCar = intent.getBooleanExtra("key_is_need_car", false);
		mCar = (Car) intent.getSerializableExtra("key_car");
		
		// The adapter is built on mCatalogs itself, so the later clear and addAll in loadBrands
		// change its rows; it is only attached to the list in setupListView.
		mAdapter = new BrandAdapter(this, R.layout.item_brand, mCatalogs);
		
		// The request is asynchronous, so the side bar is wired up before any brands exist.
		loadBrands();
		setupSideBar();
		
		if(mIsNeedCar){
			User user = AppLoader.getInstance().getCurrentUser();
			if(user!=null){
				List<Car> cars = user.getCars();
				if(cars!=null){
					if(cars.size()>0){
						mCarTitle.setVisibility(View.VISIBLE);
						mCarLayout.setVisibility(View.VISIBLE);
						mCarInfo.setVisibility(View.VISIBLE);
						mCarIcon.setVisibility(View.VISIBLE);
						
						mView1.setVisibility(View.VISIBLE);
						mView2.setVisibility(View.VISIBLE);
						
						// The passed-in car is shown when a garage car has its series; otherwise
						// the first car in the garage is shown.
						Car car = new Car();
						for(int i=0;i<cars.size();i++){
							car = cars.get(i);
							if(mCar!=null){
								if(car.getSeriesId().equals(mCar.getSeriesId())){
									car = mCar;
									break;
								}else{
									car = cars.get(0);
								}
							}else{
								car = cars.get(0);
							}
							
						}
						
						if(TextUtils.isEmpty(car.getModelName())){
							mCarInfo.setText(car.getBrandName()+" "+car.getSeriesName());
						}else{
							mCarInfo.setText(car.getBrandName()+" "+car.getSeriesName()+" "+car.getModelName());
						}
						// Every branch of the loop above assigns a garage car or mCar, so the
						// placeholder new Car() is never displayed.
						mBitmapUtils.display(mCarIcon, car.getIcon());
						Drawable drawable= getResources().getDrawable(R.drawable.icon_right);
						// setCompoundDrawables draws with the drawable's own bounds, so without
						// setBounds the arrow would have zero size.
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						mCarInfo.setCompoundDrawables(null, null, drawable, null);
					}
					// This is reached whenever the user has a non-null car list, even an empty
					// one.
					mChooseBrand.setVisibility(View.VISIBLE);		
				}	
			}
		}
	}
	
	/**
	 * Opens the garage picker with request 48; the result is handled in onActivityResult.
	 */
	@OnClick(R.id.car_layout)
	public void selectCar(View view){
		Intent intent = new Intent(CarBrandActivity.this,MyGarageActivity.class);
		startActivityForResult(intent, 48);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 32 is the series picker and request 48 the garage picker. A CLOSE result from
		// either is passed back to the caller as OK or CAR_OK together with its data, and this
		// screen then closes.
		if(requestCode==32&&resultCode==IntentResult.CLOSE){
			setResult(IntentResult.OK, data);
			finish();
		}
		
		// Any other request or result code, including a cancel, leaves this screen open.
		if(requestCode==48&&resultCode==IntentResult.CLOSE){
			setResult(IntentResult.CAR_OK,data);
			finish();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Fetches the whole catalog in one GET, then fills the catalog and letter lists and builds the
	 * indexer.
	 */
	private void loadBrands() {
		mHttp = new HttpUtils();
		mHttp.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getCarList","0"), ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
			
			@Override
			public void onStart() {
				mPrgDialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println(responseInfo.result);
				if(mPrgDialog.isShowing()) mPrgDialog.dismiss();
				
				boolean isSuccess =  Parser.isSuccess(responseInfo);
				if(isSuccess) {
					List<CarCatalog> cataList = Parser.toListEntity(responseInfo, CarCatalog.class);
					// Both lists are cleared together so that mLetters keeps one letter per
					// catalog, in the same order, and indexer positions match adapter positions.
					mCatalogs.clear();
					mLetters.clear();
					mCatalogs.addAll(cataList);
					for(CarCatalog cata:cataList){
						mLetters.add(cata.getLetter());
					}
					mIndexer = new StringIndexer(mLetters, alphabet);
					// This must run before setupListView, because getView calls the adapter's
					// indexer as soon as the list is attached.
					mAdapter.setIndexer(mIndexer);
					// With an empty catalog the list gets no adapter and no scroll listener, so
					// the screen stays blank.
					if(mCatalogs.size()>0){
						setupListView();
					}
				}else{
					// On a server-side failure only the message is shown, and the earlier lists
					// are left as they were.
					RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
					ToastUtils.show(CarBrandActivity.this, resp.getMsg());
				}
				
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(mPrgDialog.isShowing()) mPrgDialog.dismiss();
				
				Log.e("getCarList", msg, error);
				
				// A network failure leaves the list empty; nothing here retries the request.
				showNetworkErrorDialog();
			}
			
		});
	}
	
	/**
	 * Attaches the adapter and keeps the pinned letter header in step with the first visible row.
	 */
	private void setupListView() {
		
		mBrandListView.setAdapter(mAdapter);
		
		mBrandListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView absListView, int firstPosition, int visibleCount, int totalCount) {
				
				// The section of the first visible row names the header, and the start of the next
				// section decides when it gets pushed.
				int currentSection = mIndexer.getSectionForPosition(firstPosition);
				int nextSecPosition = mIndexer.getPositionForSection(currentSection + 1);
				
				// The header text is refreshed only when the first visible row changes, and its
				// margin is reset then.
				if(firstPosition != currentPosition) {

					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mLetterTitleLayout.getLayoutParams();
					params.topMargin = 0;
					mLetterTitleLayout.setLayoutParams(params);
					// For example, if the first visible brand is in section 2, the header reads
					// "C".
					mLetterTitleView.setText(String.valueOf(alphabet.charAt(currentSection)));
				}
				
				// 下一分组标题顶上来时把当前标题推出
				if(nextSecPosition == firstPosition + 1) {
					// When the next section starts on the second visible row, the first child is
					// the last row of the current section.
					View childView = absListView.getChildAt(0);
					if(childView != null) {
						int titleHeight = mLetterTitleLayout.getMeasuredHeight();
						int bottom = childView.getBottom();
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mLetterTitleLayout.getLayoutParams();
						if(bottom < titleHeight) {
							// For example, with a 40 px header and a child bottom of 25, the
							// margin becomes -15, so the header slides up by 15 px.
							int pushedDistance = bottom - titleHeight;
							
							params.topMargin = pushedDistance;
							mLetterTitleLayout.setLayoutParams(params);
						} else {
							if(params.topMargin != 0) {
								params.topMargin = 0;
								mLetterTitleLayout.setLayoutParams(params);
							}
						}
					}
				}
				
				// Remembered so that the next call can tell whether the first visible row moved.
				currentPosition = firstPosition;
				
			}
		});
	}

	/**
	 * Touching a letter shows it in a large overlay, which hides 200 ms after release, and jumps
	 * the list to that letter's first brand.
	 */
	private void setupSideBar() {
		
		mSideBar.setOnTouchLetterListener(new AlphabeticSideBar.OnTouchLetterChangedListener() {
			
			@Override
			public void onTouchLetterChanged(boolean isTouch, String letter) {
				
				if(isTouch) {
					mToastDialogView.setText(letter);
					mToastDialogView.setVisibility(View.VISIBLE);
				} else {
					mToastDialogView.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mToastDialogView.setVisibility(View.GONE);
						}
					}, 200);
				}
				
				// 品牌列表尚未加载时没有索引
				if(mIndexer == null) {
					return;
				}
				// For example, touching "D" gives section 3, and the list selects the first
				// position the indexer gives for that section.
				int section = alphabet.indexOf(letter);
				int sectionPosition = mIndexer.getPositionForSection(section);
				if(mBrandListView != null) {
					mBrandListView.setSelection(sectionPosition);
				}
			}
		});
	}

	/**
	 * Rows bind a catalog's name and icon, and show a letter header on the first row of each
	 * section.
	 */
	class BrandAdapter extends ArrayAdapter<CarCatalog> {
		
		private int resource;
		private SectionIndexer indexer;
		
		public BrandAdapter(Context context, int resource, List<CarCatalog> objects) {
			super(context, resource, objects);
			this.resource = resource;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			CarCatalog brand = getItem(position);
			
			LinearLayout brandLayout;
			if(convertView == null) {
				// New rows are only inflated when no recycled view is given, and they are inflated
				// without a parent.
				brandLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(resource, null);
			} else {
				brandLayout = (LinearLayout) convertView;
			}
			
			LinearLayout sortKeyLayout = brandLayout.findViewById(R.id.layout_sortKeyLayout);
			TextView sortKeyView = brandLayout.findViewById(R.id.tv_sortKey);
			TextView nameView = brandLayout.findViewById(R.id.tv_brandName);
			ImageView iconView = brandLayout.findViewById(R.id.img_carIcon);
			LinearLayout contentLayout = brandLayout.findViewById(R.id.layout_content);
			
			nameView.setText(brand.getName());
			mBitmapUtils.display(iconView, brand.getIcon());
			
			// The listener is set again on every bind because a recycled row may now stand for a
			// different position.
			contentLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					onBrandItemClick(view,position,getItemId(position));
				}
			});
			
			// 每个分组的第一项显示字母标题
			int sectionForPosition = indexer.getSectionForPosition(position);
			int sectionPosition = indexer.getPositionForSection(sectionForPosition);
			if(position == sectionPosition) {
				sortKeyLayout.setVisibility(View.VISIBLE);
				sortKeyView.setText(brand.getLetter());
			} else {
				sortKeyLayout.setVisibility(View.GONE);
			}
			
			return brandLayout;
		}
		
		/**
		 * Set from loadBrands before the adapter is attached; getView calls it without a null
		 * check.
		 */
		public void setIndexer(SectionIndexer indexer) {
			this.indexer = indexer;
		}
	}

	/**
	 * 品牌的点击事件
	 */
	public void onBrandItemClick(View view, int position, long id) {
		// Brand ids arrive as strings; if parseInt fails, the error is logged, no result is set
		// and the screen stays open.
		try{
			CarCatalog catalog = mCatalogs.get(position);
			Brand brand = new Brand();
			brand.setId(Integer.parseInt(catalog.getId()));
			brand.setLetter(catalog.getLetter());
			brand.setName(catalog.getName());
			brand.setIcon(catalog.getIcon());
			// Without the series step the brand is returned at once with result OK. Otherwise the
			// series picker is opened with request 32, and its result is forwarded in
			// onActivityResult.
			if(!mIsNeedSeries) {    //不需要到车系页面，直接返回品牌
				Intent intent = new Intent();
				intent.putExtra("key_brand", brand);
				setResult(IntentResult.OK, intent);
				finish();
			} else {
				Intent intent = new Intent(this, CarSeriesActivity.class);
				intent.putExtra("key_brand", brand);
				startActivityForResult(intent, 32);
			}
		}catch(Exception e){
			Log.e("parser error", e.getMessage(),e);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The page start and end calls use the same mPageName so that analytics can pair them.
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
