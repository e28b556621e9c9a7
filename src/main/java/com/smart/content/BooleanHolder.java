/*
 * Holds one mutable boolean, false until set, shared by reference.
 */
package com.smart.content;

/**
 * 简单的holder 模式的封装持有boolean
 */
public class BooleanHolder {
    boolean flag = false;

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
