package kr.co.sysavan.ssgamelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares an app link in KakaoTalk: the arguments become a kakaolink://sendurl URI, which goes out
 * in an ACTION_SEND intent that KakaoTalk receives.
 */
public class KakaoLink {
	/**
	 * This URI is the data of an ACTION_SEND intent.
	 */
	private static final String KakaoLinkUri = "kakaolink://sendurl";
	private static final String ApiVersion = "2.0";

	private Context mContext;

	private KakaoLink(Context context) {
		mContext = context;
	}

	public static KakaoLink getLink(Context context) {
		return new KakaoLink(context);
	}

	public boolean isAvailableIntent() {
		return isAvailableIntent(mContext, KakaoLinkUri);
	}

	/**
	 * The result is true only if some activity takes ACTION_SEND with this URI under
	 * MATCH_DEFAULT_ONLY. Check before sending, since startActivity throws
	 * ActivityNotFoundException when none does.
	 */
	static boolean isAvailableIntent(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(uri));
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list != null && list.size() > 0;
	}

	/**
	 * metaInfoArray holds one map per platform (os, devicetype, installurl, executeurl); it is sent
	 * as the JSON {"metainfo":[...]}.
	 */
	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer, String appName,
			String encoding, ArrayList<Map<String, String>> metaInfoArray) {
		String metaInfo;
		try {
			// JSONArray wraps each map as a JSON object. A JSONException becomes an unchecked
			// IllegalArgumentException.
			metaInfo = new JSONObject().put("metainfo", new JSONArray(metaInfoArray)).toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		// The pairs appear in the query in this order.
		send(activity, KakaoLinkUri, encoding, "url", url, "msg", message, "apiver", ApiVersion, "appid", appId,
				"appver", appVer, "appname", appName, "type", "app", "metainfo", metaInfo);
	}

	/** Sends base?k1=v1&k2=v2..., each value URL-encoded in the given encoding (null as empty). */
	static void send(Activity activity, String base, String encoding, String... params) {
		StringBuilder sb = new StringBuilder(base);
		try {
			// params alternates key and value, so an odd count throws
			// ArrayIndexOutOfBoundsException. Keys are not encoded. For example, "msg", "a b" in
			// UTF-8 appends ?msg=a+b.
			for (int i = 0; i < params.length; i += 2) {
				sb.append(i == 0 ? '?' : '&').append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], encoding));
			}
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding name throws before any intent is started.
			throw new IllegalArgumentException(e);
		}
		activity.startActivity(new Intent(Intent.ACTION_SEND, Uri.parse(sb.toString())));
	}
}
