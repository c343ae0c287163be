/*
 * Builds the request URLs for the band REST endpoints and the OAuth token endpoints, picking hosts
 * from the SDK's current ApiMode. Each builder appends a path, adds query parameters through
 * BandStringUtils.addParam, logs the URL with access tokens, refresh tokens and codes masked, and
 * returns the string; nothing is sent from here. Band calls go to the gapi host family and token
 * calls to the auth host family. The two V2 token builders also sign their query with HMAC-SHA256,
 * keyed by the client secret, before the auth host is prefixed.
 */
package com.peldatia.android.bandsdk.network;

import android.util.Base64;

import com.peldatia.android.bandsdk.BandConstants.ApiMode;
import com.peldatia.android.bandsdk.BandManager;
import com.peldatia.android.bandsdk.exception.BandException;
import com.peldatia.android.bandsdk.util.BandLogger;
import com.peldatia.android.bandsdk.util.BandStringUtils;

import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BandProtocols {

    /**
     * Shared debug logger; every builder writes its masked URL here.
     */
    private static BandLogger       logger = BandLogger.getLogger(BandProtocols.class);

    /**
     * Falls back to REAL when no BandManager instance exists yet, so URLs can be built before the
     * manager is set up; otherwise the manager's configured mode chooses the host.
     */
    private static final ApiMode resolveApiMode(){
        return (BandManager.getInstance() == null) ? ApiMode.REAL : BandManager.getInstance().getApiMode();
    }

    // Hides token and authorization code values before a URL is logged
    private static String maskSecrets(String url) {
        // Replaces the value after access_token=, refresh_token= or code= up to the next ampersand
        // and keeps the name, so '?code=abc&scope=x' becomes '?code=***&scope=x'; all other
        // parameters, including signature and client_id, are logged as they are.
        return url.replaceAll("([?&](?:access_token|refresh_token|code)=)[^&]*", "$1***");
    }

    /**
     * URL that disconnects the user identified by the access token, built on the API host.
     */
    static String buildDisconnectUrl(String accessToken) {

        StringBuffer sb = new StringBuffer();
        sb.append(getApiHost(true)).append("/3rd/v1/disconnect?");
        BandStringUtils.addParam(sb, "access_token", accessToken);
        String url = sb.toString();
        logger.d("[REQUEST_API] bands \n%s", maskSecrets(url));
        return url;
    }

    /**
     * Profile URL for a given user key; profile(String) builds the same path without user_key.
     */
    static final String buildProfileUrl(String userKey, String accessToken) {

        StringBuffer sb = new StringBuffer();
        sb.append(getApiHost(true)).append("/3rd/v1/profile?");
        BandStringUtils.addParam(sb, "user_key", userKey);
        BandStringUtils.addParam(sb, "access_token", accessToken);
        String url = sb.toString();
        logger.d("[REQUEST_API] profile \n%s", maskSecrets(url));
        return url;
    }

    /**
     * Returns scheme and host only, with no trailing slash, so callers append paths that start
     * with '/'. The scheme is https in every mode, and any mode other than DEV or STG gets the
     * REAL host.
     */
    private static String getApiHost(boolean isSsl) {
        StringBuffer sb = new StringBuffer();
        sb.append("https://");
        switch (resolveApiMode()) {
            case DEV:
                sb.append("dev-gapi.band.us");
                break;
            case STG:
                sb.append("stg-gapi.band.us");
                break;
            case REAL:
            default:
                sb.append("gapi.band.us");
                break;
        }
        return sb.toString();
    }

    /**
     * Same pattern as getApiHost but for the OAuth host; DEV uses a literal address instead of a
     * host name.
     */
    private static String getAuthHost(boolean isSsl) {
        StringBuffer sb = new StringBuffer();
        sb.append("https://");
        switch (resolveApiMode()) {
            case DEV:
                sb.append("10.101.26.176");
                break;
            case STG:
                sb.append("test-auth.band.us");
                break;
            case REAL:
            default:
                sb.append("auth.band.us");
                break;
        }
        return sb.toString();
    }


    /**
     * URL for the endpoint that checks an access token, on the API host.
     */
    public static String checkAccessToken(String accessToken) {
        StringBuffer sb = new StringBuffer();
        sb.append(getApiHost(true)).append("/3rd/v1/check_access_token?");
        BandStringUtils.addParam(sb, "access_token", accessToken);
        String url = sb.toString();
        logger.d("[REQUEST_API] bands \n%s", maskSecrets(url));
        return url;
    }

    /**
     * The title argument is sent as band_name.
     */
    public static final String createBand(String accessToken, String title) {

        StringBuffer sb = new StringBuffer();
        sb.append(getApiHost(true)).append("/3rd/v1/band/create?");
        BandStringUtils.addParam(sb, "access_token", accessToken);
        BandStringUtils.addParam(sb, "band_name", title);
        String url = sb.toString();
        logger.d("[REQUEST_API] members \n%s", maskSecrets(url));
        return url;
    }

    /**
     * Builds a signed authorization-code token request. The query is first assembled with no host,
     * then signed, then the signature is appended and the auth host prefixed, so the signed text
     * is path plus query only. The order of the addParam calls below fixes the order of the signed
     * text.
     */
    public static String getTokenFromCodeV2(String clientId, String clientSecret, String code, String scope) {
        StringBuffer sb = new StringBuffer();

        sb.append("/oauth2/token?");

        BandStringUtils.addParam(sb, "auth_version", "1");
        BandStringUtils.addParam(sb, "client_id", clientId);
        BandStringUtils.addParam(sb, "code", code);
        BandStringUtils.addParam(sb, "grant_type", "authorization_code");
        // A null scope leaves the parameter out of both the URL and the signed text.
        if (scope != null) {
            BandStringUtils.addParam(sb, "scope", scope);
        }
        // Unix time in whole seconds, for example 1700000000999 ms gives 1700000000; since it is
        // part of the signed text, calls in different seconds get different signatures.
        BandStringUtils.addParam(sb, "timestamp", "" + System.currentTimeMillis()/1000L);

        // Generate base string
        String baseString = sb.toString().replaceAll("&$", "");
        // The logged base string is exactly the text that gets signed, with a trailing ampersand
        // removed if one was there.
        logger.d("[REQUEST_API] baseString \n%s", maskSecrets(baseString));
        String signature = null;
        SecretKeySpec secretKey = null;

        byte[] keyBytes;
        try {
            // The client secret's UTF-8 bytes form the HMAC key; a null secret throws inside the
            // try and ends up as a BandException like any other failure.
            keyBytes = clientSecret.getBytes("UTF-8");
            secretKey = new SecretKeySpec(keyBytes, "HmacSHA256");


            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);

            byte[] text = baseString.getBytes("UTF-8");

            byte[] digest = mac.doFinal(text);
            // The 32-byte HMAC-SHA256 digest is Base64 encoded with Android's DEFAULT flags before
            // it becomes the signature value.
            signature = new String(Base64.encode(digest, Base64.DEFAULT));
        } catch (Exception e) {
            // Any encoding, algorithm or key failure becomes an unchecked BandException, so the
            // caller gets no URL at all.
            throw new BandException(e);
        }

        // Added to sb only after signing, so the signature is not part of the text it signs.
        BandStringUtils.addParam(sb, "signature", signature);


        // The host is prefixed only now, which keeps it out of the signed text.
        String url = getAuthHost(true) + sb.toString();
        // Logs the path and query without the host.
        logger.d("[REQUEST_API] getTokenFromCode \n%s", maskSecrets(sb.toString()));
        return url;
    }

    /**
     * Unsigned refresh request carrying only the refresh token and grant type, with the auth host
     * prefixed up front.
     */
    public static final String getTokenFromRefresh(String refreshToken) {

        StringBuffer sb = new StringBuffer();
        sb.append(getAuthHost(true)).append("/oauth2/token?");
        BandStringUtils.addParam(sb, "refresh_token", refreshToken);
        BandStringUtils.addParam(sb, "grant_type", "refresh_token");
        String url = sb.toString();
        logger.d("[REQUEST_API] getTokenFromRefresh \n%s", maskSecrets(url));
        return url;
    }

    /**
     * Signed refresh request built the same way as getTokenFromCodeV2: query without host,
     * timestamp in seconds, HMAC-SHA256 over that text with the client secret, then signature and
     * auth host added.
     */
    public static final String getTokenFromRefreshV2(String clientId, String clientSecret, String refreshToken) {
        StringBuffer sb = new StringBuffer();

        sb.append("/oauth2/token?");


        BandStringUtils.addParam(sb, "auth_version", "1");
        BandStringUtils.addParam(sb, "client_id", clientId);
        BandStringUtils.addParam(sb, "grant_type", "refresh_token");
        BandStringUtils.addParam(sb, "refresh_token", refreshToken);
        BandStringUtils.addParam(sb, "timestamp", "" + System.currentTimeMillis()/1000L);

        // Generate base string
        String baseString = sb.toString().replaceAll("&$", "");
        logger.d("[REQUEST_API] baseString \n%s", maskSecrets(baseString));
        String signature = null;
        SecretKeySpec secretKey = null;

        byte[] keyBytes;
        try {
            keyBytes = clientSecret.getBytes("UTF-8");
            secretKey = new SecretKeySpec(keyBytes, "HmacSHA256");


            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);

            byte[] text = baseString.getBytes("UTF-8");

            byte[] digest = mac.doFinal(text);
            signature = new String(Base64.encode(digest, Base64.DEFAULT));
        } catch (Exception e) {
            // Same wrapping of signing failures as in the authorization-code variant.
            throw new BandException(e);
        }

        BandStringUtils.addParam(sb, "signature", signature);


        // As in getTokenFromCodeV2, the host stays out of the signed text.
        String url = getAuthHost(true) + sb.toString();
        logger.d("[REQUEST_API] getTokenFromCode \n%s", maskSecrets(sb.toString()));
        return url;
    }

    /**
     * URL that invalidates a refresh token, on the auth host rather than the API host.
     */
    public static String invalidateRefreshToken(String refreshToken) {
        StringBuffer sb = new StringBuffer();
        sb.append(getAuthHost(true)).append("/oauth2/invalidate_refresh_token?");
        BandStringUtils.addParam(sb, "refresh_token", refreshToken);
        String url = sb.toString();
        logger.d("[REQUEST_API] bands \n%s", maskSecrets(url));
        return url;
    }

    /**
     * Invitation into a band; invitee_key is added before band_key.
     */
    public static final String inviteBand(String accessToken, String bandKey, String inviteeKey) {

        StringBuffer sb = new StringBuffer();
        sb.append(getApiHost(true)).append("/3rd/v1/band/invite?");
        BandStringUtils.addParam(sb, "access_token", accessToken);
        BandStringUtils.addParam(sb, "invitee_key", inviteeKey);
        BandStringUtils.addParam(sb, "band_key", bandKey);
        String url = sb.toString();
        logger.d("[REQUEST_API] members \n%s", maskSecrets(url));
        return url;
    }

    /**
     * Lists members without a band key on /3rd/v1/members; the two overloads below use
     * /3rd/v1/band/members.
     */
    public static final String listBandMembers(String accessToken) {

        StringBuffer sb = new StringBuffer();
        sb.append(getApiHost(true)).append("/3rd/v1/members?");
        BandStringUtils.addParam(sb, "access_token", accessToken);
        String url = sb.toString();
        logger.d("[REQUEST_API] members \n%s", maskSecrets(url));
        return url;
    }

    /**
     * @param bandKey     멤버 리스트를 가져오기 위한 그룹의 key
     * @param accessToken 연결된 유저의 access_token
     *
     * @return API URL
     */
    public static String listBandMembers(String bandKey, String accessToken) {
        StringBuffer sb = new StringBuffer();
        sb.append(getApiHost(true)).append("/3rd/v1/band/members?");
        BandStringUtils.addParam(sb, "access_token", accessToken);
        BandStringUtils.addParam(sb, "band_key", bandKey);
        String url = sb.toString();
        logger.d("[REQUEST_API] bands \n%s", maskSecrets(url));
        return url;
    }

    /**
     * @param bandKeyList  멤버 리스트를 가져오기 위한 밴드의 key
     * @param accessToken 연결된 유저의 access_token
     *
     * @return API URL
     */
    public static String listBandMembers(List bandKeyList, String accessToken) {
        StringBuffer sb = new StringBuffer();
        StringBuffer params = new StringBuffer();
        // Joins the keys with commas through each element's string form, so [k1, k2, k3] gives
        // 'k1,k2,k3'. An empty list throws IllegalArgumentException before any URL is built, and a
        // null list fails on size() with a NullPointerException.
        if (bandKeyList.size() > 0) {
            params.append(bandKeyList.get(0));
            for (int i=1; i<bandKeyList.size(); i++) {
                params.append(',').append(bandKeyList.get(i));
            }
        } else {
            throw new IllegalArgumentException("bandKeyList is null or Empty : "+bandKeyList);
        }
        sb.append(getApiHost(true)).append("/3rd/v1/band/members?");
        BandStringUtils.addParam(sb, "access_token", accessToken);
        // All joined keys travel as one band_key value.
        BandStringUtils.addParam(sb, "band_key", params);
        String url = sb.toString();
        logger.d("[REQUEST_API] bands \n%s", maskSecrets(url));
        return url;
    }

    /**
     * @param accessToken 연결된 유저의 access_token
     *
     * @return API URL
     */
    public static final String listBands(String accessToken) {

        StringBuffer sb = new StringBuffer();
        sb.append(getApiHost(true)).append("/3rd/v1/bands?");
        BandStringUtils.addParam(sb, "access_token", accessToken);
        String url = sb.toString();
        logger.d("[REQUEST_API] bands \n%s", maskSecrets(url));
        return url;
    }

    /**
     * Sends only the access token; buildProfileUrl also adds a user key.
     */
    public static final String profile(String accessToken) {

        StringBuffer sb = new StringBuffer();
        sb.append(getApiHost(true)).append("/3rd/v1/profile?");
        BandStringUtils.addParam(sb, "access_token", accessToken);
        String url = sb.toString();
        logger.d("[REQUEST_API] profile \n%s", maskSecrets(url));
        return url;
    }

    /**
     * Band 가입신청을 위한 URL
     * @param accessToken access token for band api.
     * @param bandKey key of the band which user want to join.
     * @return Last URL string.
     */
    public static String requestJoingBand(String accessToken, String bandKey) {

        StringBuffer sb = new StringBuffer();
        // Join request for a single band identified by bandKey.
        sb.append(getApiHost(true)).append("/3rd/v1/request_joining?");
        BandStringUtils.addParam(sb, "access_token", accessToken);
        BandStringUtils.addParam(sb, "band_key", bandKey);
        String url = sb.toString();
        logger.d("[REQUEST_API] bands \n%s", maskSecrets(url));
        return url;
    }

    /**
     * Posts to chat/invite and sends the link argument as custom_url; its parameters match
     * sendMessage, which differs only in the path.
     */
    public static final String sendInvitation(	String accessToken,
                                                  String bandKey,
                                                  String receiverKey,
                                                  String message,
                                                  String imageUrl,
                                                  String link) {

        StringBuffer sb = new StringBuffer();
        sb.append(getApiHost(true)).append("/3rd/v1/chat/invite?");
        BandStringUtils.addParam(sb, "access_token", accessToken);
        BandStringUtils.addParam(sb, "band_key", bandKey);
        BandStringUtils.addParam(sb, "receiver_key", receiverKey);
        BandStringUtils.addParam(sb, "message", message);
        BandStringUtils.addParam(sb, "image_url", imageUrl);
        BandStringUtils.addParam(sb, "custom_url", link);
        String url = sb.toString();
        logger.d("[REQUEST_API] members \n%s", maskSecrets(url));
        return url;
    }

    public static final String sendMessage(	String accessToken,
                                                  String bandKey,
                                                  String receiverKey,
                                                  String message,
                                                  String imageUrl,
                                                  String customUrl) {

        StringBuffer sb = new StringBuffer();
        sb.append(getApiHost(true)).append("/3rd/v1/chat/message?");
        BandStringUtils.addParam(sb, "access_token", accessToken);
        BandStringUtils.addParam(sb, "band_key", bandKey);
        BandStringUtils.addParam(sb, "receiver_key", receiverKey);
        BandStringUtils.addParam(sb, "message", message);
        BandStringUtils.addParam(sb, "image_url", imageUrl);
        BandStringUtils.addParam(sb, "custom_url", customUrl);
        String url = sb.toString();
        logger.d("[REQUEST_API] members \n%s", maskSecrets(url));
        return url;
    }



    /**
     * Band Post 글 쓰기 URL
     * @param accessToken       access token.
     * @param groupKey          the key for the band.
     * @param content           text for content.
     * @param imageUrl          image url.
     * @param title        text for title.
     * @param linkText          text for link title.
     * @param linkUrl           url for link.
     * @return API URL
     */
    public static final String writePost(String accessToken,
                                         String groupKey,
                                         String content,
                                         String imageUrl,
                                         String title,
                                         String linkText,
                                         String linkUrl)
    {

        // Maps arguments to the API's names: groupKey to band_key, content to body, title to
        // sub_title, linkText to sub_text and linkUrl to custom_url.
        StringBuffer sb = new StringBuffer();
        sb.append(getApiHost(true)).append("/3rd/v1/band/post?");
        BandStringUtils.addParam(sb, "access_token", accessToken);
        BandStringUtils.addParam(sb, "band_key", groupKey);
        BandStringUtils.addParam(sb, "body", content);
        BandStringUtils.addParam(sb, "image_url", imageUrl);
        BandStringUtils.addParam(sb, "sub_title", title);
        BandStringUtils.addParam(sb, "sub_text", linkText);
        BandStringUtils.addParam(sb, "custom_url", linkUrl);
        String url = sb.toString();
        logger.d("[REQUEST_API] members \n%s", maskSecrets(url));
        return url;
    }
}
