package com.qihoo.haosou._public.events;

/** Sticky on the default and the "theme_event" bus: the theme id now in use (0 day, 1 night). */
public class ThemeChangeEvent {
    public final int theme;

    public ThemeChangeEvent(int theme) {
        this.theme = theme;
    }
}
