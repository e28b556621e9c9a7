/*
 * Wraps a dictionary word with its length and a hash equal to the sum of its char values, which
 * WordSearch uses as a quick filter before comparing text; tag and payload are free slots for
 * callers.
 */
package com.eltefen;

public class DictWord implements Comparable {

    private String text = "";
    private int hash = 0;
    private int length = 0;
    private int tag = 0;
    private Object payload;

    public DictWord() {
    }

    public DictWord(String word) {
        setText(word);
    }

    public int getLength() {
        return length;
    }

    public String getText() {
        return text;
    }

    /**
     * Hash and length are recomputed on every text change; "ab" hashes to 97+98=195, and so does
     * "ba", so equal hashes do not mean equal text.
     */
    public void setText(String word) {
        text = word;
        hash = 0;
        for (int i = 0; i < word.length(); i++)
            hash += word.charAt(i);
        length = word.length();
    }

    public int getHash() {
        return hash;
    }

    public boolean sameText(DictWord word) {
        return text.equals(word.getText());
    }

    @Override
    public int compareTo(Object o) {
        DictWord o2 = (DictWord) o;
        if (sameText(o2))
            return 0;
        if (hash > o2.getHash())
            return 1;
        return -1;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
