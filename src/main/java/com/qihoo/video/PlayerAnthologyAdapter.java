/*
 * Supplies numbered episode cells. The count comes from the site info's updated value, and each
 * cell is a TextView labelled from a string template. The entry at the play index gets the
 * highlighted colour, and entries whose 1-based number appears in the site's lost array become
 * clickable and use the checked colour.
 */
package com.qihoo.video;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qihoo.res.ResColor;
import com.qihoo.res.ResDrawable;
import com.qihoo.res.ResLayout;
import com.qihoo.res.ResString;
import com.qihoo.video.model.WebsiteInfo;

public class PlayerAnthologyAdapter extends BaseAdapter {
    private int anthologyCount;
    private Context mContext;
    private String playCurrentIndex;
    private int playIndex;
    private WebsiteInfo webSiteInfo;

    public PlayerAnthologyAdapter(Context context) {
        // A value of -1 matches no position, so nothing is highlighted until setPlayIndex is
        // called.
        this.playIndex = -1;
        this.anthologyCount = 0;
        this.mContext = null;
        this.playCurrentIndex = null;
        this.webSiteInfo = null;
        this.mContext = context;
        this.playCurrentIndex = this.mContext.getResources().getString(ResString.playCurrentIndexString);
    }

    public void setPlayIndex(int index) {
        this.playIndex = index;
        notifyDataSetChanged();
    }

    /**
     * A null info is ignored and the old count is kept. Unlike setPlayIndex, this does not call
     * notifyDataSetChanged, so a shown list updates only when something else notifies it.
     */
    public void setWebsiteInfo(WebsiteInfo info) {
        if (info != null) {
            this.webSiteInfo = info;
            this.anthologyCount = (int) this.webSiteInfo.getUpdatedInfo();
        }
    }

    @Override
    public int getCount() {
        return this.anthologyCount;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView antology = null;
        if (convertView != null) {
            antology = (TextView) convertView;
        }
        if (antology == null) {
            antology = (TextView) LayoutInflater.from(this.mContext).inflate(ResLayout.anthology_layout, null);
        }
        // Recycled views keep their previous state, so clickability, background and colour are
        // reset before each cell is styled.
        antology.setClickable(false);
        antology.setBackgroundResource(ResDrawable.antholoy_background_selector);
        if (this.playIndex == position) {
            ColorStateList colortList = this.mContext.getResources().getColorStateList(ResDrawable.text_hightlighted_color_selector);
            if (colortList != null) {
                antology.setTextColor(colortList);
            }
        } else {
            ColorStateList colortList2 = this.mContext.getResources().getColorStateList(ResColor.text_color_pressed);
            if (colortList2 != null) {
                antology.setTextColor(colortList2);
            }
        }
        // A lost match overrides the colour set above. For example, with lost = {3, 7}, positions
        // 2 and 6 match.
        if (!(this.webSiteInfo == null || this.webSiteInfo.getLost() == null || this.webSiteInfo.getLost().length <= 0)) {
            int[] laoset = this.webSiteInfo.getLost();
            int count = laoset.length;
            for (int j = 0; j < count; j++) {
                if (laoset[j] == position + 1) {
                    antology.setClickable(true);
                    antology.setTextColor(this.mContext.getResources().getColor(ResColor.source_checked_color));
                    break;
                }
            }
        }
        if (this.playCurrentIndex != null) {
            String index = String.valueOf(position + 1);
            // Every $ in the template becomes the 1-based number, so position 4 gets 5. A template
            // without $ leaves the cell's text unchanged, which on a recycled view is the old
            // label.
            if (this.playCurrentIndex.indexOf("$") >= 0) {
                antology.setText(this.playCurrentIndex.replaceAll("\\$", index));
            }
        }
        return antology;
    }
}
