package com.qihoo.haosou._interface;

import com.qihoo.haosou.view.searchview.SearchType;

/** What the suggestion views of the floating search panel ask of it. */
public interface SearchFloatFragmentController {
    void search(String query, String statSource);

    String getSearchText();

    SearchType getSearchType();
}
