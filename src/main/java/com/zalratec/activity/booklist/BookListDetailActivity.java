/*
 * Shows one book list fetched from the server by the id passed in the launching intent. loadDetail
 * requests it and parses the JSON with Gson into bookListDetail, and bindDetail spreads that one
 * shared object over the header, covers, tags, follow and favorite buttons, share action and a
 * two-page pager of books and web-rendered comments. Later actions (favorite, follow, add, delete
 * or like a tag, post a comment) post to the server; only when checkResponseSuccess or errno
 * confirms success do they change bookListDetail.data in place and redraw the affected views. The
 * tag row switches between a read-only and an editable form through editingTags, and the comment
 * input switches between a new post and a reply through replyCommentId, which the comment web page
 * sets with JS messages.
 */
package com.zalratec.activity.booklist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.adapter.BookListItemAdapter;
import com.zalratec.activity.BaseActivity;
import com.zalratec.activity.WebViewActivity;
import com.zalratec.control.UserManager;
import com.zalratec.dialog.BookListPopup;
import com.zalratec.dialog.DialogHelper;
import com.zalratec.dialog.InputDialog;
import com.zalratec.dialog.ReportDialog;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.util.ImageOptions;
import com.zalratec.util.ScreenUtils;
import com.zalratec.util.StringUtils;
import com.zalratec.modal.BookListDetail;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.modal.Tag;
import com.zalratec.view.TagItemView;
import com.zalratec.web.NovelWebView;
import com.zalratec.widget.CircleImageView;
import com.zalratec.widget.CustomViewPager;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.NoScrollingListView;
import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.TabIndicator;
import com.zalratec.uc.UCAccountLoader;
import com.utils.HttpClient;
import com.utils.ImageLoader;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data fields below stay null until the first successful load, so handlers that read them are
 * wired from bindDetail or guard against null themselves.
 */
public class BookListDetailActivity extends BaseActivity {

    /**
     * Passes the numeric id as a string extra under key_id, because onCreate reads it back with
     * getStringExtra; an int extra would read back as null and close the screen. For example id 42
     * is stored as "42".
     */
    public static void start(Context context, int bookListId) {
        Intent intent = new Intent(context, BookListDetailActivity.class);
        intent.putExtra("key_id", bookListId + "");
        context.startActivity(intent);
    }

    /**
     * View fields carry their layout ids in the AutoFind annotation; this class never assigns them
     * itself.
     */
    @AutoFind(viewId = R.id.tabindicator)
    TabIndicator tabIndicator;
    @AutoFind(viewId = R.id.viewPager)
    CustomViewPager viewPager;

    @AutoFind(viewId = R.id.tv_collect)
    TextView collectButton;
    @AutoFind(viewId = R.id.tv_share)
    TextView shareButton;

    @AutoFind(viewId = R.id.ll_tag_container)
    LinearLayout tagContainer;
    @AutoFind(viewId = R.id.tv_edit)
    TextView editTagButton;

    /**
     * The comment input bar, made visible only while the comments page is selected.
     */
    @AutoFind(viewId = R.id.ll_comment)
    View commentLayout;
    @AutoFind(viewId = R.id.comment_btn)
    View commentButton;
    @AutoFind(viewId = R.id.comment_et)
    EditText commentEditText;

    /**
     * Created in code rather than found in the layout; shown after any failed or unusable load,
     * and its refresh button retries the load.
     */
    private ErrorView errorView;
    private NovelWebView webView;

    /**
     * Raw string from the intent; used in the detail URL, in the comment list URL and as postId
     * when commenting.
     */
    private String bookListId;
    /**
     * Holds the rendered state; replaced on each load and changed in place by the favorite, follow
     * and tag callbacks just before the matching view refresh.
     */
    private BookListDetail bookListDetail;
    /**
     * Refreshed in onResume and before each load, so the action bar menu sees the login state
     * after the user returns from the login flow.
     */
    private PersonalInfo userInfo;
    /**
     * Tags liked while this screen is open; suggestTag checks membership to refuse a second like.
     * Membership goes through Tag's equals and hashCode.
     */
    private HashSet<Tag> suggestedTags;

