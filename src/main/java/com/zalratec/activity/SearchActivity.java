/*
 * Runs a search screen with one text box over three stacked fragments: an outline (history and hot
 * tags), live suggestions, and results. onCreate adds or reuses the three fragments in one frame
 * and reads the starting word, tab and source from the intent. onResume then runs any pending word
 * through doSearch. Text changes switch between outline and suggestions, and doSearch switches to
 * results. The show*Fragment methods keep exactly one fragment visible and record it in
 * fragmentIndex, which drives back handling and is saved across recreation.
 */
package com.zalratec.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.util.StringUtils;
import com.utils.config.AppConfig;

public class SearchActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private EditText searchView;
    private int searchType;
    private AppConfig.SearchSource searchSource;
    private int frameId;
    private TextView submitButton;
    private ImageButton clearButton;
    private ImageButton backButton;
    /**
     * The three fragment fields are set once in onCreate, and every show/hide transaction and text
     * change uses them afterwards.
     */
    private SearchResultFragment resultFragment;
    private SearchSuggestFragment suggestFragment;
    private SearchOutlineFragment outlineFragment;
    /**
     * Pending keyword from the intent, run once in onResume and then cleared to an empty string.
     */
    private String searchWord;
    /**
     * 0 = outline, 1 = suggestions, 2 = results. Only the show*Fragment methods write it.
     */
    private int fragmentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ActionBar.bindHeader(this, "搜索");
        initViews();
        initData();
        bindListeners();

        // All missing fragments are added in a single transaction so they appear together in
        // frameId.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // After recreation the fragment manager already holds the tagged fragments, so they are
        // looked up first and only created when absent, which avoids stacking duplicates in the
        // frame.
        resultFragment = (SearchResultFragment) fm.findFragmentByTag("search");
        if (resultFragment == null) {
            resultFragment = new SearchResultFragment();
            ft.add(frameId, resultFragment, "search");
        }

        suggestFragment = (SearchSuggestFragment) fm.findFragmentByTag("suggest");
        if (suggestFragment == null) {
            suggestFragment = new SearchSuggestFragment();
            ft.add(frameId, suggestFragment, "suggest");
        }
        outlineFragment = (SearchOutlineFragment) fm.findFragmentByTag("outline");
        if (outlineFragment == null) {
            outlineFragment = new SearchOutlineFragment();
            ft.add(frameId, outlineFragment, "outline");
        }
        // On a fresh start only the outline stays visible, which matches the initial fragmentIndex
        // of 0.
        if (savedInstanceState == null) {
            ft.hide(resultFragment);
            ft.hide(suggestFragment);
            ft.commit();
        }
        // Read only on a fresh start, so a recreated activity does not repeat the intent's search
        // in onResume.
        if (savedInstanceState == null)
            searchWord = getIntent().getStringExtra("search_word");
        searchType = getIntent().getIntExtra("search_type", 0);

        try {
            String src = getIntent().getStringExtra("search_from");
            // The extra is a decimal string used as an ordinal, so "1" selects values()[1]. A
            // missing extra makes parseInt throw, and an out-of-range number throws on the array
            // index. Both land in the catch and fall back to FROM_OTHER.
            searchSource = AppConfig.SearchSource.values()[Integer.parseInt(src)];
        } catch (Exception e) {
            searchSource = AppConfig.SearchSource.FROM_OTHER;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The word is cleared after use, so later resumes, such as returning from another screen,
        // do not search again.
        if (!TextUtils.isEmpty(searchWord)) {
            searchView.setText(searchWord);
            doSearch(searchType);
            searchWord = "";
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored so onRestoreInstanceState can bring back the same visible fragment.
        outState.putInt("CurFragmentIndex", fragmentIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Rebuilds the visible fragment from the saved index. Results are re-run with
        // doSearch(-1), which keeps the result fragment's current tab and uses the restored text
        // in the search box.
        switch (savedInstanceState.getInt("CurFragmentIndex", 0)) {
            case 0:
                showOutlineFragment();
                break;
            case 1:
                showSuggestFragment();
                break;
            case 2:
                doSearch(-1);
                break;
        }
    }

    private void initViews() {
        searchView = (EditText) findViewById(R.id.searchView);
        submitButton = (TextView) findViewById(R.id.button_submit);
        clearButton = (ImageButton) findViewById(R.id.img_button_clear);
        frameId = R.id.frame_layout;
        backButton = (ImageButton) findViewById(R.id.button_back);
    }

    private void initData() {

    }

    private void bindListeners() {
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text, including the text set by the clear button and by handleBack,
                // returns to the outline. Any other text refreshes suggestions for the result
                // fragment's current tab.
                if (s.length() == 0) {
                    showOutlineFragment();
                    clearButton.setVisibility(View.GONE);
                } else {
                    suggestFragment.onQueryChanged(s.toString(), resultFragment.getCurrentTab());
                    showSuggestFragment();
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Only the keyboard's search action is consumed. Other editor actions return false and
        // keep their default handling.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handActionId = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch(-1);
                    handActionId = true;
                }
                return handActionId;
            }
        });

        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity unhandled close the keyboard.
        hideInput();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the touched view, such as the history list, still handles the event
        // after the keyboard is hidden.
        hideInput();
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                handleBack();
                break;
            case R.id.img_button_clear:
                searchView.setText("");
                break;
            // The submit button checks for empty text and shows its own message before searching
            // with the current tab.
            case R.id.button_submit:
                submitSearch(-1);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            // Back returns true, so it goes only through handleBack.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void hideInput() {
        // Hides the keyboard only when the window's soft input mode is unspecified and some view
        // has focus, because the focused view supplies the window token.
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
                && getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void startSearch(String keyword, int tab) {
        // setText fires the text watcher, which first shows suggestions. doSearch then switches to
        // results, so the order matters.
        setSearchText(keyword);
        doSearch(tab);

    }

    public void setSearchText(String keyword) {
        searchView.setText(keyword);
        // Moves the cursor to the end of the newly set text.
        searchView.setSelection(searchView.getText().length());
    }

    private void submitSearch(int tab) {
        if (StringUtils.isEmpty(searchView.getText())) {
            Toast.makeText(this, getString(R.string.err_content_empty), Toast.LENGTH_SHORT).show();
        } else {
            doSearch(tab);
        }
    }

    private void handleBack() {
        // On the results screen, back clears the text, and the watcher then returns to the
        // outline. Searches opened from the community source, and every other screen, close the
        // activity instead.
        if (fragmentIndex == 2 && searchSource != AppConfig.SearchSource.FROM_COMMUNITY) {
            searchView.setText("");
        } else
            finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    private void doSearch(int tab) {
        // Three checks in order: raw text empty, text empty after StringUtils.normalize, then
        // length over 15. For example, a normalized 16-character keyword is rejected as too long.
        String keyword = StringUtils.normalize(searchView.getText().toString());
        if (StringUtils.isEmpty(searchView.getText())) {
            Toast.makeText(this, R.string.search_err_empty, Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isEmpty(keyword)) {
            Toast.makeText(this, getString(R.string.search_err_empty), Toast.LENGTH_SHORT).show();
        } else if (keyword.length() > 15) {
            Toast.makeText(this, getString(R.string.search_err_too_long), Toast.LENGTH_SHORT).show();
        } else if ("./switchdebug".equals(keyword)) {
            // hidden keyword that toggles debug mode
            AppConfig.debug = !AppConfig.debug;
            Toast.makeText(this, AppConfig.debug ? "switched to debug" : "switched to normal", Toast.LENGTH_SHORT).show();
        } else {
            // A negative tab, as passed by the keyboard action, submit and restore, keeps whatever
            // tab the result fragment already has.
            if (tab >= 0)
                resultFragment.setCurrentTab(tab);
            // The search runs before the results are shown, and the keyboard is hidden last.
            resultFragment.search(keyword);
            showResultFragment();
            hideInput();
        }
    }

    private void showResultFragment() {
        // `destroyed` comes from BaseActivity. No transaction is started once the activity is
        // finishing or destroyed.
        if (isFinishing() || destroyed)
            return;
        // The index is updated even when results are already visible, so back handling stays
        // correct.
        fragmentIndex = 2;

        if (!resultFragment.isVisible()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(suggestFragment);
            ft.hide(outlineFragment);
            ft.show(resultFragment);
            // commitAllowingStateLoss lets this run after the state has been saved, for example
            // from the text watcher or onRestoreInstanceState, without the fragment manager
            // throwing.
            ft.commitAllowingStateLoss();
        }
    }

    private void showSuggestFragment() {
        if (isFinishing() || destroyed)
            return;
        fragmentIndex = 1;
        if (!suggestFragment.isVisible()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(resultFragment);
            ft.hide(outlineFragment);
            ft.show(suggestFragment);
            ft.commitAllowingStateLoss();
        }
    }


    private void showOutlineFragment() {
        if (isFinishing() || destroyed)
            return;
        fragmentIndex = 0;
        if (!outlineFragment.isVisible()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(resultFragment);
            ft.hide(suggestFragment);
            ft.show(outlineFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Maps a search type to its icon: 0 book, 1 author, 2 tag. Any other value, for example -1,
     * keeps the generic search icon.
     */
    public static int getSearchIcon(int type) {
        int iconId = R.drawable.ic_search;
        switch (type) {
            case 0:
                iconId = R.drawable.ic_search_book;
                break;
            case 1:
                iconId = R.drawable.ic_search_author;
                break;
            case 2:
                iconId = R.drawable.ic_search_tag;
                break;
        }
        return iconId;
    }
}
