/*
 * Turns a path under external storage into documents-provider Uri strings: a tree Uri for the
 * folder, and the Uri of that folder's own document inside the tree, which serves as the folder
 * picker's starting place.
 */
package com.dordera;

import android.net.Uri;
import android.os.Environment;

/**
 * @Description 外部存储路径转换为 documents 的 Uri 字符串
 */
public class fileUriUtils {

    private static final String TREE = "content://com.android.externalstorage.documents/tree/";

    /**
     * 外部存储下的相对路径,编码为文档 id "primary:路径"
     */
    private static String documentId(String path) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String relative = path.startsWith(root) ? path.substring(root.length()) : path;
        // Leading and trailing slashes are trimmed before "primary:" is added, and Uri.encode
        // escapes ':' and '/'. So root + "/Android/data" and plain "/Android/data" both give
        // "primary%3AAndroid%2Fdata".
        relative = relative.replaceAll("^/+|/+$", "");
        return Uri.encode("primary:" + relative);
    }

    /**
     * 文件夹授权时打开的位置(树中的文件夹文档)
     */
    public static String changeToUri(String path) {
        return changeToTreeUri(path) + "/document/" + documentId(path);
    }

    /**
     * 文件夹的树 Uri
     */
    public static String changeToTreeUri(String path) {
        return TREE + documentId(path);
    }
}
