/*
 * Page menu panel that fades in and out. attach wires four item views, found under a given root,
 * to this listener. A click first starts hiding the panel and then posts the event that matches
 * the item's id. show makes the panel visible before fading it in; hide fades it out and sets it
 * GONE only when the fade ends. The animating flag, read through getIsAnimtion, stays true from
 * the call that starts a fade until that fade ends.
 */
package com.qihoo.haosou.view.navgation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.events.FavoriteEvent;
import com.qihoo.haosou.events.ReloadEvent;
import com.qihoo.haosou.events.ShareEvent;
import com.qihoo.haosou.events.WebMenuEvent;
import com.qihoo.haosou.subscribe.vertical.book.R;

/** Menu panel of a page (reload, favorite, share, page menu), shown and hidden with a fade. */
public class WebMenuPopupLayout extends LinearLayout implements View.OnClickListener {
    private boolean animating;

    public WebMenuPopupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Wires the items found under the given root. */
    public void attach(View root) {
        // The items are looked up under root, which can be outside this layout; if any of the four
        // ids is missing there, findViewById returns null and this throws a NullPointerException.
        root.findViewById(R.id.web_menu_reload).setOnClickListener(this);
        root.findViewById(R.id.web_menu_favorite).setOnClickListener(this);
        root.findViewById(R.id.web_menu_share).setOnClickListener(this);
        root.findViewById(R.id.web_menu_more).setOnClickListener(this);
    }

    public void show() {
        // The panel is made visible first, because an animation on a GONE view is not drawn.
        setVisibility(VISIBLE);
        fade(0f, 1f);
    }

    public void hide() {
        // Visibility does not change here; the end callback of the fade sets GONE.
        fade(1f, 0f);
    }

    private void fade(float from, final float to) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation a) {
                animating = false;
                // Only hide passes 0f. Without fillAfter the view snaps back to full opacity when
                // the animation ends, so setting GONE is what keeps a faded-out panel hidden.
                if (to == 0f) {
                    setVisibility(GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        // The flag is set before startAnimation because onAnimationStart fires only when the
        // animation first draws; a check right after show or hide already reads true.
        animating = true;
        startAnimation(animation);
    }

    public boolean getIsAnimtion() {
        return animating;
    }

    public void applyTheme(int theme, TypedArray attributes) {
        setBackgroundResource(attributes.getResourceId(15, 0));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The panel starts fading out on every click, even for an id that matches none of the four
        // below.
        hide();
        if (id == R.id.web_menu_reload) {
            QEventBus.getEventBus().post(new ReloadEvent());
        } else if (id == R.id.web_menu_favorite) {
            QEventBus.getEventBus().post(new FavoriteEvent());
        } else if (id == R.id.web_menu_share) {
            QEventBus.getEventBus().post(new ShareEvent());
        } else if (id == R.id.web_menu_more) {
            QEventBus.getEventBus().post(new WebMenuEvent());
        }
    }
}
