/*
 * Shows a paged list of book lists for one category, or a fixed list passed in through the intent.
 * In category mode, tag items come from the app's category config. A header panel of tag and sort
 * radio buttons is built from them, and each new choice resets paging and reloads from the server.
 * Scrolling past the header brings up a summary bar; tapping it opens a floating copy of the same
 * panel, kept in sync by button index. loadData is the single entry for requests: the loading flag
 * blocks overlapping calls, and refreshing chooses between replacing and appending results.
 */
package com.zalratec.activity.booklist;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.adapter.BookListAdapter;
import com.zalratec.activity.BaseActivity;
import com.zalratec.activity.ReaderWebActivity;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.modal.BookList;
import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.UpdateListView;
import com.zalratec.widget.ErrorView;
import com.utils.log.Log.Logger;
import com.utils.config.AppContext;
import com.utils.config.UrlConfigManager;
import com.utils.HttpClient;
import com.utils.TaskUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import proto.ReaderConfig;

/**
 * Handles row clicks (detail page or statement page) and the list's refresh callback, which pages
 * further through loadData.
 */
public class BookListCategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        UpdateListView.OnRefreshListener {

    private static final String TAG = BookListCategoryActivity.class.getName();

    private UpdateListView listView;
    private BookListAdapter adapter;
    private List<BookList> bookList;
    private List<ReaderConfig.CategoryItem> categoryItems;
    /**
     * Shown at the start of every request and hidden in both the success and failure callbacks.
     */
    private LoadingDialog loadingDialog7;
    private ErrorView statusView;

    /**
     * topFilter sits in the list header and exists only in category mode; floatFilter stays null
     * until showFloatFilter first inflates the floating layout.
     */
    private FilterPanel topFilter;
    private FilterPanel floatFilter;

    private ViewStub floatStub;
    private View floatLayout;

    private String cateName;
    private String queryName;
    /**
     * Parallel arrays: the index stored as a sort button's tag picks both the label and the value
     * sent to the server.
     */
    private String[] sortNames;
    private String[] sortValues;

    private View headerView;

    private View emptyFooterView;
    private View statementView;

    private final int spanCount = 4;

    private AsyncTask loadTask;

    /**
     * True from the start of loadData until a callback finishes; any loadData call in that window
     * returns at once.
     */
    private boolean loading;

    private View reviewLayout;
    private TextView reviewText;

    /**
     * Empty means the synthetic "all" tag at index 0 is selected.
     */
    private String tagName = "";
    private String sortKey;
    /**
     * Set by filter changes so the next load clears the list and restarts from the first page. It
     * is cleared only at the end of a successful non-empty load, so after a failure or an empty
     * first page the next load still restarts.
     */
    private boolean refreshing = false;
    /**
     * Paging cursors: -1 asks for the first page; otherwise they hold the last loaded item's
     * create_time and favorites.
     */
    private int lastCreateTime = -1;
    private int lastFavorites = -1;

    /**
     * Keeps exactly one tag button checked in each panel by unchecking the previous one by hand,
     * then applies the tag to the query.
     */
    private CompoundButton.OnCheckedChangeListener tagCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            // Unchecking the previous button below fires this listener again with false; returning
            // here keeps that from recursing or reloading.
            if (!b) return;

            // The tag is the button's position in the tag list built by bindTopFilter. Both panels
            // are built from the same categoryItems, so one index names the same tag in each.
            int tagIndex = (int) compoundButton.getTag();

            if (topFilter != null) {
                if (topFilter.topSelectedButton != null) {
                    topFilter.topSelectedButton.setChecked(false);
                }
                topFilter.topSelectedButton = topFilter.topTagButtons.get(tagIndex);
                topFilter.topSelectedButton.setChecked(b);
            }
            if (floatFilter != null) {
                if (floatFilter.topSelectedButton != null) {
                    floatFilter.topSelectedButton.setChecked(false);
                }
                floatFilter.topSelectedButton.setChecked(false);
                floatFilter.topSelectedButton = floatFilter.topTagButtons.get(tagIndex);
                floatFilter.topSelectedButton.setChecked(b);
            }
            // Index 0 is the prepended "all" entry, so real items are shifted by one: tagIndex 3
            // reads categoryItems.get(2).
            tagName = (tagIndex == 0) ? "" : categoryItems.get(tagIndex - 1).getItemname();

