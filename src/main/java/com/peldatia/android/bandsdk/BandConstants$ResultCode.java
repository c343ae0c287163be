package com.peldatia.android.bandsdk;

/**
 * Numbers reach listeners as result_code; several share a value, so compare by name where it
 * matters.
 */
public enum BandConstants$ResultCode {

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

	private BandConstants$ResultCode(int code) {
		this.code = code;
	}

	private BandConstants$ResultCode(int code, String message) {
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
