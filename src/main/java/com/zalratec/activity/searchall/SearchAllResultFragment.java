/*
 * Runs a book search for a keyword and lists each book found with up to three source sites. search
 * normalizes the keyword, rejects a quick repeat, records it in history and calls runSearch, which
 * cancels any running search, shows a loading dialog and calls BookSearcher.search. The search
 * callback puts a valid YuewenInfo entry at the front of the books, passes the list to
 * BookSearcher.searchAllSites, and shows that result through a new ResultAdapter. lastKeyword is
 * shared between search and the adapter, which highlights it in site titles. The host activity is
 * cast to SearchAllActivity when a row's more button is tapped.
 */
package com.zalratec.activity.searchall;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.control.BookSearcher;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.SearchHistory;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.modal.Book;
import com.zalratec.util.StringUtils;
import com.utils.TaskUtils;
import com.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import qihoo.cn.searchtrans.SiteInfoResult;

public class SearchAllResultFragment extends Fragment {
    private final String TAG = "SearchAllResultFragment";
    private FragmentActivity activity;
    private ListView listView;
    private LoadingDialog loadingDialog;
    /**
     * The last search task started; runSearch cancels it if it is not done before starting
     * another.
     */
    private AsyncTask searchTask;
    private String currentKeyword = "";
    /**
     * Set after each accepted search; used both for the repeat check and for highlighting matches
     * in site titles.
     */
    private String lastKeyword = "";
    /**
     * Measured in the units of TimeUtils.now(); starts at 0.
     */
    private int lastSearchTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity, listView and loadingDialog are only set here, so search must not be called
        // before the view is created.
        activity = this.getActivity();
        View view = inflater.inflate(R.layout.fragment_search_result_listview, container, false);
        listView = (ListView) view.findViewById(R.id.listView_book);

