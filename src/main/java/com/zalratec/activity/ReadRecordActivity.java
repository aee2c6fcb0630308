/*
 * Shows the reading history as a list that loads more as it goes, pairing each stored read record
 * with its book metadata. Each list refresh, and each onResume, starts a LoadRecordsTask unless
 * one is still running. The task reads records from BookshelfController in pages of 30 starting at
 * offset, keeps only those whose metadata BookGetter returns, and appends them to records on the
 * UI thread. The offset and allLoaded fields are shared by the activity and the task and carry
 * paging state from one load to the next. RecordAdapter renders records, and a tap opens that
 * book's intro page.
 */
package com.zalratec.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.ConfigManager;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.util.ImageOptions;
import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.UpdateListView;
import com.utils.ImageLoader;
import com.utils.TaskUtils;
import com.utils.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class ReadRecordActivity extends BaseActivity implements AdapterView.OnItemClickListener, UpdateListView.OnRefreshListener {
    @AutoFind(viewId = R.id.action_bar)
    SimpleActionBar actionBar;

    /**
     * Backing list for RecordAdapter; the task only appends to it, and the clear action empties
     * it.
     */
    List<BookshelfController.BookshelfItem> records;
    BaseAdapter adapter;
    UpdateListView listView;

    /**
     * Index of the next record to query, advanced by 30 per database page inside the background
     * task and reset only in initViews.
     */
    private int offset = 0;
    /**
     * Set by the task when a page query comes back empty; once true, a refresh only shows the
     * no-more footer.
     */
    private boolean allLoaded = false;
    /**
     * Holds the last started task so onRefresh can avoid running two loads at once.
     */
    private AsyncTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_readrecord);

        initViews();
    }

    private void initViews() {
        listView = (UpdateListView)findViewById(R.id.listView_book);
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        records = new ArrayList<BookshelfController.BookshelfItem>();
        offset = 0;
        allLoaded = false;
        loadTask = null;

        actionBar.setImageBtnResource(R.drawable.ic_delete);
        actionBar.setImageBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing to clear, no confirmation is shown.
                if (records == null || records.size() == 0) {
                    return;
                }

                // The delete button only asks first; the stored records, the list and the footer
                // change only in this confirm listener.
                showErrorViewById(R.string.readrecord_clear_tips, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BookshelfController.getInstance().clearRecords();
                        records.clear();
                        adapter.notifyDataSetChanged();
                        listView.showNoMore();
                    }
                });
            }
        });
    }

    @Override
    public void onRefresh() {
        if (allLoaded) {
            listView.showNoMore();
            return;
        }

        // A new task starts only when none exists or the last one has finished, so a refresh
        // during a running load is ignored.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new LoadRecordsTask();
            TaskUtils.execute(loadTask);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume loads the next page rather than reloading, so coming back to this screen
        // appends records after offset.
        onRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Clicks on positions outside the adapter's range are ignored.
        if (adapter == null || i < 0 || i >= adapter.getCount()) {
            return;
        }

        BookshelfController.BookshelfItem item = (BookshelfController.BookshelfItem)adapter.getItem(i);
        DBReadRecord record = item.record;
        // Only records with a non-empty id open an intro page, and "readrecord" is passed as the
        // source.
        if (record != null && !TextUtils.isEmpty(record.getId())) {
            BookIntroPage.start(this, record.getId(), "readrecord");
        }
    }

    class LoadRecordsTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadRecords(objects);
        }

        /**
         * Runs on a background thread and keeps querying until at least 10 displayable items are
         * gathered or the database runs out. Example: the first 30 records yield 4 with metadata,
         * so offset becomes 30 and another page is read; if that yields 8 more, the total is 12,
         * the loop ends and offset is 60.
         */
        protected List<BookshelfController.BookshelfItem> loadRecords(Object[] params) {
            List<BookshelfController.BookshelfItem> records = new ArrayList<BookshelfController.BookshelfItem>();
            do {
                List<DBReadRecord> dbRecords = BookshelfController.getInstance().getRecordsInRange(offset, 30, ConfigManager.isSecretHidden());
                // An empty page marks the end; items gathered in earlier rounds of the loop are
                // still returned.
                if (dbRecords == null || dbRecords.size() == 0) {
                    allLoaded = true;
                    return records;
                }

                BookGetter getter = BookGetter.getInstance();
                for (DBReadRecord record : dbRecords) {
                    DBBookMeta meta = getter.getBookMeta(record.getId());
                    // Records whose book metadata is not found are skipped, which is why one page
                    // of 30 can give fewer than 10 items.
                    if (meta != null) {
                        BookshelfController.BookshelfItem item = new BookshelfController.BookshelfItem();
                        item.record = record;
                        item.meta = meta;
                        records.add(item);
                    }
                }
                offset += 30;
            } while (records.size() < 10);

            return records;
        }

        @Override
        public void onPostExecute(Object result) {
            showRecords((List<BookshelfController.BookshelfItem>)result);
        }

        public void showRecords(List<BookshelfController.BookshelfItem> result) {
            // The task can finish after the activity is gone, and then it touches no views.
            if (destroyed || isFinishing()) {
                return;
            }

            if (listView != null) {
                // allLoaded may have been set in this same run, so the footer switches to no-more
                // even when the last batch had items.
                if (allLoaded) {
                    listView.showNoMore();
                } else {
                    listView.onLoadFinished(false);
                }
            }

            // Appends rather than replaces, so pages build up in load order.
            if (records != null && result != null) {
                records.addAll(result);
            }

            adapter.notifyDataSetChanged();
        }

        @Override
        public void onCancelled() {
            if (destroyed || isFinishing()) {
                return;
            }

            if (listView != null) {
                // Ends the loading state with true, while the normal finish path passes false.
                listView.onLoadFinished(true);
            }

            adapter.notifyDataSetChanged();
        }
    }

    class RecordAdapter extends BaseAdapter {
        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public int getCount() {
            return records == null ? 0 : records.size();
        }

        public BookshelfController.BookshelfItem getItemAt(int i) {
            // Out-of-range positions return null instead of throwing, and getView then returns no
            // view.
            return i < 0 || i >= getCount() ? null : records.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            BookshelfController.BookshelfItem item = getItemAt(i);
            if (item == null) {
                return null;
            }

            // A recycled row reuses its tagged holder, so the four child views are looked up only
            // once per inflated row.
            RecordViewHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.listview_item_readrecord, viewGroup, false);

                holder = new RecordViewHolder();
                holder.coverView = (ImageView)view.findViewById(R.id.imageView_book_cover);
                holder.nameView = (TextView)view.findViewById(R.id.textView_bookname);
                holder.infoView = (TextView)view.findViewById(R.id.textView_info);
                holder.readToView = (TextView)view.findViewById(R.id.textView_readto);
                view.setTag(holder);
            } else {
                holder = (RecordViewHolder)view.getTag();
            }

            holder.nameView.setText(item.meta.getName());
            //小说状态
            String bookInfo = (item.meta.getStatus() == 0) ? "连载中" : "完本共";
            holder.infoView.setText(String.format(AppConfig.LOCALE, "%s | %s%d章", item.meta.getAuthor(), bookInfo, item.meta.getSiteChn()));
            // getCidx() is zero-based, so adding 1 gives the chapter number shown: cidx 4 reads as
            // chapter 5, and -1 gives 0, the not-started case below.
            int readCid = item.record.getCidx() + 1;
            //cidx 为 -1 时表示还没开始阅读
            if (0 == readCid)
            {
            	holder.readToView.setText(String.format(AppConfig.LOCALE, "还没开始阅读"));
            }
            else
            {
            	holder.readToView.setText(String.format(AppConfig.LOCALE, "阅读至 | 第%d章 %s", readCid, item.record.getCname()));
            }

            ImageLoader.getInstance().displayImage(item.meta.getCover(), holder.coverView, ImageOptions.coverOptions);

            return view;
        }
    }

    class RecordViewHolder {
        public ImageView coverView;
        public TextView nameView;
        public TextView infoView;
        public TextView readToView;
    }
}
