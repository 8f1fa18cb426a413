/*
 * Classifies paths into numeric type codes and lists the current directory sorted by them.
 * getFileType tries each suffix group of Global.FileTypes through checkStringEnds and adds that
 * group's Global.TypeStart base to the matched index. setCurPath sets the shared static path that
 * getCurDirFileNames lists, so call it first or the root is listed.
 */
package com.privono.im.imcore.file;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FileUtil {
    private static String m_sCurrentPath = "/";

    public static String getFileName(String path) {
        // With no slash, lastIndexOf gives -1 and the whole path is returned; a trailing slash
        // yields an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // 1: directory, 0: unknown type, otherwise TypeStart of the group plus the suffix index
    public static int getFileType(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            return 1;
        } else {
            String fileName = file.getName();
            //根据文件的后缀名,判断文件的具体类型
            for (int i = 0; i < Global.FileTypes.length; i++) {
                // The first matching group wins, and within it the first matching suffix; index 2
                // in a group with base 300 would give 302.
                int index = checkStringEnds(fileName, Global.FileTypes[i]);
                if (index != -1) {
                    return Global.TypeStart[i] + index;
                }
            }
            return 0;
        }
    }

    // Directories first, then files grouped by known suffix, then unknown files
    public static void sortByType(List<String> list) {
        List<String> listFolders = new LinkedList<String>();
        // Sorting first keeps each bucket in name order, because the later passes append entries
        // in list order.
        Collections.sort(list);
        for (int i = 0; i < list.size(); i++) {
            if (getFileType(list.get(i)) == 1) {
                listFolders.add(list.get(i));
            }
        }
        for (int i = 0; i < Global.FileTypes.length; i++) {
            for (int j = 0; j < Global.FileTypes[i].length; j++) {
                for (int k = 0; k < list.size(); k++) {
                    // Only files whose type is this suffix, so each entry is added once.
                    if (list.get(k).endsWith(Global.FileTypes[i][j])
                            && getFileType(list.get(k)) == Global.TypeStart[i] + j) {
                        listFolders.add(list.get(k));
                    }
                }
            }
        }
        // Unmatched files go last; the buckets are built in a new list and copied back, so the
        // caller's list is reordered in place.
        for (int i = 0; i < list.size(); i++) {
            if (getFileType(list.get(i)) == 0) {
                listFolders.add(list.get(i));
            }
        }
        list.clear();
        for (int i = 0; i < listFolders.size(); i++) {
            list.add(listFolders.get(i));
        }
    }

    private static int checkStringEnds(String fileName, String[] TypeKey) {
        for (int i = 0; i < TypeKey.length; i++) {
            if (fileName.endsWith(TypeKey[i])) {
                return i;
            }
        }
        return -1;
    }

    public static boolean setCurPath(String path) {//设置当前的路径
        File file = new File(path);
        if (file.isDirectory()) {
            m_sCurrentPath = file.getPath();
            return true;
        } else {
            return false;
        }
    }

    public static List<String> getCurDirFileNames() {//获取当前路径的所有文件名
        // listFiles gives null if the path is not a listable directory, and that null is returned
        // rather than an empty list.
        File[] files = new File(m_sCurrentPath).listFiles();
        List<String> list = new LinkedList<String>();

        if (files == null) {
            return null;
        }
        list.clear();
        for (File file : files) {
            list.add(file.getAbsolutePath());
        }
        sortByType(list);
        return list;
    }
}
