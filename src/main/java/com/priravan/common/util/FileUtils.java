/*
 * File checks that treat a null or missing path as absent, with size 0.
 */
package com.priravan.common.util;

import java.io.File;

public class FileUtils {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * 文件长度，文件不存在时为0
     */
    public static long getSize(String path) {
        return exists(path) ? new File(path).length() : 0;
    }
}
