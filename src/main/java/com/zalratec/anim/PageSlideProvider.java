/*
 * Gives PageView the slide animation drawn from the drawer's page bitmaps.
 */
package com.zalratec.anim;

import com.zalratec.animation.SlideAnimationProvider;

/** The slide animation for PageView. */
public class PageSlideProvider extends PageAnimationProvider {
	public PageSlideProvider(PageDrawer drawer) {
		super(new SlideAnimationProvider(drawer));
	}
}
