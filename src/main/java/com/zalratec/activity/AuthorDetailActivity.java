/*
 * Shows an author's profile above a list of that author's books. start packs five strings into an
 * intent, and onCreate reads them back and wires a ListView to an adapter over the books list.
 * initLoadingView fetches the book list through CachedFetcher, and its callback refills that same
 * list and notifies the adapter. Row 0 of the adapter is a header built from the intent strings,
 * so the header shows even when there are no books. Tapping a book row opens that book's intro
 * page.
 */
package com.zalratec.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.CachedFetcher;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.modal.TopListBookInfo;
import com.zalratec.util.ImageOptions;
import com.zalratec.view.TopListBookAdapter;
import com.zalratec.widget.ExpandableTextView;
import com.utils.ImageLoader;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private LoadingDialog loader = null;

    /**
     * Owned by this activity and shared with the adapter. The fetch callback clears and refills it
     * in place, so the adapter sees the new books without being given a new list.
     */
    private ArrayList<TopListBookInfo> books;
    private AuthorBookAdapter adapter;
    private ListView listView;

    private String authorName;
    private String realName;
    private String masterpiece;
    private String description;
    private String head;
    /**
     * Kept so that initLoadingView can pass an unfinished earlier fetch to TaskUtils.cancel before
     * starting another.
     */
    private AsyncTask loadTask;

    /**
     * The header views are assigned only when getView inflates row 0, so they stay null until the
     * list first draws its header.
     */
    private ImageView headImage;
    private TextView authorNameView;
    private TextView realNameView;
    private TextView masterpieceView;
    private ExpandableTextView descriptionView;
    private TextView expandView;


    /**
     * onCreate reads exactly these five extra keys, and any key not supplied arrives there as
     * null.
     */
    public static void start(Context context,String head,String name,String realName,String masterpiece,String desc){
        Intent intent = new Intent(context,AuthorDetailActivity.class);
        intent.putExtra("head",head);
        intent.putExtra("name",name);
        intent.putExtra("realName", realName);
        intent.putExtra("masterpiece", masterpiece);
        intent.putExtra("desc", desc);

        context.startActivity(intent);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        head = intent.getStringExtra("head");
        authorName = intent.getStringExtra("name");
        realName = intent.getStringExtra("realName");
        masterpiece = intent.getStringExtra("masterpiece");
        description = intent.getStringExtra("desc");

        setContentView(R.layout.activity_author_detail);
        listView = (ListView) findViewById(R.id.listview_books);

        books = new ArrayList<TopListBookInfo>();
        adapter = new AuthorBookAdapter(this,books);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        initLoadingView();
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
    }

    private void initLoadingView() {
        showLoading();

        // The load task is replaced on every call, and any earlier one that TaskUtils reports as
        // unfinished is cancelled first.
        if (!TaskUtils.isFinished(loadTask)){
            TaskUtils.cancel(loadTask);
        }
        // The author name is passed as the format argument of the AUTHOR_BOOKS_URL template held
        // by UrlConfigManager.
        String uri = UrlConfigManager.getInstance().formatEncodedUrl("AUTHOR_BOOKS_URL",
                new Object[]{authorName});

        // Both callbacks hide the loading indicator before anything else, so it is dismissed after
        // success, after a bad response and after a network error.
        loadTask = CachedFetcher.getInstance().fetchAsync(uri, new CachedFetcher.StringCallback() {
            @Override
            public void onResult(String content) {
                hideLoading();
                try {
                    // data is read before errno. A response without a data array throws here and
                    // ends in the catch, which shows the busy toast whatever its errno.
                    JSONObject jsonObject = new JSONObject(content);
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    int errno = jsonObject.getInt("errno");

                    // Only errno 0 replaces the books; any other value keeps the current list and
                    // shows the busy message.
                    if (errno != 0) {
                        showToastById(R.string.err_busy);
                    } else {
                        // Clearing first stops repeated loads from duplicating rows. An empty data
                        // array leaves only the header row.
                        books.clear();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject json = dataArray.getJSONObject(i);
                            TopListBookInfo info = new TopListBookInfo();
                            info.loadJson(json);
                            books.add(info);
                        }

                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToastById(R.string.err_busy);
                }
            }

            // A failed fetch shows the network message, not the busy message used for bad
            // responses.
            @Override
            public void onError(String message) {
                hideLoading();
                showToastById(R.string.err_net);
            }
        }, 24 * 60 * 60);
    }

    /**
     * The adapter's id equals the list position, so id 0 is the header and is ignored. For id 2,
     * the adapter's getItem returns books index 1, which is the book drawn in that row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (id >= 1) {
            BookIntroPage.start(this, ((TopListBookInfo) adapter.getItem((int)id)).id,"authordetail");
        }
    }

    // Position 0 is the author header; book rows are shifted down by one.
    class AuthorBookAdapter extends TopListBookAdapter {

        public AuthorBookAdapter(Context context, List<TopListBookInfo> objs) {
            super(context, objs);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Shifts back by one, so position 1 maps to books index 0. onItemClick never looks up
         * position 0 as a book.
         */
        @Override
        public Object getItem(int position) {
            return super.getItem(position - 1);
        }

        @Override
        public int getCount() {
            // Adds one row for the header, so an empty books list still gives a count of 1.
            return super.getCount() + 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * The header is type 1 and book rows are type 0, so ListView offers a recycled header view
         * back only to position 0 and never hands it to a book row.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView = convertView;
            // The header is filled only when it is freshly inflated. A recycled header view is
            // returned as it is, already showing the same intent data.
            if (position == 0) {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(AuthorDetailActivity.this);
                    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listview_headview_author, parent, false);
                    headImage = (ImageView) layout.findViewById(R.id.img_view_head);
                    authorNameView = (TextView) layout.findViewById(R.id.text_view_author_name);
                    realNameView = (TextView) layout.findViewById(R.id.text_view_author_real_name);
                    masterpieceView = (TextView) layout.findViewById(R.id.text_view_masterpiece);
                    descriptionView = (ExpandableTextView) layout.findViewById(R.id.textview_book_description);
                    expandView = (TextView) layout.findViewById(R.id.expand_collapse_view);

                    ImageLoader.getInstance().displayImage(head, headImage, ImageOptions.headOptions);
                    authorNameView.setText(authorName);
                    realNameView.setText(realName);
                    masterpieceView.setText(masterpiece);
                    descriptionView.setText(description);

                    // The toggle's text follows the expand state that ExpandableTextView reports
                    // each time it changes.
                    descriptionView.setOnStateChangeListener(new ExpandableTextView.OnStateChangeListener() {
                        @Override
                        public void onStateChanged(boolean isExpand) {

                            if (isExpand){
                                expandView.setText(getString(R.string.more_desc));
                            }else {
                                expandView.setText(getString(R.string.close_desc));
                            }
                        }
                    });
                    layout.setBackgroundResource(R.color.white);
                    retView = layout;
                }
            } else {
                retView = super.getView(position, convertView, parent);
            }
            return retView;
        }
    }
}
