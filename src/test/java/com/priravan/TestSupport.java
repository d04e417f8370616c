/*
 * Test helpers that clear the listed singletons between Robolectric tests, poll for asynchronous
 * conditions and write reproducible random files.
 */
package com.priravan;

import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Robolectric gives every test a new application: the singletons that hold a Context are reset.
 */
public class TestSupport {
    private static final String[] SINGLETONS = { "com.priravan.common.net.Connectivity",
            "com.priravan.usercenter.single.sdk.control.DataControl", "com.priravan.sdk.push.PushDB",
            "com.priravan.download.lib.AnzhiTableDownloadThread", "com.priravan.download.lib.AnzhiDownloadManager",
            "com.priravan.usercenter.single.sdk.control.UcdownLoadManage", "com.priravan.market.util.BSDiff" };

    public static void resetSingletons() throws Exception {
        for (String name : SINGLETONS) {
            // Each listed class must declare a static field named sInstance; otherwise this throws
            // and the test setup fails.
            Field field = Class.forName(name).getDeclaredField("sInstance");
            field.setAccessible(true);
            // A database helper is closed before it is dropped, so its open database does not
            // carry over to the next test.
            if (field.get(null) instanceof SQLiteOpenHelper) {
                ((SQLiteOpenHelper) field.get(null)).close();
            }
            field.set(null, null);
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times at 100 ms intervals, about ten seconds, then asserts once more so
        // that a timeout fails on the condition's final value.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    public static byte[] writeRandomFile(File file, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding with the size means the same size always yields the same bytes.
        new Random(size).nextBytes(data);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return data;
    }
}
