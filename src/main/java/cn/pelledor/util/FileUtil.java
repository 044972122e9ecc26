/*
 * Static helpers for whole-file UTF-8 text reads and writes and for recursive deletion. Every
 * method reports failure through its return value and prints the stack trace instead of throwing.
 * Streams are always closed in finally blocks.
 */
package cn.pelledor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * UTF-8 text files for the small caches (ads, bank list) and folder removal.
 */
public class FileUtil {

    /**
     * Returns null when the file is missing or unreadable.
     */
    public static String readFile(String path) {
        File file = new File(path);
        // Directories and missing paths both fail this check.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the whole file in 4 KB chunks into memory.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Decoding once at the end keeps multi-byte characters that span two chunks intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Replaces the file's content, creating parent folders; returns false on failure.
     */
    public static boolean saveFile(String path, String content) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            // A failed mkdirs is not checked; it shows up as an IOException when the file is
            // opened.
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            // Opening without append truncates, so the old content is replaced.
            out = new FileOutputStream(file);
            // A null content writes an empty file.
            out.write((content == null ? "" : content).getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Deletes the folder and everything in it.
     */
    public static boolean deleteFolder(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        // listFiles returns null for a plain file or an unreadable folder, so a file path is
        // simply deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are deleted depth-first and their results ignored; a child that
                // survives leaves the folder non-empty, so the final delete returns false.
                delete(child);
            }
        }
        return file.delete();
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                // A failing close is ignored; the caller has already got its result.
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
