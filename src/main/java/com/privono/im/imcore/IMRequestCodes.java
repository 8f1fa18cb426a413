/*
 * Request codes that IMService passes to startActivityForResult for the camera, the gallery and
 * file upload.
 */
package com.privono.im.imcore;

/**
 * Im module request code.
 */

public class IMRequestCodes {

    public static final int TAKE_PHOTO_REQUEST_CODE = 100001;
    public static final int TAKE_PHOTO_CAMERA_REQUEST_CODE = 100002;
    public static final int UPLOAD_FILES_REQUEST_CODE = 100003;
}
