package com.zalratec.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.util.StringUtils;

/**
 * E-book discovery: the input page and the result page. Extras: discovery_page (1 opens the
 * results of discovery_query), discovery_search_type (index into the type words, 3 = txt).
 */
public class DiscoverActivity extends BaseActivity {
    // The same type words DiscoverInputFragment appends to a query.
    private static final String[] SEARCH_TYPES = new String[] { "", "有声小说", "漫画", "txt" };

    private DiscoverInputFragment inputFragment;
    private DiscoverResultFragment resultFragment;
    private int searchType = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);

        if (savedInstanceState == null) {
            inputFragment = new DiscoverInputFragment();
            resultFragment = new DiscoverResultFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.discover_container, inputFragment, "discover_input")
                    .add(R.id.discover_container, resultFragment, "discover_result")
                    .commitNow();
        } else {
            inputFragment = (DiscoverInputFragment) getSupportFragmentManager().findFragmentByTag("discover_input");
            resultFragment = (DiscoverResultFragment) getSupportFragmentManager().findFragmentByTag("discover_result");
        }

        switchSearchType(getIntent().getIntExtra("discovery_search_type", 3));
        String query = getIntent().getStringExtra("discovery_query");
        if (getIntent().getIntExtra("discovery_page", 0) == 1 && !StringUtils.isEmpty(query)) {
            startSearch(StringUtils.isEmpty(getSearchType()) ? query : query + " " + getSearchType());
        } else {
            showSearchInput(query);
        }
    }

    private void show(Fragment shown, Fragment hidden) {
        getSupportFragmentManager().beginTransaction().hide(hidden).show(shown).commitNow();
        // The fragments are told, as a pager tells its pages, which one the user sees; the input
        // reloads its history once it is left (before its view exists there is nothing to reload).
        if (hidden.getView() != null) {
            hidden.setUserVisibleHint(false);
        }
        shown.setUserVisibleHint(true);
    }

    public void startSearch(String text) {
        show(resultFragment, inputFragment);
        resultFragment.search(text);
    }

    public void showSearchInput(String query) {
        show(inputFragment, resultFragment);
        inputFragment.setSearchText(query);
    }

    public String getSearchType() {
        return SEARCH_TYPES[searchType];
    }

    public void switchSearchType(int type) {
        if (type >= 0 && type < SEARCH_TYPES.length) {
            searchType = type;
            inputFragment.setSearchType(type);
        }
    }

    /**
     * The query without its type words: "三体 txt" gives "三体".
     */
    public String extractKeyword(String query) {
        StringBuilder keyword = new StringBuilder();
        for (String word : query.trim().split(" +")) {
            boolean isType = false;
            for (String type : SEARCH_TYPES) {
                isType |= !type.isEmpty() && type.equals(word);
            }
            if (!isType) {
                if (keyword.length() > 0) {
                    keyword.append(' ');
                }
                keyword.append(word);
            }
        }
        return keyword.toString();
    }
}
