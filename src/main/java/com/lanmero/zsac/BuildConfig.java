package com.lanmero.zsac;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
