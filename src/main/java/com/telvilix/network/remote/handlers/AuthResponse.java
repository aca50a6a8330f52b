/*
 * Reacts to authentication events from the server by their "name": an expired access token starts
 * a token refresh through the shared HTTP client. A rejected token sends a local
 * ACTION_LOGIN_NEEDED broadcast, while a refresh notice or any other name causes no action.
 */
package com.telvilix.network.remote.handlers;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.network.remote.SharedHttpClient;

import org.json.JSONObject;

public class AuthResponse
{

    private AuthResponse()
    {
    }

    public static void processEvent(final JSONObject json)
    {
        final String eventName = json.optString("name");

        // A missing or empty "name" returns at once, with no side effects.
        if (TextUtils.isEmpty(eventName))
        {
            return;
        }

        else if (eventName.equals("accessTokenExpired"))
        {
            // The expiration is zeroed before maybeRefreshToken is called, so the refresh is asked
            // for with the stored token already marked as expired.
            SharedHttpClient.getInstance().getToken().setExpiration(0L);
            SharedHttpClient.getInstance().maybeRefreshToken();
        }

        else if (eventName.equals("accessTokenRejected"))
        {
            final Intent intent = new Intent("ACTION_LOGIN_NEEDED");
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        }

        else if (eventName.equals("accessTokenRefreshed"))
        {
            // nothing to do
        }

    }//processEvent

}//class AuthResponse
