package com.Dravenix.laylaylayJoker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The part of the Android host that Robolectric leaves out: it launches the app from its launcher
 * intent, creates the app's real services, hands their binders to bindService and delivers each
 * started intent to its service's onStartCommand.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * Grows across every delivery, so each onStartCommand gets a new id, the first being 1.
     */
    private int startId;
    // Runs the AsyncTasks off the main thread, one at a time, so that run() can wait for them.
    private final ExecutorService background = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task);
        // Daemon, so a task that never ends cannot keep the JVM alive after the tests.
        thread.setDaemon(true);
        return thread;
    });

    Host() {
        // Each test is a new device: no receiver of an earlier test's screens may hear this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(background);
        // as on most devices, external storage is there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The activity the launcher intent resolves to, created, started and resumed.
     */
    ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first match is taken; with no launcher activity get(0) throws.
        ResolveInfo resolved = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, resolved.activityInfo.name);
        Class<? extends Activity> screen = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        // Registered before setup(), so bindService in the screen's lifecycle reaches the real
        // binders at once.
        bind(AudioService.class, new Intent("com.Dravenix.laylaylayJoker.audio.action.START", null, app, AudioService.class));
        bind(AudioCacheService.class, new Intent("com.Dravenix.laylaylayJoker.AudioCache.action.START", null, app, AudioCacheService.class));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launcher).setup();
        run();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Keyed by class name: one instance per class for this Host, returned again even after its
        // onDestroy.
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /**
     * Makes bindService with this intent connect to the real service's binder.
     */
    void bind(Class<? extends Service> type, Intent intent) {
        // onBind runs once here, and that binder is handed to every matching bindService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
    }

    /**
     * Delivers the started intents and runs the main and worker threads until nothing is left.
     */
    void run() {
        // At most 50 rounds. If work is still left after that, run() returns without failing.
        for (int round = 0; round < 50; round++) {
            try {
                // The executor has one thread, so waiting on an empty task waits for every task
                // queued before it.
                background.submit(() -> { }).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
            // A round counts as busy if it delivered intents or idled any looper. The first quiet
            // round ends run().
            boolean busy = deliver();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (!busy) {
                return;
            }
        }
    }

    /**
     * Long-presses the row and picks the entry of its context menu, as a user does; what the entry
     * starts is left for run().
     */
    void choose(View row, String entry) {
        int index = longPress(row).indexOf(entry);
        if (index < 0) {
            throw new AssertionError("no entry " + entry);
        }
        // The index counts entries of the latest dialog, as listed by longPress.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    /**
     * Long-presses the row and tells the entries of the context menu that opens.
     */
    List<String> longPress(View row) {
        row.performLongClick();
        run();
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(entries.getItem(i).toString());
        }
        return titles;
    }

    /**
     * Delivers the intents started so far to their services; tells whether there were any.
     */
    boolean deliver() {
        boolean delivered = false;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Pre-incremented, so the first delivery gets startId 1.
            service(serviceClass(started)).onStartCommand(started, 0, ++startId);
            delivered = true;
        }
        return delivered;
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The started intent must name its component; the service class is loaded by that
            // name.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
