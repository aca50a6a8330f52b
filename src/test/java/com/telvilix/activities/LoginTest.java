/*
 * Drives the Login screen under Robolectric against a local CloudServer that TestHost starts and
 * points the app at. It covers the credential check, field validation, demo mode, password reset,
 * stored-credential login by biometrics or auto_login, the user types allowed in, and the account
 * authenticator. Tests that need no cloud call only TestHost.startProcess, which resets the
 * process state without starting a server. Screens are opened through TestHost.open, and tests
 * wait on the main looper with waitFor, waitForText or next, because cloud answers arrive on other
 * threads. tearDown releases the cloud kept in mCloud.
 */
package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.auth.SimpleAuthenticator;
import com.telvilix.services.SimpleAuthenticatorService;
import com.telvilix.util.Persistence;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.users.AccountUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.cloud.CloudServer;

/** The Login screen's jobs: log in, password reset, stored credentials, demo mode. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Stays null in tests that only call startProcess; TestHost.stop then skips the server but
     * still clears the Firebase instances.
     */
    private CloudServer mCloud;

    /**
     * Runs after every test, failing ones too, so one test's server is stopped before the next
     * test starts its own.
     */
    @After
    public void tearDown() {
        TestHost.stop(mCloud);
    }

    /** Types the user name and password on the Login screen and signs in. */
    static void signIn(LoginActivity login, String username, String password) {
        TestHost.type(login, R.id.username, username);
        TestHost.type(login, R.id.password, password);
        TestHost.click(login, R.id.sign_in_button);
    }

    @Test
    public void ownerLogsInAndAWrongPasswordShowsTheError() throws Exception {
        mCloud = TestHost.start();
        LoginActivity login = TestHost.open(LoginActivity.class);

        // A wrong password must keep the user here: the error text appears (waitForText polls for
        // up to 30 s) and no screen was started.
        signIn(login, TestHost.OWNER, "not-the-password");
        TestHost.waitForText(login, login.getString(R.string.error_incorrect_login));
        assertNull(shadowOf(login).getNextStartedActivity());

        // The same screen accepts a second attempt with the right password; next blocks until it
        // starts another activity.
        signIn(login, TestHost.OWNER, TestHost.OWNER_PASSWORD);
        Intent next = TestHost.next(login);
        // the first login asks for the EULA
        assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());
        // The identity comes from the cloud's seeded owner record, and a refreshable token shows
        // that login kept a token the client can renew.
        assertEquals("1001", AccountUser.getSelf().getApiUserId());
        assertTrue(AccountUser.getSelf().isAccountOwner());
        assertTrue(SharedHttpClient.getInstance().getToken().isRefreshable());
    }

    /**
     * Needs no cloud, because validation rejects an empty field before any request.
     */
    @Test
    public void emptyFieldShowsItsError() throws Exception {
        TestHost.startProcess();
        LoginActivity login = TestHost.open(LoginActivity.class);
        String required = login.getString(R.string.error_field_required);

        // Only the password is empty, so the error lands on that field.
        TestHost.type(login, R.id.username, "owner");
        TestHost.click(login, R.id.sign_in_button);
        assertEquals(required, ((TextView) login.findViewById(R.id.password)).getError().toString());

        // Now only the user name is empty: its field gets the error and the password's earlier
        // error is gone, so the errors are set again on each click.
        TestHost.type(login, R.id.username, "");
        TestHost.type(login, R.id.password, "secret");
        TestHost.click(login, R.id.sign_in_button);
        assertEquals(required, ((TextView) login.findViewById(R.id.username)).getError().toString());
        assertNull(((TextView) login.findViewById(R.id.password)).getError());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * No cloud is started, so the panel shown comes from the app itself. startProcess resets
     * App.sDemoMode, so demo mode can't leak into later tests.
     */
    @Test
    public void demoModeShowsTheDemoSystemsWithoutTheCloud() throws Exception {
        TestHost.startProcess();
        LoginActivity login = TestHost.open(LoginActivity.class);

        // clickMenuItem returns true only if the options menu has the item and it was handled.
        assertTrue(shadowOf(login).clickMenuItem(R.id.demo_mode));
        Intent main = TestHost.next(login);
        assertTrue(App.sDemoMode);

        MainActivity activity = TestHost.open(main);
        TestHost.waitForText(activity, "Connect+ Demo Panel");
        // Finishing the main screen leaves no demo screen running when the test ends.
        activity.finish();
    }

    @Test
    public void passwordResetShowsTheAnswer() throws Exception {
        mCloud = TestHost.start();
        LoginActivity login = TestHost.open(LoginActivity.class);

        TestHost.click(login, R.id.forgot);
        // The forgot link opens the reset dialog; getLatestDialog returns the newest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.username_input_box)).setText(TestHost.OWNER);
        ((TextView) dialog.findViewById(R.id.email_input_box)).setText("owner@example.com");
        // The send button is enabled once both boxes are filled.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The address matches the owner's in the cloud's data, so the success text appears on the
        // Login screen.
        TestHost.waitForText(login, login.getString(R.string.request_reset_success));

        // an e-mail address the account doesn't have
        TestHost.click(login, R.id.forgot);
        // A second tap opens a new dialog, so the reference is fetched again instead of reusing
        // the first one.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.username_input_box)).setText(TestHost.OWNER);
        ((TextView) dialog.findViewById(R.id.email_input_box)).setText("someone@else.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitForText(login, login.getString(R.string.request_reset_fail));
    }

    @Test
    public void storedCredentialsLogInAgainWithBiometricsOrAutoLogin() throws Exception {
        mCloud = TestHost.start();
        // The first login goes through the EULA and accepts it, so the biometric login below goes
        // straight to the main screen.
        TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD).finish();
        Persistence.clearCredentials();

        // without a biometric sensor, auto_login from the launcher asks Smart Lock, which answers
        // "not available" here, so the screen waits
        BiometricManager biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        // The Robolectric shadow of the BiometricManager lets the test decide whether a sensor can
        // authenticate.
        ShadowBiometricManager sensor = Shadow.extract(biometrics);
        sensor.setCanAuthenticate(false);
        LoginActivity auto = TestHost.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("auto_login", true));
        // With no sensor, the auto_login screen starts nothing and hides the biometric button.
        assertNull(shadowOf(auto).getNextStartedActivity());
        assertEquals(View.INVISIBLE, auto.findViewById(R.id.biometric).getVisibility());

        // with a biometric sensor the stored credentials log in after the fingerprint
        sensor.setCanAuthenticate(true);
        // A new Login screen reads the sensor again when it is created, so it now shows the
        // button.
        LoginActivity login = TestHost.open(LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.biometric).getVisibility());
        // Completes the prompt the screen opened as if the fingerprint matched; the screen then
        // logs in with what it has stored.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Intent next = TestHost.next(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SharedHttpClient.getInstance().getToken().isRefreshable());
    }

    @Test
    public void onlyAccountUserTypesMayLogIn() throws Exception {
        mCloud = TestHost.start();
        LoginActivity login = TestHost.open(LoginActivity.class);

        // an installer (user type 16) is turned away
        signIn(login, "installer", "installer-pass-3");
        // The refusal is a dialog, not a screen change, so the test polls until one is showing.
        TestHost.waitFor("the not-supported dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(AccountUser.getSelf().isAllowedType());
        // Dismissing it keeps this dialog from answering later getLatestDialog calls; the same
        // screen is then used for the sub-user.
        ShadowDialog.getLatestDialog().dismiss();

        // a sub-user of the account (user type 32 under the owner) is let in
        signIn(login, "family", "family-pass-2");
        // The sub-user is admitted and sent on to the EULA, as a first login is.
        assertEquals(EulaActivity.class.getName(), TestHost.next(login).getComponent().getClassName());
        assertTrue(AccountUser.getSelf().isAllowedType());
        assertFalse(AccountUser.getSelf().isAccountOwner());
    }

    /**
     * Needs no cloud: it checks only how the system finds the app's authenticator.
     */
    @Test
    public void theAppsAccountTypeOpensTheLoginScreen() throws Exception {
        TestHost.startProcess();
        String type = RuntimeEnvironment.getApplication().getString(R.string.account_type);

        // the system finds the authenticator through the manifest's service and @xml/authenticator
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT), PackageManager.GET_META_DATA);
        // Exactly one service answers the authenticator intent, and it is the app's own.
        assertEquals(1, services.size());
        assertEquals(SimpleAuthenticatorService.class.getName(), services.get(0).serviceInfo.name);
        // A null binder would leave the system nothing to call for this account type.
        assertNotNull(Robolectric.buildService(SimpleAuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));

        // adding an account of the app's type from the system's account list opens Login
        Bundle result = new SimpleAuthenticator(RuntimeEnvironment.getApplication()).addAccount(null, type, null, null, null);
        // The returned bundle carries, under KEY_INTENT, the intent the system starts, and it
        // opens Login.
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }
}
