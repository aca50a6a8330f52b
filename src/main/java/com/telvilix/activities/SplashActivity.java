/*
 * Chooses the first screen at launch: welcome, login or main. The choice depends on a resource
 * switch, the onboarding flag, whether an API user id exists and whether the stored token is
 * refreshable. Below Android 12 a refreshable token goes straight to main; otherwise the splash
 * layout shows and the decision runs after 1.5 seconds on the scheduled executor. On Android 12
 * and later the decision runs at once on the app's main executor.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.users.AccountUser;
import com.telvilix.util.Persistence;
import com.telvilix.util.Token;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity
{
    private Future<?> mFuture;
    private boolean mShowWelcome;

    /**
     * Runs on an executor thread, so it only picks the intent there and posts start and finish to
     * the UI thread. With show_welcome true and onboarding not yet shown, welcome wins before any
     * token check.
     */
    private final Runnable mMainRunner = () ->
    {
        Intent intent;

        if (mShowWelcome && !Persistence.onBoardingShown())
            intent = new Intent(SplashActivity.this, WelcomeActivity.class);
        else
        {
            final Token token = SharedHttpClient.getInstance().getToken();
            // If the user has been created and the token is refreshable
            // then go straight to the main activity
            if (!TextUtils.isEmpty(AccountUser.getSelf().getApiUserId()) && token.isRefreshable())
                intent = new Intent(this, MainActivity.class);
            else
            {
                // otherwise show the login activity
                intent = new Intent(SplashActivity.this, LoginActivity.class);
                // The key is a plain literal, so it must match what the login screen reads.
                intent.putExtra("auto_login", true);
            }
        }

        // Copied into a final local because the lambda below can only capture effectively final
        // variables, and intent is assigned in branches.
        final Intent startIntent = intent;

        runOnUiThread(() ->
        {
            startActivity(startIntent);
            finish();
        });
    };

    @Override
    public void onBackPressed()
    {
        // Cancels the pending delayed launch so pressing back during the 1.5 second wait does not
        // start the next screen anyway. purge then drops the cancelled task from the executor's
        // queue.
        if (mFuture != null)
        {
            mFuture.cancel(true);
            mFuture = null;
            App.sScheduledExecutor.purge();
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mShowWelcome = getResources().getBoolean(R.bool.show_welcome);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            // If our token is refreshable
            // then start the main activity right away
            if (SharedHttpClient.getInstance().getToken().isRefreshable())
            {
                // This fast path checks only the token, not the welcome flag or the user id that
                // the runnable checks.
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
            else
            {
                // The future is kept so onBackPressed can cancel it.
                mFuture = App.sScheduledExecutor.schedule(mMainRunner, 1500, TimeUnit.MILLISECONDS);
                setContentView(R.layout.activity_splash);
            }
        }
        else
            App.sMainExecutor.execute(mMainRunner);
    }
}
