/*
 * Collects key/value arguments in a static table and, on sendLog, folds them with an event id and
 * timestamp into one JSON record handed to SSWebLog.
 */
package kr.co.sysavan;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SSGameWebLog
{
	private static Hashtable<String, String> mMapLogs = new Hashtable<String,String>();
	
	public static void addLogArgs(String k, String v)
	{
		mMapLogs.put(k, v);
	}
	public static void sendLog(String evtId)
	{
		try
		{
			JSONObject jo = new JSONObject();
			
			jo.put("event", evtId);
			jo.put("time", SSWebLog.getStringTime());

			if (!mMapLogs.isEmpty())
			{
				Iterator<Map.Entry<String, String>> it = mMapLogs.entrySet().iterator();
				while(it.hasNext())
				{
					Map.Entry<String, String> entry = it.next();
					// Arguments go in after event and time, so an argument with either key
					// replaces that value.
					jo.put(entry.getKey(), entry.getValue());
				}
			}
	
			SSWebLog.inst().addLog(jo.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// Cleared even when building the JSON fails, so arguments never carry over into the next
		// event.
		mMapLogs.clear();
	}
}
