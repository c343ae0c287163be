/*
 * Typed read and write helpers over one private SharedPreferences file named by DefaultPrefConf,
 * fetched through SSUtils.getApp() on each call. Getters fall back to the default and setters do
 * nothing when no application is set. Writes use commit(), which stores synchronously, and its
 * result is ignored. dump() logs every stored entry with its value type.
 */
package kr.co.sysavan.ssutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public class SSPreferrence {
	
	private static String DefaultPrefConf = "SSPreferrence";
	
	/**
	 * The do/while(false) block is a breakable scope: any break leaves ret at defVal. A key stored
	 * under another type makes SharedPreferences throw ClassCastException.
	 */
	public static String getPrefString(String key, String defVal) {
		String ret;

		do {
			ret = defVal;

			if ( null == SSUtils.getApp() )
				break;

			SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

			if ( null == pref ) break;

			ret = pref.getString(key, defVal);

		} while ( false );

		return ret;
	}

	/**
	 * When the application, preferences or editor is missing, nothing is written and nothing is
	 * reported.
	 */
	public static void setPrefString(String key, String val) {
		do {
			if ( null == SSUtils.getApp() )
				break;

			SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

			if ( null == pref ) break;

			SharedPreferences.Editor edit = pref.edit();

			if ( null == edit ) break;

			edit.putString(key, val);
			edit.commit();

		} while ( false );
	}

	/**
	 * getBoolean unboxes defVal, so a null default throws once an application is set.
	 */
	public static Boolean getPrefBoolean(String key, Boolean defVal) {
		Boolean ret;

		do {
			ret = defVal;

			if ( null == SSUtils.getApp() )
				break;

			SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

			if ( null == pref ) break;

			ret = pref.getBoolean(key, defVal);

		} while ( false );

		return ret;
	}

	/**
	 * A null val throws when putBoolean unboxes it.
	 */
	public static void setPrefBoolean(String key, Boolean val) {
		do {
			if ( null == SSUtils.getApp() )
				break;

			SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

			if ( null == pref ) break;

			SharedPreferences.Editor edit = pref.edit();

			if ( null == edit ) break;

			edit.putBoolean(key, val);
			edit.commit();

		} while ( false );
	}

	public static int getPrefInt(String key, int defVal) {
		int ret;

		do {
			ret = defVal;

			if ( null == SSUtils.getApp() )
				break;

			SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

			if ( null == pref ) break;

			ret = pref.getInt(key, defVal);

		} while ( false );

		return ret;
	}

	public static void setPrefInt(String key, int val) {
		do {
			if ( null == SSUtils.getApp() )
				break;

			SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

			if ( null == pref ) break;

			SharedPreferences.Editor edit = pref.edit();

			if ( null == edit ) break;

			edit.putInt(key, val);
			edit.commit();

		} while ( false );
	}

	/**
	 * defVal is unboxed to float at the first assignment, so it must not be null.
	 */
	public static float getPrefFloat(String key, Float defVal) {
		float ret;

		do {
			ret = defVal;

			if ( null == SSUtils.getApp() )
				break;

			SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

			if ( null == pref ) break;

			ret = pref.getFloat(key, defVal);

		} while ( false );

		return ret;
	}

	public static void setPrefFloat(String key, Float val) {
		do {
			if ( null == SSUtils.getApp() )
				break;

			SharedPreferences pref = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);

			if ( null == pref ) break;

			SharedPreferences.Editor edit = pref.edit();

			if ( null == edit ) break;

			edit.putFloat(key, val);
			edit.commit();

		} while ( false );
	}
	
	
	/**
	 * Writes one line per entry as (key)=(value)(type), e.g. (count)=(3)(Integer), between a
	 * header and a footer, all in one debug log message tagged "SSPreference".
	 */
	public static void dump()
	{
		SharedPreferences prefs = SSUtils.getApp().getSharedPreferences(DefaultPrefConf, Context.MODE_PRIVATE);
		Object val;
		StringBuilder sb = new StringBuilder();
		
		sb.append("Dumping shared preferences...\n");
		
		for ( Map.Entry<String, ?> entry : prefs.getAll().entrySet() )
		{
			val = entry.getValue();
			if ( null == val )
				sb.append(String.format("(%s)=(null)%n", entry.getKey()));
			else
			{
				Class<?> clz = val.getClass();
				sb.append(String.format("(%s)=(%s)(%s)%n", entry.getKey(),
						String.valueOf(val), clz.getSimpleName()));
			}
		}
		
		sb.append("Dump complete\n");
		
		Log.d("SSPreference", sb.toString());
	}
}
