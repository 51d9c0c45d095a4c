/*
 * File and storage helpers built on java.io.File and Android's Environment. Methods that return a
 * directory pass it through normalizePath, so results are absolute and end with a separator, and
 * the external-directory helpers append fixed subpaths to that. The existence checks return false
 * for null paths instead of throwing. makeDir relies on isExistDir, and getExternalAvailableBytes
 * relies on checkExternalStorageState.
 */
package jp.raltedex.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileTool {

    /**
     * @return absolute path ending with a separator, or null if not a directory
     */
    public static String normalizePath(String path) {
        // Null for a null path, a missing path or a regular file. An existing directory "/sdcard"
        // becomes "/sdcard/", and a relative path is resolved against the working directory.
        String ret = null;
        if(path != null) {
            final File tmp = new File(path);
            if(tmp.isDirectory()) {
                ret = tmp.getAbsolutePath();
                if(! ret.endsWith(File.separator)) {
                    ret += File.separator;
                }
            }
        }
        return ret;
    }

    /**
     * True only when the path is an existing directory that passes each requested check, canRead
     * for read and canWrite for write; with both flags false, existence alone decides.
     */
    public static boolean isExistDir(String path, boolean read, boolean write) {
        boolean result = false;
        if(path != null) {
            final File file = new File(path);
            if(file.exists() && file.isDirectory()) {
                boolean stat = true;
                if(read) {
                    stat = file.canRead();
                }
                // Write is checked only if read passed or was not requested, so a single failed
                // check is enough for false.
                if(stat && write) {
                    stat = file.canWrite();
                }
                result = stat;
            }
        }
        return result;
    }

    /**
     * Same checks as isExistDir, but the path must be a regular file, so a directory returns
     * false.
     */
    public static boolean isExistFile(String filename, boolean read, boolean write) {
        boolean result = false;
        if(filename != null) {
            final File file = new File(filename);
            if(file.exists() && file.isFile()) {
                boolean stat = true;
                if(read) {
                    stat = file.canRead();
                }
                if(stat && write) {
                    stat = file.canWrite();
                }
                result = stat;
            }
        }
        return result;
    }

    /**
     * True when the directory already exists or mkdirs creates it along with any missing parents.
     * False for null or when creation fails, including when a regular file already has that name.
     */
    public static boolean makeDir(String path) {
        boolean result = false;
        if(path != null) {
            if(isExistDir(path, false, false)) {
                result = true;
            }else{
                final File file = new File(path);
                result = file.mkdirs();
            }
        }
        return result;
    }

    /**
     * Overwrites destname. The loop repeats because transferFrom may copy fewer bytes than asked;
     * a source that shrinks while copying makes it return 0, which ends the copy. Failures throw
     * rather than return false.
     */
    public static boolean copy(final String srcname, final String destname)
        throws IOException
    {
        // The source is opened first and closed last; if opening the destination throws, the outer
        // finally still closes the source.
        final FileChannel src = new FileInputStream(srcname).getChannel();
        try {
            final FileChannel dest = new FileOutputStream(destname).getChannel();
            try {
                long offset = 0;
                // The size is read once before copying, so bytes added to the source during the
                // copy are not included.
                long copyleng = src.size();
                while(copyleng > 0) {
                    long ret = dest.transferFrom(src, offset, copyleng);
                    if(ret <= 0) {
                        break;
                    }
                    offset += ret;
                    copyleng -= ret;
                }
            } finally {
                StreamTool.silentClose(dest);
            }
        } finally {
            StreamTool.silentClose(src);
        }
        return true;
    }

    /**
     * MEDIA_MOUNTED satisfies either request, while MEDIA_MOUNTED_READ_ONLY counts only when
     * writeable is false.
     */
    public static boolean checkExternalStorageState(boolean writeable) {
        boolean ret = false;
        final String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            ret = true;
        }else if(! writeable) {
            if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * @return available bytes on external storage, or -1 if not writable
     */
    public static long getExternalAvailableBytes() {
        long ret = -1;
        if(checkExternalStorageState(true)) {
            final File sdroot = Environment.getExternalStorageDirectory();
            if(sdroot != null) {
                final StatFs stat = new StatFs(sdroot.getAbsolutePath());
                // The block count is widened to long before multiplying: 2,000,000 blocks of 4096
                // bytes give 8,192,000,000, which does not fit in an int.
                ret = (long)stat.getAvailableBlocks() * stat.getBlockSize();
            }
        }
        return ret;
    }

    /**
     * Null when the storage root is null or not a directory, because normalizePath returns null in
     * that case.
     */
    public static String getExternalDir() {
        String ret = null;
        final File sdroot = Environment.getExternalStorageDirectory();
        if(sdroot != null) {
            ret = normalizePath(sdroot.getAbsolutePath());
        }
        return ret;
    }

    /**
     * Builds the app-specific files path under the storage root from the package name. The
     * directory may not exist yet, and nothing here creates it.
     */
    public static String getExternalDir_AppFiles(Context ctx) {
        String ret = null;
        final File sdroot = Environment.getExternalStorageDirectory();
        if(sdroot != null && sdroot.isDirectory()) {
            ret = normalizePath(sdroot.getAbsolutePath())
                + "Android/data/" + ctx.getPackageName() + "/files/"
            ;
        }
        return ret;
    }

    /**
     * Camera folder path under the storage root; it is only built, not checked for existence.
     */
    public static String getExternalDir_Camera() {
        String ret = null;
        final File sdroot = Environment.getExternalStorageDirectory();
        if(sdroot != null && sdroot.isDirectory()) {
            ret = normalizePath(sdroot.getAbsolutePath())
                + "DCIM/Camera/"
            ;
        }
        return ret;
    }

    /**
     * Internal cache directory as a normalized path, or null when it is not an existing directory.
     */
    public static String getPrivateCacheDir(Context ctx) {
        String ret = null;
        final File path = ctx.getCacheDir();
        if(path != null) {
            ret = normalizePath(path.getAbsolutePath());
        }
        return ret;
    }

}
