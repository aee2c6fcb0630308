package com.qihoo.haosou.core.hotword.model;

/** A hot search word, as the suggest server sends it. */
public class HotWord {
    public String word;
}
