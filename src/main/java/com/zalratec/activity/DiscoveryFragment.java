/*
 * Builds the discovery screen. onCreateView finds each row, gives it a stat tag and binds it
 * through setItemClickListener to the activity it opens. A tap starts that activity and reports
 * the tag. The nearby row first asks for location consent until ConfigManager records it as given.
 * The discover row is hidden and left unbound in the napp_py flavor.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.activity.booklist.BookListZoneActivity;
import com.zalratec.activity.searchall.SearchAllActivity;
import com.zalratec.control.ConfigManager;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.widget.LineLayout;
import com.utils.TaskUtils;
import com.utils.config.AppConfig;

/**
 * Entry list of the discovery screen. Each row carries a String tag that drives both its click
 * handling and the value passed to QHStatAgent.onEvent.
 */
public class DiscoveryFragment extends Fragment {
    /**
     * Host activity captured in onCreate. It serves as the context for the dialog, the launches
     * and the stat calls.
     */
    private Activity activity;
    private LineLayout searchLayout;
    private LineLayout topListLayout;
    private LineLayout bookCategoryLayout;
    private LineLayout recommendationLayout;
    private LineLayout nearbyLayout;
    private LineLayout voteLayout;
    private LineLayout discoverLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    /**
     * Shared click wiring for every row. The tag is read at click time, so a row must be tagged
     * before it is tapped. Clicks on views that are not LineLayout do nothing.
     */
    private void setItemClickListener(View item, final Class<?> target) {
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof LineLayout) {
                    final String tag = (String) v.getTag();
                    // Only the faxian005 row goes through the location dialog, and only until the
                    // prompt has been confirmed once. The flag is set only on confirm, so closing
                    // the dialog any other way neither opens the activity nor stops the dialog
                    // from appearing on the next tap.
                    if ("faxian005".equals(tag) && !ConfigManager.isLocationPromptShown()) {
                        WarningDialog dialog = new WarningDialog(activity);
                        dialog.setTitle(R.string.alert_title);
                        dialog.setMessage(R.string.shelf_location_request_msg);
                        dialog.setFinishButton(R.string.shelf_location_request_positive, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ConfigManager.markLocationPromptShown();
                                TaskUtils.startActivity(activity, target);
                                QHStatAgent.onEvent(activity, tag);
                            }
                        });
                        dialog.show();
                    } else {
                        TaskUtils.startActivity(activity, target);
                        QHStatAgent.onEvent(getActivity(), tag);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_discovery, container, false);

        searchLayout = (LineLayout) v.findViewById(R.id.line_search);
        searchLayout.setTag("faxian001");
        setItemClickListener(searchLayout, SearchActivity.class);
        topListLayout = (LineLayout) v.findViewById(R.id.line_top_list);
        topListLayout.setTag("faxian002");
        setItemClickListener(topListLayout, TopListActivityV2.class);
        bookCategoryLayout = (LineLayout) v.findViewById(R.id.line_book_category);
        bookCategoryLayout.setTag("faxian003");
        setItemClickListener(bookCategoryLayout, BookCategoryActivityV2.class);
        recommendationLayout = (LineLayout)v.findViewById(R.id.line_recommendation);
        recommendationLayout.setTag("faxian004");
        setItemClickListener(recommendationLayout, RecommendationActivity.class);
        nearbyLayout = (LineLayout) v.findViewById(R.id.line_nearly_bookshelf);
        nearbyLayout.setTag("faxian005");
        setItemClickListener(nearbyLayout, NearbyActivity.class);
        voteLayout = (LineLayout) v.findViewById(R.id.line_vote);
        voteLayout.setTag("faxian006");
        setItemClickListener(voteLayout, VoteActivity.class);

        discoverLayout = (LineLayout) v.findViewById(R.id.line_discover);
        // In the napp_py flavor the discover row is hidden and gets neither a tag nor a listener.
        // flavor must be non-null here, because equals is called on it.
        if (AppConfig.flavor.equals("napp_py")) {
            discoverLayout.setVisibility(View.GONE);
        } else {
            discoverLayout.setTag("faxian007");
            setItemClickListener(discoverLayout, DiscoverActivity.class);
        }

        // These two rows are kept only as locals, since nothing later in the fragment refers to
        // them.
        LineLayout searchAllLayout = (LineLayout) v.findViewById(R.id.line_search_all);
        searchAllLayout.setTag("faxian011");
        setItemClickListener(searchAllLayout, SearchAllActivity.class);

        LineLayout bookListLayout = (LineLayout) v.findViewById(R.id.line_book_list);
        bookListLayout.setTag("faxian012");
        setItemClickListener(bookListLayout, BookListZoneActivity.class);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Hard-coded to false; no state of this fragment affects the result.
     */
    public static boolean isCacheEnabled() {
        return false;
    }
}
