/*
 * An interface with two methods, each taking the view to set as the empty view.
 */
package com.zalratec.widget.pull.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {
    public void setEmptyView(View emptyView);

    public void setEmptyViewInternal(View emptyView);
}
