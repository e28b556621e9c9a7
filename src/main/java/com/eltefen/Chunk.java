/*
 * Holds one piece of input text with an integer type; the segmenter acts only on type 3, and a new
 * chunk's type is whatever the constructor receives.
 */
package com.eltefen;

public class Chunk {

    private int type = -1;
    private String text = "";

    public Chunk(String __text, int __type) {
        text = __text;
        type = __type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}
