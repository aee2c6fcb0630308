/*
 * Shows the plain files in a public external download folder as a two-section list. The first
 * section holds files with a paused, pending, running or failed DownloadManager record, and the
 * second holds every other file, which is treated as finished. The list is rebuilt on resume, on
 * any change under the downloads content URI, and on each download-complete broadcast. The
 * observer and receiver are registered in onResume and unregistered in onPause. Tapping a failed
 * row offers to re-enqueue its download, and tapping a finished row opens it in the reader,
 * imports it into a bookshelf group named after the file, or hands it to another app. Deleting a
 * row removes the file and any download record it has.
 */
package com.zalratec.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.GuideManager;
import com.zalratec.dialog.DialogHelper;
import com.zalratec.util.StringUtils;
import com.zalratec.localreader.LocalBookImportTask;
import com.zalratec.localreader.LocalBookController;
import com.zalratec.localreader.LocalBookReaderActivity;
import com.zalratec.localreader.modal.LocalBook;
import com.zalratec.modal.EBookInfo;
import com.zalratec.widget.ImportDialog;
import com.utils.TaskUtils;
import com.utils.config.AppConfig;
import com.utils.io.CloseUtil;
import com.utils.io.FileUtils;
import com.utils.log.Log.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own ListView item-click listener, so onItemClick receives taps for both sections
 * and must filter out header rows by view type.
 */
