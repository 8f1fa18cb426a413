/*
 * Robolectric tests of the main activity's own jobs. Each test starts the app through AppHarness
 * and reaches UtilsModule through AppHarness.module. Results are read from JS events with
 * waitEvent, from outside intents taken with nextStarted, or directly from Android state such as
 * dialogs, window flags, receivers and cookies. tearDown resets the harness and Build.BRAND so
 * that no test leaks state into the next one.
 */
package com.privono.eep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** The app's own screen jobs: start, splash, exit, dial, device type, keyboard, back, cookies. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * JUnit builds a fresh instance for each test, and the previous tearDown has already restored
     * BRAND, so this captures the device's own value.
     */
    private final String brand = Build.BRAND;

    @After
    public void tearDown() {
        AppHarness.stop();
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
    }

    /**
     * After start the splash dialog is up, the activity's service connection holds the very
     * IMService the harness bound, both broadcast receivers are registered, and mRegId is set;
     * hideSplash followed by an idle then closes the dialog.
     */
    @Test
    public void startShowsSplashRegistersReceiversAndBindsIMService() {
        MainActivity activity = AppHarness.start();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertSame(AppHarness.service(), activity.imServiceConnection.getService());
        List<String> actions = new ArrayList<String>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Reads only the first action of each registered filter.
            actions.add(wrapper.getIntentFilter().getAction(0));
        }
        assertTrue(actions.contains("com.privono.eep.pushmessage"));
        assertTrue(actions.contains("com.privono.eep.autoupdate"));
        assertNotNull(XiaoMiMessageReceiver.mRegId);

        AppHarness.module(UtilsModule.class).hideSplash();
        AppHarness.idle(20);
        assertFalse(splash.isShowing());
    }

    // An event sent on the main thread while the React context is being built goes out once it
    // exists, without holding the main thread until then.
    @Test
    public void mainThreadEventWaitsForTheReactContextWithoutBlocking() {
        final MainActivity activity = AppHarness.start();
        // With the React instance destroyed and rebuilt on another thread 2 s later, sendEvent
        // runs while there is no context; it must return in under 1 s, and the event must still
        // arrive within 5 s with its null payload written as {}.
        activity.getReactInstanceManager().destroy();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                activity.getReactInstanceManager().createReactContextInBackground();
            }
        }).start();
        long start = System.currentTimeMillis();
        activity.sendEvent("early", null);
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals("{}", AppHarness.waitEvent("early", 5000));
    }

    @Test
    public void exitKillsTheProcess() {
        AppHarness.start();
        // Checks only that ShadowProcess recorded a kill of this process's pid.
        AppHarness.module(UtilsModule.class).exit();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void callPhoneOpensTheDialerWithTheNumber() {
        AppHarness.start();
        AppHarness.module(UtilsModule.class).callPhone("10086");
        // The dial intent leaves the app, so it is taken from the outside queue.
        Intent dial = AppHarness.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void deviceTypeFollowsTheBrand() {
        AppHarness.start();
        String[][] cases = {{"Xiaomi", "2"}, {"HUAWEI", "3"}, {"HONOR", "3"}, {"samsung", "4"}};
        for (String[] c : cases) {
            // BRAND is final, so it is changed through reflection. waitEvent hands out each event
            // once, so the four answers are read in order, and HONOR is expected to give "3" just
            // as HUAWEI does.
            ReflectionHelpers.setStaticField(Build.class, "BRAND", c[0]);
            AppHarness.module(UtilsModule.class).getDeviceType();
            assertEquals("{\"deviceType\":\"" + c[1] + "\"}", AppHarness.waitEvent("deviceType", 1000));
        }
    }

    @Test
    public void softInputModeGatesResizeEvents() {
        MainActivity activity = AppHarness.start();
        UtilsModule utils = AppHarness.module(UtilsModule.class);
        // With adjustResize the window's adjust bits read back as ADJUST_RESIZE, and a height
        // change must send no onScreenResize within 100 ms.
        utils.setSoftInputMode("adjustResize");
        AppHarness.idle(20);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        RuntimeEnvironment.setQualifiers("+h400dp");
        AppHarness.idle(50);
        assertNull(AppHarness.waitEvent("onScreenResize", 100));

        // With adjustPan the adjust bits read back as ADJUST_NOTHING, and a height change then
        // does send onScreenResize.
        utils.setSoftInputMode("adjustPan");
        AppHarness.idle(20);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        RuntimeEnvironment.setQualifiers("+h300dp");
        AppHarness.idle(50);
        assertNotNull(AppHarness.waitEvent("onScreenResize", 500));

        utils.getInitHeight();
        // The expected reply is the content view's height in dp, rounded: 600 px at density 2.0
        // gives 300.
        int height = Math.round(activity.findViewById(android.R.id.content).getHeight()
                / activity.getResources().getDisplayMetrics().density);
        assertEquals("{\"height\":" + height + "}", AppHarness.waitEvent("onScreenResize", 1000));
    }

    @Test
    public void backTwiceWithin200msSendsOnExitApp() {
        MainActivity activity = AppHarness.start();
        // The first two presses are 300 ms apart, which is too far, so no onExitApp follows; the
        // third comes right after the second, within 200 ms, and sends it.
        back(activity);
        AppHarness.idle(300);
        back(activity);
        assertNull(AppHarness.waitEvent("onExitApp", 50));
        back(activity);
        assertNotNull(AppHarness.waitEvent("onExitApp", 50));
    }

    @Test
    public void clearWebViewCacheRemovesCookies() {
        AppHarness.start();
        // One cookie is set so that hasCookies is true before the clear.
        CookieManager.getInstance().setCookie("https://example.org", "sid=1");
        assertTrue(CookieManager.getInstance().hasCookies());
        AppHarness.module(UtilsModule.class).clearWebViewCache();
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    /**
     * A full press is dispatched as key down followed by key up.
     */
    private static void back(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
