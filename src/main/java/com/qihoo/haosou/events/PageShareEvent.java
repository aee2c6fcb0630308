/*
 * Carries one final string, content, set once by the constructor.
 */
package com.qihoo.haosou.events;

public class PageShareEvent {
    public final String content;

    public PageShareEvent(String content) {
        this.content = content;
    }
}
