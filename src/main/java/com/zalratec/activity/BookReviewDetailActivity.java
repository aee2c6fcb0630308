/*
 * Shows one book review with its replies, and lets the user reply to it and like the review or its
 * replies. startBookReviewDetailActivity writes the launch data as intent extras, and that data
 * fills the header row. Replies are fetched through BookReviewManager in pages of topicNum. The
 * first page loads on resume while mReplies is still null, and each later page is requested from
 * the list's refresh callback, using the last reply's id as the start. Only one request is held in
 * mTask; an earlier one is passed to Utils.finishAsyncTask before a new one starts, and again in
 * onDestroy.
 */
package com.zalratec.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.Global;
import com.zalratec.R;
import com.zalratec.control.BookReviewManager;
import com.zalratec.modal.BookReview;
import com.zalratec.modal.Statistic;
import com.zalratec.utils.ImageDisplayOptions;
import com.zalratec.util.StringUtils;
import com.zalratec.utils.SystemBarTintManager;
import com.zalratec.widget.ImgAdapter;
import com.zalratec.widget.UpdateListView;
import com.utils.Date;
import com.utils.Utils;

import java.util.ArrayList;

public class BookReviewDetailActivity extends Activity {

    /**
     * Page size passed to each reply request.
     */
    private final static int topicNum = 10;

    /**
     * Holds either a page fetch or a publish, never both, because each start replaces the field.
     */
    private AsyncTask mTask;

    View mCancle;
    TextView mActionTitle;

    String mBookId;
    int mReviewId;

    UpdateListView mList;
    private ReplyAdapter mAdapter;

    /**
     * Timestamp taken at each fetch. Reply rows show their age relative to it, so the displayed
     * times stay the same until the next fetch.
     */
    private int mNow;

    /**
     * Null until the first non-empty page arrives. The adapter keeps position 0 for the header, so
     * list row i shows mReplies.get(i - 1).
     */
    ArrayList<BookReview> mReplies;

    /**
     * Text of the last publish attempt, compared with new input to block an identical
     * resubmission.
     */
    private String mLastContent;
    View mSubmit;
    EditText mEditor;
    private WaitingDialog mWaitingDialog = null;

    // from detail data
    boolean mIsSelf;
    String mUserName;
    String mUserHead;
    String mTimeago;
    String mTitle;
    String mContent;

    /**
     * These keys must match the ones read in onCreate, where reviewId defaults to -1 if it is
     * missing.
     */
    static void startBookReviewDetailActivity(Activity last
            , String bookId
            , int reviewId
            , String userName
            , String userHead
            , String timeago
            , String title
            , String content
            , boolean isSelf) {
        Intent intent = new Intent(last, BookReviewDetailActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("reviewId", reviewId);
        intent.putExtra("userName", userName);
        intent.putExtra("userHead", userHead);
        intent.putExtra("timeago", timeago);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("isSelf", isSelf);
        Utils.startActivity(last, intent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_review_detail);
        SystemBarTintManager.useSystemBar(this, R.color.orange);

        Intent intent = getIntent();

        this.mBookId = intent.getStringExtra("bookId");
        this.mReviewId = intent.getIntExtra("reviewId", -1);

        this.mUserName = intent.getStringExtra("userName");
        this.mUserHead = intent.getStringExtra("userHead");
        this.mTimeago = intent.getStringExtra("timeago");
        this.mTitle = intent.getStringExtra("title");
        this.mContent = intent.getStringExtra("content");
        this.mIsSelf = intent.getBooleanExtra("isSelf", false);
        // initViews must run before setListener, which attaches the adapter and listeners to the
        // views found there.
        initViews();
        setListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        QHStatAgent.onResume(this);
        // A fetch happens only while nothing has been loaded. If the first page comes back empty,
        // mReplies stays null and the next resume fetches again; a loaded list is kept when the
        // user returns from another screen.
        if(mReplies == null) {
            getReply(-1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        QHStatAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        Utils.finishAsyncTask(mTask);
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
        }
        super.onDestroy();
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        mCancle = findViewById(R.id.actionbar_imagebutton_left);
        mActionTitle = (TextView) findViewById(R.id.actionbar_content);

        mList = (UpdateListView) findViewById(R.id.listview_reply);

        mEditor = (EditText) findViewById(R.id.edit_input);
        mSubmit = findViewById(R.id.submit);

        // The adapter is created here but attached to the list only in setListener.
        mAdapter = new ReplyAdapter();
    }

    private void setListener() {
        mCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.finish(BookReviewDetailActivity.this);
            }
        });

