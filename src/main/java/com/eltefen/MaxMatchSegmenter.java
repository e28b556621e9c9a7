/*
 * Splits a string into dictionary words by greedy longest match from the left and from the right,
 * then keeps the split with fewer pieces. segment stores the dictionary in a field and wraps the
 * input as one type 3 chunk before the matchers run, because they read that field. Both matchers
 * take candidate lengths from the dictionary's keys, treated as sorted ascending, and look up each
 * substring; a status of -1 means a hit. When the two splits differ, both are printed.
 */
package com.eltefen;

import com.segment.util.WordSearch;

import java.util.ArrayList;
import java.util.List;

public class MaxMatchSegmenter implements Segmenter {

    private List chunks = null;
    private DictionaryIndex dictionary = null;

    /**
     * Instance fields are overwritten on each call, so concurrent calls on one instance share
     * them.
     */
    @Override
    public ArrayList<WordSearch.MatchResult> segment(String __input, DictionaryIndex __dic) {
        dictionary = __dic;
        setInput(__input);
        return collectResults();
    }

    //===== private methods =====

    private ArrayList<WordSearch.MatchResult> collectResults() {
        ArrayList<WordSearch.MatchResult> nextGroup = new ArrayList<WordSearch.MatchResult>();

        if (chunks == null) return null;

        for (int i = 0; i < chunks.size(); i++) {
            Chunk chunk = (Chunk) chunks.get(i);
            ArrayList<WordSearch.MatchResult> results = segmentChunk(chunk);
            nextGroup.addAll(results);
        }
        return nextGroup;
    }

    /**
     * * force forward and reverse max matching
     */
    private ArrayList<WordSearch.MatchResult> segmentChunk(Chunk __chunk) {
        ArrayList<WordSearch.MatchResult> r = null;

        // A null result from either matcher, which happens when the dictionary has no keys, makes
        // pickShorter return an empty list.
        int type = __chunk.getType();
        // type 3: forced forward and reverse matching
        if (type == 3)
            r = pickShorter(forwardMaxMatch(__chunk.getText()), reverseMaxMatch(__chunk.getText()));
        return r;
    }

    /**
     * * compare both group and print mismatch segments
     * * do not print segment if both same
     * * return a copy of the picked group
     */
    private ArrayList<WordSearch.MatchResult> pickShorter(ArrayList<WordSearch.MatchResult> firstGroup, ArrayList<WordSearch.MatchResult> secondGroup) {
        // Returns a new list holding the chosen group's elements; if either group is null, it
        // returns an empty list.
        ArrayList<WordSearch.MatchResult> r = new ArrayList<WordSearch.MatchResult>();
        if ((firstGroup != null) && (secondGroup != null)) {
            boolean sameList = firstGroup.size() == secondGroup.size();
            if (sameList)
                for (int i = 0; i < firstGroup.size(); i++) {
                    if (!firstGroup.get(i).matchText.equals(secondGroup.get(i).matchText)) {
                        sameList = false;
                        break;
                    }
                }
            if (!sameList) {
                //print different groups

                String g1 = "";
                for (int i = 0; i < firstGroup.size(); i++) {
                    g1 += firstGroup.get(i).matchText + " ";
                }
                System.out.println("正向分词：" + g1);

                String g2 = "";
                for (int i = 0; i < secondGroup.size(); i++) {
                    g2 += secondGroup.get(i).matchText + " ";
                }
                System.out.println("反向分词：" + g2);
            }
            //pick smaller group
            //如果数量一样，则选择长度大的那个
            ArrayList<WordSearch.MatchResult> picked;
            // Fewer segments wins: a forward split into 3 pieces against a reverse split into 2
            // picks the reverse one.
            if (firstGroup.size() < secondGroup.size())
                picked = firstGroup;
            else if (firstGroup.size() > secondGroup.size())
                picked = secondGroup;
            else {//如果数量一样，则选择长度大的那个
                int maxFirstLength = 0;
                int maxSecondLength = 0;
                for (int i = 0; i < firstGroup.size(); i++) {
                    if (maxFirstLength < firstGroup.get(i).matchText.length())
                        maxFirstLength = firstGroup.get(i).matchText.length();
                    if (maxSecondLength < secondGroup.get(i).matchText.length())
                        maxSecondLength = secondGroup.get(i).matchText.length();
                }
                // On a tie in count, the group whose longest segment is strictly longer wins; if
                // those lengths are also equal, the second group, the reverse split, is picked.
                if (maxFirstLength > maxSecondLength)
                    picked = firstGroup;
                else
                    picked = secondGroup;
            }
            for (int i = 0; i < picked.size(); i++) {
                r.add(picked.get(i));
            }

        }
        return r;
    }