public class CacheEbookManagerFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * Assigned by casting the host in onCreate, so this fragment can only be attached to a
     * CacheManagerActivity; any other host throws ClassCastException there.
     */
    CacheManagerActivity activity;
    private View rootView;
    private View emptyView;
    private ListView listView;
    private BaseAdapter adapter;

    /**
     * Set in onCreate and read on every reload; reloadCacheList depends on it, so no reload may
     * run before onCreate.
     */
    private File cacheDir;
    /**
     * Both lists become null when the folder is missing or holds no plain files; the adapter's row
     * counts treat null the same as an empty list.
     */
    private ArrayList<CacheItem> cachedItems; // files with a pending, running, paused or failed download
    private ArrayList<CacheItem> orphanItems; // files without such a download record

    private DownloadManager downloadManager;
    /**
     * Loaded once in onCreate and reused in every row bind so getView does not look up resources
     * per row.
     */
    private String runningLabel, failedLabel, addedLabel;
    /**
     * Created once and reused across resume/pause cycles, so onPause unregisters exactly the
     * objects that onResume registered.
     */
    CacheChangeObserver contentObserver;
    DownloadCompleteReceiver downloadReceiver;

    /**
     * Observed with notifyForDescendants set to true, so a change to any single download's child
     * URI also triggers a reload.
     */
    public static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");// content URI of the app's downloads
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = (CacheManagerActivity) getActivity();
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        addedLabel = getString(R.string.discover_txt_added);
        failedLabel = getString(R.string.discover_download_status_fail);
        runningLabel = getString(R.string.discover_download_status_running);
        // Must name the same folder as isCacheDirEmpty, otherwise the static check and the list
        // would disagree.
        cacheDir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
        // The null guards keep any observer or receiver that already exists rather than creating a
        // second one that onPause would never unregister.
        if (contentObserver == null)
        {
            contentObserver = new CacheChangeObserver(new Handler());
        }
        if (downloadReceiver == null)
        {
            downloadReceiver = new DownloadCompleteReceiver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The view tree and adapter are built only the first time; later calls reuse rootView, so
        // listeners and the adapter are never attached twice.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_cache_ebook_manager, container, false);
            emptyView = rootView.findViewById(R.id.textview_empty);
            listView = (ListView) rootView.findViewById(R.id.listview_cache_jobs);
            listView.setOnItemClickListener(this);
            // Rows are laid out as a header followed by items for each non-empty section. With 2
            // unfinished files and 3 finished ones there are 7 rows: row 0 is the first header,
            // rows 1 to 2 are unfinished items, row 3 is the second header, and rows 4 to 6 are
            // finished items.
            adapter = new BaseAdapter()
            {
                private static final int ROW_TYPE_CACHED_HEADER = 0;
                private static final int ROW_TYPE_ORPHAN_HEADER = 1;
                private static final int ROW_TYPE_CACHED_ITEM = 2;
                private static final int ROW_TYPE_ORPHAN_ITEM = 3;

                @Override
                public long getItemId(int position)
                {
                    // Every row reports id 0; onItemClick works from the position and never from
                    // this id.
                    return 0;
                }

                @Override
                public Object getItem(int position)
                {
                    // Returns null for header rows, because getCacheItem only maps item positions.
                    return getCacheItem(position);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    int rowType = getItemViewType(position);
                    switch (rowType)
                    {
                    case ROW_TYPE_CACHED_HEADER:
                    case ROW_TYPE_ORPHAN_HEADER:
                        // A recycled view always has the same view type as the requested row,
                        // because getViewTypeCount separates all four types, so the tag cast below
                        // matches the holder created here.
                        if (convertView == null)
                        {
                            convertView = LayoutInflater.from(activity).inflate(
                                    R.layout.listview_item_cache_manager_header, parent, false);
                            HeadHolder headHolder = new HeadHolder();
                            headHolder.headerView = (TextView) convertView
                                    .findViewById(R.id.textview_cache_manager_header);
                            headHolder.cacheAllView = (TextView) convertView
                                    .findViewById(R.id.textview_cache_manager_cache_all);
                            convertView.setTag(headHolder);
                        }
                        HeadHolder headHolder = (HeadHolder) convertView.getTag();
                        // The first header hides the action text, while the second header turns it
                        // into a clear-all action. The types are recycled separately, so the
                        // hidden state never leaks into the second header.
                        if (rowType == ROW_TYPE_CACHED_HEADER)
                        {
                            headHolder.headerView.setText(R.string.cache_manager_caching);
                            headHolder.cacheAllView.setVisibility(View.GONE);
                        }
                        else
                        {
                            headHolder.headerView.setText(R.string.cache_manager_cached);
                            headHolder.cacheAllView.setText(R.string.discover_download_clear);
                            // The clear-all tap first asks for confirmation through the activity's
                            // message view. Confirming deletes every finished file on a background
                            // task and then reloads the list on the main thread.
                            headHolder.cacheAllView.setOnClickListener(new View.OnClickListener()
                            {

                                @Override
                                public void onClick(View v)
                                {
                                    activity.showErrorViewById(
                                            R.string.discover_download_clear_notify,
                                            new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View v)
                                                {
                                                    // The emptiness check runs when the user confirms,
                                                    // not when the header is drawn, so a reload in
                                                    // between is taken into account.
                                                    if (orphanItems == null
                                                            || orphanItems.size() == 0)
                                                        return;
                                                    activity.showLoading();
                                                    activity.reportEvent("discover011");
                                                    TaskUtils
                                                            .execute(new AsyncTask<Object, Object, Object>()
                                                            {
                                                                protected Object doInBackground(
                                                                        Object... params)
                                                                {
                                                                    // The for-each reads the orphanItems field once and
                                                                    // deletes each finished file, along with any
                                                                    // download record it has, off the main thread.
                                                                    for (CacheItem item : orphanItems)
                                                                    {
                                                                        deleteCacheItem(item);
                                                                    }
                                                                    return null;
                                                                }

                                                                public void onPostExecute(
                                                                        Object result)
                                                                {
                                                                    // Runs back on the main thread, so the reload can
                                                                    // touch the views; only the files that still exist
                                                                    // remain after the rescan.
                                                                    activity.hideLoading();
                                                                    reloadCacheList();
                                                                };
                                                            });
                                                }
                                            });
                                }
                            });
                        }
                        break;

                    case ROW_TYPE_CACHED_ITEM:
                    case ROW_TYPE_ORPHAN_ITEM:
                        final CacheItem item = getCacheItem(position);
                        if (item == null)
                        {
                            convertView = null;
                            break;
                        }
                        // The category drives both the subtitle text and the text-file branch of
                        // the icon choice below.
                        String category = FileUtils.getCategory(item.mimeType);
                        if (convertView == null)
                        {
                            convertView = LayoutInflater.from(activity).inflate(
                                    R.layout.listview_item_discover, parent, false);
                            ItemViewHolder holder = new ItemViewHolder();
                            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                            holder.title = (TextView) convertView.findViewById(R.id.title);
                            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                            holder.deleteButton = convertView.findViewById(R.id.delete);
                            holder.localLabel = (TextView) convertView.findViewById(R.id.local);
                            convertView.setTag(holder);
                        }
                        ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
                        holder.subtitle.setText(category + " / "
                                + TaskUtils.formatSize(item.file.length()));
                        // The label is hidden first so a recycled row does not keep the previous
                        // item's label. Being on the bookshelf takes precedence over any download
                        // status, and a finished file that is not on the bookshelf shows no label.
                        holder.localLabel.setVisibility(View.GONE);
                        if (item.onBookshelf)
                        {
                            holder.localLabel.setText(addedLabel);
                            holder.localLabel.setVisibility(View.VISIBLE);
                        }
                        else if (item.status == DownloadManager.STATUS_PAUSED
                                || item.status == DownloadManager.STATUS_PENDING
                                || item.status == DownloadManager.STATUS_RUNNING)
                        {
                            // Only unfinished, non-failed items reach here, so item.progress has
                            // been filled in by scanCacheFiles; failed items keep progress 0 and
                            // show the failure label instead.
                            holder.localLabel.setText(String.format(AppConfig.progressFormat,
                                    runningLabel, item.progress));
                            holder.localLabel.setVisibility(View.VISIBLE);
                        }
                        else if (item.status == DownloadManager.STATUS_FAILED)
                        {
                            holder.localLabel.setText(failedLabel);
                            holder.localLabel.setVisibility(View.VISIBLE);
                        }

                        // The title is chosen in this order: text-category files show their raw
                        // name, files whose MIME type is exactly "ebook" show EBookInfo's readable
                        // name, and every other file shows its raw name.
                        if (category.equals("text"))
                        {
                            holder.icon.setImageResource(R.drawable.ic_file_txt);
                            holder.title.setText(item.file.getName());
                        }
                        else if (item.mimeType.equals("ebook"))
                        {
                            holder.icon.setImageResource(R.drawable.ic_file_other);
                            holder.title.setText(EBookInfo.getReadableName(item.file.getName()));
                        }
                        else
                        {
                            holder.icon.setImageResource(R.drawable.ic_file_other);
                            holder.title.setText(item.file.getName());
                        }
                        // The listener is replaced on every bind so it captures this row's item
                        // rather than the item a recycled view last showed.
                        holder.deleteButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                View.OnClickListener confirmListener = new View.OnClickListener()
                                {
                                
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // Unlike clear-all, a single delete runs on the main
                                        // thread and then reloads the list right away.
                                        deleteCacheItem(item);
                                        reloadCacheList();
                                    }
                                };
                                // The confirmation text differs for files already on the
                                // bookshelf; both variants format in the file name and share the
                                // same delete action.
                                if (!item.onBookshelf)
                                {
                                    activity.showErrorView(String.format(
                                            getString(R.string.discover_download_delete_notify),
                                            item.file.getName()), confirmListener);
                                }
                                else
                                {
                                    activity.showErrorView(
                                            String.format(
                                                    getString(R.string.discover_download_delete_notify_onbookshelf),
                                                    item.file.getName()), confirmListener);
                                }
                            }
                        });
                        break;
                    }
                    return convertView;
                }

                // Position 0 is always a header, and positions at or beyond getCount are rejected,
                // so header and out-of-range rows give null. With 2 unfinished and 3 finished
                // files, position 5 maps to finished index 5 - 3 - 1 = 1, and position 2 maps to
                // unfinished index 1.
                public CacheItem getCacheItem(int position)
                {
                    CacheItem item = null;
                    if (position > 0 && position < getCount())
                    {
                        int rowType = getItemViewType(position);
                        if (rowType == ROW_TYPE_ORPHAN_ITEM)
                        {
                            item = orphanItems.get(position - cachedRowCount() - 1);
                        }
                        else if (rowType == ROW_TYPE_CACHED_ITEM)
                        {
                            item = cachedItems.get(position - 1);
                        }
                    }
                    return item;
                }

                @Override
                public int getViewTypeCount()
                {
                    // The count must cover the four type constants 0 to 3, because ListView keeps
                    // a separate recycle pool for each type.
                    return 4;
                }

                @Override
                public int getItemViewType(int position)
                {
                    // When the first section is empty, count is 0, so position 0 falls through to
                    // the second header and all later rows are finished items.
                    int count = cachedRowCount();
                    if (position < count)
                    {
                        if (position == 0)
                        {
                            return ROW_TYPE_CACHED_HEADER;
                        }
                        return ROW_TYPE_CACHED_ITEM;
                    }
                    else if (position == count)
                    {
                        return ROW_TYPE_ORPHAN_HEADER;
                    }
                    else
                    {
                        return ROW_TYPE_ORPHAN_ITEM;
                    }
                }

                @Override
                public int getCount()
                {
                    return cachedRowCount() + orphanRowCount();
                }

                // An empty or null list contributes no rows at all, not even a header; otherwise
                // the header adds one row to the item count.
                private int cachedRowCount()
                {
                    return (cachedItems == null || cachedItems.size() == 0) ? 0 : (cachedItems
                            .size() + 1);
                }

                private int orphanRowCount()
                {
                    return (orphanItems == null || orphanItems.size() == 0) ? 0 : (orphanItems
                            .size() + 1);
                }
            };
            listView.setAdapter(adapter);
        }
        else
        {
            // A reused root view is still attached to its old container, and a view can only have
            // one parent, so it is detached before the caller adds it again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
            {
                parent.removeView(rootView);
            }
        }
        // This runs on every onCreateView, including when the cached root view is reused, so the
        // event is reported and the guide is marked shown each time the view is recreated.
        activity.reportEvent("discover010");
        GuideManager.getInstance().markShown(GuideManager.CACHE_GUIDE);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The list is rebuilt before listening starts, so changes made while paused show up even
        // if no further callback arrives.
        reloadCacheList();
        // listen for download changes and completion
        if (contentObserver != null)
        {
            // This pairs with the unregister call in onPause; it must not be registered again
            // without unregistering, or callbacks would arrive twice.
            activity.getContentResolver().registerContentObserver(DOWNLOADS_URI, true,
                    contentObserver);
        }
        if (downloadReceiver != null)
        {
            activity.registerReceiver(
                    downloadReceiver,
                    new IntentFilter(
                            DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Observer of cache changing
     */
    class CacheChangeObserver extends ContentObserver
    {
        /**
         * The Handler is created in onCreate on the main thread, so onChange runs on the main
         * thread, where reloadCacheList may touch views.
         */
        public CacheChangeObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            // A callback can arrive after the fragment is detached or the host is finishing, and
            // reloading then would touch dead views, so such callbacks are ignored.
            if (isAdded() && !activity.destroyed)
            {
                reloadCacheList();
            }
        }
    }

    /**
     * Receiver of download complete
     */
    class DownloadCompleteReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The same guard applies as for the observer; a completed download moves its file from
            // the first section to the second on reload.
            if (isAdded() && !activity.destroyed)
            {
                reloadCacheList();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // unregisterReceiver throws when the receiver is not registered, so the failure is logged
        // instead of crashing the pause.
        try
        {
            if (contentObserver != null)
            {
                activity.getContentResolver().unregisterContentObserver(contentObserver);
            }
            if (downloadReceiver != null)
            {
                activity.unregisterReceiver(downloadReceiver);
            }
        }
        catch (Exception e)
        {
            Logger.warn("cache", e.getMessage());
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Refresh the whole page
     */
    private void refreshViews()
    {
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        // A count of 0 means both lists are null or empty, so no headers exist either, and the
        // empty-state view replaces the list.
        if (adapter == null || adapter.getCount() == 0)
        {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Load the cached files and their download records
     */
    private void reloadCacheList()
    {
        // listFiles returns null when the folder is missing or cannot be read. The filter keeps
        // only top-level plain files, so subfolders and their contents are never listed.
        File[] files = cacheDir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                return !pathname.isDirectory();
            }
        });
        // The scan must finish before refreshViews, because the adapter reads the list fields
        // directly when notified.
        scanCacheFiles(files);
        refreshViews();
    }

    private void scanCacheFiles(File[] files)
    {
        // Setting both lists to null, rather than leaving old lists in place, makes the adapter
        // count drop to 0 so the empty view appears.
        if (files == null || files.length == 0)
        {
            orphanItems = null;
            cachedItems = null;
            return;
        }
        orphanItems = new ArrayList<CacheItem>();
        cachedItems = new ArrayList<CacheItem>();
        // Items are keyed by absolute path because that is what the download record's local
        // filename is compared with. A record matches a file only when the two strings are equal.
        HashMap<String, CacheItem> remainingCacheHash = new HashMap<String, CacheItem>();
        for (int i = 0; i < files.length; i++)
        {
            remainingCacheHash.put(files[i].getAbsolutePath(), new CacheItem(files[i]));
        }
        // move files with an unfinished download record into cachedItems
        DownloadManager.Query downloadsQuery = new DownloadManager.Query();
        // DownloadManager status constants are bit flags, so OR-ing them selects all four states.
        downloadsQuery.setFilterByStatus(DownloadManager.STATUS_PAUSED
                | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
                | DownloadManager.STATUS_FAILED);
        // A null cursor or an empty result skips matching, and every file then ends up in the
        // second section.
        Cursor c = downloadManager.query(downloadsQuery);
        if (c != null && c.moveToFirst())
        {
            do
            {
                String key = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                // Each matched entry is removed from the map, so if several records name the same
                // file, only the first one the cursor returns is used.
                if (remainingCacheHash.containsKey(key))
                {
                    CacheItem item = remainingCacheHash.get(key);
                    item.status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    item.downloadId = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                    item.uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                    // Progress is computed only for downloads that are still active; failed
                    // records keep their status, id and URI but stay at progress 0.
                    if (item.status == DownloadManager.STATUS_PAUSED
                            || item.status == DownloadManager.STATUS_PENDING
                            || item.status == DownloadManager.STATUS_RUNNING)
                    {
                        long total = c.getLong(c
                                .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        long current = c.getLong(c
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        // With an unknown total, progress is estimated against 4 MiB. For example,
                        // 1,048,576 bytes gives 1048576 * 100 / 4194304 = 25. Anything above 4 MiB
                        // is capped at 98, while exactly 4 MiB gives 100.
                        if (total <= 0)
                        {
                            // unknown total size: estimate against 4 MB
                            if (current > 1024 * 1024 * 4)
                            {
                                item.progress = 98;
                            }
                            else
                            {
                                item.progress = (int) (current * 100L / (1024 * 1024 * 4));
                            }
                        }
                        else
                        {
                            // With a known total, progress is a plain percentage, so 3,000,000 of
                            // 12,000,000 bytes gives 25.
                            item.progress = (int) (current * 100L / total);
                        }
                    }
                    // Unfinished items keep the cursor's order; items left in the map later fall
                    // to the second section.
                    cachedItems.add(item);
                    remainingCacheHash.remove(key);
                }
            } while (c.moveToNext());
        }
        // The cursor is closed after matching on every path, including when it had no rows.
        CloseUtil.close(c);
        // Whatever no record claimed becomes a finished item. HashMap iteration order is
        // unspecified, so this section is not sorted by name or date.
        for (Map.Entry<String, CacheItem> item : remainingCacheHash.entrySet())
        {
            orphanItems.add(item.getValue());
        }
    }

    /**
     * Cached in each recycled item row's tag so getView skips repeated view lookups.
     */
    class ItemViewHolder
    {
        ImageView icon;
        TextView title, subtitle, localLabel;
        View deleteButton;
    }

    /**
     * Cached in each recycled header row's tag; the same holder serves both header types.
     */
    public class HeadHolder
    {
        public TextView headerView;
        public TextView cacheAllView;
    }

    /**
     * Header taps and out-of-range positions are ignored. Only failed rows and finished rows act;
     * taps on paused, pending or running rows do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
        if (adapter == null || adapter.getCount() == 0 || position < 0
                || position >= adapter.getCount())
        {
            return;
        }
        int rowType = adapter.getItemViewType(position);
        // The values 2 and 3 are the adapter's two item-row types, so getItem below never returns
        // a header's null here.
        if (rowType == 3 || rowType == 2)//cached file item type
        {
            final CacheItem item = (CacheItem)adapter.getItem(position);
            // A retry is offered only when the failed record carries a source URI to download from
            // again.
            if (item.status == DownloadManager.STATUS_FAILED && !StringUtils.isEmpty(item.uri))
            {
                DialogHelper.showMessageRes(activity, R.string.discover_download_retry,
                        new View.OnClickListener() {                                              
                            @Override
                            public void onClick(View v)
                            {
                                // The failed record is removed first so it is not left behind next
                                // to the new request.
                                downloadManager.remove(item.downloadId);
                                try
                                {
                                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.uri));
                                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                                    request.setAllowedOverRoaming(false);
                                    request.setMimeType(item.mimeType);
                                    // The new download targets the same file, so the next scan
                                    // matches it by the same absolute path and keeps the row in
                                    // place.
                                    request.setDestinationUri(Uri.fromFile(item.file));
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                                    request.setVisibleInDownloadsUi(true);
                                    request.setTitle(item.file.getName());
                                    downloadManager.enqueue(request);
                                }
                                catch (Exception e)
                                {
                                    Logger.error("download manager", e);
                                }
                                activity.showToastById(R.string.discover_download_toast);
                                // Only the in-memory item changes here. Because downloadId is now
                                // 0, deleting this row before the next reload will not remove the
                                // new record; the reload replaces the item with the one the query
                                // returns.
                                item.status = DownloadManager.STATUS_PENDING;
                                item.downloadId = 0;
                            }
                        });
                                    
            }
            else if (item.status == DownloadManager.STATUS_SUCCESSFUL)
            {
                // Plain text opens directly in the local reader; the toast is shown only when the
                // file was not already on the bookshelf.
                if ("text/plain".equals(item.mimeType))
                {
                    Intent intent = new Intent(activity, LocalBookReaderActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(item.file), item.mimeType);
                    activity.openActivityIntent(intent);
                    if (!item.onBookshelf)
                    {
                        activity.showToastById(R.string.discover_txt_added);
                    }
                }
                else if ("ebook".equals(item.mimeType)
                        || "application/zip".equals(item.mimeType) || "application/x-rar-compressed".equals(item.mimeType))
                {
                    // Archive types map to a bookshelf group named after the file. An existing
                    // group opens its first book, and if the group holds no books, nothing opens.
                    if (item.onBookshelf)
                    {
                        List<LocalBook> groupBooks = LocalBookController.getInstance().getBooksByGroup(
                                item.file.getName());
                        if (groupBooks != null && groupBooks.size() > 0)
                        {
                            LocalBookReaderActivity.launch(activity, groupBooks.get(0).getBid());
                        }
                    }
                    else
                    {
                        activity.showLoadingWithMessage("导入中，请稍后");
                        // The importer reports back through one of two callbacks. loadCallback
                        // handles a finished import or a failure, and listCallback handles the
                        // case where the archive yields several files for the user to pick from.
                        // Each callback checks that the fragment is still attached before touching
                        // the UI.
                        LocalBookImportTask.ImportLocalBookListener loadCallback = new LocalBookImportTask.ImportLocalBookListener()
                        {
                            @Override
                            public void onImportSuccess()
                            {
                                if (isAdded() && !activity.destroyed)
                                {
                                    activity.hideLoading();
                                    List<LocalBook> groupBooks = LocalBookController.getInstance()
                                            .getBooksByGroup(item.file.getName());
                                    if (groupBooks != null && groupBooks.size() > 0)
                                    {
                                        LocalBookReaderActivity.launch(activity,
                                                groupBooks.get(0).getBid());
                                    }
                                }
                            }

                            @Override
                            public void onImportFail(String errorMsg)
                            {
                                if (isAdded() && !activity.destroyed)
                                {
                                    activity.hideLoading();
                                    activity.showToastText(errorMsg);
                                }
                            }
                        };
                        LocalBookImportTask.ImportLocalBookSelectListener listCallback = new LocalBookImportTask.ImportLocalBookSelectListener()
                        {
                            @Override
                            public void onSelectBooks(final File[] files)
                            {
                                if (isAdded() && !activity.destroyed)
                                {
                                    activity.hideLoading();
                                    // The names array lines up with files index by index, so the
                                    // indices the dialog returns can be used straight on files.
                                    String[] names = new String[files.length];
                                    for (int i = 0; i < files.length; i++)
                                    {
                                        names[i] = files[i].getName();
                                    }
                                    ImportDialog importDialog = new ImportDialog(activity);
                                    importDialog.setTitle(EBookInfo.getReadableName(item.file.getName()));
                                    importDialog.setItems(names);
                                    importDialog.setConfirmText(R.string.discover_ebook_import);
                                    importDialog.setOnItemsChosenListener(new ImportDialog.OnItemsChosenListener()
                                    {
                                        @Override
                                        public void onItemsChosen(List<Integer> chosenList)
                                        {
                                            // Confirming with nothing chosen imports nothing and
                                            // opens nothing.
                                            if (chosenList == null || chosenList.size() == 0)
                                                return;
                                            List<File> chosenFiles = new ArrayList<File>();
                                            for (Integer which : chosenList)
                                            {
                                                chosenFiles.add(files[which]);
                                            }
                                            LocalBookImportTask importer = new LocalBookImportTask();
                                            // The group lookup that follows assumes the import has
                                            // already finished by the time this call returns.
                                            importer.syncImportEbookLocalBook(chosenFiles, item.file.getName());
                                            List<LocalBook> groupBooks = LocalBookController.getInstance()
                                                    .getBooksByGroup(item.file.getName());
                                            if (groupBooks != null && groupBooks.size() > 0)
                                            {
                                                LocalBookReaderActivity.launch(activity,
                                                        groupBooks.get(0).getBid());
                                            }
                                        }
                                    });
                                    importDialog.show();
                                }
                            }
                        };
                        LocalBookImportTask importer = new LocalBookImportTask();
                        importer.importEbookLocalBook(item.file, loadCallback, listCallback);
                    }
                }
                else 
                {
                    // Finished files that are neither text nor a known archive type are handed to
                    // any app that can view their MIME type.
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(item.file), item.mimeType);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Each item is built from one file, and its status stays finished unless scanCacheFiles finds
     * a matching unfinished record.
     */
    private class CacheItem
    {
        /**
         * Bookshelf membership is resolved once, when the item is built. Text files are looked up
         * as a book in the database, archive types as a group named after the file, and every
         * other type stays off the bookshelf.
         */
        public CacheItem(File cacheFile)
        {
            file = cacheFile;
            mimeType = FileUtils.getMimeType(file);
            if (mimeType.equals("text/plain"))
            {
                onBookshelf = (null != LocalBookController.getInstance().getBookInDB(file));
            }
            else if (mimeType.equals("ebook")
                    || mimeType.equals("application/x-rar-compressed")
                    || mimeType.equals("application/zip"))
            {
                onBookshelf = LocalBookController.getInstance().isGroupExist(file.getName());
            }
        }

        boolean onBookshelf;
        File file;
        /**
         * A percentage that is set only for paused, pending or running downloads; it is read only
         * when building those rows' labels.
         */
        int progress;
        // files without an unfinished download record count as finished
        int status = DownloadManager.STATUS_SUCCESSFUL;
        /**
         * A value of 0 means there is no download record, and deleteCacheItem then skips removing
         * one.
         */
        long downloadId;
        String mimeType;
        /**
         * The source URL taken from the download record; it is set only for files that matched a
         * record and is needed for a retry.
         */
        String uri;
    }

    /**
     * Deletion covers the listed file, the sibling path for ".ebook" files, and any download
     * record. Clear-all calls this method on a background thread, while a single delete calls it
     * on the main thread.
     */
    private void deleteCacheItem(CacheItem item)
    {
        FileUtils.clearFile(item.file);
        if ("ebook".equals(item.mimeType))
        {
            String zipPath = item.file.getAbsolutePath();
            // For "/dir/book.ebook", dropping the 6 characters of ".ebook" gives "/dir/book",
            // which is then deleted as well.
            if (zipPath.endsWith(".ebook"))
            {
                FileUtils.deleteFile(new File(zipPath.substring(0, zipPath.length()
                        - 6)));
            }
        }
        if (item.downloadId != 0)
        {
            downloadManager.remove(item.downloadId);
        }
    }

    /**
     * Static so callers can check the folder without creating the fragment. It returns true when
     * the folder is missing, is not a directory, or holds no plain files, using the same filter as
     * reloadCacheList.
     */
    public static boolean isCacheDirEmpty()
    {
        File downloadDir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
        return !downloadDir.isDirectory()
                || downloadDir.listFiles(new FileFilter()
                {
                    @Override
                    public boolean accept(File pathname)
                    {
                        return !pathname.isDirectory();
                    }
                }).length == 0;
    }
}
