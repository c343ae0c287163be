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

    /**
     * Set from the server's extra.api_mode by exact name; anything else fails valueOf.
     */
    public enum ApiMode {
        DEV,
        STG,
        REAL
    }

    /**
     * Numbers reach listeners as result_code; several share a value, so compare by name where it
     * matters.
     */
    public enum ResultCode {

        /**
         * Built without a message, so getMessage returns null for SUCCESS and KNOWN_AUTH_ERROR.
         */
        SUCCESS (1),
        /**
         * Error detail comes from the server's message text, such as invalid_token.
         */
        KNOWN_AUTH_ERROR(10401),
        /**
         * Shares 10401 with KNOWN_AUTH_ERROR, so getNo alone cannot tell them apart.
         */
        UNKNOWN_AUTH_ERROR(10401, "unknown auth error"),                                                 //KNOWN_AUTH_ERROR와 같은 10401 사용
        UNKNOWN_NETWORK_ERROR(20000, "unknown network error"),
        CONNECTION_FAILURE(20010, "connection failure"),
        CONNECTION_TIMEOUT(20020, "connection timeout"),
        EMPTY_RESPONSE(30010, "response body is empty"),
        RESPONSE_JSON_PARSING_ERROR(30020, "unable to parse response into json"),
        NO_RESULT_CODE_ERROR(30030, "respnose json doesn't support 'result_code' property"),

        UNKNOWN_SDK_ERROR(40000, "unknown sdk error"),
        INVALID_LIST_OPTION_ERROR(40030, "invalid list options"),

        BAND_APP_NOT_INSTALLED(40040, " band app not installed"),                                        //밴드 앱이 설치되어 있지 않은 경우   
        NOT_GUILD_BAND_ERROR(40050, "not a guild band"),														 //길드밴드가 아닌 경우

        CANNOT_FIND_BAND_AUTH_ACTIVITY(41010, "can't find band auth activity"),                          //밴드 인증 액티비티를 찾을 수 없음
        BAND_APP_AUTH_FAILURE(41020, "band auth activity returns failure"),                              //밴드 로그인 액티비티를 행위 도중 실패(권한 부여/거절 이외의 경우)

        /**
         * Codes in the 60000 range are not in ascending order; their order here does not matter.
         */
        NOT_ALLOWED_MESSAGE (60030, "not allowed message"),													 //밴드에서 쪽지 권한이 아닌 경우
        NOT_CONNECTED_USER (60103, "not connected user"),                                                //밴드와 연결되지 않은 사용자
        ALREADY_CONNECTED_USER (60104, "already connected user"), 							 //이미 밴드와 연결된 사용자
        NOT_BAND_MEMBER(60102, "not band member"),														 //밴드 멤버가 아닌 경우
    	INVALID_BAND_KEY(60200, "invalid band_key");

    	private int code;
    	private String message;

    	private ResultCode(int code) {
    		this.code = code;
    	}

    	private ResultCode(int code, String message) {
    		this.code = code;
    		this.message = message;
    	}

    	public final String getMessage() {
    		return message;
    	}

    	public final int getNo() {
    		return code;
    	}
    }
}
