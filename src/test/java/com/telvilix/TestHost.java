package com.telvilix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import com.google.firebase.FirebaseApp;
import com.norromex.module.JswP2PCamera;
import com.telvilix.activities.EulaActivity;
import com.telvilix.activities.LoginActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.branding.Branding;
import com.telvilix.listeners.JSWCameraResponseListener;
import com.telvilix.content.AppContentProvider;
import com.telvilix.network.common.CommPath;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.network.remote.handlers.EventResponse;
import com.telvilix.network.remote.handlers.HelixResponse;
import com.telvilix.network.remote.handlers.StatusResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.Features;
import com.telvilix.util.Persistence;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlinx.coroutines.Dispatchers;
import standin.cloud.CloudServer;

/**
 * What the platform and the outside world give the app before its launcher runs, for tests: the
 * content provider and WorkManager (their startup providers don't run under Robolectric), a new
 * process's empty static caches, and the cloud stand-in the app is pointed at. Plus the few steps
 * a user takes on the screens.
 */
public final class TestHost {

    /** The seeded account owner of the cloud stand-in (stubs/standin/cloud/seed.json). */
    public static final String OWNER = "owner";
    public static final String OWNER_PASSWORD = "owner-pass-1";

    private static final Map<Activity, ActivityController<? extends Activity>> sControllers = new LinkedHashMap<>();

    private TestHost() { }

