package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.SwitchPreference;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.fragments.AppSettingsFragment;
import com.telvilix.fragments.SystemListDialogFragment;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.util.Persistence;
import com.telvilix.util.Token;
import com.telvilix.widgets.FormattedSeekBarPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.cloud.CloudServer;

/** Staying logged in: token expiry and refresh, a rejected token, going to the background. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private CloudServer mCloud;

    @After
    public void tearDown() {
        TestHost.stop(mCloud);
    }

    private static Token token() {
        return SharedHttpClient.getInstance().getToken();
    }

    @Test
    public void anExpiredTokenIsRefreshedOverRestAndTheSocket() throws Exception {
        mCloud = TestHost.start();
        mCloud.setTokenLifetime(100);
        MainActivity main = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        TestHost.waitForText(main, "Home");

        // the app counts its token expired at 90 % of its lifetime: the next request refreshes it
        String first = token().getAccessToken();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(token().getExpiration() - SystemClock.elapsedRealtime() - 1000));
        assertFalse(token().isExpired());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(token().isExpired());
        ((SystemListDialogFragment) main.getSupportFragmentManager().findFragmentByTag("systems")).onRefresh();
        TestHost.waitFor("a refreshed token", () -> !first.equals(token().getAccessToken()) && !token().isExpired());
        TestHost.waitForText(main, "Home");

        // the cloud ends the token early: the socket tells so, and the app refreshes again
        TestHost.waitFor("the socket", () -> SharedWebSocket.getInstance().isConnected());
        String second = token().getAccessToken();
        mCloud.expireTokens();
        TestHost.waitFor("a token refreshed from the socket", () -> !second.equals(token().getAccessToken()));
        assertTrue(token().isRefreshable());
    }

    @Test
    public void aRejectedTokenTakesTheUserToLogin() throws Exception {
        mCloud = TestHost.start();
        MainActivity main = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        TestHost.waitForText(main, "Home");

        // the cloud rejects the session: its 401 (and the socket's rejection) ask for a login
        mCloud.revokeTokens();
        ((SystemListDialogFragment) main.getSupportFragmentManager().findFragmentByTag("systems")).onRefresh();
        Intent next = TestHost.next(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("reLogin", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void afterTheBackgroundTimeTheAppAsksForThePassword() throws Exception {
        mCloud = TestHost.start();
        // a phone without biometrics: the password is asked for
        ShadowBiometricManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(false);
        MainActivity main = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        TestHost.waitForText(main, "Home");

        // the owner turns on "ask for a password on resume" in the settings, with the password
        MainScreenTest.select(main, R.id.main_nav_settings);
        AppSettingsFragment settings = (AppSettingsFragment) main.getSupportFragmentManager().findFragmentByTag("settings");
        SwitchPreference onResume = settings.findPreference("validate_on_resume");
        onResume.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        enterPassword(ShadowDialog.getLatestDialog(), TestHost.OWNER_PASSWORD);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onResume.isChecked());
        assertTrue(Persistence.getValidateOnResume());
        // and asks at once after any time in the background (the slider's 0 s), for just them
        FormattedSeekBarPreference duration = settings.findPreference("background_duration");
        assertTrue(duration.callChangeListener(0));
        duration.setValue(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.waitFor("the setting kept", () -> Persistence.getBackgroundDuration() == 0);

        // the app goes to the background: the teardown is set for five minutes later
        TestHost.background(main);
        assertFalse(App.sIsInForeground.get());
        WorkManager work = WorkManager.getInstance(main);
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("TerminationWorker").get().get(0).getState());

        // back after longer than the background time: the password is asked for
        Thread.sleep(20);
        TestHost.foreground(main);
        assertTrue(App.sIsInForeground.get());
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("TerminationWorker").get().get(0).getState());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(main.getString(R.string.app_login_to_continue_title), shadowOf(ask).getTitle().toString());
        enterPassword(ask, TestHost.OWNER_PASSWORD);
        assertFalse(ask.isShowing());
        assertFalse(main.isFinishing());
        assertFalse(Persistence.isValidationRequired());
    }

    private static void enterPassword(Dialog dialog, String password) {
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
