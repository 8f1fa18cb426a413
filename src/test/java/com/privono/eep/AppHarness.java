/*
 * Drives the app under Robolectric as a device would. start builds the bound IMService and the
 * launcher activity and waits for the React context; every later step runs through idle, which
 * advances the main looper and calls host between ticks. host drains the recorded activity starts:
 * it answers permission requests, builds the app's own screens onto stack, queues outside intents
 * in externals for nextStarted and answer, and tears down finished screens, handing their results
 * to whoever started them. JS events collect in events for waitEvent. All of this state is static,
 * so stop must run after each test.
 */
package com.privono.eep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.privono.im.imcore.IMService;
import com.privono.stubserver.UploadService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the host's part for tests and AppRun: Android launches the app from its manifest, binds
 * IMService, answers permission requests, launches the app's own screens and returns their
 * results; the JS side listens to the events the app sends.
 */
public class AppHarness {

    /** Prints each event as "event NAME {json}" (AppRun). */
    public static boolean print = false;

    /**
     * Each JS event as "NAME json", in arrival order. Readers lock the list while iterating it, as
     * a synchronized list requires.
     */
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Indexes into events already returned by waitEvent, so each event is handed out once. It is
     * cleared together with events, because old indexes would otherwise point at new entries.
     */
    private static final Set<Integer> taken = new HashSet<Integer>();
    /**
     * The controller of each activity built here, keyed by identity, used later to drive that
     * activity's lifecycle.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new IdentityHashMap<>();
    /**
     * For each screen built by launch, the activity that started it and the request code; finish
     * uses these to deliver the result.
     */
    private static final Map<Activity, Object[]> starters = new IdentityHashMap<>();
    /**
     * Starts aimed outside the app, stored as {intent, requestCode, starting activity}, oldest
     * first.
     */
    private static final LinkedList<Object[]> externals = new LinkedList<Object[]>();
    /**
     * Screens the app opened that no test has taken yet through launchNext.
     */
    private static final LinkedList<Activity> launched = new LinkedList<Activity>();
    /**
     * Live activities, with the launcher activity at index 0 and the top screen last.
     */
    private static final List<Activity> stack = new ArrayList<Activity>();
    /**
     * The external start most recently taken by nextStarted; answer replies to it, so answer needs
     * a nextStarted first.
     */
    private static Object[] lastTaken = null;
    private static boolean allowPermissions = true;
    private static IMService service;
    private static HttpServer storage;

    /**
     * Writes a null payload as {}, so waitEvent can always match on the name followed by a space.
     */
    private static final DeviceEventManagerModule.JSListener listener = new DeviceEventManagerModule.JSListener() {
        @Override
        public void onEvent(String eventName, Object data) {
            String line = eventName + " " + (data == null ? "{}" : data.toString());
            events.add(line);
            if (print) {
                System.out.println("event " + line);
            }
        }
    };

