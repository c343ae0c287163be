package com.feelingk.lguiab.vo;

import android.content.Context;

import com.feelingk.lguiab.LguIAPLib.OnClientListener;

/** Stand-in for LG U+'s library settings (see LguIAPLib): the listener is what it uses. */
public class IAPLibSetting {
	public final OnClientListener listener;

	public IAPLibSetting(Context context, String appId, String a, String b, boolean c, OnClientListener listener) {
		this.listener = listener;
	}
}