    /**
     * True while the tag row shows editable chips; flipped only by the edit button, which also
     * swaps its label.
     */
    private boolean editingTags;
    /**
     * The most recently opened tag action dialog; the delete and like callbacks dismiss it if it
     * is still showing.
     */
    private WarningDialog tagDialog;

    /**
     * Empty or null means the next submission is a new top-level comment; a non-empty value, set
     * from a focusInputBox message, makes it a reply. Selecting the comments tab resets it to
     * empty.
     */
    private String replyCommentId;
    /**
     * Sent together with replyCommentId only for replies; it is not reset on tab change but is
     * ignored while replyCommentId is empty.
     */
    private String replySubCommentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list_detail);

        bookListId = getIntent().getStringExtra("key_id");
        // A missing or empty id closes the screen before any view setup, so nothing below runs
        // without an id.
        if (TextUtils.isEmpty(bookListId)) {
            finish();
            return;
        }
        // Created per activity instance, so the one-like-per-tag rule lasts only while this screen
        // is open.
        suggestedTags = new HashSet<>();
        // The error view must exist before loadDetail, whose callbacks show or hide it.
        initErrorView();
        setupActionBar();
        loadDetail();
    }

    @Override
    protected void onResume() {
        super.onResume();
        userInfo = UserManager.getInstance().getPersonalInfo();
    }

    /**
     * The refresh button re-runs the whole load, which rebinds every view from the new response.
     */
    private void initErrorView() {
        errorView = new ErrorView(this);
        errorView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadDetail();
            }
        });
    }

    /**
     * Builds the detail URL from the list id plus the user's EQ and ET values, so per-user flags
     * such as isFavorite and isFollow reflect the current user. The loading indicator stays up
     * until either callback runs.
     */
    private void loadDetail() {
        showLoading();
        userInfo = UserManager.getInstance().getPersonalInfo();
        String url = UrlConfigManager.getInstance().
                formatEncodedUrl(UrlConfigManager.POST_BOOK_LIST_URL, bookListId, userInfo.getEQ(), userInfo.getET());
        HttpClient.getInstance().request(this, url, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                // Any response hides the error view first, so a retry that succeeds clears it
                // before binding.
                hideLoading();
                if (errorView.isShown()) {
                    errorView.hide();
                }
                try {
                    Gson gson = new Gson();
                    bookListDetail = gson.fromJson(data, BookListDetail.class);
                    // errno 0 with data present is the only path that binds views; errno 40 means
                    // the list no longer exists, so a toast is shown and the screen closes; any
                    // other errno or a null data field shows the error view with its retry button.
                    if (bookListDetail.errno == 0 && bookListDetail.data != null) {
                        bindDetail();
                    } else if (bookListDetail.errno == 40) {
                        showToastText("该书单已不存在");
                        finish();
                    } else {
                        errorView.show();
                    }
                } catch (Exception e) {
                    // Exceptions from parsing and from bindDetail are both caught here, so a
                    // malformed response leaves the error view up instead of crashing the screen.
                    LogUtils.Logger.log("bookListDetailActivity", e.getMessage());
                    errorView.show();
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                hideLoading();
                errorView.show();
            }
        });
    }

    /**
     * Every step reads bookListDetail.data, which loadDetail has already checked is non-null
     * before calling this.
     */
    private void bindDetail() {
        titleText.setText(bookListDetail.data.title);
        descText.setText(bookListDetail.data.content);
        if (TextUtils.isEmpty(bookListDetail.data.scate)) {
            categoryText.setVisibility(View.GONE);
        } else {
            categoryText.setText(bookListDetail.data.scate);
        }
        // Covers are filled in the order cover_2, cover_3, cover_1 from books 0, 1 and 2. With
        // fewer than three books the first missing index throws, the empty catch swallows it, and
        // the views after it keep what they showed; with two books, cover_2 and cover_3 are set
        // and cover_1 is left untouched.
        try {
            ImageLoader.getInstance().displayImage(bookListDetail.data.books.get(0).cover, cover2View, ImageOptions.coverOptions);
            ImageLoader.getInstance().displayImage(bookListDetail.data.books.get(1).cover, cover3View, ImageOptions.coverOptions);
            ImageLoader.getInstance().displayImage(bookListDetail.data.books.get(2).cover, cover1View, ImageOptions.coverOptions);
        } catch (Exception e) {
        }
        setupTabs();
        refreshTags();
        updateFollowState();
        updateFavoriteButton();
        setupShare();
    }

    /**
     * The share link appends the list id after a hash, and the share text combines the title with
     * the share code; both are read from bookListDetail when the button is clicked.
     */
    private void setupShare() {
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String url = "http://books.example/app/index.php?m=Community&c=Post&a=booklist#"
                        + bookListDetail.data.id;
                String content = "分享书单：" + bookListDetail.data.title + "，邀请码：" + bookListDetail.data.shareCode;

                showPopupDialog(url, content);
                // Event codes booklist004, booklist005 and booklist006 are reported for the
                // follow, author profile and share clicks respectively.
                reportEvent("booklist006");
            }
        });
    }

    /**
     * The label shows the current favorites count and the selected state mirrors isFavorite. The
     * click listener is set again on every call, replacing the previous one, so calling this after
     * each toggle adds no duplicate handlers.
     */
    private void updateFavoriteButton() {
        if (bookListDetail.data.isFavorite) {
            collectButton.setText("已收藏 " + bookListDetail.data.favorites);
            collectButton.setSelected(true);
        } else {
            collectButton.setText("收藏 " + bookListDetail.data.favorites);
            collectButton.setSelected(false);
        }
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFavorite();
            }
        });
    }

    private void toggleFavorite() {
        // isFastClick filters rapid repeat taps, so a double tap does not send two toggles that
        // would each flip the local state.
        if(!TaskUtils.isFastClick()){
            // Reads the login state fresh from UserManager rather than from the userInfo field.
            PersonalInfo userInfo = UserManager.getInstance().getPersonalInfo();
            if (!userInfo.isLogin()) {
                UCAccountLoader.startLogin(this, null);
            } else {
                // The same endpoint serves both adding and removing a favorite. The server's new
                // state is not read back, so on success the local state is flipped: isFavorite
                // false with favorites 7 becomes true with 8, and the label is rebuilt.
                String requestUrl = UrlConfigManager.getInstance().formatEncodedUrl(UrlConfigManager.FAVORITE_POST_URL,
                        userInfo.getEQ(), userInfo.getET());
                HashMap<String, String> params = new HashMap<>();
                params.put("id", bookListDetail.data.id);
                HttpClient.getInstance().request(this, requestUrl, params, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(String data) {
                        if (checkResponseSuccess(data)) {
                            if (bookListDetail.data.isFavorite) {
                                bookListDetail.data.isFavorite = false;
                                bookListDetail.data.favorites--;
                            } else {
                                bookListDetail.data.isFavorite = true;
                                bookListDetail.data.favorites++;
                            }
                            updateFavoriteButton();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        showToastById(R.string.err_net);
                    }
                });
            }
        }
    }

    /**
     * Once followed, the button turns unclickable with a gray background and has no unfollow path
     * here. The author name and avatar are rebound on every call, and both open the author's
     * profile page.
     */
    private void updateFollowState() {
        if (bookListDetail.data.isFollow) {
            followButton.setClickable(false);
            followButton.setText("已关注");
            followButton.setBackgroundResource(R.drawable.shape_gray_btn);
        } else {
            followButton.setClickable(true);
            followButton.setText("+ 关注");
            followButton.setBackgroundResource(R.drawable.shape_orange_btn);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!TaskUtils.isFastClick()){
                        followUser();
                        reportEvent("booklist004");
                    }
                }
            });
        }

        userNameText.setText(bookListDetail.data.userName);
        ImageLoader.getInstance().displayImage(bookListDetail.data.imageUrl, avatarView, ImageOptions.headOptions);

        View.OnClickListener personListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns without navigating while detail data or the author's eqid is missing.
                if(bookListDetail == null || bookListDetail.data == null || TextUtils.isEmpty(bookListDetail.data.eqid)) {
                    return;
                }
                String url = "http://books.example/app/index.php?m=Community&c=Person#" + bookListDetail.data.eqid;
                WebViewActivity.start(BookListDetailActivity.this, url);
                reportEvent("booklist005");
            }
        };

        userNameText.setOnClickListener(personListener);
        avatarView.setOnClickListener(personListener);

    }

    /**
     * On success only isFollow is set locally and the header is redrawn, which disables the follow
     * button.
     */
    private void followUser() {
        PersonalInfo userInfo = UserManager.getInstance().getPersonalInfo();
        if (!userInfo.isLogin()) {
            UCAccountLoader.startLogin(this, null);
        } else {
            String requestUrl = UrlConfigManager.getInstance().formatEncodedUrl(UrlConfigManager.FOLLOW_USER_URL,
                    userInfo.getEQ(), userInfo.getET());
            HashMap<String, String> params = new HashMap<>();
            // Follows the author by eqid, not the book list by its id.
            params.put("eqid", bookListDetail.data.eqid);
            HttpClient.getInstance().request(this, requestUrl, params, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(String data) {
                    if (checkResponseSuccess(data)) {
                        bookListDetail.data.isFollow = true;
                        updateFollowState();
                    }
                }

                @Override
                public void onFailure(int statusCode, String error) {
                    showToastById(R.string.err_net);
                }
            });
        }
    }

    /**
     * Rebuilds the read-only tag row. Views are inserted at index 0 while walking the tags
     * backwards, so they end up in list order with a dot between neighbours: tags A, B, C give A,
     * dot, B, dot, C in front of the container's last child.
     */
    private void refreshTags() {
        int tagsCount = bookListDetail.data.tags == null ? 0 : bookListDetail.data.tags.size();
        // With no tags a single placeholder label takes the place of the row.
        if (tagsCount == 0) {
            clearTagViews();
            tagContainer.addView(createTagView(getString(R.string.tag_no_tag)), 0);
        } else {
            clearTagViews();
            boolean first = true;
            for (int i = tagsCount - 1; i >= 0; i--) {
                if (!first) {
                    ImageView dot = new ImageView(this);
                    dot.setBackgroundResource(R.drawable.dot_gray);
                    tagContainer.addView(dot, 0);
                }
                tagContainer.addView(createTagView(bookListDetail.data.tags.get(i).name), 0);
                first = false;
            }
        }
        // The edit button requires login; otherwise it toggles between the editable chips and this
        // read-only row, rebuilding from the current tag list each time.
        editTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().getPersonalInfo().isLogin()) {
                    UCAccountLoader.startLogin(BookListDetailActivity.this, null);
                } else {
                    if (editingTags) {
                        editingTags = false;
                        editTagButton.setText("编辑");
                        refreshTags();
                    } else {
                        editingTags = true;
                        editTagButton.setText("完成");
                        showEditableTags();
                    }
                }
            }
        });
    }

    /**
     * Each existing tag becomes a chip that opens the tag dialog for its own index; the index is
     * copied into a final local per chip because the loop variable cannot be captured.
     */
    private void showEditableTags() {
        clearTagViews();
        int tagsCount = bookListDetail.data.tags == null ? 0 : bookListDetail.data.tags.size();
        if (tagsCount > 0) {
            for (int i = tagsCount - 1; i >= 0; i--) {
                TagItemView tagView = new TagItemView(this);
                final int tagIndex = i;
                tagView.setTag(bookListDetail.data.tags.get(i).name, 11,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showTagDialog(tagIndex);
                            }
                        });
                tagContainer.addView(tagView, 0);
            }
        }
        // at most four tags can be attached
        if (tagsCount < 4) {
            // The add chip is inserted at index tagsCount, right after the existing chips and
            // before the last child that clearTagViews leaves in place.
            TagItemView tagView = new TagItemView(this);
            tagView.setTag("添加标签", 12,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            InputDialog.InputValidator validator = new InputDialog.InputValidator() {
                                @Override
                                public boolean validate(String content) {
                                    // Accepts 2 to 4 characters that pass StringUtils.isValid and
                                    // do not match an existing tag name; each failure shows its
                                    // own toast and returns false. true is returned as soon as
                                    // addTag has started its request, before the server answers.
                                    if (TextUtils.isEmpty(content) || content.length() < 2) {
                                        showToastById(R.string.edit_alert_1);
                                    } else if (content.length() > 4) {
                                        showToastById(R.string.edit_alert_2);
                                    } else if (!StringUtils.isValid(content)) {
                                        showToastById(R.string.edit_alert_3);
                                    } else if (hasTag(content)) {
                                        showToastById(R.string.edit_alert_5);
                                    } else {
                                        addTag(content);
                                        return true;
                                    }
                                    return false;
                                }
                            };
                            DialogHelper.showInput(BookListDetailActivity.this, validator);
                        }
                    });
            tagContainer.addView(tagView, tagsCount);
        }
    }

    /**
     * Exact, case-sensitive comparison against each current tag name; a null or empty tag list
     * counts as no match.
     */
    private boolean hasTag(String tag) {
        List<Tag> tags = bookListDetail.data.tags;
        if (tags != null && tags.size() != 0) {
            for (int i = 0; i < tags.size(); i++) {
                if (tag.equals(tags.get(i).name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * On success appends a local Tag with only its name set, so fields such as likes and editable
     * are not filled from the server until the next full load, then redraws the editable row,
     * which drops the add chip once four tags exist.
     */
    private void addTag(final String tagName) {
        // Unlike the favorite and follow requests, this URL is built without the user's EQ and ET
        // values.
        String url = UrlConfigManager.getInstance().getEncodedUrl(UrlConfigManager.ADD_BOOK_LIST_TAG_URL);
        HashMap<String, String> params = new HashMap<>();
        params.put("id", bookListDetail.data.id);
        params.put("name", tagName);
        HttpClient.getInstance().request(this, url, params, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                if (checkResponseSuccess(data)) {
                    Tag newTag = new Tag();
                    newTag.name = tagName;
                    if (bookListDetail.data.tags == null) {
                        bookListDetail.data.tags = new ArrayList<>();
                    }
                    bookListDetail.data.tags.add(newTag);
                    showEditableTags();
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                showToastById(R.string.add_tag_failed);
            }
        });
    }

    /**
     * Returns true only for errno 0. For another errno it toasts data.message, or the generic
     * message when that is empty; unparseable JSON, a missing errno or a missing data object jumps
     * to the toast with the generic message still set. For example {"errno":5,"data":{}} toasts
     * the generic text and returns false.
     */
    private boolean checkResponseSuccess(String data) {
        String errorMessage = "未知错误";
        try {
            LogUtils.Logger.log("checkResponseSuccess", "data:" + data);
            JSONObject json = new JSONObject(data);
            if (json.getInt("errno") == 0) {
                return true;
            }
            errorMessage = json.getJSONObject("data").optString("message");
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = "未知错误";
            }
        } catch (Exception e) {
        }
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Builds a new dialog on every call and stores it in tagDialog so the delete and like
     * callbacks can close it; the like button shows the tag's current like count.
     */
    private void showTagDialog(final int tagIndex) {
        // Indexes into the live tag list with the index captured when the chip was built from that
        // same list.
        Tag tag = bookListDetail.data.tags.get(tagIndex);
        tagDialog = new WarningDialog(this);
        tagDialog.setContentView(R.layout.dialog_edit_tag);
        tagDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagDialog.dismiss();
            }
        });
        ((TextView) tagDialog.findViewById(R.id.tag_name)).setText(tag.name);
        ((TextView) tagDialog.findViewById(R.id.edit_tag_suggest)).setText("赞 " + tag.likes);
        ((TextView) tagDialog.findViewById(R.id.edit_tag_suggest)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                suggestTag(tagIndex);
            }
        });
        tagDialog.findViewById(R.id.edit_tag_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteTag(tagIndex);
            }
        });

        tagDialog.show();
    }

    /**
     * Only tags whose editable value is 1 may be deleted; any other tag gets a toast and no
     * request is sent. On success the read-only row is redrawn and the dialog closed.
     */
    private void deleteTag(final int tagIndex) {
        final Tag tag = bookListDetail.data.tags.get(tagIndex);
        if (tag.editable != 1) {
            showToastText(getString(R.string.delete_err_for_cannot_edit));
            return;
        }
        String url = UrlConfigManager.getInstance().getEncodedUrl(UrlConfigManager.DELETE_BOOK_LIST_TAG_URL);
        HashMap<String, String> params = new HashMap<>();
        params.put("id", bookListDetail.data.id);
        params.put("name", tag.name);
        HttpClient.getInstance().request(this, url, params, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                if (checkResponseSuccess(data)) {
                    // Removal is by position, so the tag list must keep its order between opening
                    // the dialog and the response arriving.
                    bookListDetail.data.tags.remove(tagIndex);
                    refreshTags();
                    if (tagDialog != null && tagDialog.isShowing()) {
                        tagDialog.dismiss();
                    }
                    showToastById(R.string.delete_tag_success);
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                showToastById(R.string.delete_tag_failed);
            }
        });
    }

    /**
     * Likes a tag at most once while this screen is open: a tag already in suggestedTags is
     * refused without a request. The tag is remembered only after success, so a failed request can
     * be retried.
     */
    private void suggestTag(final int tagIndex) {
        final Tag tag = bookListDetail.data.tags.get(tagIndex);
        if (suggestedTags.contains(tag)) {
            showToastById(R.string.tag_already_suggest);
            return;
        }
        String url = UrlConfigManager.getInstance().formatEncodedUrl(UrlConfigManager.LIKE_BOOK_LIST_TAG_URL);
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "2");
        params.put("id", bookListDetail.data.id);
        params.put("name", tag.name);
        HttpClient.getInstance().request(this, url, params, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                if (checkResponseSuccess(data)) {
                    showToastById(R.string.suggest_tag_success);
                    // Increments likes on the shared Tag object, which is already the list entry;
                    // the set call stores that same object back at its index.
                    tag.likes += 1;
                    bookListDetail.data.tags.set(tagIndex, tag);
                    if (tagDialog != null && tagDialog.isShowing()) {
                        tagDialog.dismiss();
                    }
                    suggestedTags.add(tag);
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                showToastById(R.string.suggest_tag_failed);
            }
        });
    }

    /**
     * Removes children from the front until one remains, so whatever child sits last survives
     * every rebuild and new tag views are always inserted before it. With five children the loop
     * runs for i equal to 5, 4, 3 and 2, removing four.
     */
    private void clearTagViews() {
        for (int i = tagContainer.getChildCount(); i > 1; i--) {
            tagContainer.removeViewAt(0);
        }
    }

    /**
     * A plain 12sp label with 8dp horizontal and 4dp vertical padding, converted to pixels for the
     * screen density; at density 2.0 that is 16 px on the sides and 8 px at top and bottom.
     */
    private TextView createTagView(String tagName) {
        TextView tagView = new TextView(this);
        tagView.setText(tagName);
        tagView.setTextSize(12);
        tagView.setTextColor(getResources().getColor(R.color.text_color_dark));
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8, getResources().getDisplayMetrics());
        tagView.setPadding(padding, padding / 2, padding, padding / 2);
        return tagView;
    }

    /**
     * Used by setupActionBar from onCreate, before any load, unlike the detail views below that
     * are first touched by bindDetail.
     */
    @AutoFind(viewId = R.id.action_bar)
    SimpleActionBar actionBar;

    @AutoFind(viewId = R.id.tv_category)
    TextView categoryText;
    @AutoFind(viewId = R.id.cover_1)
    ImageView cover1View;
    @AutoFind(viewId = R.id.cover_2)
    ImageView cover2View;
    @AutoFind(viewId = R.id.cover_3)
    ImageView cover3View;
    @AutoFind(viewId = R.id.title)
    TextView titleText;
    @AutoFind(viewId = R.id.desc)
    TextView descText;

    @AutoFind(viewId = R.id.avator)
    CircleImageView avatarView;
    @AutoFind(viewId = R.id.name)
    TextView userNameText;
    @AutoFind(viewId = R.id.follow_btn)
    TextView followButton;

    /**
     * Builds two fixed pages, the book list as a non-scrolling list and the comment web view; the
     * books tab title embeds the book count in parentheses.
     */
    private void setupTabs() {
        List<TabIndicator.TabItem> tabs = new ArrayList<>();
        tabs.add(new TabIndicator.TabItem("书单(" + bookListDetail.data.books.size() + ")",
                R.drawable.ic_tab_book_list_book));
        tabs.add(new TabIndicator.TabItem("评论", R.drawable.ic_tab_book_list_comment));
        tabIndicator.setTitle(tabs);

        // Pages live in this array and are handed to the pager by position; the adapter never
        // creates views itself.
        final View[] pages = new View[2];

        NoScrollingListView listView = new NoScrollingListView(this);
        listView.setDivider(null);
        // A transparent selector removes the press highlight on list rows.
        listView.setSelector(new ColorDrawable(0));
        BookListItemAdapter adapter = new BookListItemAdapter(this);
        adapter.setItems(bookListDetail.data.books);
        listView.setAdapter(adapter);

        pages[0] = listView;
        viewPager.setViewForPosition(pages[0], 0);

        // Fills pages[1], so it has to run before the adapter below reads the array.
        setupWebComment(pages);

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            // Adds the prebuilt page to the pager and returns the view itself as the key, which
            // isViewFromObject then matches by identity.
            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(pages[position], 0);
                return pages[position];
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(pages[position]);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        });
        tabIndicator.setViewPager(viewPager);
        // The indicator is both linked to the pager and set as its page-change listener;
        // selections reported through the indicator's own listener below drive the page switch and
        // the comment bar.
        viewPager.setOnPageChangeListener(tabIndicator);
        viewPager.switchPage(0);

        tabIndicator.setOnPageChangedListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                viewPager.switchPage(position);
                if (position == 1) {
                    commentLayout.setVisibility(View.VISIBLE);
                    commentEditText.setHint(R.string.comment);
                    replyCommentId = "";
                } else {
                    commentLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Loads the comment page for this list into a web view and handles two JS messages from it:
     * focusInputBox puts the native input into reply mode with the given hint and ids, and
     * reMeasureHeight resizes pager page 1. The page height is also set when loading finishes.
     */
    private void setupWebComment(final View[] pages) {
        // COMMENT_LIST_URL is used as a plain format string with the list id as its argument, not
        // through formatEncodedUrl like the other URLs.
        final String commentUrl = String.format(
                UrlConfigManager.COMMENT_LIST_URL, bookListId);

        webView = NovelWebView.create(this);
        webView.loadUrl(commentUrl);
        webView.setClickable(true);
        webView.setFocusable(true);

        pages[1] = webView;
        viewPager.setViewForPosition(pages[1], 1);

        webView.setListener(new NovelWebView.WebErrorListener() {
            @Override
            public void onJsMessage(String message) {
                super.onJsMessage(message);
                try {
                    // Expected shape is an object with method and args. For focusInputBox, args[0]
                    // is the hint and args[2] an object holding commentId and subCommentId; a
                    // missing key throws, skipping the remaining steps, and is caught below.
                    final JSONObject json = new JSONObject(message);
                    if ("focusInputBox".equals(json.getString("method"))) {
                        final JSONArray args = json.getJSONArray("args");
                        commentEditText.setHint(args.getString(0));
                        commentEditText.requestFocus();

                        replyCommentId = args.getJSONObject(2).getString("commentId");
                        replySubCommentId = args.getJSONObject(2).getString("subCommentId");
                        showCommentKeyboard();
                    } else if ("reMeasureHeight".equals(json.getString("method"))) {
                        // A reported height of 0 is skipped, leaving the page at its previous
                        // height.
                        if( json.getJSONArray("args").getInt(0) != 0 )
                        {
                            viewPager.setPageHeight(1, json.getJSONArray("args").getInt(0));
                            LogUtils.Logger.log("TAG", "reMeasureHeight, height = "+ json.getJSONArray("args").getInt(0
                            ));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageFinished(int height) {
                super.onPageFinished(height);
                LogUtils.Logger.log("TAG", "load finish, height = "+height);
                viewPager.setPageHeight(1, height);
            }
        });

        // Sends nothing for empty input or a rapid repeat tap; without login it starts the login
        // flow and keeps the typed text.
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!TaskUtils.isFastClick() && !TextUtils.isEmpty(commentEditText.getText().toString())) {
                    final PersonalInfo userInfo = UserManager.getInstance().getPersonalInfo();
                    if (!userInfo.isLogin()) {
                        UCAccountLoader.startLogin(BookListDetailActivity.this, null);
                    } else {

                        // An empty replyCommentId selects the post endpoint; otherwise the reply
                        // endpoint is used with commentId and subCommentId added to the same
                        // content and postId.
                        boolean newComment = TextUtils.isEmpty(replyCommentId);

                        String url = UrlConfigManager
                                .getInstance().formatEncodedUrl(
                                        newComment ? UrlConfigManager.REPLY_POST_URL : UrlConfigManager.REPLY_COMMENT_URL,
                                        userInfo.getEQ(), userInfo.getET());
                        HashMap<String, String> params = new HashMap<>();
                        params.put("content", commentEditText.getText().toString());
                        params.put("postId", bookListId + "");
                        if( !newComment ) {
                            params.put("commentId", replyCommentId);
                            params.put("subCommentId", replySubCommentId);
                        }
                        HttpClient.getInstance().request(BookListDetailActivity.this, url, params, new HttpClient.HttpCallback() {
                            @Override
                            public void onFailure(int arg0, String arg1) {
                                LogUtils.Logger.log("BookListDetailActivity", "reply fail");
                                showToastById(R.string.err_net);
                            }

                            @Override
                            public void onSuccess(String arg0) {
                                // On errno 0 the comment page is reloaded from the same URL to
                                // show the new entry, the input is cleared and the keyboard
                                // closed. replyCommentId is left as it was, so until the tab is
                                // selected again further submissions still go to the same comment.
                                try {
                                    JSONObject json = new JSONObject(arg0);
                                    if (json.getInt("errno") == 0) {
                                        LogUtils.Logger.log("BookListDetailActivity", "reply success");
                                        webView.loadUrl(commentUrl);
                                        commentEditText.setText("");
                                        hideCommentKeyboard();
                                    } else {
                                        showToastText("回复错误");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                }
            }

        });
    }

    /**
     * Runs after focusInputBox has given the input focus; SHOW_IMPLICIT makes this an implicit
     * request for the keyboard.
     */
    private void showCommentKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * With HIDE_NOT_ALWAYS the keyboard closes unless it was shown with SHOW_FORCED.
     */
    public void hideCommentKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The more button starts login for a logged-out user and opens the menu otherwise; it reads
     * the userInfo field, which onResume and loadDetail refresh.
     */
    private void setupActionBar() {
        actionBar.setImageBtnResource(R.drawable.icon_actionbar_more);
        actionBar.setImageBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!userInfo.isLogin()) {
                    UCAccountLoader.startLogin(BookListDetailActivity.this, null);
                } else if (bookListDetail != null && bookListDetail.data != null && bookListDetail.data.qid != null
                        && bookListDetail.data.qid.equals(userInfo.getId())) {
                    showMenu();
                } else {
                    showMenu();
                }
            }
        });
    }

    /**
     * Kept so a second tap on the more button closes the open popup instead of opening another on
     * top of it.
     */
    private BookListPopup menuPopup;

    /**
     * The menu holds a single report entry, so any item click opens the report dialog; the popup
     * uses top-right gravity with offsets of 15dp and 60dp converted to pixels.
     */
    private void showMenu() {
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
        } else {
            List<BookListPopup.MenuItem> items = new ArrayList<>();
            items.add(new BookListPopup.MenuItem(R.drawable.icon_menu_report, "举报"));
            menuPopup = new BookListPopup(this, items);
            menuPopup.showAtLocation(actionBar.getImageBtn(), Gravity.TOP | Gravity.RIGHT,
                    ScreenUtils.dpToPx(15.0F), ScreenUtils.dpToPx(60.0F));
            menuPopup.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showReportDialog();
                    menuPopup.dismiss();
                }
            });
        }
    }

    /**
     * Returns without a dialog until detail data has loaded; the report is filed against the book
     * list id.
     */
    private void showReportDialog() {
        if (bookListDetail == null || bookListDetail.data == null) {
            return;
        }
        ReportDialog dialog = new ReportDialog(this);
        dialog.setBookId(bookListDetail.data.id);
        dialog.show();
    }
}
