/*
 * Bundles the panel's text with the SearchType, SearchMode and SearchEntry values of the search.
 * All four fields are final and set by the single constructor, which accepts null for any of them.
 */
package com.qihoo.haosou.fragment;

import com.qihoo.haosou.view.searchview.SearchEntry;
import com.qihoo.haosou.view.searchview.SearchMode;
import com.qihoo.haosou.view.searchview.SearchType;

/** Asks for the floating search panel with a text to edit (posted sticky). */
public class ShowSearchFloatEvent {
    public final String text;
    public final SearchType searchType;
    public final SearchMode searchMode;
    public final SearchEntry searchEntry;

    public ShowSearchFloatEvent(String text, SearchType searchType, SearchMode searchMode, SearchEntry searchEntry) {
        this.text = text;
        this.searchType = searchType;
        this.searchMode = searchMode;
        this.searchEntry = searchEntry;
    }
}
