package com.lanmero.api.http.callback;

import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;

/**
 * 全部回调都在主线程执行：先 onStart，再 onSuccess 或 onFailure 之一。
 */
public abstract class RequestCallBack<T> {

	public void onStart() {
	}

	public void onCancelled() {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
