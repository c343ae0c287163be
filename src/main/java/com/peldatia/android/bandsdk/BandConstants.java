package com.peldatia.android.bandsdk;

public class BandConstants {
    public static final String BAND_SDK_VERSION = "1.1.3";

    public static final String BAND_API_VERSION = "v1";

    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult.
     */
    public static final int REQUEST_AUTH = 100;
    public static final int RESULT_AUTH_SUCCESS = 1000;
    public static final int RESULT_AUTH_CANCEL = 1001;
    public static final int RESULT_AUTH_FAIL = 1002;
    public static final int RESULT_API_SUCCESS = 1;

    public static final String PARAM_CLIENT_ID = "client_id";
    public static final String PARAM_RESPONSE_TYPE = "response_type";
    public static final String PARAM_SCOPE = "scope";
    public static final String PARAM_CODE = "code";
    public static final String PARAM_TOKEN = "token";

    public static final String RESPONSE_TYPE_CODE = "code";
    public static final String RESPONSE_TYPE_TOKEN = "token";

    /**
     * Every response and locally built result must carry these two keys, or ApiResult parsing
     * fails.
     */
    public static final String RESPONSE_JSON_KEY_RESULT_CODE = "result_code";
    public static final String RESPONSE_JSON_KEY_RESULT_DATA = "result_data";

    public static final String UNKNOWN_API_ERROR_MESSAGE = "unknown api error";
    /**
     * Compared with result_data.message to tell a token error from other 10401 errors.
     */
    public static final String INVALID_TOKEN_ERROR_MESSAGE = "invalid_token";

    public static final String UNKNOWN_AUTH_ERROR_MESSAGE = "unkown auth error";

    public static final long DEFAULT_API_RESULT_EXPIRED_IN = 600l;//seconds, for 10 minutes
    /**
     * 600 seconds times 1000 gives 600000 milliseconds.
     */
    public static final long DEFAULT_API_RESULT_CACHE_MILLIS = DEFAULT_API_RESULT_EXPIRED_IN * 1000;//miliseconds, for 10 minutes;

}
