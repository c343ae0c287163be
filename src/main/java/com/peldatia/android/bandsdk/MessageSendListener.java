/*
 * Acts on a result carrying is_app_member and message_allowed: it sends a message only when the
 * user is an app member who accepts messages, and otherwise reports the reason to the wrapped
 * listener. Errors pass straight through.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.network.BandApiClient;

import java.util.Map;

import org.json.JSONObject;

final class MessageSendListener implements BandJsonListener
{
    private BandManager manager;
    private final String bandKey;
    private final String userKey;
    private final String messageText;
    private final String imageUrl;
    private final Map extras;
    private final BandJsonListener listener;

    MessageSendListener(BandManager manager, String bandKey, String userKey, String messageText, String imageUrl, Map extras, BandJsonListener listener)
    {
        this.manager = manager;
        this.bandKey = bandKey;
        this.userKey = userKey;
        this.messageText = messageText;
        this.imageUrl = imageUrl;
        this.extras = extras;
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
            // NOT_CONNECTED_USER.
            boolean isAppMember = ApiResult.parseResultData(jresult).optBoolean("is_app_member", false);
            boolean isAllowedMessage = ApiResult.parseResultData(jresult).optBoolean("message_allowed", false);
            if (isAppMember && isAllowedMessage)
            {
                // The access token is read at send time, extras are converted with toExtraJson,
                // and the same listener receives the send result.
                BandApiClient.sendMessage(manager.getAccessToken(), bandKey, userKey, messageText, imageUrl, BandManager.toExtraJson(extras), listener);
            }
            else
            {
                // A non-member gives NOT_CONNECTED_USER whatever message_allowed is; a member with
                // messages off gives NOT_ALLOWED_MESSAGE.
                if (!isAppMember)
                {
                    listener.onError(ApiResult.createError(BandConstants.ResultCode.NOT_CONNECTED_USER).toJSONObject());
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
