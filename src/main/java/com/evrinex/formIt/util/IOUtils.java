package com.evrinex.formIt.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stream and storage helpers. Relative paths resolve under STORAGE_ROOT, which is fixed once when
 * the class loads.
 */
public final class IOUtils {
    private static final String APP_ROOT = "/formit/";
    private static final int DEFAULT_BUFFER_SIZE = 2048;
    private static final String STORAGE_ROOT;

    // Check if external storage is available and fallback to internal.
    static {
        // Probes external storage by creating a file in the app folder, made first if missing, and
        // falls back to the bare "/formit/" path if the file is not writable. The probe file is
        // left in place.
        String rootFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + APP_ROOT;
        new File(rootFolder).mkdirs();
        // Try create file on external storage
        File testFile = new File(rootFolder + "text.txt");
        try {
            testFile.createNewFile();
        } catch (IOException e) {
            Logger.debug("Cannot create new file on external storage (not available?)." + e);
        }

        if (!testFile.canWrite()) {
            rootFolder = APP_ROOT; // use internal storage
        }
        // Always ends in "/", so callers append relative paths without a separator.
        STORAGE_ROOT = rootFolder;
    }

    /**
     * Use this method to copy content of one stream into other.
     *
     * @param src source to be copied
     * @param out destination to be copied
     * @throws IOException
     */
    public static void copy(InputStream src, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        // Stops on a read of 0 as well as -1. Neither stream is closed here.
        while ((len = src.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }

    /**
     * Use this method to encode String Also it provides utf-8 encoding for
     * safety
     *
     * @param input String to encode
     * @return encoded result
     */
    public static String defaultEncode(String input) {
        String result;
        try {
            // Uses form encoding, so spaces become "+" rather than "%20".
            result = URLEncoder.encode(input, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error("failed to encode string:" + input + " Message:" + e.getMessage());
            // This overload uses the platform default charset and is reached only if UTF-8 is
            // reported unsupported.
            result = URLEncoder.encode(input);
        }

        return result;
    }

    /**
     * use this method to do md5 hash for given input string
     *
     * @param s string that you need to hash
     * @return hashed string
     */
    public static String md5Hash(String s) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash of non-ASCII text depends
            // on it.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            // Stays "" if MD5 is unavailable.
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.error("Error in MD5 Hashing Message:" + e.getMessage());
        }

        return md5;
    }

    /**
     * use this method to delete file and folders (recursive delete)
     *
     * @param path Name of the file or folder
     */
    public static void deleteExtenralStorageFile(String path) {
        // path is relative to getStorageDirectory(), not absolute.
        String storagePath = getStorageDirectory() + path;
        File f = new File(storagePath);
        try {
            delete(f);
        } catch (IOException e) {
            Logger.error("cannot delete folder Message:" + e.getMessage());
        }
    }

    /**
     * Recursively deletes the file or folder
     *
     * @param f
     * @throws IOException
     */
    private static void delete(File f) throws IOException {
        if (f.isDirectory()) {
            if (f.list().length == 0) {
                f.delete();
            } else {
                String files[] = f.list();
                for (String temp : files) {
                    File fileDelete = new File(f, temp);
                    delete(fileDelete);
                }

                // Lists again after deleting the children, so the folder is removed only if every
                // child went. Failed deletes are silent.
                if (f.list().length == 0) {
                    f.delete();
                }
            }
        } else {
            f.delete();
        }
    }

    /**
     * use this method to get application storage base path
     *
     * @return base path
     */
    public static String getStorageDirectory() {
        return STORAGE_ROOT;
    }

    /**
     * use this method to get the pictures storage path
     *
     * @return pictures storage path
     */
    public static String getPictureStorageDirectory() {
        return getStorageDirectory() + "pictures/";
    }

    /**
     * use this method to get the pictures upload path in the external cache
     *
     * @return pictures upload path
     */
    public static String getPictureUploadStorageDirectory(Context context) {
        // Returns a path only; the upload folder is not created here.
        return context.getExternalCacheDir().getAbsolutePath() + "/upload";
    }

    /**
     * use this method when you need to write to storage - note: you need
     * to close this stream by yourself and check the exceptions
     *
     * @param path Name of the file to save
     * @param append Determines appending or overwriting
     * @return writing stream
     * @throws IOException
     */
    public static OutputStream writeStorageFile(String path, boolean append) throws IOException {
        String storagePath = getStorageDirectory() + path;
        File f = new File(storagePath);
        // Creates missing parent folders so the stream can open. The caller must close the
        // returned stream.
        f.getParentFile().mkdirs();
        return new FileOutputStream(f, append);
    }

    /**
     * use this method when you need to read from storage you need to
     * close this stream by yourself
     *
     * @param path Name of the file
     * @return input stream to read
     * @throws IOException
     */
    public static InputStream readExternalStorageFile(String path) throws IOException {
        String storagePath = getStorageDirectory() + path;
        File f = new File(storagePath);
        return new FileInputStream(f);
    }

    /**
     * use this method to close input stream safely
     *
     * @param stream stream to close
     */
    public static void closeQuality(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
            Logger.warning("cannot close the input stream safely Message:" + e.getMessage());
        }
    }

    /**
     * use this method to close output stream safely
     *
     * @param stream stream to close
     */
    public static void closeQuality(OutputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
            Logger.warning("cannot close the output stream safely Message:" + e.getMessage());
        }
    }

    /**
     * use this method to log http response, use this only for debug in case you
     * need to see the server error response it will load whatever in the stream
     * (the stream should be closed by caller)
     * 
     * @param stream
     * @throws IOException
     */
    public static void debugHttpResponse(InputStream stream) throws IOException {
        byte[] buf = new byte[4096];
        int val = stream.read(buf);

        // Logs only what the first read returned, at most 4096 bytes, and nothing of an empty
        // stream.
        Logger.warning("[HttpDebug]" + new String(buf, 0, Math.max(val, 0)));
    }

    /**
     * use this method to copy input stream into output stream.
     * 
     * @param unpack source stream
     * @param fos target stream
     * @return size of the stream
     * @throws IOException
     */
    public static int copyStream(InputStream unpack, OutputStream fos) throws IOException {
        byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
        int size = 0;
        // Unlike copy, this closes both streams, also when a read or write throws.
        try (InputStream in = unpack; OutputStream out = fos) {
            while (true) {
                int val = in.read(buf);
                if (-1 == val) {
                    break;
                }
                out.write(buf, 0, val);
                size += val;
            }
        }
        return size;
    }

    /**
     * Recursively deletes a file or directory if it exists.
     *
     * @param aFile is the file/directory to remove.
     */
    public static void recursiveRemove(File aFile) {
        // A missing file is a no-op. Children go before their folder because delete() fails on a
        // non-empty directory, and results are ignored.
        if (aFile.exists()) {
            if (aFile.isDirectory()) {
                File[] kids = aFile.listFiles();
                for (File file : kids) {
                    recursiveRemove(file);
                }
            }
            aFile.delete();
        }
    }
}
