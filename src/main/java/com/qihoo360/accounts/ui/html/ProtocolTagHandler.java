/*
 * Used as an Html TagHandler, it turns text wrapped in qucprotocal tags into a clickable span that
 * opens the license page, painted with linkColor. The opening tag records the current output
 * length as the start offset. The closing tag records the end offset and sets both spans over that
 * range. Offsets live in fields, so nested tags of this name share a single start.
 */
package com.qihoo360.accounts.ui.html;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html.TagHandler;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.qihoo360.accounts.ui.b.AccountUiHelper;

import org.xml.sax.XMLReader;

public class ProtocolTagHandler implements TagHandler{
    
    private Context context;
    
    private int startOffset;
    private int endOffset;
    private int linkColor = Color.BLUE;
    
    public ProtocolTagHandler(Context context) {
        this.context = context;
    }
    
    /**
     * 设置协议链接颜色
     */
    public void setLinkColor(int linkColor) {
        // Must be set before the HTML is parsed, because the colour is captured when each closing
        // tag is handled.
        this.linkColor = linkColor;
    }
    
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // The tag name is compared case-insensitively. All other tags are left untouched.
        if (tag.equalsIgnoreCase("qucprotocal")) {
            if (opening) {
                markStart(tag, output, xmlReader);
            } else {
                markEnd(tag, output, xmlReader);
            }
        }
    }
    
    private void markStart(String tag, Editable output, XMLReader xmlReader) {
        // For example, in "Agree to <qucprotocal>terms</qucprotocal>" the start is 9, and the end
        // recorded at the closing tag is 14.
        startOffset = output.length();
    }
    
    private void markEnd(String tag, Editable output, XMLReader xmlReader) {
        this.endOffset = output.length();
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the link.
        output.setSpan(new ProtocolSpan(), startOffset, endOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        output.setSpan(new ForegroundColorSpan(linkColor), startOffset, endOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    
    private class ProtocolSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            AccountUiHelper.openLicensePage(context);
        }
        
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            // The underline that ClickableSpan normally draws is turned off.
            ds.setUnderlineText(false);
        }
        
    }
    
}
