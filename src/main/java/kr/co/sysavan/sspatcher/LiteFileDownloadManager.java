/*
 * Downloads one URL fully into memory with HttpURLConnection, optionally asking for gzip and
 * unpacking it. The caller calls setConfig, which also turns the gzip request on, then runs the
 * task. doInBackground records the response code, a timeout flag, timing and the body bytes in
 * fields. onPostExecute reports code, downloaded and timeout to the listener, and getHttpByte or
 * getHttpText read the body after that.
 */
package kr.co.sysavan.sspatcher;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.http.util.ByteArrayBuffer;

public class LiteFileDownloadManager extends SSAsyncTask<Long, Long, Long> {		
	private String mURL = null;
	private int mConnectTimeoutInMS = TimeOutConnect;
	private int mReadTimeoutInMS = TimeOutRead;
	private OnDownloadCompleteListener mDownloadCompleteListener = null;
	/**
	 * Stays -1 when the request fails before any response code arrives.
	 */
	private int mResponseCode = -1;
	private Boolean mDownloaded = false;
	private Boolean mTimeout = false;

	/**
	 * Set only when the body was read through to its end.
	 */
	private byte[] mByte = null;
	private StringBuffer mSB = null;


	private Boolean mUseGzipRequest = false;

	public static class TimingInfo {
		/**
		 * Time from opening the connection until the body stream is ready; downloadTime covers
		 * reading the body.
		 */
		public long responseTime = 0;
		public long downloadTime = 0;
		public long getTotalTime() {
			return (responseTime + downloadTime);
		}
	}

	public static final int TimeOutConnect = 5000;
	public static final int TimeOutRead = 3000;
	/**
	 * HttpURLConnection treats a timeout of 0 as no limit.
	 */
	public static final int TimeOutInfinite = 0;

	private TimingInfo mTimingInfo = new TimingInfo();

	public TimingInfo getTimingInfo() {
		return mTimingInfo;
	}
	public void setConfig(String url, int connectTimeoutInMS, int readTimeoutInMS) {
		mURL = url;
		mConnectTimeoutInMS = connectTimeoutInMS;
		mReadTimeoutInMS = readTimeoutInMS;
		UseGzipRequest(true);
	}

	public void UseGzipRequest(Boolean b) {
		mUseGzipRequest = b;
	}

	public byte[] getHttpByte() {
		return mByte;
	}

	public String getHttpText() {
		String ret = "";
		if (mByte != null)
			ret = new String(mByte);
		return ret;
	}

	public interface OnDownloadCompleteListener {
		void onComplete(int responseCode, Boolean downloaded, Boolean timeout);
	}

	public void setOnDownloadCompleteListener(OnDownloadCompleteListener l) {
		mDownloadCompleteListener = l;
	};

	@Override
	protected Long doInBackground(Long... params) {
		HttpURLConnection httpConn = null;
		InputStream httpStream = null;
		int contentsLength = -1;
		try {
			long startTime = System.currentTimeMillis();
			URL downloadUrl = new URL(mURL);
			httpConn = (HttpURLConnection) downloadUrl.openConnection();
			httpConn.setConnectTimeout(mConnectTimeoutInMS);
			httpConn.setReadTimeout(mReadTimeoutInMS);
			httpConn.setUseCaches(false);

			if (mUseGzipRequest == true) {
				httpConn.setRequestProperty("Accept-Encoding", "gzip");
			}

			// A SocketTimeoutException from here on sets mTimeout. If getInputStream fails after a
			// 200, the code stays 200 while httpStream stays null, which the check below handles.
			mResponseCode = httpConn.getResponseCode();
			if (mResponseCode == HttpURLConnection.HTTP_OK) {
				contentsLength = httpConn.getContentLength();
				httpStream = httpConn.getInputStream();
			}
			mTimingInfo.responseTime = System.currentTimeMillis() - startTime;
		} catch (SocketTimeoutException e) {
			mTimeout = true;
		} catch (Exception e) {
		}

		if (mResponseCode == HttpURLConnection.HTTP_OK) {
			long startTime = System.currentTimeMillis();

			if (httpStream == null) {
				// The 200 body stream could not be opened: nothing is downloaded.
				httpConn.disconnect();
				return null;
			}
			String contentEncode = httpConn.getHeaderField("Content-Encoding");
			// If gzip header parsing fails, the body is not read and nothing is downloaded.
			if (contentEncode != null && contentEncode.equalsIgnoreCase("gzip")) {
				try {
					httpStream = new GZIPInputStream(httpStream);	
				}
				catch (Exception e) {
					httpConn.disconnect();
					return null;
				}
			}

			// A Content-Length of -1 (unknown) starts the buffer at 0, and it grows as chunks are
			// appended.
			ByteArrayBuffer bab = new ByteArrayBuffer(Math.max(contentsLength, 0));
			byte[] b = new byte[8096];
			// Only reaching end of stream sets mDownloaded. A read exception or cancellation
			// leaves it false and mByte null.
			while (isCancelled() == false) {
				try {
					int readed = httpStream.read(b);
					if (readed != -1) {
						bab.append(b, 0, readed);						
					}
					else {
						mDownloaded = true;
						break;
					}
				} catch (Exception e) {
					SSLog.e("sspatcher", "LiteFileDownloadManager download error", e);
					break;
				}
			}

			if (mDownloaded == true) {
				mByte = bab.toByteArray();
			}
			mTimingInfo.downloadTime = System.currentTimeMillis() - startTime;
		}
		
		if (httpStream != null) {
			try {
				httpStream.close();
			} catch (Exception e) {
			}
		}
		
		if (httpConn != null) {
			httpConn.disconnect();
		}
		
		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Cancelling the task therefore ends in an IllegalStateException.
		throw new IllegalStateException("Don't use cancel! Yet implemented ");
	}

	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		if (mDownloadCompleteListener != null) {
			mDownloadCompleteListener.onComplete(mResponseCode, mDownloaded, mTimeout);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
	}
}
