/*
 * Sends a set of name/value pairs as a UTF-8 form-encoded POST to a URL from doInBackground and
 * passes the HTTP response to a caller-supplied handler. setParam must be called before the task
 * runs. If no data was set, no request is made and the handler is never called.
 */
package kr.co.sysavan.sspush;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import kr.co.sysavan.sspatcher.SSAsyncTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class PushRegisterTask extends SSAsyncTask<Long, Long, Long> {
	private Hashtable<String,String> mData = null;
	private String mUrl = "";
	private ResponseHandler<Boolean> mRes = null;
	
	public void setParam(String url, Hashtable<String,String> data,
			ResponseHandler<Boolean> res) {
		mData = data;
		mUrl = url;
		mRes = res;
	}
	
	@Override
	protected Long doInBackground(Long... params) {
		if (mData != null) {
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				for (String name : mData.keySet()) {
					nameValuePairs.add(new BasicNameValuePair(name, mData.get(name)));
				} 
				HttpPost httpPost = new HttpPost(mUrl);
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				DefaultHttpClient httpClient = new DefaultHttpClient();
				httpClient.execute(httpPost, mRes);
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				try {
					mRes.handleResponse(null);
				} catch (Exception e2) {
				}
			}
		}
		return null;
	}
}
