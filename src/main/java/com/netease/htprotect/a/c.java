/*
 * Loads a native library by name, first from the system search path and, if that fails, from a
 * copy unpacked out of the installed APK into an app-private directory. extractLibrary opens the
 * APK as a zip and picks the entry under lib/<abi>/ for the first listed ABI that has one. It
 * streams that entry to a temporary file and renames it into place, and a then loads the file by
 * absolute path. The extracted file stays on disk, so later failed system loads reuse it without
 * extracting again.
 */
package com.netease.htprotect.a;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class c {
    private static final String LIB_DIR = "lib";
    private static final int MAX_ATTEMPTS = 5;
    private static final int BUFFER_SIZE = 4096;

    private c() {
    }

    /**
     * getDir creates the directory when absent, and Android prefixes its name with app_, so
     * libraries land in app_lib under the app's data directory.
     */
    private static File getLibDir(Context context) {
        return context.getDir(LIB_DIR, Context.MODE_PRIVATE);
    }

    /**
     * A null context or empty name returns without loading anything. Only an UnsatisfiedLinkError
     * from the system path leads to the extracted copy, which is loaded as is whenever it already
     * exists.
     */
    public static void a(Context context, String name) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(name)) {
            return;
        }

        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {

            // For name "foo", System.mapLibraryName gives "libfoo.so", so this is
            // app_lib/libfoo.so.
            File libFile = getLibFile(context, name);
            if (!libFile.exists()) {
                // If extraction ends without producing the file, the System.load that follows
                // throws its own UnsatisfiedLinkError to the caller.
                extractLibrary(context, name);
            }

            // Load library from file
            System.load(libFile.getAbsolutePath());
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException exception) {
            }
        }
    }

    private static void copy(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        while (true) {
            int len = in.read(buffer);
            if (len == -1) {
                break;
            }
            out.write(buffer, 0, len);
        }
    }

    private static File getLibFile(Context context, String name) {
        String libNameMapped = System.mapLibraryName(name);
        return new File(getLibDir(context), libNameMapped);
    }

    private static void extractLibrary(Context context, String name) {
        ZipFile zipfile = null;
        try {
            // Retry open of APK a few times
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            File apkFile = new File(applicationInfo.sourceDir);
            // Open APK as zip file to extract lib
            int retry = 0;
            // retry++ < MAX_ATTEMPTS tests the old value, so the open runs at most five times
            // (retry 0 to 4), and a successful open breaks out with zipfile set.
            while (retry++ < MAX_ATTEMPTS) {
                try {
                    zipfile = new ZipFile(apkFile, ZipFile.OPEN_READ);
                    break;
                } catch (IOException ignored) {
                }
            }

            if (zipfile == null) {
                return;
            }

            retry = 0;
            // Each pass redoes the lookup and the copy. A failed temp-file creation or copy
            // continues to the next pass, so five failures leave no file behind.
            while (retry++ < MAX_ATTEMPTS) {
                ZipEntry libfile = null;
                String libPath = null;

                // Use the supported ABI list where available
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS.length > 0) {
                    // SUPPORTED_ABIS is in preference order, so the first ABI with an entry wins,
                    // e.g. lib/arm64-v8a/libfoo.so is taken before lib/armeabi-v7a/libfoo.so.
                    for (String abi : Build.SUPPORTED_ABIS) {
                        libPath = "lib/" + abi + "/" + System.mapLibraryName(name);
                        libfile = zipfile.getEntry(libPath);
                        if (libfile != null) {
                            break;
                        }
                    }
                } else {
                    libPath = "lib/" + Build.CPU_ABI + "/" + System.mapLibraryName(name);
                    libfile = zipfile.getEntry(libPath);
                }

                // A missing entry is not retried. The exception carries the last path tried and escapes the
                // loader, which only catches UnsatisfiedLinkError.
                if (libfile == null) {
                    if (libPath != null) {
                        throw new LibraryNotFoundException(libPath);
                    } else {
                        throw new LibraryNotFoundException(name);
                    }
                }

                // Extract lib
                File libFileDst = getLibFile(context, name);
                // The copy is written beside it and renamed only once complete, so a copy that
                // fails or is killed midway leaves no library that later launches would load.
                File libFileTmp = new File(libFileDst.getPath() + ".tmp");
                // Removes a leftover temp file from an earlier pass or launch so that
                // createNewFile can succeed.
                libFileTmp.delete();
                try {
                    if (!libFileTmp.createNewFile()) {
                        continue;
                    }
                } catch (IOException e) {
                    continue;
                }

                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    inputStream = zipfile.getInputStream(libfile);
                    outputStream = new FileOutputStream(libFileTmp);
                    copy(inputStream, outputStream);
                } catch (FileNotFoundException ignored) {
                    // continue still runs the finally block, so both streams close before the next
                    // pass rewrites the temp file.
                    continue;
                } catch (IOException e) {
                    continue;
                } finally {
                    // Make sure we close the streams if we had a problem
                    closeQuietly(inputStream);
                    closeQuietly(outputStream);
                }

                // Renaming within the same directory makes the finished file appear under its
                // final name in one step.
                libFileTmp.renameTo(libFileDst);
                // Make the extracted library readable and executable
                libFileDst.setReadable(true, false);
                libFileDst.setExecutable(true, false);
                libFileDst.setWritable(true);
                break;
            }
        } finally {
            // Runs on every exit, including the early return and an escaping
            // LibraryNotFoundException, so the APK zip handle is always released.
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static class LibraryNotFoundException extends RuntimeException {
        public LibraryNotFoundException(String detailMessage) {
            super(detailMessage);
        }
    }
}
