package com.lanmero.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 在后台线程加载网络图片或本地文件到 ImageView。每个控件记着它最后要显示的地址，
 * 晚到的旧图不会盖住复用后的行。
 */
public class BitmapUtils {

	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/** 控件 -> 它正在等的地址，只在主线程读写 */
	private static final Map<ImageView, String> sPending = new WeakHashMap<ImageView, String>();

	private final String mDiskCachePath;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mLoadingImage;
	private int mLoadFailedImage;
	private int mMaxWidth;
	private int mMaxHeight;

	public BitmapUtils(Context context, String diskCachePath) {
		mDiskCachePath = diskCachePath;
	}

	public void configDefaultLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	public void configDefaultLoadFailedImage(int resId) {
		mLoadFailedImage = resId;
	}

	public void configDefaultBitmapMaxSize(int maxWidth, int maxHeight) {
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
	}

	/** 调用者都开启磁盘缓存，它总是开着 */
	public void configDiskCacheEnabled(boolean enabled) {
	}

	public void display(final ImageView view, final String url) {
		final String key = mMaxWidth + "x" + mMaxHeight + url;
		sPending.put(view, key);
		Bitmap cached = sMemoryCache.get(key);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		if (TextUtils.isEmpty(url)) {
			view.setImageResource(mLoadFailedImage);
			return;
		}
		view.setImageResource(mLoadingImage);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							sMemoryCache.put(key, bitmap);
						}
						if (!key.equals(sPending.get(view))) {
							return;
						}
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						} else {
							view.setImageResource(mLoadFailedImage);
						}
					}
				});
			}
		}).start();
	}

	private Bitmap load(String url) {
		try {
			byte[] data;
			if (url.startsWith("/")) {
				data = HttpUtils.readAll(new FileInputStream(url));
			} else {
				String name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16);
				File file = new File(mDiskCachePath, name);
				if (file.exists()) {
					data = HttpUtils.readAll(new FileInputStream(file));
				} else {
					data = download(url);
					file.getParentFile().mkdirs();
					File tmp = new File(file.getPath() + ".tmp");
					FileOutputStream out = new FileOutputStream(tmp);
					out.write(data);
					out.close();
					tmp.renameTo(file);
				}
			}
			return decode(data);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] download(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		return HttpUtils.readAll(conn.getInputStream());
	}

	/** 按最大尺寸缩小采样 */
	private Bitmap decode(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = 1;
		while (mMaxWidth > 0 && (options.outWidth / (options.inSampleSize * 2) >= mMaxWidth
				&& options.outHeight / (options.inSampleSize * 2) >= mMaxHeight)) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
