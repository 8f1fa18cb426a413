/*
 * Robolectric tests of the photo, file and web pickers and viewers: start launches a local storage
 * server through AppHarness.storage, then the app, then fetches IMModule, and each test calls a
 * module method and then drives the activity it launches. The outside app is played by the test,
 * which answers started intents with AppHarness.answer, writes the camera file itself, registers a
 * fake PDF reader or serves files from the storage server. Results come back either as IM events,
 * unwrapped by imEvent, or through the shared promise, whose resolve and reject both feed the
 * settled queue that result reads. start must run first in every test, since it sets server, base,
 * app and im.
 */
package com.privono.eep;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.bridge.Promise;
import com.privono.im.imcore.IMEvent;
import com.privono.im.imcore.IMEventConfig;
import com.privono.im.imcore.IMTakePhotoActivity;
import com.privono.im.imcore.R;
import com.privono.im.imcore.file.FileUtil;
import com.privono.im.imcore.file.MToolBox;
import com.privono.im.imcore.filepicker.FilePickerActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5, J21, J32-J35: the pickers and viewers, with the camera, gallery and file viewer played here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerJobsTest {
    private HttpServer server;
    private String base;
    private MainActivity app;
    private IMModule im;
    /**
     * Every value the promise settles with; a rejection is stored as a "code message" string, so
     * result's JSON parse throws for it and the test fails.
     */
    private final LinkedBlockingQueue<Object> settled = new LinkedBlockingQueue<Object>();
    private final Promise promise = new Promise() {
        @Override
        public void resolve(Object value) {
            settled.add(value);
        }

        @Override
        public void reject(String code, String message) {
            settled.add(code + " " + message);
        }
    };

    private void start() throws IOException {
        // The storage server starts before the app so base is known when login passes the upload
        // token URL.
        server = AppHarness.storage();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = AppHarness.start();
        im = AppHarness.module(IMModule.class);
    }

    @After
    public void tearDown() {
        AppHarness.stop();
    }

    @Test
    public void galleryPhotosReachJsAndAreUploaded() throws Exception {
        start();
        // Login supplies the upload token server and headers, without which the picked photos
        // would not be uploaded.
        login();
        // Type 2 selects the gallery, and limit 2 caps the selection below the three photos
        // returned.
        im.photoManager("{\"type\":2,\"limit\":2}");
        assertTrue(AppHarness.launchNext() instanceof IMTakePhotoActivity);
        Intent pick = AppHarness.nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // 选了 3 张，只留前 2 张
        ClipData clip = ClipData.newRawUri("", providerUri(png("g1.png", Color.RED)));
        clip.addItem(new ClipData.Item(providerUri(png("g2.png", Color.GREEN))));
        clip.addItem(new ClipData.Item(providerUri(png("g3.png", Color.BLUE))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        AppHarness.answer(Activity.RESULT_OK, picked);

        // The first IM event reports the selection: result and files both count 2 although 3 were
        // chosen.
        JSONObject body = imEvent().getJSONObject("content").getJSONObject("body");
        assertEquals(2, body.getInt("result"));
        JSONArray files = body.getJSONArray("files");
        assertEquals(2, files.length());
        Set<String> uploaded = new HashSet<String>();
        // One upload event per kept file follows; their order is not fixed, so names are compared
        // as sets.
        for (int i = 0; i < 2; i++) {
            JSONObject up = imEvent();
            assertEquals(IMEventConfig.FS_RESPONE_SUCCESS, up.getInt("code"));
            uploaded.add(up.getJSONObject("content").getJSONObject("body").getString("file"));
            assertTrue(up.getJSONObject("content").getJSONObject("body").getString("url").startsWith(base + "/files/"));
        }
        assertEquals(new HashSet<String>(jsonStrings(files)), uploaded);
    }

    @Test
    public void cameraPhotoReachesJs() throws Exception {
        start();
        im.photoManager("{\"type\":1}");
        assertTrue(AppHarness.launchNext() instanceof IMTakePhotoActivity);
        Intent camera = AppHarness.nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // 相机把照片写进 EXTRA_OUTPUT
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 30x20 JPEG to the Uri the app supplied, then answers with no data, since the
        // photo is in that file.
        OutputStream os = app.getContentResolver().openOutputStream(out);
        bitmap(Color.YELLOW).compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        AppHarness.answer(Activity.RESULT_OK, null);

        JSONObject body = imEvent().getJSONObject("content").getJSONObject("body");
        assertEquals(1, body.getInt("result"));
        // 即相机写下的那张
        assertEquals(30, BitmapFactory.decodeFile(body.getJSONArray("files").getString(0)).getWidth());
    }

    @Test
    public void filePickerResolvesChosenFilesAndSizes() throws Exception {
        start();
        // Files of 5 and 7 zero bytes give the sizes checked at the end.
        File dir = new File(MToolBox.getSdcardPath(), "docs");
        dir.mkdirs();
        File a = bytes(new File(dir, "a.txt"), 5);
        File b = bytes(new File(dir, "b.pdf"), 7);
        im.fileManager("{\"limit\":9}", promise);
        Activity picker = AppHarness.launchNext();
        assertTrue(picker instanceof FilePickerActivity);
        // The docs row opens that folder; back returns to the parent so the second tap checks the
        // picker can reopen it.
        tapRow(picker, dir.getPath());
        // 返回键回到上一级，根目录里再打开 docs
        picker.onBackPressed();
        tapRow(picker, dir.getPath());
        // b is tapped before a, so the expected result order b, a differs from name order.
        tapRow(picker, b.getPath());
        tapRow(picker, a.getPath());
        picker.findViewById(R.id.file_picker_ok).performClick();
        // Lets the picker settle the promise; an empty queue polls null, which becomes "null" and
        // fails to parse.
        AppHarness.idle(50);
        JSONArray files = new JSONObject(String.valueOf(settled.poll())).getJSONArray("files");
        assertEquals(2, files.length());
        // 按选择的顺序返回
        assertEquals(b.getPath(), files.getJSONObject(0).getString("fileName"));
        assertEquals(7, files.getJSONObject(0).getLong("size"));
        assertEquals(a.getPath(), files.getJSONObject(1).getString("fileName"));
        assertEquals(5, files.getJSONObject(1).getLong("size"));
    }

    @Test
    public void previewOpensImagesAndDownloadsOtherFiles() throws Exception {
        start();
        final byte[] pdf = "%PDF-1.4 test".getBytes("UTF-8");
        final byte[] png = Files.readAllBytes(png("p.png", Color.RED).toPath());
        // The handler answers the PDF bytes for any path ending in .pdf and the PNG bytes for
        // every other path under /doc/.
        server.createContext("/doc/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] data = ex.getRequestURI().getPath().endsWith(".pdf") ? pdf : png;
                ex.sendResponseHeaders(200, data.length);
                ex.getResponseBody().write(data);
                ex.close();
            }
        });

        im.previewFile("{\"fileName\":\"p.png\",\"fileUlr\":\"" + base + "/doc/p.png\"}", promise);
        Activity viewer = AppHarness.launchNext();
        // An image file is expected to open the in-app picture viewer and resolve with code 0.
        assertTrue(viewer instanceof PicViewerActivity);
        assertEquals(0, result().getInt("code"));
        waitImage(viewer);

        // 设备上装有 PDF 阅读器
        ComponentName reader = new ComponentName("com.example.reader", "com.example.reader.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(reader);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(reader, filter);
        im.previewFile("{\"fileName\":\"r.pdf\",\"fileUlr\":\"" + base + "/doc/r.pdf\"}", promise);
        assertTrue(AppHarness.launchNext() instanceof FileDisplayActivity);
        JSONObject opened = result();
        assertEquals("打开成功", opened.getString("description"));
        // The intent sent to the reader must carry the PDF type and a Uri whose content is exactly
        // the bytes the server sent.
        Intent view = AppHarness.nextStarted();
        assertEquals("application/pdf", view.getType());
        InputStream in = app.getContentResolver().openInputStream(view.getData());
        assertArrayEquals(pdf, readAll(in));

        // No handler is added here for /none/, and the test expects the server-error code for it.
        im.previewFile("{\"fileName\":\"x.pdf\",\"fileUlr\":\"" + base + "/none/x.pdf\"}", promise);
        AppHarness.launchNext();
        assertEquals(IMEventConfig.FS_RESPONE_FWQ_ERROR, result().getInt("code"));
    }

    @Test
    public void imViewerOpensAtIndexAndSavesTheShownImage() throws Exception {
        start();
        String first = png("v1.png", Color.RED).getPath();
        String second = "file://" + png("v2.png", Color.BLUE).getPath();
        // DCIM is created so the save has a parent folder; the saved image is looked for in
        // DCIM/eepImage.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
        im.reviewPhotoManager("{\"datas\":[\"" + first + "\",\"" + second + "\"],\"index\":\"1\"}");
        Activity viewer = AppHarness.launchNext();
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.pic_viewer_index)).getText().toString());
        waitImage(viewer);
        View download = viewer.findViewById(R.id.pic_viewer_download);
        // The IM viewer shows the download button, while the Utils viewer in the next test hides
        // it.
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(eepImageDir()).listFiles();
        // Exactly one file, the image shown at the time of the tap.
        assertEquals(1, saved.length);
        viewer.findViewById(R.id.pic_viewer_prev).performClick();
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.pic_viewer_index)).getText().toString());
    }

    @Test
    public void utilsViewerOpensAtIndexWithoutDownload() throws Exception {
        start();
        String a = png("u1.png", Color.RED).getPath();
        String b = png("u2.png", Color.GREEN).getPath();
        AppHarness.module(UtilsModule.class).reviewPhotoManager("{\"datas\":[\"" + a + "\",\"" + b + "\"],\"index\":\"0\"}");
        Activity viewer = AppHarness.launchNext();
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.pic_viewer_index)).getText().toString());
        waitImage(viewer);
        assertEquals(View.GONE, viewer.findViewById(R.id.pic_viewer_download).getVisibility());
    }

    @Test
    public void webviewLoadsTheUrlAndBackWalksItsHistory() throws Exception {
        start();
        AppHarness.module(UtilsModule.class).openWebview("https://example.com/a");
        Activity page = AppHarness.launchNext();
        WebView web = (WebView) page.findViewById(R.id.agent_webview);
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());
        // 页面里点了一个链接
        shadowOf(web).pushEntryToHistory("https://example.com/a");
        shadowOf(web).pushEntryToHistory("https://example.com/b");
        page.onBackPressed();
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void fileTypesGiveTheIconsOfTheirSuffixes() {
        // Parallel arrays matched by index: .htm and .html give different icons, a.tar.gz is typed
        // by its last suffix, and upper-case .PNG and a name with no suffix both fall to
        // other_file, so suffix matching is case-sensitive.
        String[] names = {"a.gif", "a.jpeg", "a.flv", "a.mp4", "a.html", "a.htm", "a.js", "a.c", "a.cpp",
                "a.txt", "a.xlsx", "a.doc", "a.docx", "a.pptx", "a.pdf", "a.jar", "a.zip", "a.rar", "a.tar.gz",
                "a.apk", "a.mp3", "a.PNG", "a"};
        int[] icons = {R.mipmap.gif, R.mipmap.image, R.mipmap.flv, R.mipmap.vedio, R.mipmap.html, R.mipmap.web,
                R.mipmap.js, R.mipmap.c, R.mipmap.cpp, R.mipmap.text, R.mipmap.excel, R.mipmap.doc, R.mipmap.docx,
                R.mipmap.ppt, R.mipmap.pdf, R.mipmap.jar, R.mipmap.zip, R.mipmap.rar, R.mipmap.gz, R.mipmap.apk,
                R.mipmap.audio, R.mipmap.other_file, R.mipmap.other_file};
        for (int i = 0; i < names.length; i++) {
            // The path under /nowhere/ shows only the name is used, so no file has to exist.
            assertEquals(names[i], icons[i], MToolBox.getFileImage(FileUtil.getFileType("/nowhere/" + names[i])));
        }
    }

    private String eepImageDir() {
        return Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/eepImage";
    }

    private void login() throws Exception {
        // The headers value is an array of one-entry objects, one per header.
        JSONObject user = new JSONObject().put("loginName", "u1").put("token", "t1")
                .put("uploadTokenServer", base + "/uploadToken")
                .put("headers", new JSONArray().put(new JSONObject().put("Authorization", "Bearer t1")));
        im.login(user.toString());
    }

    private JSONObject imEvent() throws Exception {
        // Waits up to 10 s; the payload's data field is itself a JSON string, hence the second
        // parse.
        String params = AppHarness.waitEvent(IMEvent.IM_EVENT_EMITTER, 10000);
        assertNotNull(params);
        return new JSONObject(new JSONObject(params).getString("data"));
    }

    private JSONObject result() throws Exception {
        // Polls up to 100 times at 100 ms, about 10 s, before reading whatever the promise has
        // settled.
        for (int i = 0; i < 100 && settled.isEmpty(); i++) {
            AppHarness.idle(100);
        }
        return new JSONObject(String.valueOf(settled.poll()));
    }

    private static void waitImage(Activity viewer) {
        ImageView image = (ImageView) viewer.findViewById(R.id.pic_viewer_image);
        // The image loads asynchronously, so this waits up to 100 times 50 ms, about 5 s, for a
        // drawable.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            AppHarness.idle(50);
        }
        assertNotNull(image.getDrawable());
    }

    private static void tapRow(Activity picker, String path) {
        ListView list = (ListView) picker.findViewById(R.id.file_picker_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are compared as path strings, so the full path must match a row
            // exactly; a missing row fails with its path.
            if (path.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + path);
    }

    private static Bitmap bitmap(int color) {
        Bitmap bm = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        return bm;
    }

    private File png(String name, int color) throws IOException {
        // Files go into the cache directory and a repeated name overwrites the earlier file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        bitmap(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    private static File bytes(File f, int size) throws IOException {
        // Zero-filled, so each file's length equals size.
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    private Uri providerUri(File f) {
        // FileProvider throws if no provider with the authority packageName + ".provider" covers
        // the file.
        return FileProvider.getUriForFile(app, app.getPackageName() + ".provider", f);
    }

    private static List<String> jsonStrings(JSONArray array) throws Exception {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns -1 at end of stream, copying only the n bytes filled each time.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
