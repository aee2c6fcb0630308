package com.qihoo.haosou.bean;

/** Trie of the words of a CSV word list (the search panel keeps one). */
public class CsvTrie {
}
