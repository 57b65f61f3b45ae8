/*
 * Downloads a URL to a target path on a background thread and reports the result through a
 * RequestCallBack on the main thread. Each call starts its own thread and opens a plain
 * HttpURLConnection. The whole response body is read into memory with HttpUtils.readAll and
 * written to a temporary file in the target's directory. That file is then renamed onto the
 * target, so the target only appears once the body has been fully written. Every outcome, success
 * or failure, goes through a Runnable posted to mHandler.
 */
package com.lanmero.zsac.http.dl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载文件，完成后才出现在目标路径；回调在主线程
 */
public class DownloadManager {

	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever thread posts them.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public DownloadManager(Context context) {
	}

	public void addNewDownload(final String url, final String target, String fileName,
			boolean autoRename, boolean autoResume, final RequestCallBack<File> callback)
			throws DbException {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = new File(target);
				File tmp = null;
				try {
					// If target has no parent directory, getParentFile returns null. The resulting
					// exception lands in the catch block and is reported through onFailure.
					file.getParentFile().mkdirs();
					// The temporary file is placed in the same directory as the target, so the
					// rename below stays within one directory.
					tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					int code = conn.getResponseCode();
					// Any status outside 200 to 299 counts as a failure. A 404, for example,
					// becomes an HttpException with the message "404 Not Found".
					if (code < 200 || code >= 300) {
						throw new HttpException(code + " " + conn.getResponseMessage());
					}
					OutputStream out = new FileOutputStream(tmp);
					out.write(HttpUtils.readAll(conn.getInputStream()));
					out.close();
					// renameTo reports failure by returning false instead of throwing, so the
					// false result is turned into an exception to reach the cleanup and failure
					// path.
					if (!tmp.renameTo(file)) {
						throw new HttpException("rename failed: " + target);
					}
					final ResponseInfo<File> info = new ResponseInfo<File>(file, code);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(info);
						}
					});
				} catch (Exception e) {
					// tmp is still null if the failure happened before the temporary file was
					// created.
					if (tmp != null) {
						tmp.delete();
					}
					// Failures that are not HttpException, such as IO errors, are wrapped so that
					// onFailure always receives an HttpException.
					final HttpException error = e instanceof HttpException ? (HttpException) e
							: new HttpException(e);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// String.valueOf turns a null message into the text "null" rather than
							// passing null.
							callback.onFailure(error, String.valueOf(error.getMessage()));
						}
					});
				}
			}
		}).start();
	}
}
