/*
 * Acts on a result carrying is_app_member and message_allowed: it sends a band invitation only
 * when the user is not an app member and accepts messages, and otherwise reports the reason to the
 * wrapped listener. Errors pass straight through.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.network.BandApiClient;

import java.util.Map;

import org.json.JSONObject;

final class InvitationSendListener implements BandJsonListener
{
    private BandManager manager;
    private final String bandKey;
    private final String userKey;
    private final String messageText;
    private final String imageUrl;
    private final Map params;
    private final BandJsonListener listener;

    InvitationSendListener(BandManager manager, String bandKey, String userKey, String messageText, String imageUrl, Map params, BandJsonListener listener)
    {
        this.manager = manager;
        this.bandKey = bandKey;
        this.userKey = userKey;
        this.messageText = messageText;
        this.imageUrl = imageUrl;
        this.params = params;
        this.listener = listener;

    }

    @Override
    public final void onError(JSONObject jresult)
    {
        listener.onError(jresult);
    }

    @Override
    public final void onSuccess(JSONObject jresult)
    {
        try
        {
            // Both flags default to false when missing, so a result without them ends in
            // NOT_ALLOWED_MESSAGE.
            boolean isAppMember = ApiResult.parseResultData(jresult).optBoolean("is_app_member", false);
            boolean isAllowedMessage = ApiResult.parseResultData(jresult).optBoolean("message_allowed", false);
            if (!isAppMember && isAllowedMessage)
            {
                // The access token is read at send time, params are converted with toExtraJson,
                // and the same listener receives the invitation's result.
                BandApiClient.sendInvitation(manager.getAccessToken(), bandKey, userKey, messageText, imageUrl, BandManager.toExtraJson(params), listener);
            }
            else
            {
                // An app member gives ALREADY_CONNECTED_USER whatever message_allowed is; a
                // non-member with messages off gives NOT_ALLOWED_MESSAGE.
                if (isAppMember)
                {
                    listener.onError(ApiResult.createError(BandConstants.ResultCode.ALREADY_CONNECTED_USER).toJSONObject());
                }
                else
                {
                    listener.onError(ApiResult.createError(BandConstants.ResultCode.NOT_ALLOWED_MESSAGE).toJSONObject());
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from parsing or starting the send becomes UNKNOWN_SDK_ERROR carrying
            // its message.
            listener.onError(ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
        }
    }
}