        mList.setAdapter(mAdapter);
        mList.setOnRefreshListener(new UpdateListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With nothing loaded there is no last id to page from, so the refresh is ended at
                // once.
                if(mReplies == null || mReplies.size() == 0) {
                    mList.onLoadFinished(false);
                }
                else {
                    // Paging starts from the id of the last reply shown, while the first load uses
                    // -1.
                    int repidId = mReplies.get(mReplies.size() - 1).getReviewId();
                    getReply(repidId);
                }
            }
        });

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = mEditor.getText().toString();
                // Rejects empty text, text over 30000 chars, and text equal to the last
                // submission. mLastContent is set before the request and cleared when the publish
                // fails, so the same text can be sent again after a failure.
                if (StringUtils.isEmpty(content)) {
                    showToast(R.string.err_content_empty);
                    mEditor.requestFocus();
                } else if (content.length() > 30000) {
                    showToast(R.string.err_content_too_long);
                    mEditor.requestFocus();
                } else if (!StringUtils.isEmpty(mLastContent) && mLastContent.equals(content)) {
                    showToast(R.string.err_dup_publish);
                    mEditor.requestFocus();
                } else {
                    // Set before the request, so a second tap during the wait is rejected as a
                    // duplicate.
                    mLastContent = content;
                    mWaitingDialog.show();
                    Utils.finishAsyncTask(mTask);
                    mTask = BookReviewManager.getInstance().aysncPublishReviewReply(mBookId, mReviewId, content, new BookReviewManager.PublishCallback() {
                        @Override
                        public void success(ArrayList<BookReview> reviews) {
                            // The dialog is hidden first. On a null result nothing else changes
                            // and the editor keeps its text.
                            if(mWaitingDialog != null)
                                mWaitingDialog.hide();
                            if(reviews != null) {
                                // The first reply creates the list from the returned data.
                                // Otherwise only the first returned review is inserted at index 0,
                                // so the newest reply appears directly under the header.
                                if (mReplies == null) {
                                    mReplies = reviews;
                                } else {
                                    mReplies.add(0, reviews.get(0));
                                }
                                mAdapter.notifyDataSetChanged();

                                // Raises the reply count on Global's current review only when that
                                // review is the one shown here.
                                addReplyNum();

                                // the keyboard is hide or not
                                if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
                                    //隐藏软键盘
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                }
                                // The editor is cleared only after a non-null publish result, so
                                // text that failed to send stays editable.
                                mEditor.setText("");
                            }
                        }

                        @Override
                        public void failure(String err) {
                            mLastContent = null;
                            if(mWaitingDialog != null) {
                                mWaitingDialog.hide();
                                showToast(R.string.err_net);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Created on first use. getReply calls this from the first onResume, so the dialog exists
     * before the refresh and submit handlers can run.
     */
    private void showWaitingDialog() {
        if (mWaitingDialog == null) {
            mWaitingDialog = new WaitingDialog(this);
        }
        mWaitingDialog.show();
    }

    private void hideWaitingDialog() {
        // Also ends a pull-to-refresh in progress, so both the success and the failure of a page
        // fetch reset the list's loading state.
        if(mList.isRefreshing())
            mList.onLoadFinished(false);

        mWaitingDialog.hide();
    }

    private void getReply(int start) {
        showWaitingDialog();
        // Taken before the request so every row of this batch measures its age from the same
        // moment.
        mNow = Date.getTimestamp();

        if(!Utils.isAsyncTaskFinish(mTask))
            Utils.finishAsyncTask(mTask);

        mTask = BookReviewManager.getInstance().aysncGetBookReviewReply(mBookId, mReviewId, start, topicNum, new BookReviewManager.ReviewListCallback() {
            @Override
            public void success(ArrayList<BookReview> data) {
                hideWaitingDialog();
                if(data == null) {
                    showToast(R.string.err_net);
                }
                else {
                    if(mReplies == null) {
                        // An empty first page leaves mReplies null, so only the header shows and a
                        // later refresh ends immediately.
                        if(data.size() == 0) {
                            return;
                        }
                        else {
                            mReplies = data;
                        }
                    }
                    else {
                        // A start of -1 with data means a reload from the top, so the old list is
                        // replaced; any other case appends. For example, 10 loaded replies plus a
                        // page of 10 gives 20, while an empty reload from -1 appends nothing and
                        // keeps the 10.
                        if (-1 == start && data.size() != 0) {
                            mReplies.clear();
                            mReplies = data;
                        } else {
                            mReplies.addAll(data);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void failure(String err) {
                hideWaitingDialog();
                showToast(R.string.err_net);
            }
        });
    }

    /**
     * Position 0 is always the review header built from the launch extras, and replies follow it.
     * getCount is therefore the reply count plus one, or 1 when no replies are loaded.
     */
    class ReplyAdapter extends ImgAdapter {

        @Override
        public int getCount() {
            return mReplies == null ? 1 : mReplies.size() + 1;
        }

        @Override
        public BookReview getItem(int position) {
            return mReplies == null ? null :mReplies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the header and type 0 a reply row. Recycled views are never swapped
            // between the two layouts, so the holder casts in getView match the layout.
            return position == 0 ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(position == 0) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(BookReviewDetailActivity.this).inflate(R.layout.listview_headview_review, parent, false);
                    HeadViewHolder viewHolder = new HeadViewHolder();
                    viewHolder.mPersonHead = (ImageView) convertView.findViewById(R.id.img_view_head);
                    viewHolder.mName = (TextView) convertView.findViewById(R.id.text_view_name);
                    viewHolder.mTime = (TextView) convertView.findViewById(R.id.text_view_time);
                    viewHolder.mTitle = (TextView) convertView.findViewById(R.id.text_view_title);
                    viewHolder.mContent = (TextView) convertView.findViewById(R.id.text_view_content);
                    viewHolder.mFavor = (ImageView) convertView.findViewById(R.id.img_view_favor);
                    convertView.setTag(viewHolder);
                    convertView.setBackgroundResource(R.color.white);
                }
                HeadViewHolder holder = (HeadViewHolder) convertView.getTag();

                // For the user's own review, the avatar comes from the in-memory bitmap, then the
                // local file path, then the default image. Other users' avatars load from the URL
                // passed as an extra.
                if (mIsSelf) {
                    if (Global.getPersonalInfo().mHeadImg != null) {
                        holder.mPersonHead.setImageBitmap(Global.getPersonalInfo().mHeadImg);
                    } else if (!StringUtils.isEmpty(Global.getPersonalInfo().getHeadImg())) {
                        Bitmap mPersonHeadLocal = BitmapFactory.decodeFile(Global.getPersonalInfo().getHeadImg());
                        holder.mPersonHead.setImageBitmap(mPersonHeadLocal);
                    } else {
                        holder.mPersonHead.setImageResource(R.drawable.default_head);
                    }
                }
                else {
                    ImageLoader.getInstance().displayImage(mUserHead, holder.mPersonHead,
                            ImageDisplayOptions.userHeadOptions);
                }
                holder.mName.setText(mUserName);
                holder.mTime.setText(mTimeago);
                holder.mTitle.setText(mTitle);
                holder.mContent.setText(mContent);

                // Once the review is voted, it shows the selected icon and has no click listener,
                // so it can be liked only while isVoted is false.
                if (!isVoted(mReviewId)) {
                    holder.mFavor.setImageResource(R.drawable.ic_favor_2);
                    holder.mFavor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            vote(mReviewId);
                        }
                    });
                } else {
                    holder.mFavor.setImageResource(R.drawable.ic_favor_2_selected);
                    holder.mFavor.setOnClickListener(null);
                }
            }
            else {
                // getItem is called with position - 1 to skip the header row.
                BookReview reply = getItem(position - 1);
                if (reply == null) {
                    return null;
                }
                if (convertView == null) {
                    convertView = LayoutInflater.from(BookReviewDetailActivity.this).inflate(R.layout.listview_item_reply, parent, false);
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.mPersonHead = (ImageView) convertView.findViewById(R.id.img_view_personal_head);
                    viewHolder.mName = (TextView) convertView.findViewById(R.id.text_view_name);
                    viewHolder.mTime = (TextView) convertView.findViewById(R.id.text_view_time);
                    viewHolder.mContent = (TextView) convertView.findViewById(R.id.text_view_content);
                    viewHolder.mFavor = (TextView) convertView.findViewById(R.id.text_view_favor);
                    convertView.setTag(viewHolder);
                    convertView.setBackgroundResource(R.color.white);
                }
                ViewHolder holder = (ViewHolder) convertView.getTag();

                if (reply.isMySelf()) {
                    if (Global.getPersonalInfo().mHeadImg != null) {
                        holder.mPersonHead.setImageBitmap(Global.getPersonalInfo().mHeadImg);
                    } else if (!StringUtils.isEmpty(Global.getPersonalInfo().getHeadImg())) {
                        Bitmap mPersonHeadLocal = BitmapFactory.decodeFile(Global.getPersonalInfo().getHeadImg());
                        holder.mPersonHead.setImageBitmap(mPersonHeadLocal);
                    } else {
                        holder.mPersonHead.setImageResource(R.drawable.default_head);
                    }
                } else {
                    ImageLoader.getInstance().displayImage(reply.getHead(),
                            holder.mPersonHead, ImageDisplayOptions.userHeadOptions);
                }
                holder.mName.setText(reply.getName());
                holder.mTime.setText(reply.getTimeInterval(mNow));
                holder.mContent.setText(reply.getContent());

                // A voted reply whose loaded count is 0 is raised to 1, so the user's own like is
                // counted. modifyFavorNum changes the reply object itself, so the change survives
                // later redraws.
                if (isVoted(reply.getReviewId())) {
                    if (reply.getFavorNum() == 0) {
                        reply.modifyFavorNum(1);
                    }

                    holder.mFavor.setCompoundDrawablesWithIntrinsicBounds(
                            null, null, getResources().getDrawable(R.drawable.ic_favor_1_selected), null);

                    holder.mFavor.setOnClickListener(null);
                } else {
                    // Captured at each bind; when tapped, the click handler looks up the reply in
                    // mReplies at this index.
                    final int index = position - 1;

                    holder.mFavor.setCompoundDrawablesWithIntrinsicBounds(
                            null, null, getResources().getDrawable(R.drawable.ic_favor_1), null);
                    holder.mFavor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // vote records the like and calls notifyDataSetChanged, and the count
                            // is raised on the model right after. The redraw happens later on the
                            // UI thread, so it shows both the selected icon and the new count.
                            vote(mReplies.get(index).getReviewId());
                            mReplies.get(index).modifyFavorNum(mReplies.get(index).getFavorNum() + 1);
                        }
                    });
                }

                holder.mFavor.setText(String.valueOf(reply.getFavorNum()));
            }

            return convertView;
        }

        /**
         * Holders cache each row's child views by row type, so rebinding a recycled row skips
         * findViewById.
         */
        private class HeadViewHolder {
            ImageView mPersonHead;
            TextView mName;
            TextView mTime;
            TextView mTitle;
            TextView mContent;
            ImageView mFavor;
        }

        private class ViewHolder {
            ImageView mPersonHead;
            TextView mName;
            TextView mTime;
            TextView mContent;
            TextView mFavor;
        }

    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();    }

    /**
     * asyncVote sends the like, and addVote records it locally so isVoted is true on the next
     * redraw. Only a like on the main review also updates the shared counter and statistics.
     */
    private void vote(int reviewId) {
        BookReviewManager.getInstance().asyncVote(mBookId, reviewId);
        BookReviewManager.getInstance().addVote(reviewId);

        if (reviewId == mReviewId) {
            addVoteNum();
        }

        mAdapter.notifyDataSetChanged();
    }

    private boolean isVoted(int reviewId) {
        return BookReviewManager.getInstance().isVote(reviewId);
    }

    /**
     * Records a like in Statistic and raises the favor count on Global's current review only when
     * its id matches. For example, a like on review 42 changes the stored review only if that
     * review's id is also 42.
     */
    private void addVoteNum() {
        Statistic.getInstance().addStatisticItem("static-item-favor");

        BookReview detailReview = Global.sUserInfo.getCurBookReview();
        if(detailReview != null && detailReview.getReviewId() == mReviewId)
            detailReview.modifyFavorNum(detailReview.getFavorNum() + 1);
    }

    /**
     * Uses the same id-matching rule as addVoteNum, but for the reply counter and the reply
     * statistics item.
     */
    private void addReplyNum() {
        Statistic.getInstance().addStatisticItem("static-item-reply");

        BookReview detailReview = Global.sUserInfo.getCurBookReview();
        if(detailReview != null && detailReview.getReviewId() == mReviewId)
            detailReview.modifyReplyNum(detailReview.getReplyNum() + 1);
    }
}
