package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
import com.telvilix.workers.TerminationWorker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.cloud.CloudServer;
import standin.cloud.HelixPanel;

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
        // the owner turns on "ask for a password on resume" in the settings, with the password
        AppSettingsFragment settings = turnOnPasswordOnResume(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        MainActivity main = (MainActivity) settings.requireActivity();
        SwitchPreference onResume = settings.findPreference("validate_on_resume");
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

    @Test
    public void aFamilyMemberTurnsOnThePasswordOnResumeForThemselves() throws Exception {
        // not the owner, so no all-users question: the switch is kept on, here and in the cloud
        AppSettingsFragment settings = turnOnPasswordOnResume("family", "family-pass-2");
        SwitchPreference onResume = settings.findPreference("validate_on_resume");
        TestHost.waitFor("the cloud to keep it on", () -> {
            synchronized (mCloud.state()) {
                JSONObject own = mCloud.state().getJSONObject("preferences").getJSONObject("users").optJSONObject("1002");
                return own != null && own.optBoolean("validate_on_resume");
            }
        });
        assertTrue(onResume.isChecked());
        assertTrue(Persistence.getValidateOnResume());
    }

    /** On a phone without biometrics, the user turns on "ask for a password on resume" in the settings. */
    private AppSettingsFragment turnOnPasswordOnResume(String user, String password) throws Exception {
        mCloud = TestHost.start();
        ShadowBiometricManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(false);
        MainActivity main = TestHost.logIn(user, password);
        TestHost.waitForText(main, "Home");
        MainScreenTest.select(main, R.id.main_nav_settings);
        AppSettingsFragment settings = (AppSettingsFragment) main.getSupportFragmentManager().findFragmentByTag("settings");
        ((SwitchPreference) settings.findPreference("validate_on_resume")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        enterPassword(ShadowDialog.getLatestDialog(), password);
        return settings;
    }

    @Test
    public void backAfterTheTeardownTheStatusFollowsThePanelAgain() throws Exception {
        mCloud = TestHost.start();
        MainActivity main = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        TestHost.waitForText(main, "Home");
        TestHost.tap(main.getWindow().getDecorView(), "Home");
        TestHost.waitFor("Home connected", () -> SharedWebSocket.getInstance().isSubscribedToDevice("2001"));

        // more than five minutes in the background: the teardown closes the socket
        TestHost.background(main);
        boolean[] closed = new boolean[1];
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closed[0] = true;
            }
        }, new IntentFilter("ACTION_SOCKET_DISCONNECTED"));
        TestHost.runWorker(TerminationWorker.class);
        TestHost.waitFor("the socket closed", () -> closed[0]);

        // back with Home open: the panel's channel is joined again (the app asks for its data),
        // and its status follows a window that opens
        List<String> commands = Collections.synchronizedList(new ArrayList<>());
        mCloud.onCommand("device.helix", command -> commands.add(command.mCmd));
        TestHost.foreground(main);
        TestHost.waitFor("Home's channel joined again", () -> !commands.isEmpty());
        HelixPanel.setZoneOpen(mCloud, "2001", 2, true);
        TestHost.waitWhileTimePasses("the open window", () -> TestHost.texts(main.getWindow().getDecorView()).contains("Kitchen Window"));
    }

    private static void enterPassword(Dialog dialog, String password) {
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
