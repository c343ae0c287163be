/*
 * Posts one batch of log JSON to a URL in the background and reports the outcome through a
 * ResponseHandler. setParam must be called before the task runs. doInBackground sends the data as
 * a single form field named 'data' and lets the handler read the response. If anything in the
 * request, or in the handler itself, throws, the handler is called again with null.
 */
package kr.co.sysavan.sspatcher;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class UploadRequestTask extends SSAsyncTask<Long, Long, Long>{
    private String mData = "";
    private String mUrl = "";
    private ResponseHandler<Boolean> mRes = null;
    
    public void setParam(String url, String data, ResponseHandler<Boolean> res){
        mData = data;
        mUrl = url;
        mRes = res;
    }
    
    @Override
    protected Long doInBackground(Long... params) {
        try{
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("data", mData));
            
            HttpPost httpPost = new HttpPost(mUrl);
            // The form body is URL-encoded as UTF-8, so the JSON arrives as data=<encoded JSON>.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try{
                // HttpClient passes the response to mRes and consumes the response entity once the
                // handler returns.
                httpClient.execute(httpPost, mRes);
            }finally{
                // A new client is created for each call; shutting down its connection manager in
                // finally closes connections even when execute throws.
                httpClient.getConnectionManager().shutdown();
            }
        }catch(Exception e){
            SSLog.d("ssweblog", String.format("httpPost exception : %s", e.getMessage()));
            
            try{
                // Exceptions from this fallback call are swallowed.
                mRes.handleResponse(null);
            }catch(Exception e2){
                
            }
        }
        
        return null;
    }    
}
