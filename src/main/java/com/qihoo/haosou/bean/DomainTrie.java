package com.qihoo.haosou.bean;

import java.util.HashMap;
import java.util.Map;

/** Domains kept as a trie of their labels from the top level down ("m.so.com": com, so, m). */
public class DomainTrie {
    private final Map<String, DomainTrie> children = new HashMap<String, DomainTrie>();

    public void insert(String domain) {
        String[] labels = domain.toLowerCase().split("\\.");
        DomainTrie node = this;
        for (int i = labels.length - 1; i >= 0; i--) {
            DomainTrie next = node.children.get(labels[i]);
            if (next == null) {
                next = new DomainTrie();
                node.children.put(labels[i], next);
            }
            node = next;
        }
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }
}
