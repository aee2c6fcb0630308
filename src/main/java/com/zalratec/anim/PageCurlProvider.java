/*
 * Gives PageView the curl animation drawn from the drawer's page bitmaps.
 */
package com.zalratec.anim;

import com.zalratec.animation.CurlAnimationProvider;

/** The curl animation for PageView. */
public class PageCurlProvider extends PageAnimationProvider {
	public PageCurlProvider(PageDrawer drawer) {
		super(new CurlAnimationProvider(drawer));
	}
}
