/*
 * Runs a floating search panel: an edit box above two switchable panes, a suggestion list and a
 * favourites list, and turns the entered text into a search or direct-URL event. onCreateView
 * wires the search box first, then initButtons and initFavourites, and only then calls switchMode,
 * which touches the buttons, label view and favourites layout those two look up. The text to edit
 * arrives in a sticky ShowSearchFloatEvent, which is consumed and removed. Submitting runs search,
 * then isQueryValid, then doSearch, which records history, closes the tab and posts a sticky
 * SearchRequestEvent or UrlOpenEvent. A background GET fills hintJson and hintTitle, which serve
 * as the placeholder and as the fallback query for a blank box.
 */
package com.qihoo.haosou.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qihoo.haosou.QihooApplication;
import com.qihoo.haosou.SearchButtonBinder;
import com.qihoo.haosou._interface.SearchFloatFragmentController;
import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou._public.events.ThemeChangeEvent;
import com.qihoo.haosou._public.http.HttpManager;
import com.qihoo.haosou.adapter.FavoritesAdapter;
import com.qihoo.haosou.bean.CsvTrie;
import com.qihoo.haosou.core.display.DisplayUtils;
import com.qihoo.haosou.db.DBFrontendManager;
import com.qihoo.haosou.db.DBFrontendObserver;
import com.qihoo.haosou.db.FavoritesUrlInfo;
import com.qihoo.haosou.event.SearchRequestEvent;
import com.qihoo.haosou.event.TabClosedEvent;
import com.qihoo.haosou.event.UrlOpenEvent;
import com.qihoo.haosou.json.SearchHintJson;
import com.qihoo.haosou.msearchpublic.util.Logger.LogUtils;
import com.qihoo.haosou.config.SearchUrlUtil;
import com.qihoo.haosou.skin.theme.attrs.ThemeAttrs;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.util.AlphaUtil;
import com.qihoo.haosou.util.ResourceUtil;
import com.qihoo.haosou.util.SearchHistory;
import com.qihoo.haosou.view.searchview.BrowserSearchViewEdit;
import com.qihoo.haosou.view.searchview.SearchEntry;
import com.qihoo.haosou.view.searchview.SearchMode;
import com.qihoo.haosou.view.searchview.SearchType;
import com.qihoo.haosou.view.sugess.FloatSearchSuggestView;
import com.qihoo.haosou.view.sugess.adapter.SuggestAdapter;

import java.util.List;

public class SearchFloatFragment extends BaseFragment implements SearchFloatFragmentController {

    /**
     * Inflated once in onCreateView; initButtons, initFavourites and the theme handler all look
     * their views up inside it.
     */
    private View rootView;
    BrowserSearchViewEdit searchView;
    ListView suggestionListView;

    //私有成员
    private TextView sugButton, favorButton;
    private ListView favouriteListView;
    private View emptyView;

    RelativeLayout searchButtonLayout;
    FrameLayout favouriteLayout;
    FloatSearchSuggestView suggestLabelView;
    SuggestAdapter suggestAdapter;
    FavoritesAdapter favouriteAdapter;
    CsvTrie trie;

    /**
     * Token from DBFrontendManager for this fragment's favourites requests; onLoadedAllFavorite
     * drops any callback carrying a different token.
     */
    int requestToken = 0;
    /**
     * Background resource ids resolved from theme attributes in initButtons and replaced on theme
     * change; the selected pane's button gets mainBgId and the other gets sugListBgId. They stay 0
     * if an attribute does not resolve.
     */
    int sugListBgId = 0;
    int mainBgId = 0;
    /**
     * Raw colour values (TypedValue.data, not resource ids): switchMode paints the selected
     * button's text with searchTypeFocusColor and the other with cardTextColor.
     */
    int searchTypeFocusColor = 0;
    int cardTextColor = 0;
    /**
     * Parsed response of the recommend-word request; it stays null until a response parses and is
     * kept unchanged when parsing throws.
     */
    SearchHintJson hintJson = null;