            // switchingFloat is true while showFloatFilter copies selections, which are not user
            // choices and must not reload.
            if (!switchingFloat) {
                refreshing = true;
                loadData();
            }
        }
    };

    /**
     * Same single-selection pattern as tagCheckListener, applied to the sort buttons of both
     * panels.
     */
    private CompoundButton.OnCheckedChangeListener sortCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            if (!b) return;

            int sortIndex = (int) compoundButton.getTag();
            if (topFilter != null) {
                if (topFilter.sortSelectedButton != null) {
                    topFilter.sortSelectedButton.setChecked(false);
                }
                topFilter.sortSelectedButton = topFilter.sortButtons.get(sortIndex);
                topFilter.sortSelectedButton.setChecked(b);
            }
            if (floatFilter != null) {
                if (floatFilter.sortSelectedButton != null) {
                    floatFilter.sortSelectedButton.setChecked(false);
                }
                floatFilter.sortSelectedButton = floatFilter.sortButtons.get(sortIndex);
                floatFilter.sortSelectedButton.setChecked(b);
            }

            // For example, sort index 1 sends "lastest" as the sort key.
            sortKey = sortValues[sortIndex];

            if (!switchingFloat) {
                refreshing = true;
                loadData();
            }
        }
    };

    /**
     * The arrow's tag records whether the extra tag lines are shown. A tag of false shows them and
     * stores true; a tag of true hides them and stores false. Both panels get the same state.
     */
    private View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean needExpand = (boolean) v.getTag();
            topFilter.expandArrow.setTag(!needExpand);
            topFilter.expandArrow.setImageResource(needExpand ? R.drawable.icon_expand_on : R.drawable.icon_expand_off);
            topFilter.expandGroup.setVisibility(needExpand ? View.GONE : View.VISIBLE);
            if (floatFilter != null) {
                floatFilter.expandArrow.setTag(!needExpand);
                floatFilter.expandArrow.setImageResource(needExpand ? R.drawable.icon_expand_on : R.drawable.icon_expand_off);
                floatFilter.expandGroup.setVisibility(needExpand ? View.GONE : View.VISIBLE);
            }
        }
    };

    /**
     * Only a name equal to one of the three category strings selects config items. Any other
     * non-empty name leaves categoryItems null, so the screen shows an empty, finished list.
     */
    public static void startWithCateName(Context context, String cateName) {
        Intent intent = new Intent(context, BookListCategoryActivity.class);
        intent.putExtra("cateName", cateName);
        context.startActivity(intent);
    }

    /**
     * The cast requires the caller's list to be an ArrayList at runtime. No cateName is sent, so
     * onCreate takes this list and shows it without loading.
     */
    public static void startWithBookList(Context context, List<BookList> bookList) {
        Intent intent = new Intent(context, BookListCategoryActivity.class);
        intent.putParcelableArrayListExtra("bookList", (ArrayList) bookList);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_tags_list);

        // Sort index 0 is the default and is pre-checked by bindSortFilter.
        sortNames = new String[]{getString(R.string.book_list_sort_star), getString(R.string.book_list_sort_newest)};
        sortValues = new String[]{"favorite", "lastest"};
        sortKey = sortValues[0];

        bookList = new ArrayList<BookList>();

        cateName = getIntent().getStringExtra("cateName");

        // Category items come from fixed positions in the config: first config's first or second
        // subcategory, or second config's first subcategory. A missing config or index throws into
        // the catch below.
        ReaderConfig.BookCategoryConfig bookCategoryConfig = AppContext.getInstance().getBookCategoryConfig();
        try {
            if (TextUtils.isEmpty(cateName)) {
                categoryItems = null;
                // Fixed-list mode: no tags and no query, so setupViews shows this list as is.
                bookList = getIntent().getParcelableArrayListExtra("bookList");
            } else if (cateName.equals(getString(R.string.book_list_cate_boy))) {
                categoryItems = bookCategoryConfig.getCategoryconfigs(0).getSecondcategory(0).getCategoryitemsList();
                queryName = bookCategoryConfig.getCategoryconfigs(0).getSecondcategory(0).getName();
            } else if (cateName.equals(getString(R.string.book_list_cate_girl))) {
                categoryItems = bookCategoryConfig.getCategoryconfigs(0).getSecondcategory(1).getCategoryitemsList();
                queryName = bookCategoryConfig.getCategoryconfigs(0).getSecondcategory(1).getName();
            } else if (cateName.equals(getString(R.string.book_list_cate_books))) {
                categoryItems = bookCategoryConfig.getCategoryconfigs(1).getSecondcategory(0).getCategoryitemsList();
                queryName = bookCategoryConfig.getCategoryconfigs(1).getSecondcategory(0).getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returning after finish keeps setupViews from running with half-set category data.
            finish();
            return;
        }

        SimpleActionBar actionBar = (SimpleActionBar) findViewById(R.id.action_bar_book_list);
        actionBar.init();
        Logger.info(TAG, "onCreate with query:" + queryName + ", name:" + cateName);

        loadingDialog7 = new LoadingDialog(this);

        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskUtils.cancel(loadTask);
        // A request may still be in flight, with the dialog showing, when the activity is
        // destroyed.
        if (loadingDialog7 != null) loadingDialog7.dismiss();
    }

    /**
     * Binds the list and adapter in every mode. The filter header, statement footer, summary bar
     * and first load are set up only when categoryItems is non-null; otherwise the list is marked
     * as having no more pages.
     */
    private void setupViews() {
        SimpleActionBar actionBar = (SimpleActionBar) findViewById(R.id.action_bar_book_list);
        actionBar.setText(cateName);
        if (categoryItems == null) {
            // Replaces the cateName title in fixed-list mode.
            actionBar.setText(getString(R.string.top_book_list));
        }

        listView = (UpdateListView) findViewById(R.id.book_list_list_view);
        adapter = new BookListAdapter(this);
        adapter.setItems(bookList);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        statusView = new ErrorView(this);
        statusView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry keeps the current refreshing state, so a failed refresh is retried as a
                // refresh.
                loadData();
            }
        });

        if (categoryItems != null) {
            // The scroll listener drives the summary bar and floating panel, which exist only in
            // category mode.
            listView.setOnScrollListener(scrollListener);
            headerView = LayoutInflater.from(this).inflate(R.layout.layout_header_tags, listView, false);
            topFilter = new FilterPanel(headerView);
            listView.addHeaderView(headerView);
            statementView = LayoutInflater.from(this).inflate(R.layout.layout_bottom_statement, listView, false);
            listView.addFooterView(statementView);

            reviewLayout = findViewById(R.id.tags_review_layout);
            reviewText = (TextView) findViewById(R.id.tags_review);
            reviewLayout.setOnClickListener(reviewClickListener);
            // Left as a stub until showFloatFilter inflates it, so the floating panel costs
            // nothing unless used.
            floatStub = (ViewStub) findViewById(R.id.stub_float_layout);

            loadData();
        } else {
            listView.showNoMore();
        }
    }

    private void loadData() {
        if (loading) return;
        loading = true;
        loadingDialog7.show();
        if (refreshing) {
            lastCreateTime = -1;
            lastFavorites = -1;
            // Lets the list accept load-more again after it was marked as having no more pages.
            listView.resetLoadState();
        } else {
            // paging continues after the last loaded item
            if (bookList != null && bookList.size() > 0) {
                // With an empty list the cursors keep their previous values, -1 at first.
                lastCreateTime = bookList.get(bookList.size() - 1).create_time;
                lastFavorites = bookList.get(bookList.size() - 1).favorites;
            }
        }
        // Query category, tag, sort key and both cursors, in that order, fill the load URL.
        String param = UrlConfigManager.getInstance().formatEncodedUrl(UrlConfigManager.LOAD_BOOK_LIST_URL, queryName,
                tagName, sortKey, lastCreateTime, lastFavorites);
        HttpClient.getInstance().request(this, param, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                loadingDialog7.hide();

                if (refreshing) {
                    // Clearing in the callback keeps old items on screen until the response
                    // arrives. If parsing then fails, the list is empty and onFailure shows the
                    // full error view.
                    bookList.clear();
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("list");
                    // An empty first page swaps the statement footer for the empty-result footer.
                    // This path skips onLoadFinished and leaves refreshing true.
                    if (refreshing && jsonArray.length() == 0) {
                        listView.showNoMore();
                        adapter.notifyDataSetChanged();
                        showEmptyFooter();
                        loading = false;
                        return;
                    }
                    // An empty later page only marks the end of paging; the loaded items stay.
                    if (jsonArray.length() == 0) {
                        listView.showNoMore();
                        loading = false;
                        return;
                    }
                    List<BookList> tempList = new ArrayList<>(jsonArray.length());
                    for (int i=0; i<jsonArray.length(); i++) {
                        // Each array element is converted back to a string and mapped onto
                        // BookList by Gson.
                        tempList.add(new Gson().fromJson(jsonArray.getJSONObject(i).toString(), BookList.class));
                    }
                    bookList.addAll(tempList);
                    adapter.notifyDataSetChanged();
                    removeEmptyFooter();
                    // A refresh scrolls to the top. A floating panel opened from the summary bar
                    // is hidden, since the header panel is now in view.
                    if (refreshing) {
                        listView.setSelection(0);
                        if (reviewShown) {
                            showFloatFilter().setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Any parse or field error goes through the failure path with code 0.
                    onFailure(0, "");
                    return;
                }

                if (statusView.isShown()) {
                    statusView.hide();
                }
                // false here and true in onFailure are the only two results this screen reports to
                // the list.
                listView.onLoadFinished(false);
                refreshing = false;
                loading = false;
            }

            @Override
            public void onFailure(int code, String message) {
                loadingDialog7.hide();
                listView.onLoadFinished(true);
                // With nothing loaded, the error view with its retry button replaces the list;
                // otherwise a toast keeps the items already shown.
                if (bookList.size() == 0) {
                    statusView.show();
                } else {
                    Toast.makeText(BookListCategoryActivity.this, getString(R.string.err_net), Toast.LENGTH_SHORT).show();
                }
                loading = false;
            }
        });
    }

    /**
     * These flags keep footers from being added or removed twice. statementRemoved is never reset,
     * so once the statement footer goes, it is not added back.
     */
    boolean emptyFooterShown;
    boolean statementRemoved;

    private void showEmptyFooter() {
        if (emptyFooterView == null) {
            // Inflated once and reused for every later empty result.
            emptyFooterView = LayoutInflater.from(this).inflate(R.layout.layout_book_list_category_empty, null);
        }
        if (!emptyFooterShown) {
            listView.addFooterView(emptyFooterView);
            emptyFooterShown = true;
        }
        if (!statementRemoved) {
            listView.removeFooterView(statementView);
            statementRemoved = true;
        }
    }

    private void removeEmptyFooter() {
        if (emptyFooterShown) {
            listView.removeFooterView(emptyFooterView);
            emptyFooterShown = false;
        }
    }

    @Override
    public void onRefresh() {
        // refreshing is normally false here, so this appends the next page after the last loaded
        // item.
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Logger.debug(TAG, "onItemSelected, position=" + position + " bid:" + l);
        // Header and footer rows report a negative id. Any of them except a view tagged "MoreView"
        // opens the statement page.
        if (l < 0) {
            if (view.getTag() == null || !"MoreView".equals((String) view.getTag())) {
                Intent intent = new Intent(this, ReaderWebActivity.class);
                intent.putExtra("title", getString(R.string.statement));
                intent.putExtra("url", UrlConfigManager.getInstance().getStatementUrl());
                startActivity(intent);
            }
        } else {
            // getItemAtPosition accounts for the header offset, so position maps to the right
            // BookList.
            BookListDetailActivity.start(this, ((BookList) adapterView.getItemAtPosition(position)).id);
        }
    }

    /**
     * Builds the tag and sort buttons into a given layout. It is created once for the header and
     * once for the floating layout, from the same data, so button indexes match across both.
     */
    private class FilterPanel {

        private LinearLayout.LayoutParams lineParams;

        private LinearLayout topRadioGroup;
        private LinearLayout expandGroup;
        private LinearLayout allTagLayout;

        protected ImageView expandArrow;

        protected ArrayList<RadioButton> topTagButtons;
        protected RadioButton topSelectedButton;
        protected ArrayList<RadioButton> sortButtons;
        protected RadioButton sortSelectedButton;

        public FilterPanel(View panelLayout) {
            lineParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Spacing between button lines.
            lineParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.tag_line_margin);

            allTagLayout = (LinearLayout) panelLayout.findViewById(R.id.book_list_all_tag);
            bindTopFilter(panelLayout);
            bindSortFilter(allTagLayout);
        }

        private void bindTopFilter(View panelLayout) {
            topTagButtons = new ArrayList<>();
            topRadioGroup = (LinearLayout) panelLayout.findViewById(R.id.book_list_tag_radio_group);
            // With no tags, expandGroup and expandArrow stay null; showFloatFilter checks
            // expandArrow before using it.
            if (categoryItems == null || categoryItems.size() == 0) {
                topRadioGroup.setVisibility(View.GONE);
                return;
            }
            expandGroup = (LinearLayout) panelLayout.findViewById(R.id.book_list_tag_radio_group_expand);

            ReaderConfig.CategoryItem.Builder builder = ReaderConfig.CategoryItem.newBuilder();
            builder.setItemname(getResources().getString(R.string.book_list_status_all));
            builder.setItemkey("all");

            List<ReaderConfig.CategoryItem> tempList = new ArrayList<>();
            // The "all" entry is prepended, so tag 0 means no tag filter.
            tempList.add(builder.build());
            tempList.addAll(categoryItems);

            // first line goes to the always visible group, the rest to the expandable one
            LinearLayout eachLine = null;
            int lineCount = 0;
            int columnCount = 0;
            // Fills lines of four buttons. For example, 10 categories plus "all" make 11 items in
            // lines of 4, 4 and 3. The first line goes into topRadioGroup and the other two into
            // expandGroup, making lineCount 3.
            for (int i = 0; i < tempList.size(); i++) {
                if (eachLine == null) {
                    eachLine = (LinearLayout) LayoutInflater.from(BookListCategoryActivity.this)
                            .inflate(R.layout.radio_group_line, null);
                    if (lineCount == 0) {
                        // Index 0 puts the first line ahead of any children the group layout
                        // already has.
                        topRadioGroup.addView(eachLine, 0, lineParams);
                    } else {
                        expandGroup.addView(eachLine, lineParams);
                    }
                    lineCount++;
                }
                RadioButton rb = null;
                switch(columnCount) {
                    case 0:
                        rb = (RadioButton) eachLine.findViewById(R.id.radio_button_1);
                        break;
                    case 1:
                        rb = (RadioButton) eachLine.findViewById(R.id.radio_button_2);
                        break;
                    case 2:
                        rb = (RadioButton) eachLine.findViewById(R.id.radio_button_3);
                        break;
                    case 3:
                        rb = (RadioButton) eachLine.findViewById(R.id.radio_button_4);
                        break;
                }
                if (rb != null) {
                    rb.setText(tempList.get(i).getItemname());
                    rb.setChecked(i == 0);
                    if (i == 0) topSelectedButton = rb;
                    rb.setOnCheckedChangeListener(tagCheckListener);
                    rb.setVisibility(View.VISIBLE);
                    // The tag is the item's position in tempList, which the listeners and
                    // buildFilterText read back.
                    rb.setTag(i);
                    topTagButtons.add(rb);
                }
                columnCount++;
                if (columnCount == 4) {
                    columnCount = 0;
                    eachLine = null;
                }
            }

            expandArrow = (ImageView) panelLayout.findViewById(R.id.arrow_expand);
            expandArrow.setTag(false);
            expandArrow.setOnClickListener(expandClickListener);

            // The arrow appears only when items spill past one line, that is, more than four
            // including "all".
            if (lineCount > 1) {
                expandArrow.setVisibility(View.VISIBLE);
            }
        }

        /**
         * All sort buttons share one line, each placed in the slot given by i % 4. The two current
         * sort names fill the first two slots.
         */
        private void bindSortFilter(LinearLayout parentGroup) {
            sortButtons = new ArrayList<>();
            LinearLayout eachLine = (LinearLayout) LayoutInflater.from(BookListCategoryActivity.this)
                    .inflate(R.layout.radio_group_line, null);
            for (int i = 0; i < sortNames.length; i++) {
                RadioButton rb = null;
                switch(i % 4) {
                    case 0:
                        rb = (RadioButton) eachLine.findViewById(R.id.radio_button_1);
                        break;
                    case 1:
                        rb = (RadioButton) eachLine.findViewById(R.id.radio_button_2);
                        break;
                    case 2:
                        rb = (RadioButton) eachLine.findViewById(R.id.radio_button_3);
                        break;
                    case 3:
                        rb = (RadioButton) eachLine.findViewById(R.id.radio_button_4);
                        break;
                }
                if (rb != null) {
                    rb.setText(sortNames[i]);
                    rb.setChecked(i == 0);
                    if (i == 0) sortSelectedButton = rb;
                    rb.setOnCheckedChangeListener(sortCheckListener);
                    rb.setVisibility(View.VISIBLE);
                    rb.setTag(i);
                    sortButtons.add(rb);
                }
            }
            parentGroup.addView(eachLine, lineParams);
        }

    }

    /**
     * Holds the first visible position from the previous onScroll call, not a pixel offset.
     */
    private int lastScrollY = 0;
    /**
     * True while the floating panel is open after a tap on the summary bar.
     */
    private boolean reviewShown = false;

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // When scrolling stops at the top, the header panel is visible, so the floating one is
            // hidden. The call inflates the floating layout if it was never built.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastScrollY == 0) {
                showFloatFilter().setVisibility(View.GONE);
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int first, int visibleCount, int totalCount) {
            // Scrolling down while the floating panel is open closes it and brings back the
            // summary bar.
            if (lastScrollY < first && reviewShown) {
                reviewLayout.setVisibility(View.VISIBLE);
                reviewText.setText(buildFilterText());
                showFloatFilter().setVisibility(View.GONE);
                reviewShown = false;
            }
            // At position 0 the header panel is on screen, so the summary bar is hidden; below it,
            // the bar shows the current filter text.
            if (first == 0) {
                reviewLayout.setVisibility(View.GONE);
            } else {
                reviewText.setText(buildFilterText());
                reviewLayout.setVisibility(View.VISIBLE);
            }
            lastScrollY = first;
        }
    };

    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping the bar swaps it for the floating panel, synced to the header's current
            // selection.
            reviewLayout.setVisibility(View.GONE);
            showFloatFilter().setVisibility(View.VISIBLE);
            reviewShown = true;
        }
    };

    /**
     * Builds the bar text from the header panel. For example, tag index 2 with sort index 0 gives
     * categoryItems.get(1)'s name, " - ", then sortNames[0]. With the "all" tag, only the sort
     * name is shown.
     */
    private String buildFilterText() {
        StringBuilder s = new StringBuilder();

        if (topFilter.topSelectedButton != null) {
            int index = (int) topFilter.topSelectedButton.getTag();
            if (index > 0) {
                s.append(categoryItems.get(index - 1).getItemname() + " - ");
            }
        }

        if (topFilter.sortSelectedButton != null) {
            int index = (int) topFilter.sortSelectedButton.getTag();
            s.append(sortNames[index]);
        }

        return s.toString();
    }

    // set while the floating panel is synced, so its check changes do not trigger a reload
    private boolean switchingFloat = false;

    /**
     * Inflates the floating panel once and copies the header's tag, sort and expanded state into
     * it by index. Checking buttons fires the shared listeners, which also touch the header panel;
     * switchingFloat keeps those calls from reloading.
     */
    private View showFloatFilter() {
        switchingFloat = true;
        if (floatLayout == null) {
            floatLayout = floatStub.inflate();
            floatFilter = new FilterPanel(floatLayout);
        }
        if (topFilter.topSelectedButton != null) {
            int tagIndex = (int)topFilter.topSelectedButton.getTag();
            if (floatFilter.topSelectedButton != null) floatFilter.topSelectedButton.setChecked(false);
            if (floatFilter.topTagButtons != null) floatFilter.topTagButtons.get(tagIndex).setChecked(true);
        }
        if (topFilter.sortSelectedButton != null) {
            int sortIndex = (int)topFilter.sortSelectedButton.getTag();
            if (floatFilter.sortSelectedButton != null) floatFilter.sortSelectedButton.setChecked(false);
            if (floatFilter.sortButtons != null) floatFilter.sortButtons.get(sortIndex).setChecked(true);
        }
        // Copies only an expanded header state, matching what expandClickListener leaves after
        // expanding: tag true, icon_expand_off and a visible group.
        if (topFilter.expandArrow != null) {
            boolean needExpand = (boolean) topFilter.expandArrow.getTag();
            if (needExpand && floatFilter.expandArrow != null) {
                floatFilter.expandArrow.setTag(needExpand);
                floatFilter.expandArrow.setImageResource(needExpand ? R.drawable.icon_expand_off : R.drawable.icon_expand_on);
                floatFilter.expandGroup.setVisibility(needExpand ? View.VISIBLE : View.GONE);
            }
        }
        switchingFloat = false;
        return floatLayout;
    }

}
