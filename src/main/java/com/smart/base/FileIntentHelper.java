package com.smart.base;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Builds the intent that opens a local file in an app that shows its kind (chosen by its
 * extension).
 */
public class FileIntentHelper {

	/** The intent that views the file at the path, or null when there is no such file. */
	public static Intent createOpenIntent(String path) {
		if (path == null || path.equals("")) {
			return null;
		}
		File file = new File(path.startsWith("file://") ? path.substring(7) : path);
		if (!file.exists()) {
			return null;
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String type = extension == null ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type != null ? type : "*/*");
		return intent;
	}
}
