package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.exception.BandException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs a result code with its result_data object and keeps the JSON form that listeners receive.
 */
public class ApiResult {

    private int resultCode;
    private JSONObject resultData;

    private JSONObject json;

    private ApiResult(int code, JSONObject data) {
        this.resultCode = code;
        this.resultData = data;

        // Builds the wire shape {result_code, result_data} so toJSONObject matches what a server
        // response looks like.
        this.json = new JSONObject();
        try {
            json.put(BandConstants.RESPONSE_JSON_KEY_RESULT_CODE, code);
            json.put(BandConstants.RESPONSE_JSON_KEY_RESULT_DATA, data);
        } catch (JSONException e) {
            throw new BandException(e);
        }
    }

    /**
     * Both keys are required; a missing or mistyped one becomes a BandException.
     */
    public ApiResult(JSONObject json) {
        this.json = json;

        try {
            this.resultCode = json.getInt(BandConstants.RESPONSE_JSON_KEY_RESULT_CODE);
            this.resultData = json.getJSONObject(BandConstants.RESPONSE_JSON_KEY_RESULT_DATA);
        } catch (JSONException e) {
            throw new BandException(e);
        }
    }

    public static ApiResult createError(int code, String message) {
        Map ob = new HashMap();
        ob.put("message", message);
        ApiResult res = new ApiResult(code, new JSONObject(ob));
        // Redundant with the constructor; the code is already assigned there.
        res.resultCode = code;
        return res;
    }

    public static ApiResult createError(int code, String message, String description) {
        Map ob = new HashMap();
        ob.put("message", message);
        ob.put("description", description);
        return new ApiResult(code, new JSONObject(ob));
    }

    public static ApiResult createError(BandConstants.ResultCode code) {
        return createError(code.getNo(), code.getMessage());
    }

    public static ApiResult createError(BandConstants.ResultCode code, String message) {
        return createError(code.getNo(), code.getMessage(), message);
    }

    /**
     * Despite the name, this reports SUCCESS with the given data.
     */
    public static ApiResult createError(JSONObject json) {
        return new ApiResult(BandConstants.ResultCode.SUCCESS.getNo(), json);
    }

    public static ApiResult createSuccess(String message) {
        Map ob = new HashMap();
        ob.put("message", message);
        return new ApiResult(BandConstants.ResultCode.SUCCESS.getNo(), new JSONObject(ob));
    }

    public static ApiResult createSuccess(JSONObject json) {
        return new ApiResult(BandConstants.ResultCode.SUCCESS.getNo(), json);
    }

    public static ApiResult getAuthErrorInstance(int auth_error_code, String error_code, String auth_error_desc) {
        // Auth codes are offset into the 10000 range, so a server code of 401 becomes 10401,
        // matching KNOWN_AUTH_ERROR.
        return createError(auth_error_code + 10000, error_code, auth_error_desc);
    }

    public static long getExpiredAt(ApiResult res) {
        // Reads expired_in from the top level, not result_data, defaulting to 600 seconds.
        return res.toJSONObject().optLong("expired_in", BandConstants.DEFAULT_API_RESULT_EXPIRED_IN);
    }

    public static long getExpiredAt(JSONObject json) {
        return json.optLong("expired_in", BandConstants.DEFAULT_API_RESULT_EXPIRED_IN);
    }

    public static ApiResult getUnknownAPIErrorInstance(int api_error_code, String api_error_desc) {
        // Same 10000 offset as auth errors, with a fixed message and the server text as
        // description.
        return createError(api_error_code + 10000, BandConstants.UNKNOWN_API_ERROR_MESSAGE, api_error_desc);
    }

    public static boolean isInvalidTokenError(JSONObject json) {
        boolean res = false;
        // Throws BandException if the JSON lacks result_code or result_data.
        ApiResult api = new ApiResult(json);

        // UNKNOWN_AUTH_ERROR shares 10401, so the message check is what tells an invalid token
        // apart.
        if (api.resultCode == BandConstants.ResultCode.KNOWN_AUTH_ERROR.getNo()) {
            if (BandConstants.INVALID_TOKEN_ERROR_MESSAGE.equals(api.resultData.optString("message", null))) {
                res = true;
            }
        }
        return res;
    }

    public static int parseResultCode(JSONObject json) {
        try {
            return json.getInt(BandConstants.RESPONSE_JSON_KEY_RESULT_CODE);
        } catch (JSONException e) {
            throw new BandException(e);
        }
    }

    public static JSONObject parseResultData(JSONObject json) {
        try {
            return json.getJSONObject(BandConstants.RESPONSE_JSON_KEY_RESULT_DATA);
        } catch (JSONException e) {
            throw new BandException(e);
        }
    }

    /**
     * Creates cache_info with zero counts when absent, then only overwrites the complete flag; the
     * JSON is changed in place.
     */
    public static void setCacheComplete(JSONObject json, boolean isComplete) {
        try {
            JSONObject result_data = parseResultData(json);
            if (!result_data.has("cache_info")) {
                JSONObject cache_info = new JSONObject();
                cache_info.put("total", 0);
                cache_info.put("cached", 0);
                cache_info.put("complete", false);
                result_data.put("cache_info", cache_info);
            }

            JSONObject cache_info = result_data.getJSONObject("cache_info");
            cache_info.put("complete", isComplete);
        } catch (Exception e) {
            throw new BandException(e);
        }
    }

    public long getExpiredIn() {
        return json.optLong("expired_in", BandConstants.DEFAULT_API_RESULT_EXPIRED_IN);
    }

    public int getResultCode() {
        return resultCode;
    }

    public JSONObject getResultData() {
        return resultData;
    }

    public boolean isInvalidTokenError() {
        boolean res = false;
        if (resultCode == BandConstants.ResultCode.KNOWN_AUTH_ERROR.getNo()) {
            if (BandConstants.INVALID_TOKEN_ERROR_MESSAGE.equals(resultData.optString("message", null))) {
                res = true;
            }
        }
        return res;
    }

    public boolean isSuccess() {
        return resultCode == BandConstants.ResultCode.SUCCESS.getNo();
    }

    public JSONObject toJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
