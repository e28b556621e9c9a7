/*
 * Accepts only file names starting with DictionaryIndex.FILE_PREFIX, whatever the directory.
 */
package com.eltefen;

import java.io.File;
import java.io.FilenameFilter;

public class DicFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String filename) {
		if(filename.startsWith(DictionaryIndex.FILE_PREFIX))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

}
