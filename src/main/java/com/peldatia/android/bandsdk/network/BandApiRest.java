/*
 * Sends one form-encoded POST and turns the reply into an ApiResult. doWork moves the URL's query
 * string into the request body, adds timeout, gzip, X-BAND and optional Basic Authorization
 * headers, then sorts the reply by status: 4xx goes to handleAuthError, which reads the
 * WWW-Authenticate header, other non-200 codes become unknown API errors, and a 200 body is parsed
 * as JSON. setAuthHeader must run before doWork for its header to be sent. Exceptions become error
 * results, and the finally block closes streams and disconnects on every path, early returns
 * included.
 */
package com.peldatia.android.bandsdk.network;

import android.os.Build;

import com.peldatia.android.bandsdk.ApiResult;
import com.peldatia.android.bandsdk.BandConstants;
import com.peldatia.android.bandsdk.BandConstants.ResultCode;
import com.peldatia.android.bandsdk.util.BandLogger;
import com.peldatia.android.bandsdk.util.Base64Utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BandApiRest {
	private static BandLogger logger = BandLogger.getLogger(BandApiRest.class);
	/**
	 * Captures the quoted value after error= in the WWW-Authenticate header; the second pattern
	 * captures the quoted value after error_description: with a colon.
	 */
	private static final Pattern errorPattern = Pattern.compile("error=\"([^\"]*)\"");
	private static final Pattern errorDescriptionPattern = Pattern.compile(".*error_description:\"([^\"]*)\"");

	private String url;
	private HttpURLConnection connection = null;
	private String authorization;
	/**
	 * When true, any JSON object in a 200 reply is returned as success without looking for
	 * result_code.
	 */
	private boolean oauth2Response = false;

	public BandApiRest(String uri) {
		url = uri;
	}

	public BandApiRest(String uri, boolean isAuth) {
		url = uri;
		oauth2Response = isAuth;
	}

	/**
	 * Defaults are "unkown auth error" and the raw body; header matches override them, and the
	 * loops keep the last match. Example: header Bearer error="invalid_token" gives error
	 * invalid_token while the description stays the body.
	 */
	private ApiResult handleAuthError(InputStream responseStream, int responseCode, String headerField) {
		String body = readBody(responseStream);
		logger.d("onAuthError() body : %s", body);
		logger.d("onAuthError() header : %s", headerField);
		String error = "unkown auth error";
		String errorDescription = body;
		if (headerField != null && headerField.length() > 0) {
			Matcher matcher = errorPattern.matcher(headerField);
			while (matcher.find()) {
				error = matcher.group(1);
			}
			Matcher matcher_description = errorDescriptionPattern.matcher(headerField);
			while (matcher_description.find()) {
				errorDescription = matcher_description.group(1);
			}

		}
		return ApiResult.getAuthErrorInstance(responseCode, error, errorDescription);
	}

	public ApiResult doWork() {
		logger.d("doWork() url(%s)", url);

		InputStream responseStream = null;
		DataOutputStream outStream = null;
		String json = null;
		ApiResult result = null;

		try {
			String query = "";
			String baseUrl = url;

			int queryIdx = url.indexOf("?");
			if (queryIdx > 0) {
				query = url.substring(queryIdx + 1);
				baseUrl = url.substring(0, queryIdx);
			}
			logger.d("createConnection() url(%s)", baseUrl);

			URL urlObj = new URL(baseUrl);
			connection = (HttpURLConnection)urlObj.openConnection();
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection)connection).setHostnameVerifier(new BandHostnameVerifier(this));
			}
			connection.setConnectTimeout(15000);// Conn 연결 시간 동안 15초 대기
			connection.setReadTimeout(15000);// Conn Read 연결 시간 동안 15초 대기
			connection.setRequestProperty("Accept-Encoding", "gzip");

			// Set the POST request headers
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

			StringBuilder bandHeader = new StringBuilder();
			bandHeader.append("locale=").append(Locale.getDefault().toString()).append(';');
			bandHeader.append("sdkVer=").append(BandConstants.BAND_SDK_VERSION).append(';');
			bandHeader.append("osVer=").append(Build.VERSION.RELEASE).append(';');
			bandHeader.append("osType=").append("android").append(';');
			connection.setRequestProperty("X-BAND", bandHeader.toString());

			// Set only when setAuthHeader was called earlier on this instance.
			if (authorization != null && !authorization.isEmpty()) {
				logger.d("authorization header set");
				connection.setRequestProperty("Authorization", authorization);
			}

			connection.connect();
			outStream = new DataOutputStream(connection.getOutputStream());

			// A failed write is only logged; the request still goes on to read the response code.
			try {
				outStream.write(query.getBytes("UTF-8"));
				outStream.flush();
			} catch (Exception e) {
				logger.e(e);
			} finally {
				try {
					outStream.close();
					// Nulling the stream here stops the outer finally from closing it a second
					// time.
					outStream = null;
				} catch (Exception ignore) {
				}
			}

			int server_response;
			try {
				// An IOException here is treated as 401, so it takes the 4xx path through
				// handleAuthError.
				server_response = connection.getResponseCode();
			} catch (IOException e) {
				logger.e(e);
				server_response = HttpURLConnection.HTTP_UNAUTHORIZED;
			}
			logger.d("ResponseCode(%s), StatusLine(%s)", server_response, connection.getResponseMessage());

			if (server_response != HttpURLConnection.HTTP_OK) {
				// The error stream can be null when there is no body; readBody then returns an
				// empty string.
				responseStream = connection.getErrorStream();
			} else {
				responseStream = connection.getInputStream();
			}

			// gzip 처리
			if (responseStream != null && "gzip".equals(connection.getContentEncoding())) {
				// Wraps after picking the stream, so error bodies are decompressed too; an error
				// without a body has no stream to wrap.
				responseStream = new GZIPInputStream(responseStream);
			}

			// Every 4xx is handled as an auth error; 5xx, 3xx and 2xx codes other than 200 fall
			// into the next branch.
			if (400 <= server_response && server_response < 500) {
				return handleAuthError(responseStream, server_response, connection.getHeaderField("WWW-Authenticate"));
			} else if (server_response != HttpURLConnection.HTTP_OK) {
				String body = readBody(responseStream);
				logger.d("onError() json : %s", body);

				result = ApiResult.getUnknownAPIErrorInstance(server_response, body);
				return result;
			}

			json = readBody(responseStream);
			json = json.trim();

			if (json == null || json.isEmpty()) {
				// A 200 reply whose body is blank after trimming becomes EMPTY_RESPONSE instead of
				// a JSON parse error.
				return ApiResult.createError(ResultCode.EMPTY_RESPONSE, null);
			}

			JSONObject jsonObject = new JSONObject(json);
			if (oauth2Response) {
				logger.d("isOAuth2Response : %s", oauth2Response);
				logger.d("onAuthRequestSuccess() %s", jsonObject.toString());
				return ApiResult.createSuccess(jsonObject);
			} else {
				// With result_code present, success and failure codes alike produce an ApiResult
				// from the object and differ only in logging; without it the raw text is returned
				// as NO_RESULT_CODE_ERROR. A non-integer result_code makes getInt throw, which is
				// reported as a parsing error.
				if (jsonObject.has("result_code")) {
					int code = jsonObject.getInt("result_code");
					if (code != ResultCode.SUCCESS.getNo()) {
						result = new ApiResult(jsonObject);
					} else {
						logger.d("onSuccess() json : %s ", jsonObject.toString());
						result = new ApiResult(jsonObject);
					}
				} else {
					result = ApiResult.createError(ResultCode.NO_RESULT_CODE_ERROR, json);
				}
			}

		} catch (JSONException je) {
			logger.e(je);
			result = ApiResult.createError(ResultCode.RESPONSE_JSON_PARSING_ERROR, json);
		} catch (SocketTimeoutException e) {
			logger.e(e);
			result = ApiResult.createError(ResultCode.CONNECTION_TIMEOUT, e.getMessage());
		} catch (SocketException e) {
			logger.e(e);
			result = ApiResult.createError(ResultCode.CONNECTION_FAILURE, e.getMessage());
		} catch (Exception e) {
			logger.e(e);
			result = ApiResult.createError(ResultCode.UNKNOWN_SDK_ERROR, e.getMessage());
		} finally {
			logger.d("release connections");
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Clearing the field leaves no stale connection on the instance after the request
			// ends.
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
		return result;

	}
	/**
	 * Decodes with the platform default charset and turns line breaks into '\n'; on a read error
	 * or out of memory it returns whatever was read so far, and for no stream an empty body.
	 */
	private static String readBody(InputStream is) {
		if (is == null) return "";
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		StringBuilder builder = new StringBuilder();
		try {
			String line;
			while ((line = rd.readLine()) != null) {
				builder.append(line + "\n");
			}
		} catch (IOException e) {
			logger.e(e);
		} catch (OutOfMemoryError e) {
			logger.e(e);
		}
		// Trimming drops the last appended newline and any surrounding whitespace, so a body of
		// only spaces comes back empty.
		return builder.toString().trim();
	}

	/**
	 * Stores "Basic " followed by the Base64 encoding of key:secret, which doWork sends as the
	 * Authorization header.
	 */
	public void setAuthHeader(String key, String secret) {

		StringBuffer buff = new StringBuffer();
		buff.append(key).append(":").append(secret);
		Base64Utility encoder = new Base64Utility(false);
		String enc = encoder.encode(buff.toString());
		// The same buffer is reused to build the final header value.
		buff.setLength(0);
		buff.append("Basic ").append(enc);
		authorization = buff.toString();
	}
}
