/*
 * Provides a linear lookup of a DictWord in a list whose entries may be wildcard patterns, and a
 * binary search over a sorted int array; MatchResult carries the outcome.
 */
package com.segment.util;

import com.eltefen.DictWord;

import java.util.List;

public class WordSearch {

    /**
     * * status is -1 when found, otherwise the insert position
     */
    static public MatchResult search(List list, DictWord __word) {
        MatchResult r = new MatchResult();
        if (list.size() == 0) {// no data in this list
            r.status = 0;
            return r;
        }
        boolean metaMatch = false;
        DictWord dw;
        int myhash = __word.getHash();
        // Entries are checked in list order and the first match wins, so a pattern entry placed
        // earlier shadows an exact entry placed later.
        for (int i = 0; i <= list.size() - 1; i++) {
            dw = (DictWord) list.get(i);
            // '*' matches any char, '$' matches a letter or digit
            if (dw.getText().contains("*") || dw.getText().contains("$")) {
                // A pattern matches when the word is at least as long and each pattern position
                // fits, so extra trailing characters are allowed: "a*" matches "ab" and "abc" but
                // not "b".
                metaMatch = __word.getText().length() >= dw.getText().length();
                for (int j = 0; metaMatch && j < dw.getText().length(); j++)
                    if (dw.getText().charAt(j) == '*') continue;
                    else if (dw.getText().charAt(j) == '$') {
                        if (!CharUtil.isLetter(__word.getText().charAt(j)) && !CharUtil.isDigit(__word.getText().charAt(j))) {
                            metaMatch = false;
                            break;
                        }
                    } else {
                        if (dw.getText().charAt(j) != __word.getText().charAt(j)) {
                            metaMatch = false;
                            break;
                        }
                    }
            }
            if (metaMatch) {//if is meta data
                r.status = -1;
                r.word = dw;
                break;
            } else if (dw.getHash() == myhash) {
                if (dw.sameText(__word)) {
                    r.word = dw;
                    r.status = -1;
                    break;
                }
            }
        }
        // A miss reports the list size, so the insert position always points past the last
        // element.
        if (r.status != -1) r.status = list.size();
        return r;
    }

    /**
     * Requires __list sorted ascending, and a null or empty list gives false. The demo searches
     * {10, 20, 30, 50, 98} for 95: mid 30, then 50, then 98, after which the range is empty, so it
     * prints false.
     */
    public static boolean containsSorted(int[] __list, int __key) {
        int imin, imax, imid;
        int value;

        boolean found = false;
        if (__list != null) {

            //binary search
            imin = 0;
            imax = __list.length - 1;

            while (imin <= imax) {
                imid = (imin + imax) / 2;
                value = __list[imid];
                if (value < __key)
                    imin = imid + 1;
                else if (value > __key)
                    imax = imid - 1;
                else if (value == __key) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public static void demo(String[] args) {
        int[] list = {10, 20, 30, 50, 98};
        System.out.println(WordSearch.containsSorted(list, 95));
    }

    public static class MatchResult {
        public int status;
        public DictWord word;
        public String matchText;
    }
}
