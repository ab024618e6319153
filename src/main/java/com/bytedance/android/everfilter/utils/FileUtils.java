/*
 * Static file helpers: replacing names that are empty or too long for the external storage
 * filesystem, creating directories, estimating free space on external storage, and copying files.
 * A static initializer reads the filesystem's maximum name length once, when the class loads.
 * copyFile opens both streams and hands them to copyStream, which copies through a 32 KB buffer
 * and closes them.
 */
package com.bytedance.android.everfilter.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.system.Os;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    private static final byte[] GIF_87A = { 'G', 'I', 'F', '8', '7', 'a' };
    private static final byte[] GIF_89A = { 'G', 'I', 'F', '8', '9', 'a', };
    private static final byte[] JPG_IMAGE = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF };
    private static final byte[] PNG_IMAGE = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
    private static final byte[] WEBP_IMAGE = { 'R', 'I', 'F', 'F', 'W', 'E', 'B', 'P' };

    /**
     * 255 stays in effect below Lollipop or when the statvfs query throws.
     */
    private static long maxNameLength = 255;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String path = Environment.getExternalStorageDirectory().toString();
            try {
                maxNameLength = Os.statvfs(path).f_namemax;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String safeFileName(String fileName) {
        // Empty, null or overlong names are replaced by CommonUtils.hashFileName's result. With a
        // limit of 255, a 300-character name is hashed and a 255-character name passes unchanged.
        return TextUtils.isEmpty(fileName) || fileName.length() > maxNameLength ? CommonUtils.hashFileName(fileName) : fileName;
    }

    public static boolean mkdirsIfAbsent(final String path) {
        File directory = new File(path);
        return directory.exists() || directory.mkdirs();
    }

    /**
     * Returns an estimated number of bytes available in the {@link Environment#getExternalStorageDirectory} directory.
     *
     * @return number of free bytes or 0 in case of any {@link RuntimeException} thrown
     */
    public static long getAvailableStorage() {
        long freeSize = 0;
        String storageDirectory = Environment.getExternalStorageDirectory().toString();
        Logger.d("FileUtils", "getAvailableStorage. storageDirectory : " + storageDirectory);
        try {
            StatFs stat = new StatFs(storageDirectory);

            // API 18 added the long getters. The older branch casts the block size to long before
            // multiplying, because 2,000,000 blocks × 4096 bytes = 8,192,000,000 would overflow an
            // int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                freeSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            } else {
                freeSize = stat.getAvailableBlocks() * (long) stat.getBlockSize();
            }
            Logger.d("FileUtils", "getAvailableStorage. availableSize : " + freeSize);
        } catch (RuntimeException ex) {
            Logger.e("FileUtils", "getAvailableStorage - exception. return 0");
            freeSize = 0;
        }
        return freeSize;
    }

    /**
     * Copies a file.
     *
     * @param src source file.
     * @param dst destination file.
     */
    public static boolean copyFile(File src, File dst) {
        boolean success = false;
        // If the destination cannot be created, the method returns false before any stream is
        // opened.
        if (!dst.exists()) {
            try {
                dst.createNewFile();
            } catch (Throwable e) {
                e.printStackTrace();
                return success;
            }
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(src);
            FileOutputStream outputStream = new FileOutputStream(dst);
            // copyStream takes ownership here and closes both streams whether or not the copy
            // succeeds.
            success = copyStream(inputStream, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
            // Reaching this point means a stream failed to open before copyStream ran, so only the
            // input stream can be open.
            CommonUtils.closeQuietly(inputStream);
        }
        return success;
    }

    /**
     * Copies the content of an input stream to an output stream.
     *
     * @param inputStream the input stream to copy bytes from.
     * @param outputStream the output stream to copy bytes to.
     * @return if copy success.
     */
    public static boolean copyStream(final InputStream inputStream, final OutputStream outputStream) {
        final byte[] buffer;
        try {
            // A failed buffer allocation is reported as false instead of being thrown.
            buffer = new byte[32768];
        } catch (final OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        }
        try {
            int count;
            // read returns -1 at end of stream; only count bytes are written because the last read
            // may fill the buffer only partly.
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            outputStream.flush();
            return true;
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed on every path after the buffer is allocated, so callers must
            // not use them afterwards.
            CommonUtils.closeQuietly(inputStream);
            CommonUtils.closeQuietly(outputStream);
        }
        return false;
    }
}
