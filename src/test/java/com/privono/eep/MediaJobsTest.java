/*
 * Drives UtilsModule's media features inside the harness-started MainActivity under Robolectric
 * with native graphics, so bitmaps are really encoded and decoded. Each test starts a module call
 * and then plays the system's part: answering permission requests and started intents through
 * AppHarness, setting DownloadManager or LocationManager shadows, and writing camera shots or QR
 * frames to files; the outcome is read from the event the module emits. Helpers build solid-colour
 * images, decode base64 JPEG results, and fetch upload tokens and served files from the harness
 * storage server. The qrcode.frame property that the QR tests set is cleared in tearDown.
 */
package com.privono.eep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** J3, J6, J7, J16, J19, J20: download and install, QR scan, avatar crop, location, save picture, photo upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest {
    /**
     * Permission requests and the download id are read from this activity.
     */
    private MainActivity main;
    private UtilsModule utils;
    /**
     * Base URL of the harness storage server, filled by the first tokens() call; photoJson reads
     * it, so tokens() must run before it, as it does when passed as an argument.
     */
    private String storage;

    @Before
    public void setUp() {
        main = AppHarness.start();
        utils = AppHarness.module(UtilsModule.class);
    }

    @After
    public void tearDown() {
        AppHarness.stop();
        System.clearProperty("qrcode.frame");
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static File image(String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
        // The colour comes from the size, e.g. 400×300 gives rgb(144, 44, 200), so images of
        // different sizes have different bytes.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(w % 256, h % 256, 200));
        return write(bitmap, new File(app().getExternalCacheDir(), name), format);
    }

    private static File write(Bitmap bitmap, File file, Bitmap.CompressFormat format) throws Exception {
        OutputStream out = new FileOutputStream(file);
        // Quality 90 applies to JPEG; PNG output is lossless whatever the quality.
        bitmap.compress(format, 90, out);
        out.close();
        return file;
    }

    private static Bitmap decodeBase64(String json) throws Exception {
        // result is base64 text; the first two bytes FF D8 are the JPEG start-of-image marker, so
        // any other format fails here.
        byte[] bytes = Base64.decode(new JSONObject(json).getString("result"), Base64.DEFAULT);
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertEquals(0xD8, bytes[1] & 0xFF);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    // ---- J3 自动更新 ----

    @Test
    public void autoUpdateWaitsForStorageThenDownloadsAndInstallsFinishedApk() throws Exception {
        // The request is only inspected through the shadow; nothing is fetched from this URL.
        utils.download("http://127.0.0.1:1/app.apk", "2.1.0");
        // After idling the main looper, storage permission has been requested and no download
        // queued: the download waits for permission.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, downloads.getRequestCount());

        // The harness then answers the request, granting it unless allowPermissions(false) was
        // called, and the download is queued under main.myDownloadId.
        AppHarness.idle(50);
        DownloadManager.Request request = downloads.getRequest(main.myDownloadId);
        assertEquals(Uri.parse("http://127.0.0.1:1/app.apk"), shadowOf(request).getUri());
        // Destination is eepDownload/<version>.apk under external storage, so the version string
        // picks the file name.
        File apk = new File(Environment.getExternalStorageDirectory(), "eepDownload/2.1.0.apk");
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());
        assertTrue(shadowOf(request).getTitle().toString().contains("2.1.0"));

        // The same completion broadcast is sent twice; only the request status changes between
        // sends.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, main.myDownloadId);
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        app().sendBroadcast(complete);
        // A failed status must start no activity.
        assertNull(AppHarness.nextStarted());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(complete);
        // A successful status starts a view intent for the APK file with the package-archive MIME
        // type.
        Intent install = AppHarness.nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void autoUpdateDeniedStorageShowsToastAndDownloadsNothing() {
        // With permission refused, the module shows a toast and queues no download request.
        AppHarness.allowPermissions(false);
        utils.download("http://127.0.0.1:1/app.apk", "2.1.0");
        AppHarness.idle(50);
        assertEquals("文件权限获取失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    // ---- J6 扫码 ----

    @Test
    public void qrScanAsksCameraTogglesFlashlightAndSendsTheScannedText() throws Exception {
        // QRCodeActivity takes its camera input from the file named by qrcode.frame; at first that
        // file is a plain image holding no code.
        File frame = image("frame.png", 300, 300, Bitmap.CompressFormat.PNG);
        System.setProperty("qrcode.frame", frame.getPath());
        utils.openQRCode();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        Activity scanner = AppHarness.launchNext();
        assertTrue(scanner instanceof QRCodeActivity);
        TextView tip = (TextView) scanner.findViewById(R.id.flash_tip);
        assertEquals("打开手电筒", tip.getText().toString());
        // Each click toggles the flash tip text, checked both ways.
        scanner.findViewById(R.id.flash_btn).performClick();
        assertEquals("关闭手电筒", tip.getText().toString());
        scanner.findViewById(R.id.flash_btn).performClick();
        assertEquals("打开手电筒", tip.getText().toString());

        // 镜头对准二维码
        BitMatrix matrix = new QRCodeWriter().encode("员圈-扫码 42", BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        int[] pixels = new int[300 * 300];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels are row-major: index i maps to x = i % 300, y = i / 300, e.g. i = 301 gives
            // (1, 1).
            pixels[i] = matrix.get(i % 300, i / 300) ? Color.BLACK : Color.WHITE;
        }
        Bitmap qr = Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888);
        // Writing to a .tmp file and renaming it over the frame swaps the scanner's input in one
        // step, without a half-written file.
        assertTrue(write(qr, new File(frame.getPath() + ".tmp"), Bitmap.CompressFormat.PNG).renameTo(frame));
        // The scanned text is sent as the exact JSON shown, and the scanner then finishes itself.
        assertEquals("{\"qrCode\":\"员圈-扫码 42\"}", AppHarness.waitEvent("onReceiveQRCodeMessage", 5000));
        AppHarness.idle(50);
        assertTrue(scanner.isDestroyed());
    }

    @Test
    public void qrScanWithoutCameraFrameShowsCameraError() {
        // Camera permission is granted so the scanner opens, but the frame path names a file that
        // does not exist, which must end in the camera error toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        System.setProperty("qrcode.frame", new File(app().getCacheDir(), "none.png").getPath());
        utils.openQRCode();
        assertTrue(AppHarness.launchNext() instanceof QRCodeActivity);
        assertEquals("打开相机出错", ShadowToast.getTextOfLatestToast());
    }

    // ---- J7 头像裁剪 ----

    private String cropOnScreen() {
        // The crop screen is matched by class name, its button1 view is clicked, and the result
        // event is awaited for five seconds.
        Activity crop = AppHarness.launchNext();
        assertEquals("com.theartofdev.edmodo.cropper.CropImageActivity", crop.getClass().getName());
        crop.findViewById(android.R.id.button1).performClick();
        return AppHarness.waitEvent("CropPhotoResult", 5000);
    }

    @Test
    public void avatarFromGalleryIsCroppedTo800JpegSquare() throws Exception {
        // "2" selects the gallery (ACTION_PICK) here; "1" selects the camera in the next test.
        utils.photoManagerWithCrop("2");
        Intent pick = AppHarness.nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = image("gallery.jpg", 1200, 900, Bitmap.CompressFormat.JPEG);
        // The picked 1200×900 JPEG is returned as a content URI from the app's FileProvider.
        AppHarness.answer(Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(app(), "com.privono.eep.provider", picked)));
        Bitmap avatar = decodeBase64(cropOnScreen());
        // A 1200×900 source still yields an 800×800 result.
        assertEquals(800, avatar.getWidth());
        assertEquals(800, avatar.getHeight());
    }

    @Test
    public void avatarFromCameraAsksCameraFirstThenCapturesAndCrops() throws Exception {
        utils.photoManagerWithCrop("1");
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        Intent capture = AppHarness.nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // 相机把照片写入EXTRA_OUTPUT
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream out = app().getContentResolver().openOutputStream(output);
        out.write(Files.readAllBytes(image("shot.jpg", 640, 480, Bitmap.CompressFormat.JPEG).toPath()));
        out.close();
        AppHarness.answer(Activity.RESULT_OK, null);
        Bitmap avatar = decodeBase64(cropOnScreen());
        assertEquals(800, avatar.getWidth());
        assertEquals(800, avatar.getHeight());
    }

    // ---- J16 定位 ----

    @Test
    public void locationSendsLongitudeLatitudeOrEmptyWithoutFix() {
        utils.getLocation();
        // With no last known location the event carries an empty string.
        assertEquals("{\"location\":\"\"}", AppHarness.waitEvent("onReceiveLocation", 2000));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.4);
        fix.setLatitude(39.9);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        utils.getLocation();
        // Longitude comes before latitude, joined by an underscore: 116.4 and 39.9 give
        // 116.4_39.9.
        assertEquals("{\"location\":\"116.4_39.9\"}", AppHarness.waitEvent("onReceiveLocation", 2000));
    }

    // ---- J19 保存图片 ----

    @Test
    public void savePictureWritesJpegUnderDcimEepImage() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        // DCIM is created first; the picture is then saved in its eepImage folder.
        dcim.mkdirs();
        byte[] png = Files.readAllBytes(image("save.png", 64, 48, Bitmap.CompressFormat.PNG).toPath());
        utils.savePictureToPhotoWithData(Base64.encodeToString(png, Base64.DEFAULT));
        assertEquals("{\"result\":1}", AppHarness.waitEvent("savePictureResult", 2000));
        File[] saved = new File(dcim, "eepImage").listFiles();
        // A PNG goes in, yet exactly one .jpg file must come out, with width 64 and the FF D8 JPEG
        // header.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        Bitmap bitmap = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(64, bitmap.getWidth());
        byte[] head = Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), 2);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);

        // 不是图片的数据：报保存失败
        utils.savePictureToPhotoWithData(Base64.encodeToString("hello".getBytes(), Base64.DEFAULT));
        // Bytes that do not decode as an image give result 0 instead of 1.
        assertEquals("{\"result\":0}", AppHarness.waitEvent("savePictureResult", 2000));
    }

    // ---- J20 拍照/相册上传 ----

    private JSONArray tokens(int count) throws Exception {
        if (storage == null) {
            // The storage server's port comes from the harness; the URL is kept for photoJson and
            // later calls.
            storage = "http://127.0.0.1:" + AppHarness.storage().getAddress().getPort();
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(storage + "/uploadToken?tokenCount=" + count).openConnection();
        // POST with tokenCount; the tokens sit under response_data.tokens in the reply.
        conn.setRequestMethod("POST");
        JSONObject reply = new JSONObject(new String(read(conn.getInputStream()), "UTF-8"));
        return reply.getJSONObject("response_data").getJSONArray("tokens");
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        // Reads until end of stream and closes the stream itself.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    private String photoJson(String type, JSONArray tokens) throws Exception {
        // limit is "9", and url is the storage server's /files/ path, from which uploaded files
        // are served.
        return new JSONObject().put("type", type).put("limit", "9").put("url", storage + "/files/").put("tokens", tokens).toString();
    }

    // 相册多选返回这些文件，收集上传结果
    private Set<String> pickAndUpload(File... files) throws Exception {
        Intent pick = AppHarness.nextStarted();
        // Gallery upload uses GET_CONTENT and must allow several picks.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The first file starts the ClipData and the rest are added as items, in order.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        AppHarness.answer(Activity.RESULT_OK, data);
        // photoNum reports how many files were picked; one takePhotoResult per file follows,
        // gathered in a set because their order is not fixed.
        assertEquals("{\"result\":" + files.length + "}", AppHarness.waitEvent("photoNum", 5000));
        Set<String> results = new HashSet<String>();
        for (int i = 0; i < files.length; i++) {
            results.add(new JSONObject(AppHarness.waitEvent("takePhotoResult", 5000)).getString("result"));
        }
        return results;
    }

    private void assertServed(Set<String> urls, File... files) throws Exception {
        Set<String> served = new HashSet<String>();
        for (String url : urls) {
            // Contents are compared as sets of Arrays.toString strings, so uploads must be
            // byte-exact but may arrive in any order.
            served.add(Arrays.toString(read(new URL(url).openStream())));
        }
        Set<String> expected = new HashSet<String>();
        for (File file : files) {
            expected.add(Arrays.toString(Files.readAllBytes(file.toPath())));
        }
        assertEquals(expected, served);
    }

    @Test
    public void galleryPhotosAreCountedAndUploadedToStorage() throws Exception {
        File a = image("a.jpg", 400, 300, Bitmap.CompressFormat.JPEG);
        File b = image("b.jpg", 300, 500, Bitmap.CompressFormat.JPEG);
        // Two tokens for two files; both must be served unchanged.
        utils.photoManager(photoJson("2", tokens(2)));
        assertServed(pickAndUpload(a, b), a, b);
    }

    @Test
    public void cameraPhotoIsCroppedAndUploaded() throws Exception {
        // Camera mode "1" asks for one token.
        utils.photoManager(photoJson("1", tokens(1)));
        Intent capture = AppHarness.nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream out = app().getContentResolver().openOutputStream(output);
        out.write(Files.readAllBytes(image("shot.jpg", 640, 480, Bitmap.CompressFormat.JPEG).toPath()));
        out.close();
        AppHarness.answer(Activity.RESULT_OK, null);
        assertEquals("{\"result\":1}", AppHarness.waitEvent("photoNum", 5000));
        String url = new JSONObject(AppHarness.waitEvent("takePhotoResult", 5000)).getString("result");
        byte[] uploaded = read(new URL(url).openStream());
        // The uploaded bytes equal what is at the output URI after the answer, and the decoded
        // photo is square although a 640×480 shot was written, so the upload is the square crop.
        assertArrayEquals(read(app().getContentResolver().openInputStream(output)), uploaded);
        Bitmap photo = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(photo.getWidth(), photo.getHeight());
    }

    @Test
    public void cancelledUploadSendsZeroUntilRecoveredAndShortTokenListUploadsTheFirst() throws Exception {
        File a = image("a.jpg", 200, 200, Bitmap.CompressFormat.JPEG);
        File b = image("b.jpg", 220, 200, Bitmap.CompressFormat.JPEG);
        // After cancelUploadImage, the single picked file yields only result "0".
        utils.cancelUploadImage();
        utils.photoManager(photoJson("2", tokens(1)));
        assertEquals(new HashSet<String>(Arrays.asList("0")), pickAndUpload(a));

        utils.recoverUploadImage();
        utils.photoManager(photoJson("2", tokens(1)));
        // After recoverUploadImage, two files with one token give one "0" result and one URL,
        // which must serve the first file.
        Set<String> results = pickAndUpload(a, b);
        assertTrue(results.remove("0"));
        assertServed(results, a);
    }
}
