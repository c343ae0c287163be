package com.kakao.api;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Kakao SDK 1.x API task. Kakao's servers can't be had here, and the only tasks
 * the tree builds are the billing calls: they are answered on this machine as unavailable
 * (HTTP 503, status -500), so nothing is ever paid.
 */
public abstract class KakaoTask implements Runnable {
	public enum HttpMethod { Get, Post }

	private final KakaoResponseHandler handler;
	private final HttpMethod method;
	private String url;
	final Map<String, String> params = new LinkedHashMap<String, String>();

	KakaoTask(KakaoResponseHandler handler, HttpMethod method) {
		this.handler = handler;
		this.method = method;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void putParam(String name, String value) {
		params.put(name, value);
	}

	@Override
	public void run() {
		Logger.getInstance().d(method + " " + url + " " + params);
		JSONObject result = new JSONObject();
		try {
			result.put("status", -500);
			result.put("message", "billing is not available");
		} catch (JSONException e) {
		}
		handler.answer(503, result);
	}
}