    /**
     * Must run before the other helpers, because they read stack and controllers. IMService is
     * built first and registered as the answer to its bind intent, so the activity's bindService
     * receives this same instance. start waits up to 10 s of real time for the React context and
     * then idles 50 ms more; if the context never arrives, the activity is returned anyway.
     */
    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // The phone has a DCIM folder and an ANDROID_ID, as a device has.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
        // Only fills in ANDROID_ID when the device has none.
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        }
        DeviceEventManagerModule.addJSListener(listener);
        Intent bind = new Intent(app, IMService.class);
        service = Robolectric.buildService(IMService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, IMService.class), service.onBind(bind));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        controllers.put(controller.get(), controller);
        stack.add(controller.get());
        long end = System.currentTimeMillis() + 10000;
        while (controller.get().getReactInstanceManager().getCurrentReactContext() == null
                && System.currentTimeMillis() < end) {
            idle(10);
        }
        idle(50);
        return controller.get();
    }

    /** The backend stand-in's upload tokens and storage on a free port; the Qiniu stand-in uploads there. */
    public static HttpServer storage() throws IOException {
        // Port 0 lets the system pick a free port. base carries that port, and both the
        // UploadService and the qiniu.upHost property point at it; the cached pool serves several
        // uploads at once. stop shuts the server down and clears the property.
        storage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        storage.setExecutor(Executors.newCachedThreadPool());
        String base = "http://127.0.0.1:" + storage.getAddress().getPort();
        new UploadService(base).register(storage);
        storage.start();
        System.setProperty("qiniu.upHost", base);
        return storage;
    }

    public static IMService service() {
        return service;
    }

    /**
     * Searches the launcher activity's React context and returns the first native module of the
     * given type, or null if none matches; it needs start to have run first.
     */
    public static <T extends NativeModule> T module(Class<T> type) {
        ReactContext context = ((MainActivity) stack.get(0)).getReactInstanceManager().getCurrentReactContext();
        for (String name : context.getNativeModuleNames()) {
            NativeModule module = context.getNativeModule(name);
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        return null;
    }

    /**
     * A copy taken under the list's lock, so callers can iterate it while new events keep
     * arriving.
     */
    public static List<String> events() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }

    public static void clearEvents() {
        events.clear();
        taken.clear();
    }

    /** The params of the next not yet taken event NAME, or null when none comes within ms. */
    public static String waitEvent(String name, long ms) {
        // Each round scans from the oldest event and skips taken indexes, so two calls for the
        // same NAME return its first and then its second occurrence. Matching needs NAME plus a
        // space, so "deviceType" does not match "deviceTypeX". For the line deviceType
        // {"deviceType":"2"} it returns {"deviceType":"2"}. The do-while scans at least once even
        // when ms is 0, and it idles 10 ms between scans so the app can produce the event.
        long end = System.currentTimeMillis() + ms;
        do {
            synchronized (events) {
                for (int i = 0; i < events.size(); i++) {
                    if (!taken.contains(i) && events.get(i).startsWith(name + " ")) {
                        taken.add(i);
                        return events.get(i).substring(name.length() + 1);
                    }
                }
            }
            idle(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public static void allowPermissions(boolean allow) {
        allowPermissions = allow;
    }

    /** Lets the main looper (fake clock) and background threads (real time) run for ms. */
    public static void idle(long ms) {
        // Each round runs host, moves the looper clock 10 ms, runs host again to catch starts made
        // by those tasks, then sleeps 10 ms of real time for background threads. At least one
        // round runs even when ms is 0; the looper clock moves by 10 ms per round, not by the real
        // time that has passed.
        long end = System.currentTimeMillis() + ms;
        do {
            host();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            host();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Idles first so that pending starts get processed, then hands out the oldest launched screen,
     * or null if there is none.
     */
    public static Activity launchNext() {
        idle(20);
        return launched.isEmpty() ? null : launched.removeFirst();
    }

    /**
     * Idles first, then takes the oldest outside start and remembers it in lastTaken for answer.
     */
    public static Intent nextStarted() {
        idle(20);
        if (externals.isEmpty()) {
            return null;
        }
        lastTaken = externals.removeFirst();
        return (Intent) lastTaken[0];
    }

    /**
     * Calls onActivityResult on the activity that made the start, with that start's request code.
     */
    public static void answer(int resultCode, Intent data) {
        shadowOf((Activity) lastTaken[2]).callOnActivityResult((Integer) lastTaken[1], resultCode, data);
        idle(20);
    }

    /**
     * The next host pass sees the activity finishing and tears it down through finish, which also
     * delivers its result.
     */
    public static void finishAndReturn(Activity activity) {
        activity.finish();
        idle(20);
    }

    /** Moves the app to the background (top screen stopped) or back to the foreground. */
    public static void background() {
        // Acts on the top screen only; the screens below it were already stopped when launch put a
        // screen over them.
        controllers.get(top()).pause().stop();
        idle(20);
    }

    public static void foreground() {
        controllers.get(top()).restart().resume();
        idle(20);
    }

    /**
     * Destroys the still-live activities from the top down, then the service; it also unhooks the
     * listener, shuts down storage, empties the queues and maps, and resets allowPermissions.
     */
    public static void stop() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i);
            if (!activity.isDestroyed()) {
                controllers.get(activity).pause().stop().destroy();
            }
        }
        if (service != null) {
            service.onDestroy();
        }
        DeviceEventManagerModule.removeJSListener(listener);
        if (storage != null) {
            storage.stop(0);
            System.clearProperty("qiniu.upHost");
            storage = null;
        }
        controllers.clear();
        starters.clear();
        externals.clear();
        launched.clear();
        stack.clear();
        clearEvents();
        allowPermissions = true;
        service = null;
    }

    /** Android's part: permission answers, started screens, finished screens. */
    private static void host() {
        Application app = RuntimeEnvironment.getApplication();
        // Before start there is no activity whose shadow records starts.
        if (stack.isEmpty()) {
            return;
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(stack.get(0)).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            // The screen that made the start is taken to be the current top.
            Activity from = top();
            // Permission requests are answered in place and never appear as screens or outside
            // intents.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                answerPermissions(from, started.intent);
                continue;
            }
            // A start that resolves to a component of this package becomes a real screen; anything
            // else, including an intent that resolves to nothing, is queued for the test.
            ComponentName component = started.intent.resolveActivity(app.getPackageManager());
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                launch(started.intent, component, started.requestCode, from);
            } else {
                externals.add(new Object[]{started.intent, started.requestCode, from});
                if (print) {
                    System.out.println("intent " + started.intent.toUri(0));
                }
            }
        }
        // Iterates over a copy because finish removes entries from stack. Only screens that have
        // called finish and are not yet destroyed get torn down.
        for (Activity activity : new ArrayList<Activity>(stack)) {
            if (activity.isFinishing() && !activity.isDestroyed()) {
                finish(activity);
            }
        }
    }

    /** The user taps Allow (or Deny) on the permission dialog; Android hands the answer back. */
    private static void answerPermissions(Activity from, Intent request) {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so the allow case needs
        // no fill.
        int[] results = new int[permissions.length];
        if (allowPermissions) {
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The answer returns to the requesting screen the way the platform's permission dialog
        // would return it.
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /**
     * Follows the platform order: the screen below is paused, the new one is taken from create
     * through visible, and only then is the one below stopped. The new screen goes into
     * controllers, starters, stack and launched. A class name that cannot be loaded becomes an
     * IllegalStateException.
     */
    private static void launch(Intent intent, ComponentName component, int requestCode, Activity from) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            Activity below = top();
            if (below != null) {
                controllers.get(below).pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent)
                    .create().start().postCreate((Bundle) null).resume().visible();
            if (below != null) {
                controllers.get(below).stop();
            }
            controllers.put(controller.get(), controller);
            starters.put(controller.get(), new Object[]{from, requestCode});
            stack.add(controller.get());
            launched.add(controller.get());
            if (print) {
                System.out.println("screen " + component.getShortClassName());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the screen off stack and pauses it, then hands its result code and data to its starter
     * when the request code is 0 or more; a plain startActivity uses -1 and gets nothing back. The
     * screen below resumes only if it is now the top and is not finishing too, and that happens
     * before the closing screen is stopped and destroyed. The launcher activity has no starter
     * entry, so it returns no result.
     */
    private static void finish(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.get(activity);
        stack.remove(activity);
        controller.pause();
        Activity below = top();
        Object[] starter = starters.get(activity);
        if (starter != null && (Integer) starter[1] >= 0) {
            shadowOf((Activity) starter[0]).callOnActivityResult((Integer) starter[1],
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        if (below != null && below == stack.get(stack.size() - 1) && !below.isFinishing()) {
            controllers.get(below).restart().resume();
        }
        controller.stop().destroy();
        if (print) {
            System.out.println("closed " + activity.getLocalClassName());
        }
    }
}
