/*
 * Asks a restore server which of the given ids it holds for an app and returns the ids it lists.
 * restoreFromSSServerAsync runs restoreFromSSServer in an SSAsyncTask on the
 * SSNetworkThreadExecutor and passes the result to the listener in onPostExecute.
 * restoreFromSSServer builds the query URL, performs a blocking HTTP GET and reads the "items"
 * array from the JSON reply.
 */
package kr.co.sysavan.ssiap;

import java.util.ArrayList;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSNetworkThreadExecutor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSServerRestoreAPI {

	static final String TAG = "SSServerRestoreAPI";

	/** The restore server and its test server; settings, so that a run can point them elsewhere. */
	public static String ServerUrl = "https://api.restore-backend.example";
	public static String TestServerUrl = "https://api.test.restore-backend.example";

	public interface RestoreFromSSServerListener {
		public void onRestoreFromSSServerResult(ArrayList<String> ids);
	}

	public static void restoreFromSSServerAsync(final RestoreFromSSServerListener listener, final boolean testUrl, final String appid, final String... ids) {

		SSAsyncTask<Void, Void, ArrayList<String>> task = new SSAsyncTask<Void, Void, ArrayList<String>>() {
			@Override
			protected ArrayList<String> doInBackground(Void... params) {
				ArrayList<String> ret = SSServerRestoreAPI.restoreFromSSServer(testUrl, appid, ids);
				return ret;
			}

			@Override
			protected void onPostExecute(ArrayList<String> result) {
				// The listener receives null whenever the request or its reply failed.
				listener.onRestoreFromSSServerResult(result);
			}
		};
		task.execute(SSNetworkThreadExecutor.inst());

	}

	public static ArrayList<String> restoreFromSSServer(boolean testUrl, String appid, String... ids) {

		ArrayList<String> ret = null;

		// Request form: <baseUrl>/adhoc/restore/?appid=<appid>&ids=<id1>,<id2>,...

		String baseUrl;
		if(testUrl) {
			baseUrl = TestServerUrl;
		} else {
			baseUrl = ServerUrl;
		}

		String url = String.format("%s/adhoc/restore/?appid=%s&ids=", baseUrl, appid);
		StringBuilder builder = new StringBuilder();
		// Null and empty ids are skipped, and the trailing comma is trimmed. For example, ids "a",
		// "", "b" give ids=a,b; with no usable ids, the query ends at "ids=".
		for (String id : ids) {
			if(id == null || id.isEmpty()) 
				continue;
			builder.append(id).append(",");
		}
		String s = builder.toString();
		if( s.endsWith(",") ) {
			s = s.substring(0, s.length()-1);
		}
		url += s;

		SSLog.d(TAG, "url : "+url);

		try {
			final HttpGet httpGet = new HttpGet(url);
			final DefaultHttpClient httpClient = new DefaultHttpClient();

			final HttpResponse response = httpClient.execute(httpGet);
			// A null response is treated as 404, which leads to a null return.
			int responseCode = 404;
			if(response != null) responseCode = response.getStatusLine().getStatusCode();

			SSLog.d(TAG, "response code : "+responseCode);

			// Only 200 and 206 are accepted; any other status returns null.
			if (responseCode != 200 && responseCode != 206) {
				return ret;
			}

			final HttpEntity responseEntity = response.getEntity();
			if(responseEntity != null) {
				final String entity = EntityUtils.toString(responseEntity, "UTF-8");
				SSLog.d(TAG, "entity : "+entity);
				try {
					// response sample {"items": ["tid1", "tid2", "tid3"]}
					final JSONObject jsonObject = new JSONObject(entity);
					final JSONArray itemsArray = jsonObject.optJSONArray("items");
					// A reply without an "items" array returns null.
					if(itemsArray == null) {
						return ret;
					}

					// An empty "items" array gives an empty list, which is distinct from the null
					// used for failure.
					ret = new ArrayList<String>();
					for(int i=0; i<itemsArray.length(); i++) {
						ret.add(itemsArray.getString(i));
					}
				} catch (JSONException e) {
					// A parse error after the list is created returns the ids read so far.
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Any network or HTTP exception discards partial results and returns null.
			ret = null;
			SSLog.d("ssiap", String.format("httpRequest exception : %s", e.getMessage()));
		}
		return ret;
	}
}
