/*
 * Checks that BSDiff applies binary patches through its native library and throws when it cannot.
 * One test copies the library, whose path comes from the "bspatch.lib" system property, into the
 * app's data "lib" folder. It then builds a patch with the external bsdiff tool, applies it and
 * compares the output bytes. It also expects a fixed error message for a corrupt patch. The other
 * test has no library in place, so native patching is off and bspatchSafe throws a load error.
 */
package com.priravan.market.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.priravan.TestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class BSDiffTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Clears the singletons so each test gets a new BSDiff instance that checks for the
        // library on its own.
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void libraryInTheDataLibFolderAppliesAPatchMadeByBsdiff() throws Throwable {
        // the package installer's part: the native library goes to the app's data "lib" folder
        File lib = new File(context.getApplicationInfo().dataDir, "lib/libbspatch_az.so");
        // The library is put in place before BSDiff.getInstance is called, and isNativeEnabled is
        // checked after that call.
        lib.getParentFile().mkdirs();
        Files.copy(Paths.get(System.getProperty("bspatch.lib")), lib.toPath());
        byte[] old = TestSupport.writeRandomFile(tmp.newFile("old.apk"), 100_000);
        byte[] changed = old.clone();
        // Flipping bits in every 1000th byte changes 100 of the 100,000 bytes, so the patch has
        // real work to do.
        for (int i = 0; i < changed.length; i += 1000) {
            changed[i] ^= 0x5a;
        }
        Files.write(tmp.getRoot().toPath().resolve("new.apk"), changed);
        // Runs the bsdiff tool from the PATH inside the temporary folder, where old.apk and
        // new.apk are written; the test needs it to exit with 0.
        Process bsdiff = new ProcessBuilder("bsdiff", "old.apk", "new.apk", "patch").directory(tmp.getRoot()).start();
        assertEquals(0, bsdiff.waitFor());

        BSDiff patcher = BSDiff.getInstance(context);
        assertTrue(patcher.isNativeEnabled());
        File out = new File(tmp.getRoot(), "patched.apk");
        patcher.bspatchSafe(new File(tmp.getRoot(), "old.apk").getPath(), out.getPath(),
                new File(tmp.getRoot(), "patch").getPath());
        assertArrayEquals(changed, Files.readAllBytes(out.toPath()));

        // a corrupt patch throws instead of passing for a patched file
        Files.write(tmp.getRoot().toPath().resolve("corrupt"), new byte[100]);
        // One hundred zero bytes are not a valid patch; the native side reports status 1, which
        // bspatchSafe turns into this exception.
        Throwable failed = assertThrows(Throwable.class, () -> patcher.bspatchSafe(
                new File(tmp.getRoot(), "old.apk").getPath(), out.getPath(), new File(tmp.getRoot(), "corrupt").getPath()));
        assertEquals("Native patch failed with status 1", failed.getMessage());
    }

    @Test
    public void withoutTheLibraryPatchingThrows() {
        BSDiff patcher = BSDiff.getInstance(context);
        // With no library in the data lib folder, native patching is reported off and bspatchSafe
        // throws a load error instead of patching.
        assertFalse(patcher.isNativeEnabled());
        try {
            patcher.bspatchSafe("old", "new", "patch");
            fail();
        } catch (Throwable expected) {
            assertEquals("Failed to load native bspatch lib!", expected.getMessage());
        }
    }
}
