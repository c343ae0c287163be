package com.kakao.api;

import android.util.Log;

/** Stand-in for the Kakao SDK 1.x logger: debug lines go to logcat when the level is Debug. */
public class Logger {
	private static final Logger instance = new Logger();
	Kakao.LogLevel level = Kakao.LogLevel.Release;

	public static Logger getInstance() {
		return instance;
	}

	public void d(String msg) {
		if (level == Kakao.LogLevel.Debug) {
			Log.d("Kakao", msg);
		}
	}
}
