/*
 * Bottom dialog that lists bookshelf folders in a three-column grid and reports the chosen
 * folder's area number to a listener. Callers use loadBookshelf instead of show; it rebuilds the
 * dirs list from a Bookshelf before showing the dialog. The grid ends with an extra cell for
 * creating a folder. That cell and the separate new-folder button both open an input dialog whose
 * validator checks the name and calls createDir. createDir registers a new area and reports it
 * like a picked folder. Each folder cell draws at most four book covers into a SplitDrawable,
 * filling each slot as its image loads.
 */
package com.zalratec.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.SourceManager;
import com.zalratec.modal.Bookshelf;
import com.zalratec.util.ImageLoaderConfig;
import com.zalratec.util.ImageOptions;
import com.zalratec.util.StringUtils;
import com.zalratec.widget.GridView;
import com.zalratec.widget.SplitDrawable;
import com.utils.ImageLoader.ImageLoaderHelper;
import com.utils.TaskUtils;
import com.utils.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class DirManagerDialog extends BaseDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private OnDirSelectedListener listener;
    /**
     * Folders in grid order. The grid's create-folder cell sits at the position just past the end
     * of this list.
     */
    private List<Bookshelf.DirBooks> dirs;
    private InputDialog.InputValidator nameValidator;

    private GridView dirGrid;
    private View newDirButton;

    public interface OnDirSelectedListener {
        void onDirSelected(int area);
    }

    public DirManagerDialog(Context context, OnDirSelectedListener callback) {
        super(context);
        listener = callback;
        dirs = new ArrayList<Bookshelf.DirBooks>();
        // Empty names and names of 20 or more characters get a toast and keep the input dialog
        // open. A 19-character name, for example, passes to createDir, and the true result closes
        // the input dialog.
        nameValidator = new InputDialog.InputValidator() {
            @Override
            public boolean validate(String text) {
                if (TextUtils.isEmpty(text)) {
                    TaskUtils.showToast(getContext(), R.string.err_dir_name_is_empty);
                    return false;
                } else if (text.length() >= 20) {
                    TaskUtils.showToast(getContext(), R.string.err_dir_name_too_long);
                    return false;
                }
                createDir(text);
                return true;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before setUpViews calls setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setUpViews();

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        layoutParams.dimAmount = 0.5f;
        onWindowAttributesChanged(layoutParams);
        window.setBackgroundDrawableResource(R.color.transparent);
        window.setWindowAnimations(R.style.BottomPopupAnimation);
    }

    protected void setUpViews() {
        setContentView(R.layout.dialog_dir_manager);
        dirGrid = (GridView) findViewById(R.id.grid_view_dir_list);

        newDirButton = findViewById(R.id.tv_new_dir);
        newDirButton.setOnClickListener(this);
        dirGrid.setOnItemClickListener(this);
        // The adapter reads dirs directly, so the rebuild in loadBookshelf before super.show() is
        // what fills the grid.
        dirGrid.setAdapter(new DirAdapter());
        dirGrid.setNumColumns(3);
        // A tap on the backdrop view closes the dialog.
        findViewById(R.id.dialog_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_new_dir:
                openNewDirDialog();
                // Reports a statistics event for the new-folder button.
                com.qihoo.sdk.report.QHStatAgent.onEvent(getContext(), "shujia023");
                break;
            default:
                break;
        }
    }

    @Override
    public void show() {
        // don't call this method directly, call loadBookshelf() instead.
    }

    /**
     * Clears dirs first, so a reload replaces the list instead of appending to it. Area 0 with the
     * main books comes first. Empty placeholders for areas 1 and 2 follow when the shelf lacks
     * them, then each stored folder that is non-empty and not area 3. A null bookshelf leaves the
     * dialog hidden.
     */
    public void loadBookshelf(Bookshelf bookshelf) {
        if (bookshelf != null) {
            dirs.clear();
            dirs.add(new Bookshelf.DirBooks(0, bookshelf.getMainBooks()));
            // 预置一些收藏夹
            if (!bookshelf.containsArea(1))
                dirs.add(new Bookshelf.DirBooks(1, null));
            if (!bookshelf.containsArea(2))
                dirs.add(new Bookshelf.DirBooks(2, null));
            for (int i = 0; i < bookshelf.getDirNum(); i++) {
                Bookshelf.DirBooks dir = bookshelf.getDir(i);
                if (dir != null && dir.size() != 0 && dir.getArea() != 3) {
                    dirs.add(dir);
                }
            }
            // The only path that actually shows the dialog, since show() does nothing here.
            super.show();
        }
    }

    private int getDirCount() {
        return dirs == null ? 0 : dirs.size();
    }

    private Bookshelf.DirBooks getDir(int position) {
        return (position >= 0 && position <= dirs.size()) ? dirs.get(position) : null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The position just past the last folder is the create-folder cell. Without a
            // listener, no tap has any effect, including on that cell.
            if (position == getDirCount()) {
                openNewDirDialog();
            } else {
                Bookshelf.DirBooks dir = getDir(position);
                listener.onDirSelected(dir.getArea());
            }
        }
    }

    public void openNewDirDialog() {
        // Uses the showInput overload that takes a hint and a validator, which sets no length cap
        // on the field. The 20-character limit comes from nameValidator.
        DialogHelper.showInput(getContext(), R.string.notice_please_input_dir_name, nameValidator);
    }

    public void createDir(String name) {
        // A positive area means success and -1 is reported as an existing name. Any other value up
        // to 0 is reported as a name that is too long.
        int area = SourceManager.getInstance().addArea(name);
        if (area <= 0) {
            if (area == -1) {
                TaskUtils.showToast(getContext(), R.string.err_dir_name_is_exist);
            } else {
                TaskUtils.showToast(getContext(), R.string.err_dir_name_too_long);
            }
        } else {
            // The new area is reported the same way as a tapped folder.
            if (listener != null) {
                listener.onDirSelected(area);
            }
        }
    }

    private class DirAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getDirBooks(position);
        }

        @Override
        public int getCount() {
            // One more than the number of folders, to make room for the trailing create-folder
            // cell.
            return getDirCount() + 1;
        }

        public Bookshelf.DirBooks getDirBooks(int position) {
            return position == getDirCount() ? null : getDir(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DirViewHolder holder;
            // A view without a DirViewHolder tag is inflated fresh instead of being reused.
            if (convertView == null || !(convertView.getTag() instanceof DirViewHolder)) {
                convertView = getLayoutInflater().inflate(R.layout.listview_item_dir_manager, parent, false);
                holder = new DirViewHolder();
                holder.cover = (ImageView) convertView.findViewById(R.id.dir_cover);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_dir_name);
                holder.countView = (TextView) convertView.findViewById(R.id.tv_dir_book_num);

                convertView.setTag(holder);
            } else {
                holder = (DirViewHolder) convertView.getTag();
            }

            // Create-folder cell: a centered plus icon, any pending cover load on this view
            // cancelled, and name and count hidden. The folder branch makes them visible again
            // when the view is reused.
            if (position == getDirCount()) {
                holder.cover.setScaleType(ImageView.ScaleType.CENTER);
                holder.cover.setImageDrawable(getContext().getResources().getDrawable(R.drawable.plus));
                ImageLoaderHelper.getInstance().cancelDisplay(holder.cover);
                holder.cover.setBackgroundResource(R.color.bookshelf_background);
                holder.nameView.setVisibility(View.INVISIBLE);
                holder.countView.setVisibility(View.INVISIBLE);
            } else {
                Bookshelf.DirBooks dir = getDir(position);
                if (dir == null) {
                    convertView = null;
                } else {
                    holder.nameView.setText(dir.getDirName());
                    // The book count uses the app's fixed locale, e.g. 7 books gives 共7本.
                    holder.countView.setText(String.format(AppConfig.LOCALE, "共%d本", dir.size()));
                    holder.nameView.setVisibility(View.VISIBLE);
                    holder.countView.setVisibility(View.VISIBLE);

                    final SplitDrawable drawable = new SplitDrawable();
                    Context context = getContext();
                    drawable.reset(
                            context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundWidthForGrid),
                            context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundHeightForGrid),
                            context.getResources().getDimensionPixelSize(R.dimen.SplitImgChildWidthForGrid),
                            context.getResources().getDimensionPixelSize(R.dimen.SplitImgCHildHeightForGrid));
                    // Only the first four books supply cover slots, and later books are skipped.
                    // Each slot starts empty and is filled when its image finishes loading, which
                    // also redraws the composite.
                    for (int i = 0; i < dir.size(); i++) {
                        BookshelfController.BookshelfItem record = dir.get(i);
                        if (i >= 4)
                            continue;
                        if (StringUtils.isEmpty(record.record.getCover())) {
                            drawable.setBitmap(i, null);
                        } else {
                            drawable.setBitmap(i, null);
                            // Copied to a final local so the load callback fills the right slot
                            // after the loop has moved on.
                            final int childIndex = i;
                            ImageLoaderConfig.getImageLoader().loadImage(record.record.getCover(), ImageOptions.coverOptions,
                                    new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {

                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            drawable.setBitmap(childIndex, loadedImage);
                                            drawable.refresh();
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {

                                        }
                                    });
                        }
                    }
                    // The composite becomes the background and the image is cleared, so a plus
                    // icon left from a recycled create cell does not cover it.
                    drawable.attachTo(holder.cover);
                    holder.cover.setImageDrawable(null);
                    holder.cover.setBackgroundDrawable(drawable);
                }
            }
            return convertView;
        }

        class DirViewHolder {
            public ImageView cover;
            public TextView nameView;
            public TextView countView;
        }
    }
}