    /**
     * * get reverse max match result
     */
    private ArrayList<WordSearch.MatchResult> reverseMaxMatch(String __input) {
        // Works like forwardMaxMatch but consumes from the end: p0 counts the characters already
        // taken from the right, so each candidate ends at l - p0.
        ArrayList<WordSearch.MatchResult> units = new ArrayList<WordSearch.MatchResult>();
        ArrayList<WordSearch.MatchResult> nextGroup = new ArrayList<WordSearch.MatchResult>();
        int[] wordLengths = dictionary.collectKeys();
        int p0 = 0;
        int l = __input.length();

        if (wordLengths.length == 0)
            return null;
        int minWordLength = wordLengths[0];

        while (p0 < l) {
            WordSearch.MatchResult unit = null;
            // Starts from the largest key length, capped at the characters remaining, and shrinks
            // by one until a length present in the keys gives a hit.
            int wordLength = wordLengths[wordLengths.length - 1];
            if (wordLength > (l - p0))
                wordLength = l - p0;
            // The loop stops at length 1 without a lookup, so a position with no hit of length 2
            // or more is taken as a single character.
            while (wordLength > 1) {
                // find in wordLengths
                if (WordSearch.containsSorted(wordLengths, wordLength)) {

                    String word = __input.substring(l - p0 - wordLength, l - p0);
                    unit = dictionary.lookup(word);
                    // status -1 means the word was found
                    if (unit != null)
                        if (unit.status == -1) break;
                }
                wordLength--;
            }
            // save the result
            String word = __input.substring(l - p0 - wordLength, l - p0);
            // unit is the last lookup's result if one was returned, otherwise a fresh MatchResult;
            // either way matchText becomes the substring taken.
            if (unit == null) unit = new WordSearch.MatchResult();
            unit.matchText = word;
            units.add(unit);
            p0 += wordLength;
        }
        // Segments were gathered right to left, so they are reversed back into reading order.
        for (int i = units.size() - 1; i >= 0; i--) {
            nextGroup.add(units.get(i));
        }
        return nextGroup;
    }

    /**
     * * get forward max match result
     */
    private ArrayList<WordSearch.MatchResult> forwardMaxMatch(String __input) {
        ArrayList<WordSearch.MatchResult> nextGroup = new ArrayList<WordSearch.MatchResult>();
        int[] wordLengths = dictionary.collectKeys();
        int p0 = 0;
        int l = __input.length();

        if (wordLengths.length == 0)
            return null;
        int minWordLength = wordLengths[0];
        while (p0 < l) {
            WordSearch.MatchResult unit = null;
            // With keys {2, 3} and a dictionary holding "abc", input "abcd" tries length 3 at p0
            // 0, hits "abc", and moves p0 to 3; with one character left the inner loop is skipped
            // and "d" is taken alone.
            int wordLength = wordLengths[wordLengths.length - 1];
            if (wordLength > (l - p0)) wordLength = l - p0;
            while (wordLength > 1) {
                // find in wordLengths
                if (WordSearch.containsSorted(wordLengths, wordLength)) {
                    String word = __input.substring(p0, p0 + wordLength);
                    unit = dictionary.lookup(word);
                    // status -1 means the word was found
                    if (unit != null)
                        if (unit.status == -1) break;
                }
                wordLength--;
            }
            // save the result
            String word = __input.substring(p0, p0 + wordLength);
            if (unit == null) unit = new WordSearch.MatchResult();
            unit.matchText = word;
            nextGroup.add(unit);
            p0 += wordLength;
        }
        return nextGroup;
    }

    //===== setters & getters =====

    private void setInput(String __text) {
        // Replaces any previous chunks with a single chunk covering the whole text, typed 3 so
        // that segmentChunk runs both matchers.
        chunks = new ArrayList();
        chunks.add(new Chunk(__text, 3));
    }

}
