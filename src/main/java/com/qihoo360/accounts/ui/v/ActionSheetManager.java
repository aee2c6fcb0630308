package com.qihoo360.accounts.ui.v;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Process-wide holder that allows at most one action sheet at a time.
 */
public class ActionSheetManager {

    private static ActionSheetManager instance;
    private ActionSheet sheet;
    private Activity sheetActivity;

    private ActionSheetManager() {
    }

    public static synchronized ActionSheetManager getInstance() {
        if(instance == null) {
            instance = new ActionSheetManager();
        }
        return instance;
    }
    
    public void show(Activity activity, View parent, final int cancelId, final ActionSheet.OnItemClickListener listener, String... items) {
        // While a sheet exists, later show calls are ignored. The reference is cleared only in the
        // dismiss callback, which runs animDuration after the sheet closes, or when the sheet's
        // activity has finished or been destroyed.
        if(sheet != null && (sheetActivity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && sheetActivity.isDestroyed()))) {
            sheet = null;
            sheetActivity = null;
        }
        if(sheet == null) {
            sheet = new ActionSheet(activity, items);
            sheetActivity = activity;
            sheet.setCancelText(cancelId);
            sheet.setItemClickListener(listener);
            sheet.setDismissListener(new ActionSheet.OnDismissListener() {
                @Override
                public void onDismiss(ActionSheet dialog2) {
                    if(ActionSheetManager.this.sheet == dialog2) {
                        ActionSheetManager.this.sheet = null;
                        ActionSheetManager.this.sheetActivity = null;
                    }
                }
            });
            sheet.showAtBottom(parent);
        }
    }
}
