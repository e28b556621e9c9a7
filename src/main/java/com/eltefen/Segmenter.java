/*
 * Contract for splitting input text into match results using a dictionary index.
 */
package com.eltefen;

import com.segment.util.WordSearch;

import java.util.ArrayList;

public interface Segmenter {

    ArrayList<WordSearch.MatchResult> segment(String __input, DictionaryIndex dictionary);


}
