/*
 * Maps numeric file type codes to drawable icon resources and gives the external storage root
 * path. Codes are grouped by hundreds, with most codes in a hundred sharing one icon and a few
 * given their own.
 */
package com.privono.im.imcore.file;

import android.os.Environment;

import com.privono.im.imcore.R;

public class MToolBox {
    /*根据文件类型获取相应的图标*/
    public static int getFileImage(int type) {
        // Code 1 is the directory code from FileUtil.getFileType; any code not listed, including 0
        // for an unknown suffix, falls to the generic icon.
        switch (type) {
            case 100:
            case 101:
            case 102:
            case 104:
                return R.mipmap.image;
            case 103:
                return R.mipmap.gif;

            case 200:
            case 201:
            case 202:
            case 203:
                return R.mipmap.audio;

            case 300:
            case 301:
            case 302:
            case 304:
                return R.mipmap.vedio;
            case 303:
                return R.mipmap.flv;

            case 400:
            case 405:
            case 407:
                return R.mipmap.web;
            case 401:
                return R.mipmap.html;
            case 406:
                return R.mipmap.js;

            case 500:
            case 503:
            case 504:
            case 505:
            case 506:
                return R.mipmap.text;
            case 501:
                return R.mipmap.c;
            case 502:
                return R.mipmap.cpp;
            case 600:
            case 601:
                return R.mipmap.excel;
            case 700:
                return R.mipmap.doc;
            case 701:
                return R.mipmap.docx;
            case 900:
                return R.mipmap.pdf;
            case 800:
            case 801:
                return R.mipmap.ppt;
            case 1000:
                return R.mipmap.jar;
            case 1002:
                return R.mipmap.rar;
            case 1003:
                return R.mipmap.gz;
            case 1001:
                return R.mipmap.zip;
            case 1004:
                return R.mipmap.apk;
            case 1:
                return R.mipmap.dir;

            default:
                return R.mipmap.other_file;
        }
    }

    public static String getSdcardPath() {
        // Takes the primary external storage directory from the platform Environment and does not
        // check whether it is mounted.
        return Environment.getExternalStorageDirectory().getPath();
    }
}
