/*
 * Builds a ranking screen from several server queries, one for each entry of the top_list_query
 * string array. asyncQuery starts a TopListController request for each query that has not yet
 * succeeded. Each success wraps its books in a TopicInfo tagged with the query's position, adds it
 * to mDataList, re-sorts by position, refreshes the shared adapter and marks that position done in
 * mQueryStatusArray. The error view appears only while no query has succeeded, and its refresh
 * button reruns asyncQuery for the remaining queries.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.R;
import com.zalratec.control.TopListController;
import com.zalratec.modal.TopListBookInfo;
import com.zalratec.setting.ReadSetting;
import com.zalratec.utils.SystemBarTintManager;
import com.zalratec.view.TopListListViewAdapter;
import com.zalratec.widget.ErrorView;
import com.utils.NetUtils;
import com.utils.Utils;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TopListActivity extends Activity implements AdapterView.OnItemClickListener {

  private static final String LOG_TAG = TopListActivity.class.getName();

  protected ListView mListView = null;

  protected ErrorView mErrorView = null;

  /**
   * mQueryArray, mMoreArray and mBookListNameArray come from parallel string-array resources and
   * are looked up by the same position through the getters below.
   */
  protected String[] mQueryArray = null;

  protected String[] mMoreArray = null;

  /**
   * One flag per query position, set only when that query succeeds; asyncQuery skips flagged
   * positions.
   */
  private boolean[] mQueryStatusArray = null;

  protected String[] mBookListNameArray = null;

  /**
   * The same list object the adapter was built with, so the callbacks change it and then call
   * notifyDataSetChanged.
   */
  private List<TopicInfo> mDataList = null;

  /**
   * Allocated on the first asyncQuery with one slot per query; a slot is replaced only after its
   * previous task has finished.
   */
  private AsyncTask[] mTask = null;

  private TopListListViewAdapter mAdapter = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_top_list);
    // The list must exist before the adapter that wraps it, and both must exist before initViews
    // starts the first query.
    mDataList = new ArrayList<>();
    mAdapter = new TopListListViewAdapter(this, mDataList);
    initViews();
    SystemBarTintManager.useSystemBar(this, R.color.orange);
  }

  protected void initViews() {
    Log.info(LOG_TAG, "initViews()");

    mListView = (ListView) findViewById(R.id.list_view);

    // header
    setHeader();
    // The header is added before setAdapter, which is the order older ListView versions require
    // for header views.
    mListView.setAdapter(mAdapter);

    // error view
    mErrorView = new ErrorView(this);
    mErrorView.setRefreshButtonListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        asyncQuery();
      }
    });

    // query string
    mQueryArray = getResources().getStringArray(R.array.top_list_query);
    mMoreArray = getResources().getStringArray(R.array.top_list_more);
    mQueryStatusArray = new boolean[mQueryArray.length];
    for (int i = 0; i < mQueryArray.length; i++) {
      mQueryStatusArray[i] = false;
    }
    mBookListNameArray = getResources().getStringArray(R.array.top_list_name);

    // query
    asyncQuery();

    // footer
    setFooter();
  }

  @Override
  protected void onResume() {
    super.onResume();
    QHStatAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    QHStatAgent.onPause(this);
  }

  @Override
  protected void onDestroy() {
    // cancel(true) also asks for the task's thread to be interrupted; tasks that have already
    // finished are left alone.
    if (mTask != null) {
      for (AsyncTask task : mTask) {
        if (!Utils.isAsyncTaskFinish(task)) {
          task.cancel(true);
        }
      }
    }
    super.onDestroy();
  }

  public String getQuery(int position) {
    return mQueryArray[position];
  }

  public String getMore(int position) {
    return mMoreArray[position];
  }

  public String getBookListName(int position) {
    return mBookListNameArray[position];
  }

  // ////////////////////////////////////////////////////////////////////////////////////////////////
  // OnItemClickListener interface
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Log.info(LOG_TAG, "onItemSelected, position=" + position);
    // The clicked item is treated as a TopListBookInfo, and its id opens BookIntroPage with the
    // source tag "toplist".
    TopListBookInfo info = (TopListBookInfo) parent.getItemAtPosition(position);
    BookIntroPage.start(this, info.id, "toplist");
  }

  // ////////////////////////////////////////////////////////////////////////////////////////////////
  // private members

  /**
   * Add header to ListView
   */
  private void setHeader() {
    View headerView = LayoutInflater.from(this).inflate(R.layout.header_button_group_top_list,
        mListView, false);
    if (headerView != null) {
      int[] headerButtonIds =
          new int[] { R.id.top_list_header_button1, R.id.top_list_header_button2,
              R.id.top_list_header_button3, R.id.top_list_header_button4,
              R.id.top_list_header_button5, R.id.top_list_header_button6
          };
      for (int id : headerButtonIds) {
        headerView.findViewById(id).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Log.info(LOG_TAG, "header button clicked, button=" + ((Button) v).getText());
            Intent intent = new Intent(TopListActivity.this, BookListActivity.class);
            Bundle bundle = new Bundle();
            // Each button carries its query string in its view tag and its display name in its
            // text; both go to BookListActivity in a Bundle stored under the "bundle" extra.
            bundle.putString("query", (String) v.getTag());
            bundle.putString("name", ((Button) v).getText().toString());
            intent.putExtra("bundle", bundle);
            startActivity(intent);
          }
        });
      }
      mListView.addHeaderView(headerView);
    }
  }

  private void setFooter() {
    View footerView = LayoutInflater.from(this).inflate(R.layout.layout_bottom_statement, mListView,
        false);
    footerView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The URL is built by getStatementUrl at click time, so the night-theme flag matches the
        // setting at the moment of the tap.
        startActivity(new Intent(TopListActivity.this, ReaderWebActivity.class).putExtra("title",
            getString(R.string.statement)).putExtra("url", getStatementUrl()));
      }
    });
    mListView.addFooterView(footerView);
  }

  /**
   * Query data
   */
  private void asyncQuery() {
    int size = mQueryArray.length;
    if (mTask == null) {
      mTask = new AsyncTask[size];
    }
    for (int no = 0; no < size; no++) {
      // A position is queried again only if it has not succeeded and has no task still running, so
      // repeated refresh taps do not start duplicate requests for it.
      if (!mQueryStatusArray[no]
          && (mTask[no] == null || Utils.isAsyncTaskFinish(mTask[no]))) {
        final int index = no;
        mTask[index] =
            TopListController.getInstance().asyncGet(mQueryArray[no], 0, 0,
                new TopListController.Callback() {
                  @Override
                  public void success(List<TopListBookInfo> infoList, int totalCount) {
                    Log.info(LOG_TAG, "infoList:" + infoList.size());
                    mDataList.add(new TopicInfo(index, infoList));
                    // Results can arrive in any order; sorting by mIndex keeps the rows in
                    // query-array order, so arrivals for positions 2 then 0 end as [0, 2].
                    Collections.sort(mDataList, new Comparator<TopicInfo>() {
                      @Override
                      public int compare(TopicInfo lhs, TopicInfo rhs) {
                        return lhs.mIndex - rhs.mIndex;
                      }
                    });
                    mAdapter.notifyDataSetChanged();
                    mQueryStatusArray[index] = true;
                    mErrorView.hide();
                  }

                  @Override
                  public void failure(String err) {
                    Log.error(LOG_TAG, err);
                    boolean status = false;
                    // The loop leaves status true once any flag is true, so status means "some
                    // query has succeeded"; flags [false, true, false] give true and the error
                    // view stays hidden.
                    for (int j = 0; j < mQueryStatusArray.length; j++) {
                      status = (!status && !mQueryStatusArray[j]) ? false : true;
                    }
                    if (!status) {
                      mErrorView.show();
                    }
                  }
                }, 0);
      }
    }
  }

  private static String getStatementUrl() {
    // Fills "STATEMENT_URL" with the network type name, the device model with its spaces removed,
    // and "1" or "0" for the night theme.
    return UrlConfigManager.getInstance().getFormatUrl("STATEMENT_URL",
        NetUtils.getNetworkTypeName(), Build.MODEL.replace(" ", ""),
        ReadSetting.getInstance().isNightTheme() ? "1" : "0");
  }

  // ////////////////////////////////////////////////////////////////////////////////////////////////
  // inner class
  public static class TopicInfo {
    /**
     * Position in mQueryArray of the query that produced mBookList; the activity sorts its rows by
     * this value.
     */
    int mIndex;
    List<TopListBookInfo> mBookList;

    public TopicInfo(int index, List<TopListBookInfo> list) {
      mIndex = index;
      mBookList = list;
    }

    public int getIndex() {
      return mIndex;
    }

    public List<TopListBookInfo> getBooks() {
      return mBookList;
    }

    public boolean isAuthorList() {
      // True only for the topic whose query sits at position 3 of mQueryArray.
      return mIndex == 3;
    }
  }
}
