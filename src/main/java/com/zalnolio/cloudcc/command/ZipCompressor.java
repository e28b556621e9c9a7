package com.zalnolio.cloudcc.command;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the input file as the single entry of a zip archive.
 */
public class ZipCompressor implements FileCompressor {

	@Override
	public boolean compress(String inputPath, String outputPath) {
		File input = new File(inputPath);
		if (!input.isFile()) {
			return false;
		}
		try (FileInputStream in = new FileInputStream(input);
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputPath))) {
			out.putNextEntry(new ZipEntry(input.getName()));
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.closeEntry();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
