package com.zalratec.widget.pull;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Text, typeface and drawable settings for a pull-to-refresh loading layout.
 */
public interface ILoadingLayout {
    // =============================================================================
    // Abstract Methods
    // =============================================================================

    /**
     * 设置提示文字样式
     * 
     * @param typeface
     */
    public void setTextTypeface(Typeface typeface);

    /**
     * Hides the loading drawable; setLoadingDrawable supplies a replacement image.
     */
    public void hideDrawable();

    public void setLoadingDrawable(Drawable imageDrawable);

    /**
     * Set the text to display when the user has pulled and then released.
     * 
     * @param releaseLabel - Label to set
     */
    public void setReleaseLabel(CharSequence releaseLabel);

    /**
     * Text shown while the user is still pulling, before release.
     */
    public void setPullLabel(CharSequence pullLabel);

    /**
     * Text shown while the refresh is running.
     */
    public void setRefreshingLabel(CharSequence refreshingLabel);

    /**
     * Set the text to display under the refreshing drawable
     * 
     * @param label - Label to set
     */
    public void setHeaderText(CharSequence label);

    /**
     * Set the text to display as the time of the last update.
     * 
     * @param label - Label to set
     */
    public void setLastUpdatedLabel(CharSequence label);
}
