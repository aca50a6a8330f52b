/*
 * Connects the app's account type to Android's AccountManager. addAccount returns an intent for
 * the login screen that carries the response object. getAuthToken answers with an
 * unsupported-operation error, and hasFeatures reports true only for an empty or null feature
 * list. The other credential calls return null, and editProperties throws.
 */
package com.telvilix.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvilix.activities.LoginActivity;

/**
 * Authenticator for the app's account type. Adding an account opens the login screen; the app
 * keeps its own token, so there are no auth tokens to hand out here.
 */
public class SimpleAuthenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public SimpleAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        final Intent intent = new Intent(mContext, LoginActivity.class);
        // The response travels with the intent so the login screen can report its result back to
        // AccountManager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        // A bundle holding KEY_INTENT, rather than an account, tells AccountManager to start that
        // activity for the caller.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        final Bundle bundle = new Bundle();
        // The error goes back in the bundle rather than being thrown, so callers get a normal
        // result that carries the error code and message.
        bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
        bundle.putString(AccountManager.KEY_ERROR_MESSAGE, "Auth tokens are not supported");
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle bundle = new Bundle();
        // Example: a request for no features gets true, and a request naming even one feature gets
        // false.
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return bundle;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return null;
    }
}
