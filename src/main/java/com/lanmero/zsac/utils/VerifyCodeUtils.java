/*
 * Generates a six-digit verification code and runs a 120-second countdown on a background thread,
 * reporting each second to a Handler. All state is static and shared. The code stays the same
 * until the countdown ends, which clears it so the next getRandomCode call draws a new one.
 * setCurrentResTime can shorten or end a running countdown.
 */
package com.lanmero.zsac.utils;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.security.SecureRandom;

public class VerifyCodeUtils {

	private static Handler mHandler;
	/**
	 * Seconds left. A value of 0 means no countdown is running, and only in that state does
	 * startCountDown start a thread.
	 */
	private static int currentRestTime = 0;
	private static final int defaultTimeDuration = 120;
	// 验证码随机数源
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String randomCode = "";
	public static boolean isRunning = false;

	/**
	 * Each of the six digits is drawn uniformly from 0–9 by SecureRandom. Leading zeros are kept
	 * because the result is built as a string.
	 */
	public static String getRandomCode() {
		if (TextUtils.isEmpty(randomCode)) {
			int[] arr = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
			randomCode = "";
			for (int i = 0; i < 6; i++) {
				randomCode = randomCode
						+ String.valueOf(arr[RANDOM.nextInt(arr.length)]);
			}
		}

		return randomCode;
	}

	/**
	 * 开始倒计时
	 */
	public static void startCountDown(Handler handler) {
		// The handler is replaced even while a countdown runs, so the running thread reports to
		// the newest handler.
		VerifyCodeUtils.mHandler = handler;
		if (currentRestTime == 0) {
			currentRestTime = defaultTimeDuration;
			new Thread(new Runnable() {

				@Override
				public void run() {
					Message msg;
					// Ticks carry arg1 = 1 with arg2 counting 120, 119, …, 1, each sent before its
					// one-second sleep. The final message carries arg1 = 2 and arg2 = 0.
					do {
						if (VerifyCodeUtils.mHandler != null) {
							msg = VerifyCodeUtils.mHandler.obtainMessage();
							msg.arg1 = 1;
							msg.arg2 = currentRestTime;
							VerifyCodeUtils.mHandler.sendMessage(msg);
						}

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						currentRestTime--;
						
						System.out.println(currentRestTime);
						
						isRunning=true;
					} while (currentRestTime > 0);
					// A reset to 0 during the sleep was decremented to -1 above; back to 0 so that
					// startCountDown can start the next countdown.
					currentRestTime = 0;

					if (VerifyCodeUtils.mHandler != null) {
						randomCode="";
						msg = VerifyCodeUtils.mHandler.obtainMessage();
						msg.arg1 = 2;
						msg.arg2 = currentRestTime;
						VerifyCodeUtils.mHandler.sendMessage(msg);
					}
					
					isRunning=false;
				}
			}).start();
		}
	}

	public static void setCurrentResTime(int secondTime) {
		currentRestTime = secondTime;
	}

}
