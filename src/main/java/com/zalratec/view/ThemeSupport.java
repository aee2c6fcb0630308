package com.zalratec.view;

import com.zalratec.control.ThemeManager;

/** Theme switching of the screens. */
public class ThemeSupport {

	/** A screen that takes the app's theme, when it accepts the theme type, before its views are made. */
	public interface ThemeAware {
		boolean shouldApplyTheme(ThemeManager.ThemeType themeType);
	}
}
