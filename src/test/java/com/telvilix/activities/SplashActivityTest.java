package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telvilix.App;
import com.telvilix.content.AppContentProvider;
import com.telvilix.util.Persistence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void startProvider() {
        // the platform starts the manifest's providers with the process; Robolectric doesn't
        Robolectric.setupContentProvider(AppContentProvider.class, AppContentProvider.AUTHORITY);
    }

    /** Starts the launcher and returns the screen it opens once its runner has decided. */
    private static Intent next() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // the runner decides on the background executor, then posts the launch to the UI thread
        App.sMainExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + 5000;
        Intent started;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(splash).getNextStartedActivity();
        } while (started == null && System.currentTimeMillis() < end);
        assertTrue(splash.isFinishing());
        return started;
    }

    @Test
    public void firstRunShowsWelcomeThenLogin() throws Exception {
        assertEquals(WelcomeActivity.class.getName(), next().getComponent().getClassName());

        Persistence.saveOnBoardingShown(true);
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("auto_login", false));
    }
}