    /** The process as it starts, without the cloud. */
    public static void startProcess() throws Exception {
        // Robolectric keeps a test class's statics from one test to the next; a process starts empty.
        if (SharedWebSocket.getInstance().isConnected()) {
            SharedWebSocket.getInstance().shutdown();
        }
        clear(Persistence.class, "sPrefs");
        clear(Persistence.class, "sEditor");
        clear(SharedHttpClient.class, "sInstance");
        clear(SharedWebSocket.class, "sInstance");
        clear(AccountUser.class, "sAccountUser");
        clear(Features.class, "sInstance");
        clear(Branding.class, "sInstance");
        clear(AppContentProvider.class, "sDb");
        CommPath.clearLastSyncTimes();
        // the panels' last alarm states and config versions (a new process asks for the zones again)
        empty(HelixResponse.class, "sAlarmMap");
        empty(HelixResponse.class, "sConfigMap");
        empty(StatusResponse.class, "sOfflineMap");
        EventResponse.sPanelEventTimestamps.clear();
        StatusFragment.sInAlarm = false;
        // the Z-Wave requests the device rows have issued (a new process issues them again)
        Field issued = com.telvilix.util.CommandMarshaller.class.getDeclaredField("mIssued");
        issued.setAccessible(true);
        ((Map<?, ?>) issued.get(com.telvilix.adapters.viewholders.BaseDeviceViewHolder.sMarshaller)).clear();
        App.sDemoMode = false;
        // the JSW cameras' P2P sessions, and the listener that keeps their state for the last process
        JswP2PCamera.disconnectAllJswCameras();
        clear(JSWCameraResponseListener.class, "sInstance");
        JSWCameraResponseListener.sSerialList.clear();
        sControllers.clear();

        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(AppContentProvider.class, AppContentProvider.AUTHORITY);
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, new Configuration.Builder().build()));
        startProcessLifecycle(app);
        reportNetwork();

        // the device's battery is full (WorkManager's battery constraint reads it)
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    }

    /**
     * What androidx.startup's ProcessLifecycleInitializer does as the process starts: the process
     * lifecycle follows this application's activities. The owner is one per sandbox, so the counts
     * a previous test left start again from a new process's.
     */
    private static void startProcessLifecycle(Application app) throws Exception {
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        set(owner, "startedCounter", 0);
        set(owner, "resumedCounter", 0);
        set(owner, "pauseSent", true);
        set(owner, "stopSent", true);
        owner.attach$lifecycle_process(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void set(Object object, String name, Object value) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    /** The process and the cloud stand-in, which the app finds through the saved environment. */
    public static CloudServer start() throws Exception {
        startProcess();
        CloudServer cloud = CloudServer.start();
        Persistence.saveEnvironment(cloud.getBaseUrl());
        return cloud;
    }

    public static void stop(CloudServer cloud) {
        if (cloud != null) {
            cloud.stop();
        }
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * The screens of a test stay registered with the local broadcast manager, which is one per
     * process; the next test's process starts with none.
     */
    public static void forgetReceivers() throws Exception {
        clear(LocalBroadcastManager.class, "mInstance");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static void empty(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
    }

    /**
     * Logs in on the Login screen, accepts the EULA when it is asked for (once its page has
     * loaded) and returns the main screen.
     */
    public static MainActivity logIn(String username, String password) throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        click(login, R.id.sign_in_button);
        Activity next = open(next(login));
        if (next instanceof EulaActivity) {
            loadPage(next.findViewById(R.id.webview));
            click(next, R.id.accept);
            next = open(next(next));
        }
        return (MainActivity) next;
    }

    /** The web view finishes loading its page (Robolectric's web view loads nothing by itself). */
    public static void loadPage(WebView webView) {
        ShadowWebView web = shadowOf(webView);
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the UI thread until the condition holds (background work posts back to it). On a timeout
     * the texts of every window go to the output.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw timedOut(what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Lets the device's clock run (a second per step) until the condition holds, for work that
     * waits: delayed workers, periodic pulls. On a timeout the texts of every window go to the output.
     */
    public static void waitWhileTimePasses(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            reportNetwork();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw timedOut(what);
            }
            Thread.sleep(20);
        }
    }

    private static AssertionError timedOut(String what) throws Exception {
        for (View window : windows()) {
            System.out.println("WINDOW " + window.getClass().getSimpleName() + ": " + texts(window));
        }
        return new AssertionError("timed out waiting for " + what);
    }

    /** The texts the view and the views in it show, separated by " | ". */
    public static String texts(View view) {
        if (!view.isShown()) {
            return "";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /**
     * The device tells those who listen for a network (as WorkManager's network constraint does)
     * that the connected one is up: Robolectric's connectivity service calls no callback itself.
     */
    public static void reportNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(network);
            callback.onBlockedStatusChanged(network, false);
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    /**
     * Runs a worker the app enqueued, as WorkManager does once its delay and constraints are met.
     * Under Robolectric WorkManager runs nothing by itself (the application info has no process
     * name, so its in-process scheduler takes this for a secondary process): tests run the work.
     */
    public static ListenableWorker.Result runWorker(Class<? extends Worker> type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerImpl work = WorkManagerImpl.getInstance(app);
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.singletonList(type.getName()), new WorkerParameters.RuntimeExtras(), 0, 0,
                Runnable::run, Dispatchers.getDefault(), work.getWorkTaskExecutor(),
                work.getConfiguration().getWorkerFactory(), null, null);
        Worker worker = type.getConstructor(Context.class, WorkerParameters.class).newInstance(app, params);
        ListenableWorker.Result result = worker.doWork();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Waits for the screen an activity starts and returns its intent. */
    public static Intent next(Activity from) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(from.getClass().getSimpleName() + " to open a screen",
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Creates, starts and resumes the screen of an intent. Screens that finished meanwhile are
     * stopped and destroyed, as the platform does once the next one shows.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity old : new ArrayList<>(sControllers.keySet())) {
            if (old.isFinishing()) {
                sControllers.remove(old).pause().stop().destroy();
            }
        }
        sControllers.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The user leaves the app (home button): the screen is paused and stopped. */
    public static void background(Activity activity) {
        sControllers.get(activity).pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The user comes back to the screen. */
    public static void foreground(Activity activity) {
        sControllers.get(activity).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T open(Class<T> type) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Types into the text field with that id. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view whose text is exactly the given one, or null. */
    public static View find(View view, CharSequence text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText())) {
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

    /** Taps the text as a user does: the tap lands on the nearest view under it that takes clicks. */
    public static void tap(View root, CharSequence text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("\"" + text + "\" is not shown");
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the activity's window shows the text. */
    public static boolean shows(Activity activity, CharSequence text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Waits until a snackbar (or any view of the activity's window) shows the text. */
    public static void waitForText(Activity activity, CharSequence text) throws Exception {
        waitFor("\"" + text + "\"", () -> shows(activity, text));
    }

    /** The windows on screen (activities, dialogs, popups), oldest first. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(instance));
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the item of the shown popup menu. */
    public static void pickMenuItem(int itemId) throws Exception {
        List<View> windows = windows();
        Collections.reverse(windows);
        for (View window : windows) {
            ListView list = findList(window);
            if (list == null) {
                continue;
            }
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof MenuItemImpl && ((MenuItemImpl) item).getItemId() == itemId) {
                    list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup menu with item " + itemId);
    }
}