    private DBFrontendObserver frontendObserver;
    /**
     * Empty until the recommend response supplies a title; it is applied as the hint only when a
     * ShowSearchFloatEvent is handled.
     */
    private String hintTitle = "";

    private SearchMode searchMode;
    private SearchEntry searchEntry;
    /**
     * Replaced by each ShowSearchFloatEvent; its ordinal travels with SearchRequestEvent.
     */
    private SearchType searchType = SearchType.Others;

    private long lastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_float_search, container, false);
        // Sticky registration lets a ShowSearchFloatEvent posted before this view existed still
        // arrive; onDestroyView unregisters it.
        QEventBus.getEventBus().registerSticky(this);

        searchView = (BrowserSearchViewEdit) rootView.findViewById(R.id.searchView);
        suggestionListView = (ListView) rootView.findViewById(R.id.suggestion_listview);

        searchView.setSearchButtonVisiable(true);
        searchView.setEditStateVoiceVisible(true);
        // Fires the asynchronous hint request early, so the response can land while the rest of
        // the view is still being built.
        requestRecommendWords();
        View imageView = searchView.findViewById(R.id.search_btn);
        SearchButtonBinder.getInstance().bind(searchView.getEditText(), imageView);

        searchView.setCancelButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QEventBus.getEventBus().post(new TabClosedEvent());
            }
        });
        //软键盘搜索按钮点击事件的监听
        searchView.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Unspecified, done, search, go and next all count as submit: the keyboard is
                // hidden, the text is searched, and true consumes the action. Any other action
                // returns false and keeps default handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_SEARCH:
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_NEXT:
                        toggleSoftInput(searchView, false);
                        search(v.getText().toString(), "msearch_czapp_index_input");
                        return true;
                    default:
                        return false;
                }
            }
        });

        searchView.setSearchButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClick();
            }
        });
        //输入框文字变更的监听
        searchView.setEditTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit flips back to the suggestion pane, so typing while favourites are shown
                // brings suggestions back. The null check covers a view that onDestroyView has
                // already cleared.
                if (searchView != null) {
                    switchMode(true);
                }
            }
        });

        // Must run before switchMode(true) below, which dereferences sugButton, favorButton,
        // suggestLabelView and favouriteLayout.
        initButtons();
        initFavourites();

        switchMode(true);

        searchView.setOnThemeChangeListener(new BrowserSearchViewEdit.ThemeChangeListener() {
            @Override
            public void onThemeChange(String theme, TypedArray typedArray) {
                if(sugButton != null && favorButton != null) {
                    // Uses the same rule as switchMode: a visible suggestion list means the
                    // suggestion button is the selected one and gets mainBgId.
                    if(suggestionListView.getVisibility() == View.VISIBLE) {
                        sugButton.setBackgroundResource(mainBgId);
                        favorButton.setBackgroundResource(sugListBgId);
                        sugButton.setTextColor(typedArray.getColor(38, 0));
                        favorButton.setTextColor(typedArray.getColor(1, 0));
                    }else {
                        sugButton.setBackgroundResource(sugListBgId);
                        favorButton.setBackgroundResource(mainBgId);
                        sugButton.setTextColor(typedArray.getColor(1, 0));
                        favorButton.setTextColor(typedArray.getColor(38, 0));
                    }
                    // View.setAlpha exists only from API 11, hence the version guard; the bus
                    // theme handler goes through AlphaUtil instead.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        sugButton.setAlpha(typedArray.getFloat(58, 0));
                        favorButton.setAlpha(typedArray.getFloat(58, 0));
                    }
                }
            }
        });

        suggestAdapter = new SuggestAdapter(getActivity());
        suggestAdapter.setController(this);
        suggestionListView.setAdapter(suggestAdapter);
        suggestionListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Hides the keyboard as soon as the user starts dragging the suggestion list.
                if(scrollState == SCROLL_STATE_TOUCH_SCROLL)
                    toggleSoftInput(searchView, false);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        suggestionListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                toggleSoftInput(searchView, false);
                // Returning false leaves the touch to the list, so scrolling and item clicks still
                // work after the keyboard is hidden.
                return false;
            }
        });
        // Replays any pending sticky ShowSearchFloatEvent now that the views are wired; a null
        // result is ignored by the handler's null check.
        onEventMainThread(QEventBus.getEventBus().getStickyEvent(ShowSearchFloatEvent.class));

        return rootView;
    }


    /**
     * Debounces the search button: a click within 500 ms of the previous one is ignored but still
     * refreshes lastClickTime. For taps at 0, 400 and 800 ms, only the first searches, because
     * each gap is 400 ms.
     */
    public void onSearchClick() {
        if(System.currentTimeMillis() - lastClickTime < 500)
            lastClickTime = System.currentTimeMillis();
        else {
            if(searchView != null && searchView.getText() != null)
                LogUtils.log(searchView.getText());
            toggleSoftInput(searchView, false);
            search(searchView.getText(), "msearch_czapp_index_input");
            lastClickTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops bus and database callbacks for this view. The nulled fields are why the handlers
        // and the delayed caret runnable check searchView for null.
        QEventBus.getEventBus().unregister(this);
        DBFrontendManager.getInstance().removeObserver(frontendObserver);
        suggestionListView = null;
        searchView = null;
        suggestAdapter = null;
        super.onDestroyView();
    }

    /**
     * For show == true this flips the keyboard state rather than forcing it open; for false it
     * hides the keyboard for the widget's window. Every call in this class passes false.
     */
    private void toggleSoftInput(View widget, boolean show) {
        if (widget == null || getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        if (show) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            imm.hideSoftInputFromWindow(widget.getWindowToken(), 0);
        }
    }

    /**
     * Returns false for a query that is empty after trim. As a side effect it then searches the
     * recommended key, if hintJson has one, under the "msearch_czapp_result_input" source. For
     * example, "  " with key "abc" runs doSearch("abc", ...), and search() adds nothing more. The
     * query must be non-null, because trim is called on it.
     */
    private boolean isQueryValid(String query) {
        boolean ok = true;
        if (TextUtils.isEmpty(query.trim())) {
            ok = false;
            String querys = "";
            if (hintJson != null && hintJson.getResult() != null) {
                querys = hintJson.getResult().getKey();
            }
            if (!TextUtils.isEmpty(querys))
                doSearch(querys, "msearch_czapp_result_input");
        }
        return ok;
    }

    /**
     * Also exposed through SearchFloatFragmentController, alongside the keyboard action and the
     * search button.
     */
    @Override
    public void search(String query, String statSource) {
        if (isQueryValid(query)) {
            doSearch(query, statSource);
        }
    }

    /**
     * Adds the query to history, writes it back into the box, hides the keyboard and closes the
     * float tab via TabClosedEvent before handing off the query. The events are posted sticky, so
     * a subscriber that registers later still receives the latest one.
     */
    private void doSearch(String query, String statSource) {
        SearchHistory.getInstance().add(query);
        if(searchView != null) {
            searchView.setText(query);
            toggleSoftInput(searchView.getEditText(), false);
        }
        QEventBus.getEventBus().post(new TabClosedEvent());
        String url = SearchUrlUtil.getDirectUrl(query);
        // An empty result from getDirectUrl means the query is not mapped to a direct URL, so a
        // normal search request carrying the searchType ordinal, mode and entry is posted.
        if (TextUtils.isEmpty(url))
            QEventBus.getEventBus().postSticky(new SearchRequestEvent(query, statSource, searchType.ordinal(), searchMode, searchEntry));
        else
            QEventBus.getEventBus().postSticky(new UrlOpenEvent(url, searchMode, searchEntry));
    }

    /**
     * Ignores a null event or one without text, leaving it sticky. Otherwise it copies type, mode
     * and entry from the event. Web page, others or a null type show hintTitle as the hint; any
     * other type shows its own localized name.
     */
    public void onEventMainThread(ShowSearchFloatEvent event) {
        if(event != null && event.text != null && searchView != null) {
            searchType = event.searchType;
            searchMode = event.searchMode;
            searchEntry = event.searchEntry;
            if(searchType == null || searchType == SearchType.WebPage || searchType == SearchType.Others) {
                searchView.setHint(hintTitle);
            }else
                searchView.setHint(ResourceUtil.getString(searchType.getNameResId()));
            searchView.setText(event.text);
            searchView.focusInput();
            // Moves the caret to the end after 50 ms on a handler for the calling thread;
            // searchView is checked again because the view may be destroyed within that delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(searchView != null) {
                        EditText editText = searchView.getEditText();
                        if(editText != null)
                            editText.setSelection(editText.getText().length());
                    }
                }
            }, 50);
            // A request from the home entry resets the application-wide search type to 0.
            if(searchEntry == SearchEntry.home)
                QihooApplication.getInstance().setSearchType(0);
            // Removes the sticky event once applied, so it is not replayed by the next
            // onCreateView.
            QEventBus.getEventBus().removeStickyEvent(ShowSearchFloatEvent.class);
        }
    }

    @Override
    public String getSearchText() {
        // Returns an empty string once onDestroyView has cleared searchView.
        return searchView != null ? searchView.getText() : "";
    }

    @Override
    public SearchType getSearchType() {
        return searchType;
    }


    //获取热搜词
    private void requestRecommendWords() {

        // A Volley GET queued on the shared HttpManager queue; success goes to parseHintData, and
        // errors are dropped, leaving the hint fields as they were.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://api.searchapp.example/api/search/getRecommandWord",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseHintData(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        HttpManager.getInstance().addToRequestQueue(stringRequest);
    }

    protected void parseHintData(String response) {
        // Any exception from Gson is logged, leaving hintJson unchanged; hintTitle changes only
        // when the parsed result object is present.
        Gson gson = new Gson();
        try {
            hintJson = gson.fromJson(response, new TypeToken<SearchHintJson>() {
            }.getType());
            if (hintJson != null && hintJson.getResult() != null)
                hintTitle = hintJson.getResult().getTitle();

        } catch (Exception ex) {
            LogUtils.error("card", "paresHintData:" + ex.getMessage());
        }
    }

    /**
     * Puts each pane button's icon on top with 10 px padding and makes its click switch panes. It
     * then resolves four theme attributes from the activity theme, so getActivity() must be
     * non-null; it is only called from onCreateView.
     */
    private void initButtons() {

        Resources res = QihooApplication.getInstance().getResources();
        suggestLabelView = (FloatSearchSuggestView) rootView.findViewById(R.id.float_search_suglabel);
        suggestLabelView.setSearchFloatFragmentController(this);

        searchButtonLayout = (RelativeLayout) rootView.findViewById(R.id.float_search_button);
        //setting sug list button
        sugButton = (TextView) rootView.findViewById(R.id.float_search_sug_btn);
        Drawable sugDrawable = res.getDrawable(R.drawable.search_suggest);
        sugButton.setCompoundDrawablePadding(10);
        sugButton.setCompoundDrawablesWithIntrinsicBounds(null, sugDrawable, null, null);

        sugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMode(true);
            }
        });

        //setting favorite list button
        favorButton = (TextView) rootView.findViewById(R.id.float_search_favor_btn);
        Drawable favorDrawable = res.getDrawable(R.drawable.search_favorite_n);
        favorButton.setCompoundDrawablePadding(10);
        favorButton.setCompoundDrawablesWithIntrinsicBounds(null, favorDrawable, null, null);

        favorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMode(false);
            }
        });
        Activity activity = getActivity();
        Resources.Theme theme = activity.getTheme();
        if(theme != null) {
            // One TypedValue is reused; each successful resolveAttribute overwrites it, and a
            // failed one leaves the target field at its previous value.
            TypedValue typedValue = new TypedValue();
            if(theme.resolveAttribute(R.attr.sugListBg, typedValue, true))
                sugListBgId  = typedValue.resourceId;
            if(theme.resolveAttribute(R.attr.mainBg, typedValue, true))
                mainBgId  = typedValue.resourceId;
            if(theme.resolveAttribute(R.attr.searchTypeFocusColor, typedValue, true))
                searchTypeFocusColor  = typedValue.data;
            if(theme.resolveAttribute(R.attr.cardTextColor, typedValue, true))
                cardTextColor  = typedValue.data;
        }
    }

    /**
     * true shows the suggestion list and false the favourites layout; the label view is hidden in
     * both. The selected button gets mainBgId, the focus colour and the filled icon; the other
     * gets sugListBgId, cardTextColor and the "_n" icon. The theme handlers read the mode back
     * from the suggestion list's visibility set here.
     */
    private void switchMode(boolean isSug) {

        Resources res = QihooApplication.getInstance().getResources();

        Drawable sugDrawable;
        Drawable favDrawable;
        if (isSug) {
            suggestionListView.setVisibility(View.VISIBLE);
            suggestLabelView.setVisibility(View.GONE);
            favouriteLayout.setVisibility(View.GONE);

            sugButton.setBackgroundResource(mainBgId);
            favorButton.setBackgroundResource(sugListBgId);

            sugDrawable = res.getDrawable(R.drawable.search_suggest);
            sugButton.setCompoundDrawablesWithIntrinsicBounds(null, sugDrawable, null, null);
            favDrawable = res.getDrawable(R.drawable.search_favorite_n);
            favorButton.setCompoundDrawablesWithIntrinsicBounds(null, favDrawable, null, null);
            sugButton.setTextColor(searchTypeFocusColor);
            favorButton.setTextColor(cardTextColor);
        } else {
            favouriteLayout.setVisibility(View.VISIBLE);
            suggestionListView.setVisibility(View.GONE);
            suggestLabelView.setVisibility(View.GONE);

            sugButton.setBackgroundResource(sugListBgId);
            favorButton.setBackgroundResource(mainBgId);

            sugDrawable = res.getDrawable(R.drawable.search_suggest_n);
            sugButton.setCompoundDrawablesWithIntrinsicBounds(null, sugDrawable, null, null);
            favDrawable = res.getDrawable(R.drawable.search_favorite);
            favorButton.setCompoundDrawablesWithIntrinsicBounds(null, favDrawable, null, null);
            sugButton.setTextColor(cardTextColor);
            favorButton.setTextColor(searchTypeFocusColor);
        }
    }

    private void initFavourites() {
        favouriteListView = (ListView) rootView.findViewById(R.id.float_search_favourite_listview);
        favouriteLayout = (FrameLayout) rootView.findViewById(R.id.float_search_favourite_layout);
        emptyView = rootView.findViewById(R.id.favourite_empty);

        // A fresh token for this view; it is given both to the adapter and to every
        // getAllFavorites call below.
        requestToken = DBFrontendManager.getInstance().requestToken();
        frontendObserver = new DBFrontendObserver() {
            public void onRemoteException(Exception ex) {
                if(ex != null)
                    LogUtils.error("db", "SearchFloatFragment DBFrontendManager ex:" + ex.getMessage());
            }

            public void onAddFavorites(int token, long dbId, String url) {
            }

            public void onAddHistory(int token, long dbId, String url) {
            }

            public void onLoadedAllFavorite(final int token, final List<FavoritesUrlInfo> favorites) {
                // Only answers to this fragment's own token refresh the list.
                if (requestToken != token)
                    return;
                Activity activity = getActivity();
                // A detached fragment has no activity, so the result is dropped. Otherwise the
                // adapter update is posted to the UI thread, because the callback itself is not
                // assumed to be there.
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        favouriteAdapter.setData(favorites);
                        favouriteAdapter.notifyDataSetChanged();
                    }
                });
            }

            public void onDeleteFavoriteById(int token, long id, String url) {
                // Any delete, whatever its token, reloads every favourite under this fragment's
                // token, and the result comes back through onLoadedAllFavorite.
                DBFrontendManager.getInstance().getAllFavorites(requestToken);
            }
        };
        favouriteAdapter = new FavoritesAdapter(getActivity());
        favouriteAdapter.setToken(requestToken);
        favouriteAdapter.setFloatMode(true);
        favouriteListView.setAdapter(favouriteAdapter);
        favouriteListView.setEmptyView(emptyView);
        // The observer is added before the load request is issued, so it is already registered
        // when the result is dispatched.
        DBFrontendManager.getInstance().addObserver(frontendObserver);

        //请求全部的favorites
        DBFrontendManager.getInstance().getAllFavorites(requestToken);
        Activity activity = getActivity();
        // Styles the favourites list from the night-theme attribute array, with a 0.4 dp divider
        // converted to pixels, and recycles the array afterwards.
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(ThemeAttrs.nightTheme);
        favouriteListView.setBackgroundResource(typedArray.getResourceId(53, 0));
        favouriteListView.setDivider(typedArray.getDrawable(19));
        favouriteListView.setDividerHeight(DisplayUtils.dip2px(QihooApplication.getInstance(), 0.4f));
        typedArray.recycle();
    }

    /**
     * Pushes the night-theme attribute array to the search box, lists, buttons, layouts, adapters
     * and label view, then recycles it. It also refreshes sugListBgId and mainBgId, so later
     * switchMode calls use the new backgrounds, while the two text colours keep the values from
     * initButtons.
     */
    public void onEventMainThread(ThemeChangeEvent event) {
        if(event != null) {
            Activity activity = getActivity();
            TypedArray typedArray = activity.getTheme().obtainStyledAttributes(ThemeAttrs.nightTheme);
            if(searchView != null)
                searchView.onThemeChanged(event.theme, typedArray);
            if(suggestionListView != null) {
                suggestionListView.setBackgroundResource(typedArray.getResourceId(53, 0));
                suggestionListView.setDivider(typedArray.getDrawable(19));
                suggestionListView.setDividerHeight(DisplayUtils.dip2px(QihooApplication.getInstance(), 0.4f));
            }
            sugListBgId = typedArray.getResourceId(53, 0);
            mainBgId = typedArray.getResourceId(15, 0);
            if(sugButton != null && favorButton != null) {
                // Uses the same selection rule as switchMode: a visible suggestion list marks the
                // suggestion button as selected.
                if(suggestionListView.getVisibility() == View.VISIBLE) {
                    sugButton.setBackgroundResource(mainBgId);
                    favorButton.setBackgroundResource(sugListBgId);
                    sugButton.setTextColor(typedArray.getColor(38, 0));
                    favorButton.setTextColor(typedArray.getColor(1, 0));
                }else {
                    sugButton.setBackgroundResource(sugListBgId);
                    favorButton.setBackgroundResource(mainBgId);
                    favorButton.setTextColor(typedArray.getColor(38, 0));
                    sugButton.setTextColor(typedArray.getColor(1, 0));
                }
                AlphaUtil.setAlpha(sugButton, typedArray.getFloat(58, 0));
                AlphaUtil.setAlpha(favorButton, typedArray.getFloat(58, 0));
            }
            if(searchButtonLayout != null)
                searchButtonLayout.setBackgroundResource(typedArray.getResourceId(53, 0));
            if(favouriteListView != null) {
                favouriteListView.setBackgroundResource(typedArray.getResourceId(53, 0));
                favouriteListView.setDivider(typedArray.getDrawable(19));
                favouriteListView.setDividerHeight(DisplayUtils.dip2px(QihooApplication.getInstance(), 0.4f));
                // The empty-state view shares the favourites list background, so an empty list
                // matches the theme.
                emptyView.setBackgroundResource(typedArray.getResourceId(53, 0));
            }
            if(rootView != null) {
                rootView.setBackgroundResource(typedArray.getResourceId(53, 0));
                View line = rootView.findViewById(R.id.sug_btn_line);
                if(line != null)
                    line.setBackgroundResource(typedArray.getResourceId(15, 0));
            }
            if(suggestAdapter != null)
                suggestAdapter.onThemeChanged(event.theme, typedArray);
            if(suggestLabelView != null)
                suggestLabelView.onThemeChanged(event.theme, typedArray);
            if(favouriteAdapter != null)
                favouriteAdapter.onThemeChanged(event.theme, typedArray);
            typedArray.recycle();
        }
    }
}
