/*
 * Shows one category's books as a paged list that can be filtered by tag and status and sorted,
 * and mirrors the filter buttons between a list header and a floating panel. onCreate reads the
 * category from the intent and builds the views, and the first page is requested at once. Every
 * checked button goes through a shared listener that updates both FilterHolder copies by index,
 * stores the filter value and restarts loading from offset 0. loadBooks appends pages of 20 until
 * totalCount is reached. A scroll listener swaps the header for a one-line selection label, which
 * opens the floating panel when tapped.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.control.TopListLoader;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.modal.TopListBookInfo;
import com.zalratec.view.BookListAdapter;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.UpdateListView;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log.Logger;

import java.util.ArrayList;
import java.util.List;

import proto.ReaderConfig;

/**
 * 说明：分类书籍列表
 */
public class BookTagsListActivity extends BaseActivity implements AdapterView.OnItemClickListener, UpdateListView.OnRefreshListener {

    private static final String TAG = BookTagsListActivity.class.getName();


    /**
     * Shown only when a load fails while the book list is still empty, and hidden again after the
     * next successful load.
     */
    private ErrorView errorView;
    /**
     * The single outstanding page request; loadBooks uses it to decide whether a new request may
     * start.
     */
    private AsyncTask requestTask;
    private LoadingDialog loadingDialog4;


    /**
     * Backs the adapter directly, so it is cleared in place on a refresh rather than replaced.
     */
    private List<TopListBookInfo> books;
    /**
     * Tags of the category from the intent, or null. Tag button index i (i > 0) maps to tags.get(i
     * - 1), because index 0 is a synthetic "all" entry.
     */
    private List<ReaderConfig.CategoryTag> tags;
    private UpdateListView listView;
    private View headerView;
    private FilterHolder headerTags;
    private FilterHolder floatingTags;
    private BookListAdapter adapter;
    /**
     * The shared row layout has exactly four button slots, and each build method's switch handles
     * only the remainders 0 to 3. A larger value would leave buttons null, and they would be
     * skipped.
     */
    private final int maxRadiosPerLine = 4;

    /**
     * statusNames and statusValues are parallel arrays indexed by the status button's tag, and so
     * are sortNames and sortValues.
     */
    private String[] statusNames;
    private String[] statusValues;
    private String[] sortNames;
    private String[] sortValues;

    private String query;
    private String title;
    /**
     * The tag name sent with the request; empty means the "all" tag.
     */
    private String selectedTag = "";
    private String selectedCategory = "";
    private String selectedSort = "";
    /**
     * Set when the category item's type is 1. The adapter then goes compact and each FilterHolder
     * builds only the sort row.
     */
    private boolean flatList = false;
    /**
     * Total result count reported by the server, used by onRefresh to decide whether another page
     * exists.
     */
    private int totalCount = 0;

    /**
     * True while a filter change is pending or loading. It makes loadBooks cancel and restart from
     * offset 0, and makes onSuccess replace the list instead of appending.
     */
    private boolean refreshing = false;
    /**
     * Offset of the next page to request; it grows by 20 after each successful load.
     */
    private int pageOffset = 0;


    /**
     * floatStub is inflated at most once, by showFloatingTags, and floatView keeps the result.
     */
    private ViewStub floatStub;
    private View floatView;


