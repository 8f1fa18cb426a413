/*
 * Thin static wrappers that hand image reading and JPEG encoding to Uploader, so callers here get
 * the same results as the upload path.
 */
package com.privono.eep;

import android.graphics.Bitmap;

import com.privono.im.imcore.Uploader;

/**
 * 图片工具：与上传使用同一套读取和编码方法
 */
public class Utils {

    // 按路径读取图片，长边超过1000时按比例采样
    public static Bitmap getimage(String srcPath) {
        return Uploader.getimage(srcPath);
    }

    // 编码为JPEG字节
    public static byte[] getBitmapByte(Bitmap bitmap) {
        return Uploader.getBitmapByte(bitmap);
    }
}
