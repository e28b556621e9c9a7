/*
 * Keeps an in-memory list of DictWord entries loaded one per line from a text file, and finds or
 * inserts entries through WordSearch's linear scan. Call load before insert, so that the list and
 * wordLength are filled; insert only accepts words whose length equals wordLength.
 */
package com.eltefen;

import com.segment.util.FileUtil;
import com.segment.util.WordSearch;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Dictionary {

    private int wordLength = 0;

    private List words = null;
    private String path = "";

    public Dictionary(String __path) {
        path = __path;
        words = new ArrayList();
    }

    /**
     * * load text dictionary file to memory
     */
    public void load() {
        if (words == null) words = new ArrayList();
        String line = "";
        DictWord myword = null;

        // openReader returns null for a missing file, and then nothing is loaded and wordLength
        // stays as it was.
        BufferedReader reader = FileUtil.openReader(path);
        if (reader != null) {
            try {

                // Every line, duplicates included, is appended in file order; wordLength is
                // overwritten on each line, so it ends as the length of the last line read.
                while ((line = reader.readLine()) != null) {
                    myword = new DictWord(line);

                    words.add(myword);
                    wordLength = myword.getLength();
                }
                reader.close();
            } catch (IOException e) {
                System.out.println("dictionary load error, " + path);
            }
        }

    }

    public boolean insert(DictWord myword) {
        boolean r = false;
        if (myword.getLength() == wordLength) {
            int status = WordSearch.search(words, myword).status;
            // status -1 means the word is already present, otherwise it is the insert position
            if (status != -1) {
                // A miss makes search report the list size as the position, so new words are
                // always appended at the end.
                words.add(status, myword);
                r = true;
            }
        }
        return r;
    }

    public void clear() {
    }

    public WordSearch.MatchResult find(DictWord __word) {
        return WordSearch.search(words, __word);
    }

    public WordSearch.MatchResult findByText(String text) {
        return find(new DictWord(text));
    }

    // getters & setters

    public int getWordLength() {
        return wordLength;
    }

    public void setWordLength(int wordLength) {
        this.wordLength = wordLength;
    }

}
