/*
 * Holds static settings shared across the reader: download timeouts and batch sizes, counts for
 * list and recommendation loading, preference key strings and a preference file name, and
 * paddings, sizes and format patterns read by the page drawing code. Most values are final, but
 * the two download timeouts, the chapter count per task and the action bar delay are plain static
 * ints and can be reassigned at run time.
 */
package com.zalratec.utils;

/**
 * This class manages all the application constants.
 */

public class Constants {

    /**
     * app config constants
     */
    public static final boolean DEBUG = false;

    /**
     * download cache setting
     */
    public static int BOOK_DOWNLOAD_CONNECT_TIMEOUT = 3000;
    /**
     * Both timeouts are in milliseconds: 10 * 1000 gives ten seconds for reading, against three
     * seconds for connecting.
     */
    public static int BOOK_DOWNLOAD_READ_TIMEOUT = 10 * 1000;
    public static int MAX_CHAPTER_COUNT_A_TASK = 20;
    public static final int BOOK_LIST_REFRESH_COUNT_PER_TIME = 10;


    /**
     * config constants
     */

    public static final int GUESS_YOU_LIKE_LOAD_COUNT = 30;
    public static final int GUESS_YOU_LIKE_SHOW_COUNT = 3;
    public static final String ENGLISH_ELLIPSIS = "...";
    public static final String TWO_ENGLISH_SPACES = "  ";
    public static final String TWO_CHINESE_SPACES = "　　";
    /**
     * Two %s slots filled in argument order, so the arguments a and b give a(b).
     */
    public static final String DOWNLOAD_BOOK_TEXT_FORMAT = "%s(%s)";
    public static final int RECOMMENDATION_INIT_COUNT = 10;


    // action bar delayed 100ms display
    public static int DELAY_IN_MS_ACTION_BAR_DISPLAY = 100;

    /**
     *  preference key constants
     */
    public final static String KEY_FONT_SIZE_LEVEL = "font_size_level";
    public final static String KEY_BACKGROUND_COLOR = "background_color";
    public final static String KEY_TEXT_COLOR = "text_color";
    public final static String KEY_SPACING_ADD = "spacing_add";
    public final static String KEY_SPACING_MULTI = "spacing_multi";
    public final static String KEY_PADDING_X = "padding_x";
    public final static String KEY_PADDING_Y = "padding_y";
    public final static String KEY_USE_VOLUME_KEYS = "use_volume_key";
    public final static String KEY_AUTO_CACHE_IN_WIFI = "auto_cache_in_wifi";
    public final static String KEY_SCREEN_OFFTIME_IN_MINUTE = "screen_offtime_in_minute";
    public final static String KEY_READ_MODE = "read_mode";
    public final static String KEY_ANIMATION_TYPE = "key_animation_type";
    public final static String KEY_SYSTEM_BRIGHTNESS = "system_brightness";
    public final static String KEY_BRIGHTNESS = "brightness";
    public static final String KEY_LAST_READ_BOOK_ID_SET = "key_last_read_book_id_set";
    public static final int LAST_READ_BOOK_MAX_COUNT = 3;
    public static final String KEY_SHOW_READ_GUIDE_VIEW = "show_read_guide_view";
    public static final String KEY_SHOW_CACHE_GUIDE_VIEW = "show_cache_guide_view";
    public static final String KEY_NIGHT_THEME = "night_theme";

    public static final String READ_SETTING_FILE_NAME = "read_setting";


    /**
     * config constants
     */
    public static final int DEFAULT_CONTENT_TEXT_SIZE = 12;
    public static final int MAX_CONTENT_TEXT_SIZE_LEVEL = 8;
    public static final int MIN_CONTENT_TEXT_SIZE_LEVEL = 0;
    public final static int AVERAGE_CHAPTER_CONTENT_SIZE = 10 * 1024;

    public static final int PADDING_TOP_OF_FIRST_PAGE = 160;

    public static final int HEADER_TEXT_SIZE = 8;
    /**
     * DrawHelper adds this and the footer padding below directly as pixels, with no dip
     * conversion.
     */
    public static final int PADDING_TOP_OF_PAGE_HEADER = 10;    // 页头顶部的边距
    public static final int PADDING_BOTTOM_OF_PAGE_FOOTER = 10; // 页脚底部的边距
    public static final int TITLE_UNDERLINE_STROKE_WIDTH = 4;

    /**
     * SimpleDateFormat pattern with 24-hour hours and minutes, so nine past five in the evening
     * shows as 17:09; DrawHelper uses it for the footer clock.
     */
    public final static String READER_VIEW_TIME_FORMAT = "HH:mm";
    /**
     * %.2f prints the float with two decimals and %% adds a literal percent sign, so 37.5f becomes
     * 37.50%.
     */
    public final static String CHAPTER_NUMBER_FORMAT = "%.2f%%";
    /**
     * Two %d slots that DrawHelper fills with the current page and the page count, so 3 and 12
     * give 3/12.
     */
    public final static String PAGE_NUMBER_FORMAT = "%d/%d";
}
