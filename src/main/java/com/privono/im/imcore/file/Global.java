/*
 * Holds the lookup tables that turn a file's suffix into a numeric type code, with the suffixes
 * grouped by kind: images, audio, video, web, text, spreadsheets, documents, slides, PDF and
 * archives.
 */
package com.privono.im.imcore.file;

/**
 * Row i of FileTypes pairs with TypeStart[i], so both arrays must keep the same length and order;
 * for example ".avi" is position 1 of row 2, which gives 300 + 1 = 301.
 */
public class Global {
    // 每组后缀的起始类型码，与 FileTypes 一一对应
    public static final int[] TypeStart = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};

    // 文件后缀分组；组内下标加 TypeStart 即类型码，须与 MToolBox.getFileImage 对应
    public static final String[][] FileTypes = {
            {".jpg", ".jpeg", ".png", ".gif", ".bmp"},                        // 100-104，103 gif
            {".mp3", ".wav", ".amr", ".m4a"},                                 // 200-203
            {".mp4", ".avi", ".3gp", ".flv", ".mkv"},                         // 300-304，303 flv
            {".htm", ".html", ".xml", ".php", ".jsp", ".css", ".js", ".asp"}, // 400-407，401 html，406 js
            {".txt", ".c", ".cpp", ".h", ".java", ".log", ".ini"},            // 500-506，501 c，502 cpp
            {".xls", ".xlsx"},                                                // 600-601
            {".doc", ".docx"},                                                // 700-701
            {".ppt", ".pptx"},                                                // 800-801
            {".pdf"},                                                         // 900
            {".jar", ".zip", ".rar", ".gz", ".apk"}                           // 1000-1004
    };
}
