package com.seldalio.utils;

import android.util.Log;

import com.seldalio.seldalioShared.BuildConfig;

/**
 * Static log helper that forwards to android.util.Log while the shared library's
 * BuildConfig.DEBUG is set.
 */
public final class LOG
{
	private LOG() {}

	public static void i(String tag, String msg)
	{
		// Nothing is logged in builds where DEBUG is false, and that includes errors.
		if (BuildConfig.DEBUG)
			Log.i(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		if (BuildConfig.DEBUG)
			Log.e(tag, msg);
	}

	public static void d(String tag, String msg)
	{
		if (BuildConfig.DEBUG)
			Log.d(tag, msg);
	}
}
