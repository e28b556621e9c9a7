/*
 * Static helpers for text files: a default-charset line reader, whole-file read and write in GBK,
 * and a filtered directory listing. Failures are printed and reported as null, partial text or
 * false instead of being thrown.
 */
package com.segment.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class FileUtil {

    // open a text file for reading, null if it does not exist
    public static BufferedReader openReader(String __path) {
        BufferedReader reader = null;
        try {
            // FileReader decodes with the platform default charset, unlike readText and writeText,
            // which use GBK.
            reader = new BufferedReader(new FileReader(__path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return reader;
    }

    /**
     * Reads the file as GBK in 10240-character chunks. Returns "" if the file is missing, or the text
     * read so far on an I/O error.
     */
    public static String readText(String __path) {
        char[] buffer = new char[1024 * 10];
        String r = "";
        FileInputStream fn = null;
        try {
            fn = new FileInputStream(__path);
            InputStreamReader isr = new InputStreamReader(fn, "GBK");
            int dataLen;

            while ((dataLen = isr.read(buffer)) != -1) {
                String str = new String(buffer, 0, dataLen);
                r += str;
            }
            // The stream is closed here and again in finally; a second close on a FileInputStream
            // has no effect.
            fn.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fn != null) {
                try {
                    fn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return r;
    }

    /**
     * Creates missing parent directories first, then writes the text encoded as GBK and replaces
     * any existing file; returns true only when the write and the first close both succeed.
     */
    public static boolean writeText(String __path, String __text) {
        boolean r = false;

        File file = new File(__path);
        String strDir = file.getParent();
        // getParent is null for a bare file name, and then the file is written relative to the
        // working directory and no directory is made.
        if (strDir != null) {
            File dirFile = new File(strDir);
            if (dirFile.exists() == false)
                dirFile.mkdirs();
        }

        FileOutputStream outstream = null;
        try {
            outstream = new FileOutputStream(__path);
            outstream.write(__text.getBytes("GBK"));
            outstream.close();
            r = true;
        } catch (FileNotFoundException e) {
            System.out.println("file not found, " + __path);
        } catch (UnsupportedEncodingException e) {
            System.out.println("UnsupportedEncodingException, " + __path);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outstream != null) {
                try {
                    outstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return r;
    }

    // return files in the dir accepted by the filter
    public static File[] listFiles2(String dir, FilenameFilter filter) {
        File[] files = null;
        File file = new File(dir);
        // File.listFiles returns null when dir is not a directory or cannot be read, so callers
        // must check for null.
        files = file.listFiles(filter);
        return files;
    }

}
