/*
 * System helpers: free space on the file system holding a path, and total memory read from
 * /proc/meminfo.
 */
package com.priravan.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class SystemUtils {

    /**
     * 路径所在文件系统的可用空间（字节），文件可以尚不存在
     */
    public static long getAvailableSpace(String path) {
        File file = new File(path).getAbsoluteFile();
        // Walks up to the nearest existing ancestor. For /sdcard/a/b.apk with no folder a, it
        // measures /sdcard. The path is made absolute first, so the walk can reach the root.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : file.getUsableSpace();
    }

    /**
     * 总内存（MB），读取自/proc/meminfo
     */
    public static int getRAM() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // All non-digits are stripped from a line like "MemTotal: 2048000 kB", leaving
                    // kilobytes. Dividing by 1024 gives 2000 MB. A missing line or a read error
                    // returns 0.
                    return (int) (Long.parseLong(line.replaceAll("\\D", "")) / 1024);
                }
            }
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return 0;
    }
}
