/*
 * Shows a centered dialog of book categories, each row a titled grid of tags, and lets the user
 * pick at most three tags. It then requests suggested books for those tags and adds them to the
 * bookshelf. SecondCategoryAdapter builds one grid per second-level category and sends each grid's
 * item clicks back to this dialog. Each grid's CategoryItemAdapter reads the shared selectedTags
 * set to redraw which cells are activated. Confirming joins the tags with commas and fetches the
 * suggestion URL; convert turns the response into a Boolean while updating the shelf, and
 * onSuccess passes that to handleResult, which notifies the listener or opens the top-list screen.
 */
package com.zalratec.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.activity.TopListActivityV2;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.CachedFetcher;
import com.zalratec.control.SourceManager;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.util.ScreenUtils;
import com.utils.log.Log.LogUtils;
import com.utils.config.AppContext;
import com.utils.config.UrlConfigManager;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import proto.ReaderConfig;

public class CategoryPickerDialog extends BaseDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = CategoryPickerDialog.class.getSimpleName();

    private ListView listView = null;
    private SecondCategoryAdapter secondAdapter;
    /**
     * Category tree read from the app's API config. It stays null if that call throws, and the row
     * adapter then reports zero rows.
     */
    private ReaderConfig.BookCategory bookCategory;
    private TextView confirmButton = null;
    /**
     * Names of the chosen tags, shared with every CategoryItemAdapter so recycled grid cells
     * redraw their activated state. onItemClick caps it at three.
     */
    private HashSet<String> selectedTags;
    private LoadingDialog loadingDialog = null;
    private AsyncTask loadTask = null;
    private OnCategoriesConfirmedListener listener;

    public interface OnCategoriesConfirmedListener {
        void onConfirmed();
    }

    public CategoryPickerDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpViews();
    }

    @Override
    public void show() {
        super.show();
        // Reset after super.show(), which builds the views on first display, so a reopened dialog
        // starts with no tags and the plain confirm label.
        if (selectedTags != null) {
            selectedTags.clear();
        }
        if (confirmButton != null) {
            confirmButton.setText(R.string.confirm_and_select);
        }
    }

    private void setUpViews() {
        // Must come before setContentView, or Android rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_category);

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.8f;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(null);


        // A failure here leaves bookCategory null, so the dialog opens with an empty list instead
        // of failing.
        try {
            bookCategory = AppContext.getInstance().getApi().getCategoryconfigs(0);
        } catch (Exception e) {
        }

        confirmButton = (TextView) findViewById(R.id.tv_confirm);
        confirmButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listview_item);
        secondAdapter = new SecondCategoryAdapter(getContext(), bookCategory);
        secondAdapter.setColumnCount(ScreenUtils.isPortrait() ? 3 : 4);
        listView.setAdapter(secondAdapter);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Has to exist before any cell is tapped or bound, because onItemClick and
        // CategoryItemAdapter.getView both read it.
        selectedTags = new HashSet<String>();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Three tag columns in portrait and four in landscape. During setUpViews the adapter does
        // not exist yet when content is set, so setUpViews applies the count once it is created.
        if (secondAdapter != null) {
            if (ScreenUtils.isPortrait()) {
                secondAdapter.setColumnCount(3);
            } else {
                secondAdapter.setColumnCount(4);
            }
        }
    }

    public void setListener(OnCategoriesConfirmedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked grid's adapter is a CategoryItemAdapter, whose getItem returns the
        // CategoryItem at that position.
        ReaderConfig.CategoryItem item = (ReaderConfig.CategoryItem) parent.getItemAtPosition(position);
        if (item != null) {
            // The cell's activated state mirrors membership in selectedTags, so a tap toggles both
            // together.
            if (view.isActivated()) {
                view.setActivated(false);
                selectedTags.remove(item.getItemname());
            } else {
                // A fourth tag is refused: with three already chosen, only the toast appears and
                // neither the view nor the set changes.
                if (selectedTags.size() >= 3) {
                    Toast.makeText(getContext(), "最多选择3个标签", Toast.LENGTH_SHORT).show();
                    return;
                }

                view.setActivated(true);
                selectedTags.add(item.getItemname());
            }

            // The label carries the count, e.g. two chosen tags give the confirm text followed by
            // " (2)".
            if (confirmButton != null && selectedTags != null) {
                if (selectedTags.size() == 0) {
                    confirmButton.setText(R.string.confirm_and_select);
                } else {
                    confirmButton.setText(getContext().getString(R.string.confirm_and_select) + " (" + selectedTags.size() + ")");
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        loadSuggestions();
    }

    public void loadSuggestions() {
        // Confirming with nothing chosen only shows a toast, and no request is made.
        if (selectedTags == null || selectedTags.size() == 0) {
            Toast.makeText(getContext(), "请选择一个分类", Toast.LENGTH_SHORT).show();
            return;
        }
        // Built once and reused on later confirms. It is non-cancelable, so the user waits for the
        // fetch outcome.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
            loadingDialog.setMessage("正在获取推荐书籍");
            loadingDialog.setCancelable(false);
        }

        loadingDialog.setCancelable(false);
        loadingDialog.show();
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Joins the tags with commas and no trailing separator, e.g. {A, B} becomes "A,B". HashSet
        // iteration order decides which tag comes first.
        for (String tag : selectedTags) {
            if (!first) {
                sb.append(",");
            }
            else first = false;
            sb.append(tag);
        }
        final String tags = sb.toString();
        // The joined tags fill the URL template registered under SUGGEST_BY_TAG.
        String url = UrlConfigManager.getInstance().formatEncodedUrl("SUGGEST_BY_TAG", tags);
        CachedFetcher.getInstance().fetchAsync(url, new CachedFetcher.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) { handleResult(success); }

            // Adds every suggested book to the bookshelf; false if the response is unusable.
            @Override
            public Boolean convert(String responseBody) {
                boolean ok = false;
                // The do/while(false) lets an empty body break straight to the final return of
                // false.
                do {
                    if (TextUtils.isEmpty(responseBody)) break;
                    try {
                        JSONObject response = new JSONObject(responseBody);
                        // A missing errno counts as -1, so only an explicit errno of 0 lets
                        // parsing continue.
                        int errno = response.optInt("errno", -1);
                        if (errno != 0) return ok;

                        JSONArray array = response.optJSONArray("data");
                        if (array == null || array.length() == 0) return ok;
                        int len = array.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject data = array.getJSONObject(i);
                            if (data == null) continue;
                            String bid = data.optString("bid");
                            String name = data.optString("name");
                            String from = data.optString("from");
                            // An entry missing from, bid or name ends parsing with false. Books
                            // from entries before it have already been added.
                            if (TextUtils.isEmpty(from) || TextUtils.isEmpty(bid) || TextUtils.isEmpty(name)) return ok;
                            // The from value names a bookshelf area, and a new area is created
                            // when none matches. If addArea also returns a negative value, the
                            // area update below is skipped.
                            int area = SourceManager.getInstance().findArea(from);
                            if (area < 0) area = SourceManager.getInstance().addArea(from);
                            // Only when addBookToArea returns true does the book get an area and
                            // metadata; otherwise the entry is passed over.
                            if (BookshelfController.getInstance().addBookToArea(bid, 1)) {
                                if (area >= 0) BookshelfController.getInstance().findRecord(bid).updateBookshelfArea(area);
                                // Metadata already stored is kept. Only when none exists is a
                                // fresh record filled from this response entry and then stored.
                                DBBookMeta meta = BookGetter.getInstance().getBookMeta(bid);
                                if (meta == null) {
                                    meta = new DBBookMeta();
                                    meta.updateGlobal(data);
                                }
                                BookGetter.getInstance().updateBookMeta(bid, meta);
                            }
                        }
                        // Reached only when every entry passed the field checks.
                        ok = true;
                    } catch (Exception e) {
                        LogUtils.Logger.e(TAG, e);
                    }
                } while (false);
                return ok;
            }

            public void handleResult(Boolean result) {
                // Nothing happens if the dialog was already dismissed. Otherwise a false result
                // opens the top-list screen, true notifies the listener, and the dialog closes
                // either way.
                if (isShowing()) {
                    loadingDialog.hide();
                    if (!result) {
                        openTopList();
                    } else if (listener != null) {
                        listener.onConfirmed();
                    }
                    dismiss();
                }
            }

            private void openTopList() {
                Intent intent = new Intent(getContext(), TopListActivityV2.class);
                getContext().startActivity(intent);
            }

            @Override
            public void onError(String message) {
                // A fetch error is handled like an unusable response: the top-list screen opens
                // and the dialog closes.
                if (isShowing()) {
                    loadingDialog.hide();
                    openTopList();
                    dismiss();
                }

            }
        }, 300);
    }

    /**
     * Adapter for one grid of tag cells. Each cell is the inflated view itself, cast to TextView.
     */
    private class CategoryItemAdapter extends BaseAdapter {
        List<ReaderConfig.CategoryItem> items;

        @Override
        public Object getItem(int position) {
            return getCategoryItem(position);
        }

        public CategoryItemAdapter(List<ReaderConfig.CategoryItem> list) {
            this.items = list;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();

        }

        public ReaderConfig.CategoryItem getCategoryItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep the previous tag's activated state, so that state is reset from
            // selectedTags on every bind.
            View theView = convertView == null ?
                    LayoutInflater.from(getContext()).inflate(R.layout.gridview_item_category_v2, parent, false) : convertView;
            String tagName = items.get(position).getItemname();
            if (selectedTags.contains(tagName)) {
                theView.setActivated(true);
            }
            else theView.setActivated(false);
            ((TextView) theView).setText(tagName);
            return theView;
        }
    }

    /**
     * Adapter for the outer list, with one row per second-level category holding a title and a
     * grid of that category's tags.
     */
    public class SecondCategoryAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private ReaderConfig.BookCategory category;
        /**
         * Column count for every row's grid. getView reads it on each bind, so a change appears
         * when rows are next bound.
         */
        private int columnCount = 3;

        @Override
        public Object getItem(int position) {
            return getSecondCategory(position);
        }

        public SecondCategoryAdapter(Context content, ReaderConfig.BookCategory category) {
            this.context = content;
            this.inflater = LayoutInflater.from(this.context);
            this.category = category;
        }

        public void setColumnCount(int columnCount) {
            this.columnCount = columnCount;
        }

        @Override
        public int getCount() {
            return category == null ? 0 : category.getSecondcategoryCount();
        }

        public ReaderConfig.BookCategorySecond getSecondCategory(int position) {
            // The list asks only for positions below getCount, which is zero when category is
            // null.
            return category.getSecondcategoryList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryRowHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_item_category_list_v2, parent, false);
                holder = new CategoryRowHolder();
                holder.title = (TextView) convertView.findViewById(R.id.category_list_text_list_type);
                holder.grid = (GridView) convertView.findViewById(R.id.category_list_grid_view);
                holder.divider = convertView.findViewById(R.id.top_divider);
                convertView.setTag(holder);
            } else {
                holder = (CategoryRowHolder) convertView.getTag();
            }
            ReaderConfig.BookCategorySecond second = getSecondCategory(position);
            holder.title.setText(second.getName());
            // A new CategoryItemAdapter is created on every bind, because a recycled row may now
            // show a different category.
            holder.grid.setAdapter(new CategoryItemAdapter(second.getCategoryitemsList()));
            // Tag clicks from every row's grid go to the dialog's onItemClick.
            holder.grid.setOnItemClickListener(CategoryPickerDialog.this);
            holder.grid.setNumColumns(columnCount);
            return convertView;
        }

        private class CategoryRowHolder {
            TextView title;
            GridView grid;
            View divider;
        }

    }


}
