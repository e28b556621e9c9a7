/*
 * Holds words in a list of Dictionary objects, one for each word length, so findEntry finds where
 * a word belongs by a linear search on length. The import methods and addWord create a Dictionary
 * the first time a length appears, name it from the base path, the prefix and its position in the
 * list, and insert the word into it. lookup sends a query to the Dictionary for its length and
 * returns null when none exists.
 */
package com.eltefen;

import com.segment.util.FileUtil;
import com.segment.util.IntSorter;
import com.segment.util.WordSearch.MatchResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

// a set of dictionaries to form a complete dictionary
public class DictionaryIndex {
	public static final String FILE_PREFIX = "DicData";
	/**
	 * The base path is empty, so dictionaries are named /DicData0, /DicData1 and so on, in the
	 * order their lengths first appear.
	 */
	private String getBasePath(){return "";}
	private List entries = null;

	public DictionaryIndex() {
		initEntries();
	}

	public void initEntries() {
		if (entries == null)
			entries = new ArrayList();
	}

	/* return the number of words imported */
	public int importFromFile(String filePath) {
		// Returns 0 at once when the file cannot be opened; lines shorter than two characters are
		// skipped, and only inserts reported as successful are counted.
		int wordCount = 0;
		BufferedReader reader = FileUtil.openReader(filePath);
		if (reader == null) {
			return wordCount;
		}
		String line = null;
		try {

			while ((line = reader.readLine()) != null) {
				if (line.length() >= 2) // length of a Chinese phrase is at
										// least 2
				{
					DictWord entry = new DictWord(line);
					Dictionary e = findEntry(entry);
					if (e == null) {
						e = new Dictionary(getBasePath()  + "/" + FILE_PREFIX
								+ entries.size());
						e.setWordLength(entry.getLength());
						entries.add(e);
					}
					if (e.insert(entry)) {
						wordCount++;
					}

					System.out.println("importing " + entry.getText());
				}
			}
			// clear caches
			for (int i = 0; i < entries.size(); i++) {
				Dictionary e = (Dictionary) entries.get(i);
				e.clear();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return wordCount;
	}
	
	/**
	 * Null, empty and one-character words are ignored. Example: a four-character word is inserted,
	 * then its first two characters with the same tag and payload; that second call stops because
	 * its length is 2.
	 */
	public void addWord(String word,Object token,int typeId) {
		if (word==null||word.equals("") || word.length() < 2) {
			return;
		}
			DictWord entry = new DictWord(word);
			entry.setTag(typeId);
			entry.setPayload(token);
			Dictionary e = findEntry(entry);
			if (e == null) {
				e = new Dictionary(getBasePath() + "/" + FILE_PREFIX
						+ entries.size());
				e.setWordLength(entry.getLength());
				entries.add(e);
			}
			e.insert(entry);
			if(word.length()>2)
			{
				addWord(word.substring(0,2), token,typeId);// also add the two-character prefix
			}
			
	}
	
	/**
	 * Reads the stream as UTF-8 and tags every entry with typeId, otherwise working like
	 * importFromFile; an IOException ends the import and returns the count so far.
	 */
	public int importFromStream(InputStream in, int typeId) {
		int wordCount = 0;
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
		
		String line = null;
		

			while ((line = reader.readLine()) != null) {
				if (line.length() >= 2) // length of a Chinese phrase is at
										// least 2
				{
					DictWord entry = new DictWord(line);
					entry.setTag(typeId);
					Dictionary e = findEntry(entry);
					if (e == null) {
						e = new Dictionary(getBasePath() + "/" + FILE_PREFIX
								+ entries.size());
						e.setWordLength(entry.getLength());
						entries.add(e);
					}
					if (e.insert(entry)) {
						wordCount++;
					}

					System.out.println("importing " + entry.getText());
				}
			}
			// clear caches
			for (int i = 0; i < entries.size(); i++) {
				Dictionary e = (Dictionary) entries.get(i);
				e.clear();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return wordCount;
	}

	private Dictionary findEntry(DictWord query) {
		for (int i = 0; i < entries.size(); i++) {
			Dictionary entry = (Dictionary) entries.get(i);
			if (entry.getWordLength() == query.getLength()) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Returns the word lengths held, each once because findEntry reuses a Dictionary per length,
	 * sorted ascending by IntSorter.
	 */
	public int[] collectKeys() {
		int[] wordLengths = new int[entries.size()];
		for (int i = 0; i < wordLengths.length; i++) {
			Dictionary entry = (Dictionary) entries.get(i);
			wordLengths[i] = entry.getWordLength();
		}
		return IntSorter.sortAscending(wordLengths);
	}

	public MatchResult lookup(String text) {
		DictWord query = new DictWord(text);
		Dictionary entry = findEntry(query);
		return entry==null?null:entry.find(query);
	}

}
