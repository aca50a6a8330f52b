/*
 * Bound service that returns the binder of a new SimpleAuthenticator, created with this service,
 * each time a client binds.
 */
package com.telvilix.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telvilix.auth.SimpleAuthenticator;

public class SimpleAuthenticatorService extends Service {
    private final String TAG = "SimpleAuthenticatorService";

    @Override
    public IBinder onBind(Intent intent) {
        SimpleAuthenticator authenticator = new SimpleAuthenticator(this);
        return authenticator.getIBinder();
    }
}
