/*
 * Fills two tables from resources and TaskManager constants: rows mapping levels to titles, and
 * experience rules per task, with a divider after each row.
 */
package com.zalratec.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.TaskManager;
import com.zalratec.view.TextColumnsRow;

public class PersonalLevelDescActivity extends BaseActivity {

    @AutoFind(viewId = R.id.layout_title_map)
    private ViewGroup titleMapContainer;

    @AutoFind(viewId = R.id.layout_exp_rule)
    private ViewGroup expRuleContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_level_desc);
        initLoadingView();
    }

    private void initLoadingView() {
        Resources res = getResources();
        String[] titles = res.getStringArray(R.array.title_name);
        String[] levels = res.getStringArray(R.array.title_request_level);

        if (titleMapContainer != null && titles != null && levels != null) {
            // Builds only as many rows as the shorter array holds: 8 titles and 7 levels give 7
            // rows.
            int count = titles.length > levels.length ? levels.length : titles.length;
            for (int i = 0; i < count; i++) {
                TextColumnsRow titleNameRow = new TextColumnsRow(this, levels[i], titles[i]);
                titleMapContainer.addView(titleNameRow);
                titleMapContainer.addView(TextColumnsRow.createHorizontalDivider(this));
            }
        }

        if (expRuleContainer != null) {
            for (int i = 0; i < TaskManager.TASK_NAMES.length; i++) {
                int[] target = TaskManager.TASK_TARGETS[i];
                // One-digit deltas get a leading space, so 5 becomes " +5" and 10 becomes "+10".
                // TASK_TARGETS and TASK_UNITS are indexed in step with TASK_NAMES.
                String deltaStr = target[1] >= 10 ? "+" : " +";
                // The third column is the product of the target's two values; for example {3, 5}
                // shows "15".
                TextColumnsRow row = new TextColumnsRow(this, TaskManager.TASK_NAMES[i], deltaStr + target[1]
                        + TaskManager.TASK_UNITS[i], String.valueOf(target[0] * target[1]));
                expRuleContainer.addView(row);
                expRuleContainer.addView(TextColumnsRow.createHorizontalDivider(this));
            }
        }
    }

}
