package com.zalnolio.cloudcc.command;

/**
 * Compresses one file into another; true when the output was written whole.
 */
public interface FileCompressor {

	public boolean compress(String inputPath, String outputPath);

}
