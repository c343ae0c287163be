/*
 * Stores one JSON payload per package name as an encrypted, timestamped file in a directory on
 * external storage. saveData wraps the payload with the current time, encrypts the JSON text and
 * overwrites the file named after the hashed package name. readJSONObject decrypts it, returns it
 * only if it is less than an hour old, and deletes the file whatever the result, so each save can
 * be read at most once. readUri and the Uri overload of saveData add a layer that stores a Uri and
 * a CookieType number under data.
 */
package com.kakao.talk.external;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Formatter;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CookieFileUtils {
	private static final String KEY_DATA = "data";
	private static final String KEY_URI = "uri";
	private static final String KEY_TYPE = "type";
	private static final String KEY_TIME = "time";

	/**
	 * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
	 */
	private static final long COOKIE_EXPIRED_TIME = 1000 * 60 * 60;		//1시간

	/**
	 * The int code, not the enum name, is what gets written into the stored JSON.
	 */
	public enum CookieType {
		KakaoForPrivate(1), ChattingPlus(2), KakaoLink(3);

		private final int type;

		private CookieType(int type) {
			this.type = type;
		}

		public int getType() {
			return this.type;
		}
	}

	private static final String COOKIE_PATH = "/KakaoTalk/cookie";
	private static final String TAG = CookieFileUtils.class.getSimpleName();

	private static final CookieContentEncryptor encryptor = new CookieContentEncryptor();

	private CookieFileUtils() {

	}

	public static void saveData(final String packageName, final Uri uri, final CookieType type) {
		saveData(packageName, encodeUriToJSONObject(uri, type));
	}

	/**
	 * The directory is created if missing. Any failure while encrypting or writing is only logged,
	 * so the caller cannot tell whether anything was saved.
	 */
	public static void saveData(final String packageName, final JSONObject jsonObject) {
		File file = new File(Environment.getExternalStorageDirectory() + COOKIE_PATH);
		if (file.exists() == false) {
			file.mkdirs();
		}

		final File cookieFile = new File(file, getFileName(packageName));

		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(cookieFile);
			final JSONObject contentObject = new JSONObject();
			contentObject.put(KEY_TIME, System.currentTimeMillis());
			contentObject.put(KEY_DATA, jsonObject);

			final String writeData = encryptor.encrypt(contentObject.toString());
			IOUtils.write(writeData, fileOutputStream);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static JSONObject readJSONObject(final String packageName) {
		final File file = new File(Environment.getExternalStorageDirectory() + COOKIE_PATH, getFileName(packageName));

		if (file.exists() == false) {
			return null;
		}

		// Throws a RuntimeException when the file exists but is not writable, before any read or
		// delete happens.
		if (file.canWrite() == false) {
			String errMsg = "You need the WRITE_EXTERNAL_STORAGE permission.";
			Log.w(TAG, errMsg);
			throw new RuntimeException(errMsg);
		}

		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			final String readData = IOUtils.toString(fileInputStream);
			final JSONObject contentObject = new JSONObject(encryptor.decrypt(readData));

			final long savedTime = contentObject.getLong(KEY_TIME);
			final long currtentTime = System.currentTimeMillis();

			// Age example: a file saved 30 minutes ago gives 1,800,000 < 3,600,000, and the whole
			// wrapper (time plus data) is returned. A file saved 61 minutes ago gives null. In
			// both cases the finally block deletes the file.
			if ((currtentTime - savedTime) < COOKIE_EXPIRED_TIME) {
				return contentObject;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (Exception e) {
				}
			}
			file.delete();
		}

		return null;
	}

	public static Uri readUri(final String packageName) {
		final JSONObject contentObject = readJSONObject(packageName);
		return contentObject == null ? null : decodeJSONObjectToUri(contentObject);
	}

	/**
	 * The name is a dot followed by the lowercase hex of the SHA-1 digest of the UTF-8 package
	 * name, 40 hex characters in all, which makes it a dotfile. Any failure returns null.
	 */
	private static String getFileName(final String targetStr) {
		final Formatter formatter = new Formatter();
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(targetStr.getBytes("utf-8"));
			for (final byte b : md.digest()) {
				formatter.format("%02x", b);
			}
			return "." + formatter.toString();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			formatter.close();
		}

		return null;
	}

	private static JSONObject encodeUriToJSONObject(final Uri uri, final CookieType type) {
		final JSONObject contentJson = new JSONObject();
		try {
			contentJson.put(KEY_URI, uri.toString());
			contentJson.put(KEY_TYPE, type.getType());
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}

		return contentJson;
	}

	/**
	 * Expects the wrapper returned by readJSONObject, not the inner payload. A missing data or uri
	 * key is logged and gives null.
	 */
	private static Uri decodeJSONObjectToUri(final JSONObject contentObject) {
		Uri uri = null;
		try {
			final JSONObject dataJson = contentObject.getJSONObject(KEY_DATA);

			if (dataJson != null) {
				uri = Uri.parse(dataJson.getString(KEY_URI));
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}

		return uri;
	}
}
