package kr.co.sysavan.ssgamelib;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * Posts to KakaoStory: the arguments become a storylink://posting URI, which goes out in an
 * ACTION_SEND intent that KakaoStory receives.
 */
public class StoryLink {
	private static final String StoryLinkUri = "storylink://posting";
	/**
	 * This is StoryLink's own API version, separate from KakaoLink's.
	 */
	private static final String ApiVersion = "1.0";

	private Context mContext;

	private StoryLink(Context context) {
		mContext = context;
	}

	public static StoryLink getLink(Context context) {
		return new StoryLink(context);
	}

	public boolean isAvailableIntent() {
		// This is the same activity check as KakaoLink's, made with the storylink URI.
		return KakaoLink.isAvailableIntent(mContext, StoryLinkUri);
	}

	/**
	 * urlInfo (title, desc, imageurl as a String[], type) is sent as a JSON object, the image urls
	 * as a JSON array.
	 */
	public void openKakaoLink(Activity activity, String post, String appId, String appVer, String appName, String encoding,
			Map<String, Object> urlInfo) {
		// Through KakaoLink.send, values are URL-encoded, null goes out as empty, and an unknown
		// encoding throws IllegalArgumentException. JSONObject turns the String[] of image urls
		// into a JSON array.
		KakaoLink.send(activity, StoryLinkUri, encoding, "post", post, "appid", appId, "appver", appVer, "apiver", ApiVersion,
				"appname", appName, "urlinfo", new JSONObject(urlInfo).toString());
	}
}