    /**
     * The name arrays and flatList must be set before initViews, because FilterHolder reads them.
     * The loading dialog must exist before initViews, because initViews calls loadBooks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_tags_list);

        statusNames = new String[]{
                getString(R.string.book_list_status_all),
                getString(R.string.book_list_status_updating),
                getString(R.string.book_list_status_end)
        };
        // Request values for all, updating and finished status; index 0 sends an empty value.
        statusValues = new String[]{"", "0", "1"};
        sortNames = new String[]{
                getString(R.string.book_list_sort_hot),
                getString(R.string.book_list_sort_newest),
                getString(R.string.book_list_sort_up),
                getString(R.string.book_list_sort_star)
        };
        // Request values for the four sort buttons; index 0 sends an empty value, leaving the
        // order to the server.
        sortValues = new String[]{"", "time", "potential", "collection"};

        query = getIntent().getStringExtra("query");
        title = getIntent().getStringExtra("name");


        // If the "item" bytes fail to parse, node stays null, so tags remains null and the list is
        // not flat.
        ReaderConfig.CategoryItem node = null;
        if (getIntent().hasExtra("item")) {
            try {
                node = ReaderConfig.CategoryItem.parseFrom(getIntent().getByteArrayExtra("item"));
            } catch (Exception e) {
            }
        }
        if (node != null) {
            this.tags = node.getTagsList();
            this.flatList = node.getItemtype() == 1;
        }

        SimpleActionBar sActionBar = (SimpleActionBar) findViewById(R.id.action_bar_book_list);
        sActionBar.init();

        Logger.debug(TAG, "onCreate with query:" + query + ", name:" + title);

        loadingDialog4 = new LoadingDialog(this);

        initViews();


        // Logged once per creation; the same event name is also sent when the first sort button is
        // picked.
        QHStatAgent.onEvent(this, "fenlei003");

    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cancels any outstanding page request and dismisses the loading dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskUtils.cancel(requestTask);

        //隐藏对话框
        if (loadingDialog4 != null) {
            loadingDialog4.dismiss();
        }
    }


    /**
     * Wires the adapter, the header filter panel, the statement footer and the error view, then
     * starts the first load.
     */
    private void initViews() {
        SimpleActionBar sActionBar = (SimpleActionBar) findViewById(R.id.action_bar_book_list);
        sActionBar.setText(title);

        listView = (UpdateListView) findViewById(R.id.book_list_list_view);
        books = new ArrayList<TopListBookInfo>();
        adapter = new BookListAdapter(BookTagsListActivity.this, books);
        adapter.setSortMode(1);
        adapter.setCompactMode(flatList);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(scrollListener);

        // listview header
        headerView = LayoutInflater.from(this).inflate(R.layout.layout_header_tags, listView, false);
        // The header copy of the filters; its selections are the source that showFloatingTags
        // copies from.
        headerTags = new FilterHolder(headerView);
        listView.addHeaderView(headerView);
        // The footer is the statement view; onItemClick opens the statement page when a header or
        // footer row is tapped.
        listView.addFooterView(LayoutInflater.from(this).inflate(R.layout.layout_bottom_statement, listView, false));

        //错误界面
        errorView = new ErrorView(BookTagsListActivity.this);
        // Retries with the current state, so after a failed refresh (refreshing still true) it
        // restarts from offset 0.
        errorView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBooks();
            }
        });

        //悬浮筛选条件
        reviewLayout = findViewById(R.id.tags_review_layout);
        reviewText = (TextView) findViewById(R.id.tags_review);
        reviewLayout.setOnClickListener(reviewClickListener);
        // The floating panel is not inflated here; showFloatingTags inflates it on first use.
        floatStub = (ViewStub) findViewById(R.id.stub_float_layout);

        loadBooks();
    }

    /**
     * Requests the page at pageOffset with the current tag, status and sort values, then merges
     * the result into books.
     */
    private void loadBooks() {
        // A filter change cancels a running request and starts again from offset 0; otherwise
        // nothing new is started while a request is running.
        if (refreshing) {
            TaskUtils.cancel(requestTask);
        }
        if (refreshing || TaskUtils.isIdle(requestTask)) {
            //显示对话框
            loadingDialog4.show();
            // A restart drops the pages already read, so the next page counted is the first.
            if (refreshing) {
                pageOffset = 0;
            }
            // The page size 20 here must match the pageOffset step in onSuccess.
            requestTask = TopListLoader.getInstance().loadBookCategoryList(query,
                    selectedTag, selectedCategory, selectedSort, pageOffset, 20, new TopListLoader.BookListCallback() {
                        @Override
                        public void onSuccess(List<TopListBookInfo> bookInfos, int totalCnt) {
                            //隐藏对话框
                            loadingDialog4.hide();

                            // The total is taken from the first response and from each refresh
                            // with new filters; onLoadMore compares against this value.
                            if (totalCount == 0 || refreshing) {
                                totalCount = totalCnt;
                            }
                            // After a filter change the old results are replaced; otherwise the
                            // new page is appended. For example, offsets 0, 20 and 40 build a list
                            // of up to 60 books.
                            if(refreshing) {
                                books.clear();
                            }
                            books.addAll(bookInfos);
                            adapter.notifyDataSetChanged();

                            // A new filter result jumps back to the top, and an open floating
                            // panel is closed; showFloatingTags returns the panel after syncing
                            // it.
                            if (refreshing) {
                                listView.setSelection(0);
                                if(floatPending) {
                                    showFloatingTags().setVisibility(View.GONE);
                                }
                            }

                            //加载成功, 隐藏错误界面
                            if (errorView.isShown()) {
                                errorView.hide();
                            }
                            //停止加载
                            listView.onLoadFinished(false);
                            // Cleared only on success. On failure refreshing stays true, so the
                            // next loadBooks call again cancels and restarts from offset 0.
                            refreshing = false;
                            pageOffset += 20;
                        }

                        @Override
                        public void onFailure(String errMsg) {
                            Logger.error(TAG, errMsg);

                            //隐藏对话框
                            loadingDialog4.hide();

                            //停止加载
                            listView.onLoadFinished(true);
                            // With nothing yet on screen the full error view replaces the list;
                            // otherwise a short network toast keeps the pages already loaded.
                            if (books.size() == 0) {
                                //显示一个错误界面
                                errorView.show();
                            } else {
                                Toast.makeText(BookTagsListActivity.this, getString(R.string.err_net), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, 0);
        }
    }


    /**
     * Called by the list to get more rows. Example: totalCount 57 and 40 books loaded gives a
     * request at offset 40; at 57 books the list shows its no-more state instead.
     */
    @Override
    public void onRefresh() {
        if (books.size() < totalCount) {
            loadBooks();
        } else {
            //到达最后一页时停止继续加载
            listView.showNoMore();
        }
    }

    /**
     * Rows with a negative id are header or footer views. Those not tagged "MoreView" open the
     * statement page; book rows open the book intro for the item's id.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.debug(TAG, "onItemSelected, position=" + position + " id:" + id);
        if (id < 0) {

            if (view.getTag() == null || !"MoreView".equals((String) view.getTag())) {
                startActivity(new Intent(this, ReaderWebActivity.class).putExtra("title", getString(R.string.statement)).putExtra("url", UrlConfigManager.getInstance().getStatementUrl()));
            }

        } else {

            BookIntroPage.start(BookTagsListActivity.this, ((TopListBookInfo) parent.getItemAtPosition(position)).id,"cate");

        }
    }

    /**
     * One copy of the filter buttons, built over either the list header or the floating panel.
     * Each button's tag holds its index, which lets the shared listeners mirror a choice between
     * the two copies.
     */
    private class FilterHolder {
        private LinearLayout tagContainer;
        private LinearLayout tagRowFirst;
        private LinearLayout tagRowExpand;
        protected RadioButton selectedTagButton;
        protected RadioButton selectedStatusButton;
        protected RadioButton selectedSortButton;
        protected ArrayList<RadioButton> tagButtons;
        protected ArrayList<RadioButton> statusButtons;
        protected ArrayList<RadioButton> sortButtons;
        protected ImageView expandArrow;
        private LinearLayout.LayoutParams lineParams;

        /**
         * In flat mode the tag and status groups are not built, so tagButtons, statusButtons and
         * the related selected buttons stay null.
         */
        public FilterHolder(View containerView) {
            lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lineParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.tag_line_margin);

            tagContainer = (LinearLayout) containerView.findViewById(R.id.book_list_all_tag);
            if (!flatList) {
                buildTagGroup(containerView);
                buildStatusGroup(tagContainer);
            }
            buildSortGroup(tagContainer);
        }

        /**
         * Lays the tags out four per row behind a synthetic "all" entry at index 0. The first row
         * goes into the visible group, the rest into the expandable group.
         */
        private void buildTagGroup(View containerView) {
            tagButtons = new ArrayList<RadioButton>();
            tagRowFirst = (LinearLayout) containerView.findViewById(R.id.book_list_tag_radio_group);
            // With no tags the first row is hidden and the method returns early, leaving
            // tagButtons empty and expandArrow null.
            if (tags == null || tags.size() == 0) {
                tagRowFirst.setVisibility(View.GONE);
                return;
            }
            tagRowExpand = (LinearLayout) containerView.findViewById(R.id.book_list_tag_radio_group_expand);

            ReaderConfig.CategoryTag.Builder tagBuilder = ReaderConfig.CategoryTag.newBuilder();
            tagBuilder.setTagname(getResources().getString(R.string.book_list_status_all));
            tagBuilder.setTagid("all");
            ArrayList<ReaderConfig.CategoryTag> obj = new ArrayList<ReaderConfig.CategoryTag>();
            obj.add(tagBuilder.build());
            obj.addAll(tags);

            // cnt counts buttons in the current row; when it reaches maxRadiosPerLine, line is
            // cleared so the next pass inflates a new row. Example: 9 tags plus "all" give rows of
            // 4, 4 and 2, and lineIdx ends at 2.
            int cnt = 0;
            int lineIdx = -1;
            LinearLayout line = null;
            for (int i = 0; i < obj.size(); i++) {
                RadioButton radio = null;
                if (line == null) {
                    line = (LinearLayout) LayoutInflater.from(BookTagsListActivity.this).inflate(R.layout.radio_group_line, null);
                    lineIdx++;
                    if (lineIdx == 0) {
                        tagRowFirst.addView(line, lineIdx, lineParams);
                    } else {
                        tagRowExpand.addView(line, lineParams);
                    }
                }
                // The slot within a row follows from the overall index: with four per row, index 6
                // lands in the third slot of the second row.
                switch (i % maxRadiosPerLine) {
                    case 0 :
                        radio = (RadioButton) line.findViewById(R.id.radio_button_1);
                        break;
                    case 1 :
                        radio = (RadioButton) line.findViewById(R.id.radio_button_2);
                        break;
                    case 2 :
                        radio = (RadioButton) line.findViewById(R.id.radio_button_3);
                        break;
                    case 3:
                        radio = (RadioButton) line.findViewById(R.id.radio_button_4);
                        break;
                }
                if (radio != null) {
                    radio.setText(obj.get(i).getTagname());
                    radio.setChecked(i == 0);
                    if (i == 0)
                        selectedTagButton = radio;
                    radio.setOnCheckedChangeListener(tagListener);
                    radio.setVisibility(View.VISIBLE);
                    // The index tag lets listeners and buildSelectionLabel map a button back to
                    // its tag, and to the same button in the other FilterHolder.
                    radio.setTag(Integer.valueOf(i));
                    tagButtons.add(radio);
                }
                cnt++;
                if (cnt == maxRadiosPerLine) {
                    cnt = 0;
                    line = null;
                }
            }

            expandArrow = (ImageView) containerView.findViewById(R.id.arrow_expand);
            expandArrow.setTag(Boolean.valueOf(false));
            expandArrow.setOnClickListener(expandListener);
            // 多于一行时显示展开按钮
            if (lineIdx > 0) {
                // lineIdx > 0 means at least a second row was filled into the expandable group, so
                // the arrow is needed.
                expandArrow.setVisibility(View.VISIBLE);
            }

        }

        /**
         * All three statuses fit into a single row; index 0 (all) starts checked.
         */
        private void buildStatusGroup(LinearLayout containerView) {
            statusButtons = new ArrayList<RadioButton>();

            LinearLayout line = (LinearLayout) LayoutInflater.from(BookTagsListActivity.this).inflate(R.layout.radio_group_line, null);
            for (int i = 0; i < statusNames.length; i++) {
                RadioButton radio = null;
                switch (i % maxRadiosPerLine) {
                    case 0 :
                        radio = (RadioButton) line.findViewById(R.id.radio_button_1);
                        break;
                    case 1 :
                        radio = (RadioButton) line.findViewById(R.id.radio_button_2);
                        break;
                    case 2 :
                        radio = (RadioButton) line.findViewById(R.id.radio_button_3);
                        break;
                    case 3 :
                        radio = (RadioButton) line.findViewById(R.id.radio_button_4);
                        break;
                }
                if (radio != null) {
                    radio.setText(statusNames[i]);
                    radio.setChecked(i == 0);
                    if (i == 0)
                        selectedStatusButton = radio;
                    radio.setOnCheckedChangeListener(statusListener);
                    radio.setVisibility(View.VISIBLE);
                    radio.setTag(Integer.valueOf(i));
                    statusButtons.add(radio);
                }
            }
            containerView.addView(line, lineParams);
        }

        /**
         * All four sort buttons fit into a single row; index 0 starts checked.
         */
        private void buildSortGroup(LinearLayout containerView) {
            sortButtons = new ArrayList<RadioButton>();
            LinearLayout line = (LinearLayout) LayoutInflater.from(BookTagsListActivity.this).inflate(R.layout.radio_group_line, null);
            for (int i = 0; i < sortNames.length; i++) {
                RadioButton radio = null;
                switch (i % maxRadiosPerLine) {
                    case 0 :
                        radio = (RadioButton) line.findViewById(R.id.radio_button_1);
                        break;
                    case 1 :
                        radio = (RadioButton) line.findViewById(R.id.radio_button_2);
                        break;
                    case 2 :
                        radio = (RadioButton) line.findViewById(R.id.radio_button_3);
                        break;
                    case 3 :
                        radio = (RadioButton) line.findViewById(R.id.radio_button_4);
                        break;
                }
                if (radio != null) {
                    radio.setText(sortNames[i]);
                    radio.setChecked(i == 0);
                    if (i == 0) {
                        selectedSortButton = radio;
                    }
                    radio.setOnCheckedChangeListener(sortListener);
                    radio.setVisibility(View.VISIBLE);
                    radio.setTag(Integer.valueOf(i));
                    sortButtons.add(radio);
                }
            }
            containerView.addView(line, lineParams);
        }
    }


    /**
     * Builds the text of the collapsed selection bar from the header's selections, for example
     * "<tag> - <status> - <sort>". The tag and status parts are left out while index 0 (all) is
     * selected, but the sort name is always appended.
     */
    private String buildSelectionLabel() {
        StringBuilder sb = new StringBuilder();

        if (headerTags.selectedTagButton != null) {
            int idx = (Integer) headerTags.selectedTagButton.getTag();
            // Index 0 is the synthetic "all" entry, which has no element in tags; hence the -1.
            if (idx > 0) {
                sb.append(tags.get(idx - 1).getTagname() + " - ");
            }
        }

        if (headerTags.selectedStatusButton != null) {
            int idx = (Integer) headerTags.selectedStatusButton.getTag();
            if (idx > 0) {
                sb.append(statusNames[idx] + " - ");
            }
        }

        if (headerTags.selectedSortButton != null) {
            int idx = (Integer) headerTags.selectedSortButton.getTag();
            sb.append(sortNames[idx]);
        }

        return sb.toString();
    }

    private View reviewLayout;
    private TextView reviewText;


    /**
     * True while showFloatingTags copies header choices into the floating panel; the listeners
     * then update state but start no load and send no stats.
     */
    private boolean syncingFloat = false;

    /**
     * Shared by the tag buttons of both FilterHolders. It moves the checked state in each holder
     * to the button with the same index, then stores the tag name and reloads.
     */
    private CompoundButton.OnCheckedChangeListener tagListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            if (checked) {
                int idx = (Integer) buttonView.getTag();
                if (headerTags != null) {
                    if (headerTags.selectedTagButton != null) {
                        headerTags.selectedTagButton.setChecked(false);
                    }
                    // Checking the other holder's button re-enters this listener. CompoundButton
                    // does not call a listener again for a button whose own listener call is still
                    // running, which stops the recursion. A repeated loadBooks with refreshing set
                    // only restarts the request.
                    headerTags.selectedTagButton = headerTags.tagButtons.get(idx);
                    headerTags.selectedTagButton.setChecked(checked);
                }
                if (floatingTags != null) {
                    if (floatingTags.selectedTagButton != null) {
                        floatingTags.selectedTagButton.setChecked(false);
                    }
                    floatingTags.selectedTagButton.setChecked(false);
                    floatingTags.selectedTagButton = floatingTags.tagButtons.get(idx);
                    floatingTags.selectedTagButton.setChecked(checked);
                }
                // The tag name, not its id, is sent; index 0 maps to the empty value.
                selectedTag = (idx == 0) ? "" : tags.get(idx - 1).getTagname();
                if (!syncingFloat){
                    refreshing = true;
                    loadBooks();
                }
            }
        }
    };

    /**
     * Same mirroring scheme as tagListener, for the status buttons. The stored value comes from
     * statusValues, and a stat event is sent only for the updating and finished choices.
     */
    private CompoundButton.OnCheckedChangeListener statusListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            if (checked) {
                int idx = (Integer) buttonView.getTag();
                if (headerTags != null) {
                    if (headerTags.selectedStatusButton != null) {
                        headerTags.selectedStatusButton.setChecked(false);
                    }
                    headerTags.selectedStatusButton = headerTags.statusButtons.get(idx);
                    headerTags.selectedStatusButton.setChecked(checked);
                }
                if (floatingTags != null) {
                    if (floatingTags.selectedStatusButton != null) {
                        floatingTags.selectedStatusButton.setChecked(false);
                    }
                    floatingTags.selectedStatusButton = floatingTags.statusButtons.get(idx);
                    floatingTags.selectedStatusButton.setChecked(checked);
                }
                selectedCategory = statusValues[idx];
                if (!syncingFloat){
                    refreshing = true;
                    loadBooks();

                    //点击 连载, 完结 时统计
                    if (idx == 1) {
                        QHStatAgent.onEvent(BookTagsListActivity.this, "fenlei001");
                    } else if(idx == 2) {
                        QHStatAgent.onEvent(BookTagsListActivity.this, "fenlei002");
                    }
                }
            }
        }
    };

    /**
     * Same mirroring scheme, for the sort buttons. It also switches the adapter's sort mode and
     * sends the stat event tied to the chosen order.
     */
    private CompoundButton.OnCheckedChangeListener sortListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            if (checked) {
                int idx = (Integer) buttonView.getTag();
                if (headerTags != null) {
                    if (headerTags.selectedSortButton != null) {
                        headerTags.selectedSortButton.setChecked(false);
                    }
                    headerTags.selectedSortButton = headerTags.sortButtons.get(idx);
                    headerTags.selectedSortButton.setChecked(checked);
                }
                if (floatingTags != null) {
                    if (floatingTags.selectedSortButton != null) {
                        floatingTags.selectedSortButton.setChecked(false);
                    }
                    floatingTags.selectedSortButton = floatingTags.sortButtons.get(idx);
                    floatingTags.selectedSortButton.setChecked(checked);
                }
                selectedSort = sortValues[idx];

                //点击排序时统计

                int sortMode;
                String statName = null;
                // Button index and adapter mode differ: 0→1, 1→3, 2→2, 3→4. The default case only
                // gives sortMode a value; no stat name is set there.
                switch (idx) {
                case 0:
                    sortMode = 1;
                    statName = "fenlei003";
                    break;
                case 1:
                    sortMode = 3;
                    statName = "fenlei005";
                    break;
                case 2:
                    sortMode = 2;
                    statName = "fenlei004";
                    break;
                case 3:
                    sortMode = 4;
                    statName = "fenlei006";
                    break;
                default:
                    sortMode = 1;
                    break;
                }

                // Applied even while syncing, since the synced index equals the header's index and
                // so the mode stays the same.
                adapter.setSortMode(sortMode);

                if (!syncingFloat){
                    refreshing = true;
                    loadBooks();
                    if (!TextUtils.isEmpty(statName)) {
                        QHStatAgent.onEvent(BookTagsListActivity.this, statName);
                    }
                }
            }
        }
    };

    /**
     * Toggles the expanded tag rows on both panels together. The clicked arrow's Boolean tag holds
     * the state before the click.
     */
    private View.OnClickListener expandListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean expand = (Boolean) v.getTag();
            headerTags.expandArrow.setTag(Boolean.valueOf(!expand));
            // When expanding, the arrow shows icon_expand_off and the extra rows become visible;
            // when collapsing, icon_expand_on and the extra rows are hidden.
            headerTags.expandArrow.setImageResource(expand ? R.drawable.icon_expand_on : R.drawable.icon_expand_off);
            headerTags.tagRowExpand.setVisibility(expand ? View.GONE : View.VISIBLE);
            if (floatingTags != null) {
                floatingTags.expandArrow.setTag(Boolean.valueOf(!expand));
                floatingTags.expandArrow.setImageResource(expand ? R.drawable.icon_expand_on : R.drawable.icon_expand_off);
                floatingTags.tagRowExpand.setVisibility(expand ? View.GONE : View.VISIBLE);
            }
        }
    };

    /**
     * lastFirstVisible is the first visible position from the previous scroll callback, used to
     * detect downward scrolling. floatPending is true while the floating panel was opened from the
     * selection bar.
     */
    private int lastFirstVisible = 0;
    private boolean floatPending = false;
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Coming to rest at the top means the header panel is on screen, so the floating copy
            // is hidden. This call inflates the floating panel if it does not exist yet.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (lastFirstVisible == 0) {
                    showFloatingTags().setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Scrolling down while the floating panel is open closes it and shows the compact
            // selection bar instead.
            if (lastFirstVisible < firstVisibleItem) {
                if (floatPending) {
                    reviewLayout.setVisibility(View.VISIBLE);
                    reviewText.setText(buildSelectionLabel());
                    showFloatingTags().setVisibility(View.GONE);
                    floatPending = false;
                }
            }
            // Position 0 is the header panel; once it scrolls out, the one-line selection bar
            // takes its place.
            if (firstVisibleItem == 0) {
                reviewLayout.setVisibility(View.GONE);
            } else {
                reviewText.setText(buildSelectionLabel());
                reviewLayout.setVisibility(View.VISIBLE);
            }
            lastFirstVisible = firstVisibleItem;
        }
    };

    /**
     * Tapping the selection bar swaps it for the full floating panel, synced to the header's
     * current choices.
     */
    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reviewLayout.setVisibility(View.GONE);
            showFloatingTags().setVisibility(View.VISIBLE);
            floatPending = true;
        }
    };

    /**
     * Inflates the floating panel on first call and copies the header's selections and expanded
     * state into it by index, then returns it. Callers set its visibility.
     */
    private View showFloatingTags() {
        syncingFloat = true;
        // A ViewStub can be inflated only once, so floatView is kept and reused.
        if (floatView == null) {
            floatView = floatStub.inflate();
            floatingTags = new BookTagsListActivity.FilterHolder(floatView);
        }
        // Each group is copied only if the header has it, and the null checks on the floating
        // lists cover flat mode, where tag and status groups are absent.
        if (headerTags.selectedTagButton != null) {
            int idx = (Integer) headerTags.selectedTagButton.getTag();
            if (floatingTags.selectedTagButton != null)
                floatingTags.selectedTagButton.setChecked(false);
            if (floatingTags.tagButtons != null)
                floatingTags.tagButtons.get(idx).setChecked(true);
        }
        if (headerTags.selectedStatusButton != null) {
            int idx = (Integer) headerTags.selectedStatusButton.getTag();
            if (floatingTags.selectedStatusButton != null)
                floatingTags.selectedStatusButton.setChecked(false);
            if (floatingTags.statusButtons != null)
                floatingTags.statusButtons.get(idx).setChecked(true);
        }
        if (headerTags.selectedSortButton != null) {
            int idx = (Integer) headerTags.selectedSortButton.getTag();
            if (floatingTags.selectedSortButton != null)
                floatingTags.selectedSortButton.setChecked(false);
            if (floatingTags.sortButtons != null)
                floatingTags.sortButtons.get(idx).setChecked(true);
        }
        if (headerTags.expandArrow != null) {
            boolean expand = (Boolean) headerTags.expandArrow.getTag();
            // Only an expanded header state is copied; a collapsed header leaves the floating
            // panel's rows as they are.
            if (expand && floatingTags.expandArrow != null) {
                floatingTags.expandArrow.setTag(Boolean.valueOf(expand));
                floatingTags.expandArrow.setImageResource(expand ? R.drawable.icon_expand_off : R.drawable.icon_expand_on);
                floatingTags.tagRowExpand.setVisibility(expand ? View.VISIBLE : View.GONE);
            }
        }
        // Cleared only after all groups are synced, so none of the setChecked calls above triggers
        // a reload.
        syncingFloat = false;
        return floatView;
    }
}
