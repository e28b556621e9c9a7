/*
 * Manages one raw log file in a cloudccLog directory on external storage, named from the md5Hex
 * result of the creation time. Bytes are appended through write. finishAndZip closes the file,
 * compresses it beside itself as name.zip, queues this object for upload and deletes the raw file.
 * closeAndDelete later removes both the raw and the zip file.
 */
package com.zalnolio.cloudcc.command;

import android.os.Environment;

import com.zalnolio.cloudcc.utils.DeviceInfoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogFile {
	private File logFile;
	private File logDir;
	private FileOutputStream stream;
	private String fileName;
	private FileCompressor zipper;

	public LogFile() {
		DeviceInfoUtils info = new DeviceInfoUtils();
		fileName = info.md5Hex(String.valueOf(System.currentTimeMillis()));

		if (fileName == null) {
			fileName = String.valueOf(System.currentTimeMillis());
		}

		File hdDir = Environment.getExternalStorageDirectory();
		File circleDir = new File(hdDir, "cloudccLog");
		if (circleDir.exists()) {
			// A plain file with the directory's name is deleted and replaced by a directory.
			if (!circleDir.isDirectory()) {
				circleDir.delete();
				circleDir.mkdir();
			}
		} else {
			circleDir.mkdir();
		}
		logDir = circleDir;
		logFile = new File(logDir, fileName);
		if (logFile.exists()) {
			logFile.delete();
		}
		try {
			boolean success = logFile.createNewFile();
			// The stream is opened only if creation succeeded; otherwise write does nothing.
			if (success) {
				stream = new FileOutputStream(logFile);
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		zipper = new ZipCompressor();
	}

	public String getZipPath() {
		return logFile != null ? (logFile.getAbsolutePath() + ".zip") : null;
	}

	public void write(byte[] data, int len) throws IOException {
		if (stream != null) {
			stream.write(data,0,len);
		}
	}

	public void finishAndZip() {
		if (stream != null) {
			try {
				stream.close();
				stream = null;
				if (logFile != null) {
					String path = logFile.getAbsolutePath();
					String out = path + ".zip";
					// When compression fails, the raw file stays on disk and nothing is queued.
					if (zipper.compress(path, out)) {
						LogUploadQueue.getInstance().enqueue(this);
						discard();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void discard() {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (logFile != null) {
			logFile.delete();
		}
	}

	public void deleteZip() {
		if (logDir != null) {
			// Same path as getZipPath, built from the directory and the name.
			File zip = new File(logDir, fileName + ".zip");
			zip.delete();
		}
	}

	public void closeAndDelete() {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		discard();
		deleteZip();
	}
}
