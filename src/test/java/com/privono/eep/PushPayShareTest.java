/*
 * Robolectric tests drive push, payment, share and analytics through AppHarness: each test starts
 * the app, takes a bridge module such as UtilsModule or PayModule, calls it as the JS side would,
 * then checks the event read back with AppHarness.waitEvent, the latest toast, or what the stub
 * SDK classes recorded. PayTask.testUserResult, WXAPIFactory and Build.BRAND are static hooks that
 * several tests set, so tearDown puts every one of them back after each test. Share tests serve
 * their thumbnails from a local HttpServer that records each requested path.
 */
package com.privono.eep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.huawei.hms.support.api.push.HmsPushServer;
import com.privono.eep.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.stat.StatService;
import com.xiaomi.mipush.sdk.MiPushServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Push token and messages, Alipay / WeChat pay, third-party app checks, shares and analytics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushPayShareTest {

    /**
     * Captured when the test instance is built, before any test overwrites Build.BRAND by
     * reflection, so tearDown can restore the real value.
     */
    private final String brand = Build.BRAND;
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Paths requested from the local server, in arrival order; the first WeChat share test
     * compares the whole list to prove each thumbnail was fetched once, from its own URL.
     */
    private final List<String> served = new ArrayList<String>();

    /**
     * Without these resets a HUAWEI brand, a scripted Alipay status or recorded WeChat requests
     * would carry over into later tests that share the same static fields.
     */
    @After
    public void tearDown() {
        AppHarness.stop();
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        PayTask.testUserResult = null;
        WXAPIFactory.testWeChatInstalledAndPaying = false;
        WXAPIFactory.received.clear();
        // Only tests that call serve create a server, so it may still be null here.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Parses an event payload as a JSON object and returns the string under key; a missing key
     * throws, which fails the test instead of comparing against null.
     */
    private static String value(String json, String key) throws Exception {
        return new JSONObject(json).getString(key);
    }

    // J13 (other brands) and J36 (pass-through): the token is the id the push service routes to
    @Test
    public void xiaomiTokenReachesJsAndPassThroughMessageBecomesNotificationEventAfter2s() throws Exception {
        AppHarness.start();
        AppHarness.module(UtilsModule.class).getDeviceToken();
        String token = value(AppHarness.waitEvent("deviceToken", 2000), "deviceToken");
        assertFalse(token.isEmpty());

        // Sends to the token just read back, so a message arriving at all shows the token is the
        // one the push stub routes to.
        assertTrue(MiPushServer.send(app, token, "{\"msgId\":7}", true));
        // Timing check: after 1800 ms a zero-wait poll must still find no event, and the event
        // must then come within 3000 ms more, so the delay lies between 1800 and 4800 ms, around
        // the 2 s the test name states.
        AppHarness.idle(1800);
        assertNull(AppHarness.waitEvent("NotificationeEvent", 0));
        assertEquals("{\"msgId\":7}", value(AppHarness.waitEvent("NotificationeEvent", 3000), "pushMessageArgs"));
    }

    // J13 on HUAWEI: HMS connects, its token reaches JS, and an HMS message is handed on too
    @Test
    public void huaweiBrandSendsHmsTokenAndHandsOnItsMessages() throws Exception {
        // Set before start so the app sees the HUAWEI brand when it chooses its push service at
        // startup.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "HUAWEI");
        AppHarness.start();
        AppHarness.idle(100);
        AppHarness.module(UtilsModule.class).getDeviceToken();
        String token = value(AppHarness.waitEvent("deviceToken", 2000), "deviceToken");
        // A token different from the Xiaomi registration id shows it came from HMS rather than
        // MiPush.
        assertNotEquals(XiaoMiMessageReceiver.mRegId, token);

        assertTrue(HmsPushServer.send(app, token, "hms news"));
        assertEquals("hms news", value(AppHarness.waitEvent("NotificationeEvent", 3000), "pushMessageArgs"));
    }

    // J36 on Xiaomi: the user opens the notification -> MainActivity with pushMessageArgs -> event after 1.5 s
    @Test
    public void openedXiaomiNotificationStartsMainActivityAndSendsEventAfter1500ms() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
        AppHarness.start();
        AppHarness.idle(50);
        // Unlike the first test the last argument is false, and the test expects a notification to
        // be posted instead of an immediate event.
        assertTrue(MiPushServer.send(app, XiaoMiMessageReceiver.mRegId, "order 42 shipped", false));
        AppHarness.idle(50);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fires the content intent of the first posted notification, as a user tap on it would.
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();

        Activity opened = AppHarness.launchNext();
        assertTrue(opened instanceof MainActivity);
        assertEquals("order 42 shipped", opened.getIntent().getStringExtra("pushMessageArgs"));
        // Timeline: no event after 1300 ms, then one within a further 2000 ms, which brackets the
        // 1.5 s delay between 1300 and 3300 ms.
        AppHarness.idle(1300);
        assertNull(AppHarness.waitEvent("NotificationeEvent", 0));
        assertEquals("order 42 shipped", value(AppHarness.waitEvent("NotificationeEvent", 2000), "pushMessageArgs"));
    }

    // J23 Alipay: unpaid, paid, cancelled, malformed order
    @Test
    public void alipayResultsFollowPayTaskStatus() throws Exception {
        AppHarness.start();
        PayModule pay = AppHarness.module(PayModule.class);
        // A full order string; the last case keeps only app_id and is expected to fail with the
        // 支付错误 message even though PayTask reports 9000.
        String order = "app_id=2021&biz_content={\"out_trade_no\":\"A1\",\"total_amount\":\"0.01\"}&sign=c2ln";
        // Each row holds the order, the status the stub PayTask returns (null for no user result),
        // the expected toast and the expected result field.
        String[][] cases = {
                {order, null, "支付失败:网络连接错误", "失败"},
                {order, "9000", "支付成功", "成功"},
                {order, "6001", "支付取消", "取消"},
                {"app_id=2021", "9000", "支付错误:支付码支付失败", "失败"},
        };
        for (String[] c : cases) {
            PayTask.testUserResult = c[1];
            pay.doAlipay(c[0]);
            assertEquals(c[3], value(AppHarness.waitEvent("AlipayResult", 3000), "result"));
            // All four expected toasts differ, so a case that shows no toast fails here instead of
            // matching the text left by the case before it.
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
    }

    // J23 WeChat: no WeChat -> 未安装; a test-only WeChat that pays answers through WXPayEntryActivity
    @Test
    public void wxPayWithoutWeChatAndWithPayingWeChat() throws Exception {
        AppHarness.start();
        PayModule pay = AppHarness.module(PayModule.class);
        // Every field of this order must come out in the PayReq checked below.
        String order = "{\"appid\":\"wxa1\",\"partnerid\":\"p9\",\"prepayid\":\"wx20\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}";
        // The WeChat hook is false after tearDown, so this first call must report 未安装.
        pay.doWXpay(order, "wxa1");
        assertEquals("未安装", value(AppHarness.waitEvent("WXpayResult", 2000), "result"));

        WXAPIFactory.testWeChatInstalledAndPaying = true;
        pay.doWXpay(order, "wxa1");
        // Index 0 works because the call without WeChat is expected to record no request.
        PayReq req = (PayReq) WXAPIFactory.received.get(0);
        // Field-for-field mapping of the order JSON, including package into packageValue and
        // timestamp into timeStamp.
        assertEquals(Arrays.asList("wxa1", "p9", "wx20", "Sign=WXPay", "n1", "1700000000", "s1"), Arrays.asList(
                req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
        // The paying stub answers by launching WXPayEntryActivity, which must emit 成功 and then
        // finish itself.
        Activity entry = AppHarness.launchNext();
        assertTrue(entry instanceof WXPayEntryActivity);
        assertEquals("成功", value(AppHarness.waitEvent("WXpayResult", 2000), "result"));
        assertTrue(entry.isFinishing());
    }

    // J17
    @Test
    public void checkInstallThirdAppReportsNoWeChatAndNoQQ() throws Exception {
        AppHarness.start();
        UtilsModule utils = AppHarness.module(UtilsModule.class);
        // Argument "1" asks about WeChat and "2" about QQ, each answering on its own event; whole
        // payloads are compared, so an extra field would fail.
        utils.checkInstallThirdApp("1");
        assertEquals("{\"isInstall\":false}", AppHarness.waitEvent("isInstallWx", 2000));
        utils.checkInstallThirdApp("2");
        assertEquals("{\"isInstall\":false}", AppHarness.waitEvent("isInstallQQ", 2000));
    }

    // J18 QQ and Qzone (no QQ app) -> shareResult 4; a share without "data" sends nothing
    @Test
    public void qqSharesEndInShareResult4AndShareWithoutDataSendsNothing() throws Exception {
        AppHarness.start();
        UtilsModule utils = AppHarness.module(UtilsModule.class);
        // A share with no data must emit nothing, so a 300 ms wait returns null.
        utils.doThirdShare("{\"shareType\":\"3\"}");
        assertNull(AppHarness.waitEvent("shareResult", 300));
        String data = "\"data\":{\"title\":\"t\",\"summary\":\"s\",\"url\":\"http://127.0.0.1/a\",\"image\":\"http://127.0.0.1/i.png\"}";
        utils.doThirdShare("{\"shareType\":\"3\"," + data + "}");
        assertEquals("4", value(AppHarness.waitEvent("shareResult", 2000), "result"));
        utils.doThirdShare("{\"shareType\":\"4\"," + data + "}");
        assertEquals("4", value(AppHarness.waitEvent("shareResult", 2000), "result"));
    }

    /** Serves image at every path of a local server; gives its base URL. */
    private String serve(final byte[] image) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so any image URL built from the base is served the
        // same bytes.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                served.add(exchange.getRequestURI().getPath());
                // The exact length is announced before writing, so the response is sent with a
                // fixed Content-Length.
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * PNG is lossless, so decoded pixels match the source bitmap exactly.
     */
    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // J18 WeChat mini program (thumbnail shrunk under 128 KB) and moments image (100x100 thumbnail),
    // both with the thumbnail fetched from its URL
    @Test
    public void weChatSharesCarryThumbnailFetchedFromItsUrl() throws Exception {
        // A 600x600 image of random pixels compresses poorly (1.44 MB raw at 4 bytes a pixel), so
        // its PNG is large enough that the app must shrink the thumbnail to pass the 128 KB check;
        // seed 1 keeps the image the same on every run.
        int[] noise = new int[600 * 600];
        Random random = new Random(1);
        for (int i = 0; i < noise.length; i++) {
            // Alpha is forced to 0xff so every pixel is opaque, and nextInt(0x1000000) supplies
            // the 24 colour bits.
            noise[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        String url = serve(png(Bitmap.createBitmap(noise, 600, 600, Bitmap.Config.ARGB_8888)));
        WXAPIFactory.testWeChatInstalledAndPaying = true;
        AppHarness.start();
        UtilsModule utils = AppHarness.module(UtilsModule.class);

        utils.doThirdShare("{\"shareType\":\"1\",\"data\":{\"url\":\"http://m.example/p\",\"userName\":\"gh_1\","
                + "\"path\":\"pages/a\",\"title\":\"t\",\"summary\":\"s\",\"image\":\"" + url + "/mini.png\"}}");
        SendMessageToWX.Req mini = (SendMessageToWX.Req) WXAPIFactory.received.get(0);
        // Scene 0 is expected for the mini program share and 1 for the moments share below.
        assertEquals(0, mini.scene);
        assertEquals("gh_1", ((WXMiniProgramObject) mini.message.mediaObject).userName);
        assertTrue(mini.message.thumbData.length < 128 * 1024);
        Bitmap thumb = BitmapFactory.decodeByteArray(mini.message.thumbData, 0, mini.message.thumbData.length);
        assertTrue(thumb.getWidth() < 500 && thumb.getWidth() == thumb.getHeight());

        Bitmap shared = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        shared.eraseColor(Color.RED);
        // imageData carries the full picture as Base64 while image names the URL from which the
        // thumbnail is fetched.
        utils.doThirdShare("{\"shareType\":\"2\",\"data\":{\"imageData\":\""
                + Base64.encodeToString(png(shared), Base64.NO_WRAP) + "\",\"image\":\"" + url + "/moments.png\"}}");
        SendMessageToWX.Req moments = (SendMessageToWX.Req) WXAPIFactory.received.get(1);
        assertEquals(1, moments.scene);
        byte[] imageData = ((WXImageObject) moments.message.mediaObject).imageData;
        // The shared picture keeps its 30-pixel width while the thumbnail is expected at 100
        // pixels, so the two are built separately.
        assertEquals(30, BitmapFactory.decodeByteArray(imageData, 0, imageData.length).getWidth());
        assertEquals(100, BitmapFactory.decodeByteArray(moments.message.thumbData, 0, moments.message.thumbData.length).getWidth());
        assertEquals(Arrays.asList("/mini.png", "/moments.png"), served);
    }

    // J18: a thumbnail already 100x100 is sent as it is; a share whose cover image and fixed
    // fallback both cannot be fetched sends nothing
    @Test
    public void weChatShareWithThumbnailAtSizeOrWithoutAnyImage() throws Exception {
        // Already 100x100, so the thumbnail needs no scaling and its centre pixel must still read
        // blue.
        Bitmap square = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLUE);
        byte[] image = png(square);
        String url = serve(image);
        WXAPIFactory.testWeChatInstalledAndPaying = true;
        AppHarness.start();
        UtilsModule utils = AppHarness.module(UtilsModule.class);

        utils.doThirdShare("{\"shareType\":\"2\",\"data\":{\"imageData\":\""
                + Base64.encodeToString(image, Base64.NO_WRAP) + "\",\"image\":\"" + url + "/square.png\"}}");
        byte[] thumb = ((SendMessageToWX.Req) WXAPIFactory.received.get(0)).message.thumbData;
        assertEquals(Color.BLUE, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getPixel(50, 50));

        utils.doThirdShare("{\"shareType\":\"1\",\"data\":{\"url\":\"http://m.example/p\",\"userName\":\"gh_1\","
                + "\"path\":\"pages/a\",\"title\":\"t\",\"summary\":\"s\",\"image\":\"no image\"}}");
        // Still one request: the second share, with an unfetchable image, must not reach WeChat.
        assertEquals(1, WXAPIFactory.received.size());
    }

    // J22: every analytics method reaches the stats service with its data
    @Test
    public void analyticsMethodsReachStatsServiceWithTheirData() throws Exception {
        AppHarness.start();
        // Cleared after start so that any stats calls made during startup are not counted.
        StatService.received.clear();
        UtilsModule utils = AppHarness.module(UtilsModule.class);
        utils.onFragmentResume("Home");
        utils.onFragmentPause("Home");
        utils.reportCustomProperty("u1");
        utils.trackCustomKeyValueEventWithJSON("buy", "{\"n\":2}");
        utils.trackCustomKeyValueEventBeginWithJSON("buy", "{\"n\":2}");
        utils.trackCustomKeyValueEventEndWithJSON("buy", "{\"n\":2}");
        utils.onEvent("open");
        utils.onEventWithJSON("pay", "{\"sum\":\"3\"}");
        utils.bindUserIdentifier("u9");
        // Expected order matches the calls above: JSON properties arrive as maps printed like
        // {n=2}, onEvent without data records an empty list, and both reportCustomProperty and
        // bindUserIdentifier send the id under userid.
        assertEquals(Arrays.asList("trackBeginPage Home", "trackEndPage Home", "reportCustomProperty {\"userid\":\"u1\"}",
                "trackCustomKVEvent buy {n=2}", "trackCustomBeginKVEvent buy {n=2}", "trackCustomEndKVEvent buy {n=2}",
                "trackCustomEvent open []", "trackCustomKVEvent pay {sum=3}", "reportCustomProperty {\"userid\":\"u9\"}"),
                StatService.received);
    }
}
