/*
 * Drives the gesture lock flows through UtilsModule calls, the way JS would make them: setting a
 * gesture, unlocking, resetting, clearing it, and the lock shown when the app returns from the
 * background. Each test gets the launched screen from AppHarness.launchNext and draws on it with
 * GestureDraw. It then checks the stored "glock" preference, the latest toast, the event sent to
 * JS and whether the screen is finishing. A gesture is stored as its point numbers in drawing
 * order, so drawing 0, 1, 2, 5 stores "0125".
 */
package com.privono.eep;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.TextView;

import com.privono.im.imcore.IMService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J8-J11 and J37: the gesture lock screens, driven by touches on the real GestureLockView. */
@RunWith(RobolectricTestRunner.class)
public class GestureJobsTest {
    private UtilsModule utils;

    @Before
    public void setUp() {
        AppHarness.start();
        utils = AppHarness.module(UtilsModule.class);
    }

    @After
    public void tearDown() {
        // TimeLimit is a static field that some tests lower to 200 ms, so it is put back to 30
        // seconds here; otherwise the short limit would carry into later tests.
        AppLifecycleTracker.TimeLimit = 30 * 1000;
        AppHarness.stop();
    }

    /**
     * The same preferences file and key the lock screens read; mode 0 is MODE_PRIVATE.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("fseep", 0);
    }

    private static void storeGesture(String g) {
        // commit writes synchronously, so the gesture is already stored before a test opens a lock
        // screen.
        prefs().edit().putString("glock", g).commit();
    }

    private IMService im() {
        return AppHarness.service();
    }

    @Test
    public void settingGestureStoresItAndTellsJsTheRouteType() {
        utils.openSettingGestureLock("mine");
        Activity s = AppHarness.launchNext();
        assertTrue(s instanceof SettingGestureLockActivity);
        GestureDraw.draw(s, 0, 1, 2, 5);
        // Nothing is stored after the first drawing, because the setting screen needs the same
        // gesture twice.
        assertEquals("", prefs().getString("glock", ""));
        GestureDraw.draw(s, 0, 1, 2, 5);
        // The event carries the route type given to openSettingGestureLock.
        assertEquals("{\"type\":\"mine\"}", AppHarness.waitEvent("onReceiveGlockSetSuccess", 2000));
        assertEquals("0125", prefs().getString("glock", ""));
        assertTrue(s.isFinishing());
    }

    @Test
    public void settingRefusesShortAndMismatchedGestures() {
        utils.openSettingGestureLock("mine");
        Activity s = AppHarness.launchNext();
        // Two points make only one connecting line, which is below the minimum, so the screen
        // refuses it with a toast.
        GestureDraw.draw(s, 0, 1);
        assertEquals("请设置至少三条连接线", ShadowToast.getTextOfLatestToast());
        GestureDraw.draw(s, 0, 4, 8, 7);
        GestureDraw.draw(s, 0, 4, 8, 5);
        assertEquals("与上一次手势录入不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());
        // The mismatch stored nothing and left the screen open.
        assertEquals("", prefs().getString("glock", ""));
        // The first drawing is kept after a mismatch.
        GestureDraw.draw(s, 0, 4, 8, 7);
        // Matching the kept first drawing 0487 completes the setting.
        assertEquals("0487", prefs().getString("glock", ""));
    }

    @Test
    public void unlockWithRightGestureTellsJsAndImService() {
        storeGesture("01246");
        // Marks the app as in the background first, so the foreground check after unlocking shows
        // the unlock changed it.
        im().app2Background();
        utils.openGestureLock("openAPP");
        Activity g = AppHarness.launchNext();
        assertTrue(g instanceof GestureLockActivity);
        GestureDraw.draw(g, 0, 1, 2, 4, 6);
        assertEquals("{\"type\":\"openAPP\"}", AppHarness.waitEvent("onReceiveGlockSuccess", 2000));
        assertTrue(im().getAppIsForeground());
        assertTrue(g.isFinishing());
    }

    @Test
    public void lockScreenIgnoresBackAndSendsToLoginAfterThreeFailuresOrTheLink() {
        storeGesture("01246");
        utils.openGestureLock("openAPP");
        Activity g = AppHarness.launchNext();
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(g.isFinishing());
        GestureDraw.draw(g, 0, 1, 2, 4);
        // This is the stored path in reverse order; it still fails, so the order of points counts.
        GestureDraw.draw(g, 6, 4, 2, 1, 0);
        assertEquals("手势错误，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(g.isFinishing());
        // This third wrong drawing sends the user to login, while the first two only showed a
        // toast.
        GestureDraw.draw(g, 0, 1, 2, 4, 7);
        assertEquals("{}", AppHarness.waitEvent("onReceiveGlockFailGotoLogin", 2000));
        assertTrue(g.isFinishing());

        // Opens a fresh lock screen to check the login link on its own.
        utils.openGestureLock("openAPP");
        Activity g2 = AppHarness.launchNext();
        g2.findViewById(R.id.setting_glock_password_login_text).performClick();
        assertEquals("{}", AppHarness.waitEvent("onReceiveGlockGotoLogin", 2000));
        assertTrue(g2.isFinishing());
    }

    @Test
    public void resettingChecksOldGestureThenTakesNewOneTwice() {
        storeGesture("01246");
        utils.openResettingGestureLock();
        Activity r = AppHarness.launchNext();
        TextView tip = (TextView) r.findViewById(R.id.resetting_glock_tip_text);
        // In step 1 the old gesture must be drawn; a wrong one only shows a toast.
        GestureDraw.draw(r, 3, 4, 5, 8);
        assertEquals("手势错误", ShadowToast.getTextOfLatestToast());
        GestureDraw.draw(r, 0, 1, 2, 4, 6);
        // The old gesture was right, so the tip text now asks for a new gesture.
        assertEquals("请设置一个解锁手势", tip.getText().toString());
        // The step-1 link is only a hint in step 2.
        r.findViewById(R.id.resetting_glock_sub_text).performClick();
        assertFalse(r.isFinishing());
        GestureDraw.draw(r, 2, 4, 6, 3);
        // The new gesture is stored only after it is drawn twice the same way.
        GestureDraw.draw(r, 2, 4, 6, 3);
        assertEquals("2463", prefs().getString("glock", ""));
        assertTrue(r.isFinishing());
    }

    @Test
    public void resettingForgotLinkInStepOneTellsJs() {
        storeGesture("01246");
        utils.openResettingGestureLock();
        Activity r = AppHarness.launchNext();
        r.findViewById(R.id.resetting_glock_sub_text).performClick();
        assertEquals("{}", AppHarness.waitEvent("onReceiveGlockForgotten", 2000));
        assertTrue(r.isFinishing());
    }

    @Test
    public void cleanGestureLockEmptiesIt() {
        storeGesture("01246");
        utils.cleanGestureLock();
        assertEquals("", prefs().getString("glock", null));
    }

    @Test
    public void returnAfterTimeLimitOpensLockWhenGestureIsSet() throws Exception {
        storeGesture("01246");
        AppLifecycleTracker.TimeLimit = 200;
        AppHarness.background();
        // The sleep uses real time and lasts longer than the 200 ms limit, so returning counts as
        // a timeout.
        Thread.sleep(300);
        AppHarness.foreground();
        Activity g = AppHarness.launchNext();
        assertTrue(g instanceof GestureLockActivity);
        GestureDraw.draw(g, 0, 1, 2, 4, 6);
        assertEquals("{\"type\":\"background2active\"}", AppHarness.waitEvent("onReceiveGlockSuccess", 2000));
    }

    @Test
    public void returnAfterTimeLimitWithoutGestureSendsToLogin() throws Exception {
        AppLifecycleTracker.TimeLimit = 200;
        AppHarness.background();
        Thread.sleep(300);
        AppHarness.foreground();
        assertEquals("{}", AppHarness.waitEvent("onReceiveTimeoutAndNoGlockGotoLogin", 2000));
        // With no gesture stored, no lock screen is launched; only the login event is sent.
        assertNull(AppHarness.launchNext());
    }

    @Test
    public void returnUnderTimeLimitOnlyTellsImService() {
        storeGesture("01246");
        AppHarness.background();
        assertFalse(im().getAppIsForeground());
        AppHarness.foreground();
        assertTrue(im().getAppIsForeground());
        assertNull(AppHarness.launchNext());
        // waitEvent returns null when the event does not come within 300 ms.
        assertNull(AppHarness.waitEvent("onReceiveTimeoutAndNoGlockGotoLogin", 300));
    }
}
