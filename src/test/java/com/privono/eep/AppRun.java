package com.privono.eep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.hms.support.api.push.HmsPushServer;
import com.xiaomi.mipush.sdk.MiPushServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: launches the app from its manifest as Android does, then plays the calls file that
 * -Dcalls names, one line at a time, as the JS side and the user would:
 * <pre>
 *   Module.method arg ...      calls that @ReactMethod with JSON arguments (a Promise prints what it settles with)
 *   wait MS                    lets the main looper and background threads run for MS milliseconds
 *   allow | deny               how the next permission requests are answered (default allow)
 *   camera FILE                the camera app takes FILE as the photo for the pending capture request
 *   gallery FILE ...           the gallery app returns these files for the pending pick request
 *   cancel                     the pending outside app is closed without a result
 *   tap ID                     taps the view with that id on the screen in front
 *   pick NAME                  taps the first list row whose file name starts with NAME (.. goes up)
 *   viewer MIME                the phone has an app that views this MIME type
 *   draw N N N ...             draws a gesture through these points (0-8, row by row) on the screen in front
 *   back                       presses the back key on the screen in front
 *   background | foreground    the app leaves / returns to the foreground
 *   broadcast ACTION k=v ...   sends a broadcast with string extras
 *   push TEXT | notify TEXT    the push server sends a pass-through / notification message to this phone
 *   opennotification           the user opens the latest notification
 *   qrcode [TEXT]              the camera sees a QR code of TEXT (no text: a blank scene; no such line: no camera)
 *   location LNG LAT           the phone has this GPS fix
 *   download done|failed       the download manager ends the app's download and broadcasts DOWNLOAD_COMPLETE
 *   network off|on             the phone loses / regains its network (CONNECTIVITY_ACTION broadcast)
 *   post URL k=v ...           the backend's own side posts this form (e.g. the stub server's /push)
 * </pre>
 * Every event sent to JS prints as "event NAME {json}", a toast as "toast TEXT".
 * Run: mvn -q test -Dtest=AppRun -Dcalls=FILE
 * (-Dbrand=HUAWEI / Xiaomi plays that phone brand).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    private int toastsShown = 0;

    @Test
    public void run() throws Exception {
        String brand = System.getProperty("brand", "");
        if (!brand.isEmpty()) {
            ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        }
        AppHarness.print = true;
        AppHarness.start();
        System.out.println("started " + AppHarness.top().getLocalClassName());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            play(line);
            if (ShadowToast.shownToastCount() > toastsShown) {
                toastsShown = ShadowToast.shownToastCount();
                System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            }
            if (ShadowProcess.wasKilled(Process.myPid())) {
                System.out.println("process killed");
                return;
            }
        }
        AppHarness.idle(200);
        System.out.println("screen in front: " + (AppHarness.top() == null ? "none" : AppHarness.top().getLocalClassName())
                + ", splash " + (ShadowDialog.getLatestDialog().isShowing() ? "shown" : "closed"));
        AppHarness.stop();
    }

    private static void play(String line) throws Exception {
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).trim();
        Activity top = AppHarness.top();
        switch (words[0]) {
            case "wait":
                AppHarness.idle(Long.parseLong(words[1]));
                return;
            case "allow":
            case "deny":
                AppHarness.allowPermissions(words[0].equals("allow"));
                return;
            case "camera": {
                Intent capture = AppHarness.nextStarted();
                Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (InputStream in = Files.newInputStream(Paths.get(words[1]));
                     OutputStream out = top.getContentResolver().openOutputStream(output)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                AppHarness.answer(Activity.RESULT_OK, new Intent());
                return;
            }
            case "gallery": {
                AppHarness.nextStarted();
                Intent data = new Intent();
                data.setData(Uri.fromFile(new File(words[1]).getAbsoluteFile()));
                ClipData clip = ClipData.newRawUri("", data.getData());
                for (int i = 2; i < words.length; i++) {
                    clip.addItem(new ClipData.Item(Uri.fromFile(new File(words[i]).getAbsoluteFile())));
                }
                data.setClipData(clip);
                AppHarness.answer(Activity.RESULT_OK, data);
                return;
            }
            case "cancel":
                AppHarness.nextStarted();
                AppHarness.answer(Activity.RESULT_CANCELED, null);
                return;
            case "tap": {
                View view = top.findViewById(words[1].contains(":") ? top.getResources().getIdentifier(words[1], null, null)
                        : top.getResources().getIdentifier(words[1], "id", top.getPackageName()));
                view.performClick();
                AppHarness.idle(20);
                return;
            }
            case "draw": {
                int[] points = new int[words.length - 1];
                for (int i = 1; i < words.length; i++) {
                    points[i - 1] = Integer.parseInt(words[i]);
                }
                GestureDraw.draw(top, points);
                AppHarness.idle(20);
                return;
            }
            case "pick": {
                ListView list = (ListView) top.findViewById(top.getResources().getIdentifier("file_picker_list", "id", top.getPackageName()));
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    String name = item == null ? ".." : new File(item.toString()).getName();
                    if (name.startsWith(words[1])) {
                        list.performItemClick(null, i, i);
                        break;
                    }
                }
                AppHarness.idle(20);
                return;
            }
            case "viewer": {
                ComponentName reader = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
                shadowOf(top.getPackageManager()).addActivityIfNotPresent(reader);
                IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addDataType(words[1]);
                shadowOf(top.getPackageManager()).addIntentFilterForActivity(reader, filter);
                return;
            }
            case "back":
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                AppHarness.idle(20);
                return;
            case "background":
                AppHarness.background();
                return;
            case "foreground":
                AppHarness.foreground();
                return;
            case "broadcast": {
                Intent intent = new Intent(words[1]);
                for (int i = 2; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    intent.putExtra(pair[0], pair[1]);
                }
                RuntimeEnvironment.getApplication().sendBroadcast(intent);
                AppHarness.idle(20);
                return;
            }
            case "push":
            case "notify": {
                Application app = RuntimeEnvironment.getApplication();
                if (Build.BRAND.equals("HUAWEI") || Build.BRAND.equals("HONOR")) {
                    HmsPushServer.send(app, HuaweiPushReceiver.mToken, rest);
                } else {
                    MiPushServer.send(app, XiaoMiMessageReceiver.mRegId, rest, words[0].equals("push"));
                }
                AppHarness.idle(20);
                return;
            }
            case "opennotification": {
                NotificationManager manager = (NotificationManager) top.getSystemService(Context.NOTIFICATION_SERVICE);
                List<Notification> shown = shadowOf(manager).getAllNotifications();
                shown.get(shown.size() - 1).contentIntent.send();
                AppHarness.idle(20);
                return;
            }
            case "qrcode": {
                File frame = new File(System.getProperty("java.io.tmpdir"), "eep-qrcode-frame.png");
                Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                if (!rest.isEmpty()) {
                    BitMatrix matrix = new QRCodeWriter().encode(rest, BarcodeFormat.QR_CODE, 300, 300,
                            Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
                    for (int x = 0; x < 300; x++) {
                        for (int y = 0; y < 300; y++) {
                            bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }
                }
                try (OutputStream out = new FileOutputStream(frame)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.setProperty("qrcode.frame", frame.getPath());
                return;
            }
            case "location": {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLongitude(Double.parseDouble(words[1]));
                fix.setLatitude(Double.parseDouble(words[2]));
                shadowOf((LocationManager) top.getSystemService(Context.LOCATION_SERVICE))
                        .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
                return;
            }
            case "download": {
                long id = ((MainApplication) RuntimeEnvironment.getApplication()).getMainActivity().myDownloadId;
                DownloadManager.Request request = shadowOf((DownloadManager) top.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
                shadowOf(request).setStatus(words[1].equals("done") ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                AppHarness.idle(20);
                return;
            }
            case "network": {
                boolean on = words[1].equals("on");
                ConnectivityManager manager = (ConnectivityManager) top.getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                        on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, on, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
                shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                AppHarness.idle(20);
                return;
            }
            case "post": {
                StringBuilder form = new StringBuilder();
                for (int i = 2; i < words.length; i++) {
                    form.append(i > 2 ? "&" : "").append(words[i]);
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(words[1]).openConnection();
                connection.setDoOutput(true);
                connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
                System.out.println("posted " + connection.getResponseCode());
                AppHarness.idle(20);
                return;
            }
            default:
                call(words[0], rest);
        }
    }

    /** Calls a module method as the JS bridge does, on the module the React context holds. */
    private static void call(final String target, String json) throws Exception {
        String[] names = target.split("\\.");
        ReactContext context = ((MainApplication) RuntimeEnvironment.getApplication()).getMainActivity()
                .getReactInstanceManager().getCurrentReactContext();
        NativeModule module = context.getNativeModule(names[0]);
        List<Object> values = new ArrayList<Object>();
        JSONTokener tokener = new JSONTokener(json);
        while (tokener.more()) {
            values.add(tokener.nextValue());
        }
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(names[1]) || method.getAnnotation(ReactMethod.class) == null) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    args[i] = printing(target);
                } else if (types[i] == String.class) {
                    args[i] = values.get(i) instanceof String ? values.get(i) : values.get(i).toString();
                } else if (types[i] == int.class) {
                    args[i] = ((Number) values.get(i)).intValue();
                } else if (types[i] == double.class) {
                    args[i] = ((Number) values.get(i)).doubleValue();
                } else {
                    args[i] = values.get(i);
                }
            }
            method.invoke(module, args);
            AppHarness.idle(20);
            return;
        }
        throw new IllegalArgumentException("No @ReactMethod " + target);
    }

    private static Promise printing(final String target) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println("promise " + target + " resolve " + value);
            }

            @Override
            public void reject(String code, String message) {
                System.out.println("promise " + target + " reject " + code + " " + message);
            }
        };
    }
}
