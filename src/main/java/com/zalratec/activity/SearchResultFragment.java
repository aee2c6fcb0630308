/*
 * Shows search results for one query in three pager tabs and runs the searches that fill them.
 * search() normalizes the query, records it in the search history, resets the current tab's list
 * state and calls doSearch(), which cancels any running task and asks BookSearcher for one page of
 * ten results at the tab's offset. The callback fills that tab's list with a local bookshelf hit
 * and online books, and for tab 0 keeps tip data shown above page 0. Switching tabs reruns the
 * search unless the tab's list already holds the query, and the list's load-more gesture returns
 * through onRefresh() to fetch the next page.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.activity.searchall.SearchAllActivity;
import com.zalratec.control.BookSearcher;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.SearchHistory;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.util.StringUtils;
import com.zalratec.modal.Book;
import com.zalratec.widget.TabIndicator;
import com.zalratec.widget.UpdateListView;
import com.utils.TaskUtils;
import com.utils.TimeUtils;
import com.utils.log.Log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends Fragment implements UpdateListView.OnRefreshListener {

    private FragmentActivity hostActivity;
    private LayoutInflater inflater;

    /**
     * Three list fragments indexed by tab (0 book name, 1 author, 2 tag, in the order of the
     * titles built in onViewCreated); the pager adapter hands out these same instances.
     */
    private SearchResultListViewFragment[] listFragments;

    /**
     * Tip data from tab-0 results, kept once non-null until the next tab-0 search clears it; while
     * null, selecting page 0 shows no tip.
     */
    private BookSearcher.SearchResponse.YuewenInfo firstResultInfo;
    /**
     * Inflated from the ViewStub on the first showTip() and kept, because a ViewStub can be
     * inflated only once; later calls only toggle its visibility.
     */
    private View tipView;

    private LoadingDialog loadingDialog;

    private ViewPager viewPager;
    private TabIndicator tabIndicator;

    /**
     * Pending BookSearcher task; doSearch() and onDestroyView() cancel an unfinished one before
     * going on.
     */
    private AsyncTask searchTask;

    /**
     * Index of the selected tab, kept in step with the pager by setCurrentTab(); searches and list
     * redraws target this tab.
     */
    private int currentTab = 0;
    /**
     * Last normalized query, shared by all three tabs so that switching tabs searches the same
     * text.
     */
    private String query = "";

    /**
     * Time of the last accepted search in TimeUtils.now() units, used by search() to reject the
     * same query repeated less than 3 units later.
     */
    private int lastSearchTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.hostActivity = getActivity();

        // Reuses any SearchResultListViewFragment listed by getChildFragmentManager().getFragments(), placed at the index parsed
        // from its getTag() value. Indices outside 0..2 are dropped and empty slots get new instances,
        // so all three slots are non-null before the listeners below are set.
        this.listFragments = new SearchResultListViewFragment[3];
        // The suffix after the last ':' of the tag is read as the tab index, which matches the
        // position FragmentPagerAdapter appends to the tags of pages it adds, so pages restored by
        // the child manager are reused instead of duplicated.
        if (getChildFragmentManager() != null && getChildFragmentManager().getFragments() != null) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof SearchResultListViewFragment) {
                    String fragmentTag = fragment.getTag();
                    int fragmentTab = TaskUtils.toInt(fragmentTag == null ? null : fragmentTag.substring(fragmentTag.lastIndexOf(':') + 1));
                    if (fragmentTab >= 0 && fragmentTab <= 2)
                        this.listFragments[fragmentTab] = (SearchResultListViewFragment) fragment;
                }
            }
            for (int i = 0; i < 3; ++i) {
                if (this.listFragments[i] == null)
                    this.listFragments[i] = new SearchResultListViewFragment();
            }
        }
        else {
            this.listFragments[0] = new SearchResultListViewFragment();
            this.listFragments[1] = new SearchResultListViewFragment();
            this.listFragments[2] = new SearchResultListViewFragment();
        }

        // Each list sends its load-more gesture to onRefresh(); this must happen before the lists
        // create their views, because setupListeners() attaches the listener only then.
        this.listFragments[0].setOnRefreshListener(this);
        this.listFragments[1].setOnRefreshListener(this);
        this.listFragments[2].setOnRefreshListener(this);

        final View view = inflater.inflate(R.layout.fragment_search_result, container, false);

        // Created once per view; doSearch() shows it for each request, the callback hides it and
        // onDestroyView() dismisses it.
        this.loadingDialog = new LoadingDialog(hostActivity);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<TabIndicator.TabItem> tabItems = new ArrayList<>();
        tabItems.add(new TabIndicator.TabItem(getString(R.string.book_name), 0));
        tabItems.add(new TabIndicator.TabItem(getString(R.string.author), 0));
        tabItems.add(new TabIndicator.TabItem(getString(R.string.tag), 0));

        this.tabIndicator = (TabIndicator) view.findViewById(R.id.tabindicator);
        this.viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setTitle(tabItems);
        // getItem returns the prebuilt instances, so the pages the adapter adds are the same
        // objects that search() and the callback update.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return listFragments[position];
            }

            @Override
            public int getCount() {
                return listFragments.length;
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a page updates currentTab and may start a search; the tip shows only
                // on page 0 while firstResultInfo holds data and is hidden on every other page.
                onTabSelected(position);
                tabIndicator.onPageSelected(position);
                if (position == 0 && firstResultInfo != null)
                    showTip(view, firstResultInfo);
                else
                    hideTip();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                tabIndicator.onPageScrollStateChanged(state);
            }
        });
        // Restores the selected tab when the view is recreated, since currentTab outlives the
        // view.
        viewPager.setCurrentItem(currentTab);
    }

    private void hideTip() {
        if (tipView != null && tipView.getVisibility() == View.VISIBLE)
            tipView.setVisibility(View.GONE);
    }
    /**
     * Logs Tip001 only when the tip goes from absent or hidden to visible. The click listener is
     * replaced on every call, so a tap opens SearchAllActivity with the latest info and logs
     * Tip002.
     */
    private void showTip(View view, final BookSearcher.SearchResponse.YuewenInfo info) {
        if (tipView == null) {
            ViewStub stub = (ViewStub) view.findViewById(R.id.stub_search_tip);
            tipView = stub.inflate();
            QHStatAgent.onEvent(hostActivity, "Tip001");
        }
        else if (tipView.getVisibility() == View.GONE) {
            tipView.setVisibility(View.VISIBLE);
            QHStatAgent.onEvent(hostActivity, "Tip001");
        }
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info != null) {
                    Intent intent = new Intent(hostActivity, SearchAllActivity.class);
                    intent.putExtra("search_book", info.toBookMeta());
                    hostActivity.startActivity(intent);

                    QHStatAgent.onEvent(hostActivity, "Tip002");
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancels an unfinished search together with the view, and dismisses the dialog so it does
        // not outlive the view.
        if (!TaskUtils.isTaskDone(searchTask))
            searchTask.cancel(true);

        if (loadingDialog != null)
            loadingDialog.dismiss();

        super.onDestroyView();
    }

    private void refreshCurrentList() {
        listFragments[currentTab].refresh();
    }

    /**
     * Returns early for the already selected tab. A tab whose list already holds the shared query
     * only redraws; otherwise it searches that query, e.g. after searching "x" on book name,
     * moving to author sends "x" to the author list.
     */
    private void onTabSelected(int tab) {
        if (tab == currentTab) return;
        setCurrentTab(tab);

        if (listFragments[currentTab].getQuery() != null && listFragments[currentTab].getQuery().equals(query))
            refreshCurrentList();
        else
            search(query);
    }

    /**
     * Starts a fresh search in the current tab: after the repeat check it records the keyword with
     * the tab index, resets the list to page 0 through setQuery(), redraws it empty and lets
     * doSearch() fetch the first page.
     */
    public void search(String query) {
        this.query = StringUtils.normalize(query);

        int now = TimeUtils.now();
        // Ignore the same query repeated within a short interval
        if(listFragments[currentTab].getQuery() != null &&
                listFragments[currentTab].getQuery().equals(query) &&
                (TimeUtils.now() - lastSearchTime) < 3){
            LogUtils.Logger.log("SearchResult", "repeated query!");
            Toast.makeText(hostActivity,getString(R.string.err_repeat_ops), Toast.LENGTH_SHORT).show();
            return;
        }

        SearchHistory.getInstance().addKeyword(this.query, currentTab);
        lastSearchTime = now;
        listFragments[currentTab].setQuery(this.query);

        listFragments[currentTab].refresh();

        // A new tab-0 search drops the old tip data so the next tab-0 result can set it again.
        if (currentTab == 0)
            firstResultInfo = null;

        doSearch(this.query, currentTab);
    }

    @Override
    public void onRefresh() {
        // Called by a list's load-more gesture. loadNextPage() advances the current tab's offset
        // by 10 only while more results may exist, so doSearch() then requests the following page;
        // otherwise the list shows that nothing more is left.
        if (listFragments[currentTab].loadNextPage())
            doSearch(this.query, currentTab);
        else
            listFragments[currentTab].stopLoadMore();
    }

    private void doSearch(final String query, final int tab) {
        // An empty query never reaches BookSearcher; the user gets a toast and no loading dialog
        // appears.
        if (StringUtils.isEmpty((CharSequence) query)) {
            Toast.makeText(hostActivity, getString(R.string.err_input_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        BookSearcher.SearchCallback callback = new BookSearcher.SearchCallback () {
            @Override
            public void onResult(BookshelfController.BookshelfItem localItem, boolean hasMore, List<Book.BookMeta> onlineItems, int total, BookSearcher.SearchResponse.YuewenInfo info, String error) {
                // Results are applied only while isAdded() holds.
                if (isAdded()) {
                    // Results go to the list of the tab that started the request, captured as tab,
                    // while redraws go through refreshCurrentList(), which uses currentTab.
                    loadingDialog.hide();
                    listFragments[tab].finishLoading(false);
                    boolean needRefresh = false;
                    if (localItem != null) {
                        listFragments[tab].setLocalResult(localItem, hasMore);
                        needRefresh = true;
                    }
                    // Only tab-0 results feed the tip, and only until non-null info is stored; a
                    // null info leaves firstResultInfo null and hides the tip if page 0 is
                    // showing.
                    if (tab == 0 && firstResultInfo == null) {
                        firstResultInfo = info;
                        if (info != null) {
                            if (viewPager.getCurrentItem() == 0)
                                showTip(getView(), info);
                        }
                        else if (viewPager.getCurrentItem() == 0 && currentTab == 0)
                            hideTip();
                    }
                    // An error string sends the result down the onError() path, which marks the
                    // load as failed, and no online items are added.
                    if (!TextUtils.isEmpty(error))
                        onError(error);
                    else {
                        // An empty page shows a toast and ends paging for this tab, yet a local
                        // bookshelf hit set above is still drawn.
                        if (onlineItems == null || onlineItems.isEmpty()) {
                            Toast.makeText(hostActivity,getString(R.string.empty_book_list), Toast.LENGTH_SHORT).show();
                            listFragments[tab].stopLoadMore();
                            if (needRefresh)
                                refreshCurrentList();
                            return;
                        }
                        listFragments[tab].addBooks(onlineItems, total);
                        needRefresh = true;
                        // addBooks() has raised the loaded count, so paging stops once
                        // canLoadMore() sees the total or the 100 cap reached.
                        if (!listFragments[tab].canLoadMore())
                            listFragments[tab].stopLoadMore();
                    }

                    if (needRefresh)
                        refreshCurrentList();
                }
            }

            @Override
            public void onError(String message) {
                if (isAdded()) {
                    loadingDialog.hide();
                    listFragments[tab].finishLoading(true);

                    if (message != null) {
                        // "net" maps to the network error text, "cancelled" shows nothing, and any
                        // other message is shown as is.
                        if (message.equals("net"))
                            Toast.makeText(hostActivity,getString(R.string.err_net),Toast.LENGTH_SHORT).show();
                        else if (!message.equals("cancelled"))
                            Toast.makeText(hostActivity,message,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // An unfinished request is cancelled before the next one starts, so at most one task is
        // held in searchTask.
        if (!TaskUtils.isTaskDone(searchTask))
            searchTask.cancel(true);

        loadingDialog.show();
        // Pages hold 10 results, the same step nextPage() adds to the offset, which is read from
        // the current tab's list.
        searchTask = BookSearcher.search(query, callback, listFragments[currentTab].getOffset(), 10, tab);
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Out-of-range and unchanged tabs are ignored; viewPager must already exist, so this works
     * only after onViewCreated().
     */
    public void setCurrentTab(int tab) {
        if (tab < 0 || tab > 2 || tab == currentTab)
            return;

        currentTab = tab;
        viewPager.setCurrentItem(currentTab);
    }
}