        loadingDialog = new LoadingDialog(activity);
        return view;
    }

    /**
     * Ignores a repeat of the previous keyword if the gap measured by TimeUtils.now() is under 3.
     * Otherwise it records the keyword in history and starts the search.
     */
    public void search(String keyword) {
        // The normalized form is used for the repeat check, history and the search, so inputs that
        // normalize to the same string count as repeats.
        currentKeyword = com.zalratec.util.StringUtils.normalize(keyword);
        int now = TimeUtils.now();
        // Example: an accepted search stored 100 as lastSearchTime; the same keyword at 102 gives
        // a gap of 2 and is rejected, while at 103 the gap is 3 and the search runs.
        if (lastKeyword != null && lastKeyword.equals(currentKeyword) && (TimeUtils.now() - lastSearchTime) < 3) {
            // Same keyword as the last search and too soon after it.
            Toast.makeText(activity, getString(R.string.err_repeat_ops), Toast.LENGTH_SHORT).show();
            return;
        }

        SearchHistory.getAllInstance().addKeyword(currentKeyword);
        // History and lastSearchTime change only when the repeat check passes, so a rejected
        // repeat does not restart the wait.
        lastSearchTime = now;
        runSearch(currentKeyword);
        // Updated after runSearch; rows bound later highlight this keyword.
        lastKeyword = currentKeyword;
    }

    private void runSearch(String keyword) {
        if (com.zalratec.util.StringUtils.isEmpty((CharSequence) keyword)) {
            Toast.makeText(activity, getString(R.string.err_input_empty), Toast.LENGTH_SHORT).show();
        } else {
            BookSearcher.SearchCallback callback = new BookSearcher.SearchCallback() {
                @Override
                public void onResult(BookshelfController.BookshelfItem localBook, boolean hadLocalBook, List<Book.BookMeta> result, int totalCount,
                                     BookSearcher.SearchResponse.YuewenInfo yuewenInfo, String msg) {
                    // The callback may arrive after the fragment is detached, and getString on a
                    // detached fragment throws, so nothing is done in that case.
                    if (isAdded()) {
                        boolean needRetry = false;
                        if (!TextUtils.isEmpty(msg)) {
                            // Calls this callback's own onError, which hides the dialog and shows
                            // the message; needRetry stays false so no site search starts.
                            onError(msg);
                        } else {
                            if (result != null && yuewenInfo != null && yuewenInfo.isValid()) {
                                // Placed at index 0 so the YuewenInfo book is listed first.
                                result.add(0, yuewenInfo.toBookMeta());
                            }

                            // With no books there is nothing to look up on other sites, so the
                            // dialog is closed and a toast ends the flow.
                            if (result == null || result.isEmpty()) {
                                loadingDialog.hide();
                                Toast.makeText(activity, getString(R.string.empty_book_list), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            needRetry = true;
                        }

                        if (needRetry) {
                            // Looks up source sites for the found books; list changes are posted
                            // with runOnUiThread before the new adapter is attached.
                            BookSearcher.searchAllSites(activity, result, new BookSearcher.SearchListener() {
                                @Override
                                public void onSuccess(final BookSearcher.SearchResult result) {

                                    loadingDialog.hide();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A new adapter per result; its books and siteResults
                                            // lists are read by the same position.
                                            listView.setAdapter(new ResultAdapter(result));
                                            listView.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }

                                @Override
                                public void onError(String msg) {
                                    loadingDialog.hide();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again inside the posted runnable because the
                                            // fragment can detach before it runs.
                                            if (isAdded()) {
                                                Toast.makeText(activity, getString(R.string.err_net), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    if (isAdded()) {
                        loadingDialog.hide();
                        if (errorMessage != null) {
                            // "net" shows the network error string, "cancelled" shows nothing, and
                            // any other message is shown as is; a null message shows nothing.
                            if (errorMessage.equals("net")) {
                                Toast.makeText(activity, getString(R.string.err_net), Toast.LENGTH_SHORT).show();
                            } else if (!errorMessage.equals("cancelled")) {
                                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            };

            // A search that is not done is cancelled before the new one starts.
            if (!TaskUtils.isDone(searchTask)) {
                searchTask.cancel(true);
            }
            loadingDialog.show();
            // The list stays hidden until site results arrive in onSuccess.
            listView.setVisibility(View.GONE);
            searchTask = BookSearcher.search(keyword, callback, 0, 5, 0);
        }
    }

    /**
     * Each row is one book from result.books, paired with the site list at the same index in
     * result.siteResults.
     */
    class ResultAdapter extends BaseAdapter {
        BookSearcher.SearchResult result = null;

        public ResultAdapter(BookSearcher.SearchResult result) {
            this.result = result;
        }

        @Override
        public int getCount() {
            return result.books.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the book.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Book.BookMeta meta = result.books.get(position);
            final ArrayList sites = result.siteResults.get(position);
            ResultHolder holder;
            // A new row gets a ResultHolder stored as its tag; a recycled row reuses that holder
            // and skips the findViewById calls.
            if (convertView == null) {
                LayoutInflater inflate = LayoutInflater.from(getActivity());
                convertView = inflate.inflate(R.layout.listview_item_search_all, parent, false);
                holder = new ResultHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ResultHolder) convertView.getTag();
            }

            holder.nameView.setText(meta.name);
            holder.authorView.setText(" | " + meta.author);
            bindBookSources(meta, sites, holder);
            // Reset on every bind so a recycled row opens the sites of its current book.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SearchAllActivity) activity).showBdResults(meta, sites);
                    QHStatAgent.onEvent(activity, "bdsearchresult001");
                }
            });
            return convertView;
        }

        private void bindBookSources(Book.BookMeta meta, ArrayList<SiteInfoResult> siteInfors, ResultHolder holder) {
            // All three site groups start hidden so a recycled row does not keep an earlier book's
            // groups; bindSiteResult shows each group it fills.
            holder.group1.setVisibility(View.GONE);
            holder.group2.setVisibility(View.GONE);
            holder.group3.setVisibility(View.GONE);

            try {
                // Sorts the list held in siteResults in place, putting sites whose host is allowed
                // first; Collections.sort is stable, so order within each group is kept.
                Collections.sort(siteInfors, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareSites((SiteInfoResult) lhs, (SiteInfoResult) rhs);
                    }

                    public int compareSites(SiteInfoResult left, SiteInfoResult right) {
                        int leftAllowed = left.isHostAllowed() ? 0 : 1;
                        // Example: left allowed and right not gives 0 - 1 = -1, so left sorts
                        // first; two sites in the same group give 0.
                        return leftAllowed - (right.isHostAllowed() ? 0 : 1);
                    }
                });
                // The first three sites after sorting fill the three slots in order.
                bindSiteResult(siteInfors.get(0), holder.name1, holder.desc1, meta);
                bindSiteResult(siteInfors.get(1), holder.name2, holder.desc2, meta);
                bindSiteResult(siteInfors.get(2), holder.name3, holder.desc3, meta);

            } catch (Exception e) {
                // With fewer than three sites the remaining rows stay hidden.
            }
        }

        private void bindSiteResult(final SiteInfoResult site, TextView name, TextView desc, final Book.BookMeta meta) {
            ((View) name.getParent()).setVisibility(View.VISIBLE);
            ((View) name.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchAllWebViewActivity.launchBook(activity, site.jumpUrl, site.host, meta);
                    QHStatAgent.onEvent(activity, "bdsearchresult002");
                }
            });
            // Each offset returned for lastKeyword gets a red span as long as the keyword; for a
            // two-character keyword at offsets 0 and 5, spans cover 0 to 2 and 5 to 7.
            ArrayList<Integer> offsets = StringUtils.indexesOf(site.title, lastKeyword);
            if (offsets.isEmpty()) {
                name.setText(site.title);
            } else {
                SpannableStringBuilder builder = new SpannableStringBuilder(site.title);
                for (int i = 0; i < offsets.size(); i++) {
                    int index = offsets.get(i);
                    // SPAN_INCLUSIVE_EXCLUSIVE grows the span for text inserted at its start but
                    // not at its end.
                    builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bd_red)), index, index + lastKeyword.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                name.setText(builder);
            }

            // Allowed hosts get the blue icon at the end of the description; otherwise the icons
            // are cleared so a recycled row does not keep one.
            if (site.isHostAllowed()) {
                desc.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_shuidi_blue), null);
            } else {
                desc.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            desc.setText(site.host);
        }

        /**
         * Caches one row's child views so a recycled row skips repeated findViewById calls; the
         * three name and description pairs match the three site groups.
         */
        private class ResultHolder {
            public ResultHolder(View view) {
                nameView = (TextView)view.findViewById(R.id.textview_book_name);
                authorView = (TextView)view.findViewById(R.id.textview_book_author);
                moreButton = (LinearLayout)view.findViewById(R.id.tv_more);
                group1 = (LinearLayout)view.findViewById(R.id.item_ll_1);
                group2 = (LinearLayout)view.findViewById(R.id.item_ll_2);
                group3 = (LinearLayout)view.findViewById(R.id.item_ll_3);
                name1 = (TextView)view.findViewById(R.id.item_name_1);
                name2 = (TextView)view.findViewById(R.id.item_name_2);
                name3 = (TextView)view.findViewById(R.id.item_name_3);
                desc1 = (TextView)view.findViewById(R.id.item_desc_1);
                desc2 = (TextView)view.findViewById(R.id.item_desc_2);
                desc3 = (TextView)view.findViewById(R.id.item_desc_3);
            }

            TextView nameView;
            TextView authorView;
            LinearLayout moreButton;
            LinearLayout group1;
            LinearLayout group2;
            LinearLayout group3;
            TextView name1;
            TextView desc1;
            TextView name2;
            TextView desc2;
            TextView name3;
            TextView desc3;
        }
    }
}
