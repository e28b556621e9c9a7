/*
 * Unpacks a ZIP file into destDir entry by entry, reading the archive sequentially through
 * ZipInputStream. Entries whose canonical path falls outside destDir are skipped. Directory
 * entries become folders. File entries are streamed into a temporary file inside destDir, then
 * renamed into place, with parent folders created on the way. extract returns the first accepted
 * entry's folder when that entry is a directory, otherwise destDir, and turns any IOException into
 * a RuntimeException.
 */
package com.tornero.image;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts ZIP archive entries to a destination directory.
 * Creates subdirectories as needed and streams entry contents to disk.
 * Returns the directory of the first entry if that entry is a directory.
 * ZIP归档解压器，支持目录和多级路径
 */
public class ZipExtractor {
    private String zipPath;
    private String destDir;
    private byte[] buffer;
    
    /** Buffer size for stream copy operations */
    private static final int BUFFER_SIZE = 8192;

    /**
     * A trailing slash is added because entry names are appended to destDir by plain
     * concatenation; ensureDir("") then creates destDir itself.
     */
    public ZipExtractor(String zipFile, String destDir) {
        this.zipPath = zipFile;
        this.destDir = destDir;
        if (!this.destDir.endsWith("/")) {
            this.destDir += "/";
        }
        buffer = new byte[BUFFER_SIZE];
        ensureDir("");
    }

    /**
     * @return returns a File object for the folder contained within the zip, or
     *         the dir that the zip was unzipped to
     */
	public File extract() {
        FileInputStream is = null;
        ZipInputStream zin = null;
        File tempFile = null;
        File contentFile = new File(destDir);
        OutputStream fileOutputStream = null;
        File result = null;
        // Only the first accepted entry can set result; any later entry, file or directory, clears
        // this flag.
        boolean readFirstDir = true;

        try {
            is = new FileInputStream(zipPath);
            zin = new ZipInputStream(is);

            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.d("Decompress", "Unzipping " + ze.getName());

                // 跳过指向解压目录之外的条目
                if (!isInsideDestDir(ze.getName())) {
                    continue;
                }

                if (ze.isDirectory()) {
                    ensureDir(ze.getName());

                    if ((result == null) && readFirstDir) {
                        result = new File(destDir + ze.getName());
                    }
                    readFirstDir = false;
                } else {
                    // Content goes to a temp file first, so a half-written entry never sits under
                    // its final name.
                    tempFile = File.createTempFile("decomp", ".tmp", contentFile);
                    fileOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile));

                    Downloader.copyStreamReporting("", zin, fileOutputStream, buffer, BUFFER_SIZE);

                    zin.closeEntry();
                    fileOutputStream.close();
                    fileOutputStream = null;

                    File targetFile = new File(destDir + ze.getName());
                    // Parents are created here because an archive may list a file without a
                    // separate entry for its folder.
                    targetFile.getParentFile().mkdirs();
                    tempFile.renameTo(targetFile);
                    // Cleared after the rename so the finally block does not delete the extracted
                    // file.
                    tempFile = null;
                    readFirstDir = false;
                }
            }
            zin.close();
            zin = null;

            if (null == result) {
                result = contentFile;
            }
        } catch (IOException e) {
            // Any read or write failure ends the whole extraction, and entries already written
            // stay on disk.
            throw new RuntimeException(e);
        } finally {
            // tempFile is still set only after a failure in the middle of a file entry, and that
            // partial copy is removed.
            if (null != tempFile) {
                try {
                    tempFile.delete();
                } catch (Exception ex) {
                }
            }
            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (Exception ex) {
                }
            }
            if (null != zin) {
                try {
                    zin.closeEntry();
                } catch (Exception ex) {
                }
            }
            if (null != is) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }

    private void ensureDir(String subDir) {
        File newFile = new File(destDir + subDir);
        if (!newFile.isDirectory()) {
            newFile.mkdirs();
        }

    }

    private boolean isInsideDestDir(String entryName) throws IOException {
        // Canonical paths resolve .. and symbolic links. Example: with destDir /data/out/, entry
        // ../x resolves to /data/x, which lacks the /data/out/ prefix and is rejected. An entry
        // resolving to /data/out itself passes the second test.
        String destPath = new File(destDir).getCanonicalPath() + File.separator;
        String entryPath = new File(destDir + entryName).getCanonicalPath();
        return entryPath.startsWith(destPath) || (entryPath + File.separator).equals(destPath);
    }
}
