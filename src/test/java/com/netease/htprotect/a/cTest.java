/*
 * Checks the native-library loader c.a against a throwaway APK in a temporary folder. Setup writes
 * a zip with one entry under lib/ and the device's first supported ABI, then points the
 * application's sourceDir at it, so c.a reads that zip rather than an installed package. Each test
 * calls c.a with a library name and then inspects the app's private "lib" directory or the
 * exception thrown. The extracted bytes are not a real shared object, so even a successful
 * extraction ends in UnsatisfiedLinkError, which the tests expect.
 */
package com.netease.htprotect.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Build;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class cTest {
    /**
     * Plain text rather than a shared object, so any load fails; the extraction test compares the
     * copied file against exactly these bytes.
     */
    private static final byte[] LIB = "no real library".getBytes();
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the APKs never leak
     * between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void pointTheAppAtAnApkHoldingOneLibrary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File apk = tmp.newFile("app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry path is lib/, then the first supported ABI, then the platform's file name
            // for the library, which is libpacked.so on Android.
            zip.putNextEntry(new ZipEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/" + System.mapLibraryName("packed")));
            zip.write(LIB);
        }
        // Overwriting sourceDir is what sends c.a to this zip; it is set only after the try block
        // has closed the zip and written its central directory.
        app.getApplicationInfo().sourceDir = apk.getPath();
    }

    @Test
    public void extractsTheLibraryFromTheApkWhenTheSystemCannotLoadIt() throws Exception {
        try {
            c.a(app, "packed");
            // Reaching fail would mean the fake bytes loaded; the caught UnsatisfiedLinkError is
            // the normal path after extraction.
            fail("a fake library loaded");
        } catch (UnsatisfiedLinkError expected) {
        }
        // The extracted copy is expected in the app's private "lib" directory under the mapped
        // file name.
        File extracted = new File(app.getDir("lib", 0), System.mapLibraryName("packed"));
        assertArrayEquals(LIB, Files.readAllBytes(extracted.toPath()));
    }

    @Test
    public void aCopyThatFailsMidwayLeavesNoLibraryBehind() throws Exception {
        File apk = tmp.newFile("broken.apk");
        String entry = "lib/" + Build.SUPPORTED_ABIS[0] + "/" + System.mapLibraryName("broken");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry(entry));
            // 64 KiB of zeros deflates to a short stream, so a damaged byte near its start makes
            // inflation fail before the copy completes.
            zip.write(new byte[64 * 1024]);
        }
        // Break the compressed data after its first block, so reading fails partway.
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // 30 is the fixed size of a ZIP local file header, and the entry name follows it, so this
        // index falls just past the name, inside the entry's data.
        bytes[30 + entry.length() + 2] = (byte) 0xFF;
        Files.write(apk.toPath(), bytes);
        app.getApplicationInfo().sourceDir = apk.getPath();
        try {
            c.a(app, "broken");
            fail("a broken library loaded");
        } catch (UnsatisfiedLinkError expected) {
        }
        // The failed read must not leave a truncated file under the library's name.
        assertFalse(new File(app.getDir("lib", 0), System.mapLibraryName("broken")).exists());
    }

    @Test
    public void aLibraryMissingFromTheApkNamesThePathTried() {
        try {
            c.a(app, "absent");
            fail("no error for a missing library");
        } catch (RuntimeException e) {
            // The message is the entry path alone, so the expected string is built the same way as
            // in setup.
            assertEquals("lib/" + Build.SUPPORTED_ABIS[0] + "/" + System.mapLibraryName("absent"), e.getMessage());
        }
    }

    @Test
    public void noContextOrNoNameReturnsQuietly() {
        // A null context or an empty name must make c.a return without extracting; the check is
        // that the library in the APK was never copied out.
        c.a(null, "packed");
        c.a(app, "");
        assertFalse(new File(app.getDir("lib", 0), System.mapLibraryName("packed")).exists());
    }
}
