package com.telvilix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.telvilix.activities.SplashActivity;
import com.telvilix.services.OurFcmListenerService;
import com.telvilix.util.NotificationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.cloud.CloudServer;

/**
 * The start command (see the README): runs the program under Robolectric as a user's first run
 * would, from the launcher, against the cloud stand-in: the Welcome slides, Login as the seeded
 * owner, the EULA, the main screen with the account's systems, then a push notification handed to
 * the app's messaging service (FCM can't be had here). Each screen it reaches is printed
 * as its visible texts and saved as a picture in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartProgram {

    @Test
    public void start() throws Exception {
        CloudServer cloud = TestHost.start();
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Activity welcome = open(next(splash));
            show(welcome);

            // the user skips the slides
            click(welcome, welcome.getString(R.string.app_intro_skip_button));
            Activity login = open(next(welcome));
            show(login);

            // logs in as the account's owner
            TestHost.type(login, R.id.username, TestHost.OWNER);
            TestHost.type(login, R.id.password, TestHost.OWNER_PASSWORD);
            TestHost.click(login, R.id.sign_in_button);
            Activity eula = open(next(login));
            TestHost.loadPage(eula.findViewById(R.id.webview));
            show(eula);

            // accepts the EULA and sees the account's systems
            TestHost.click(eula, R.id.accept);
            Activity main = open(next(eula));
            TestHost.waitForText(main, "Home");
            show(main);

            // a push arrives, handed to the app's messaging service as the push service would: Home's lock jammed
            TestHost.waitWhileTimePasses("Home's notification channel", () -> NotificationUtils.isChannelEnabled("2001"));
            Robolectric.setupService(OurFcmListenerService.class).onMessageReceived(new RemoteMessage.Builder("sender@fcm.example")
                    .setData(Map.of("deviceId", "2001", "bodyKey", "LOCK_JAMMED", "bodyArgs", "[\"Front Door Lock\"]",
                            "nodeId", "4", "json", "{\"nodeId\":4}")).build());
            Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification("2001", R.string.notif_channel_group_id_security);
            System.out.println("=== notification\n" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\n" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        } finally {
            TestHost.stop(cloud);
        }
    }

    /** Waits for the screen that an activity starts, as its runners post it to the UI thread. */
    private static Intent next(Activity from) throws Exception {
        App.sMainExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + 5000;
        Intent started;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(from).getNextStartedActivity();
        } while (started == null && System.currentTimeMillis() < end);
        if (started == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
        }
        return started;
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints the screen's visible texts and saves its picture. */
    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("=== " + name + "\n" + texts);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + file.getAbsolutePath() + ")");
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (TextUtils.isEmpty(text) && view instanceof EditText && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (!TextUtils.isEmpty(text)) {
                texts.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
