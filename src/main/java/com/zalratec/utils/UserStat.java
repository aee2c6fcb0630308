/*
 * Declares the analytics event ids and event labels as string constants, and nothing else: there
 * is no state and there are no methods. Each id starts with a group prefix and ends in a
 * three-digit sequence number. Each label is a short value that is recorded together with an id.
 */
package com.zalratec.utils;

/**
 * Every name is one static final field in a single comma-separated declaration. Adding a constant
 * means adding a line before the final semicolon and ending the line before it with a comma.
 */
public class UserStat {

	/**
	 * The declaration order does not follow the numeric suffixes (for example, the reading group
	 * lists 009 before 001), so check the whole list for a clash before picking a new id. Several
	 * labels share a value: "toon" and "tooff" serve the ad, volume and picture-only-in-wifi
	 * settings. A label therefore only means something next to its event id. The three
	 * page-animation values also have no LABEL suffix, unlike the other labels.
	 */
	public static final String TAB_SHELF_EVENT_ID = "tab001",
			
			TAB_DISCOVERY_EVENT_ID = "tab002",
			
			TAB_PERSON_EVENT_ID = "tab003",
			
			SHELF_MODE_EVENT_ID = "shujia001",
			
			SHELF_MODE_TOGRID_LABEL = "togrid", 
			
			SHELF_MODE_TOLIST_LABEL = "tolist", 
			
			SHELF_PRIVATE_EVENT_ID = "shujia002",
			
			SHELF_BOOK_YANGFEI_BOOK_EVENT_ID = "shujia003",
			
			SHELF_BOOK_CANGJING_EVENT_ID = "shujia004",
			
			SHELF_BOOK_PRIVATE_EVENT_ID = "shujia005",
			
			SHELF_BOOK_WIFI_EVENT_ID = "shujia006",
			
			SHELF_BOOK_DELETE_EVENT_ID = "shujia007",
			
			SHELF_BOOK_SEARCH_EVENT_ID = "shujia009",
			
			SHELF_BOOK_LONGCLICK_EVENT_ID = "shujia010",

			DISCOVERY_SEARCH_EVENT_ID = "faxian001",
			
			DISCOVERY_TOPLIST_EVENT_ID = "faxian002",
			
			DISCOVERY_CATEGORY_EVENT_ID = "faxian003",
			
			DISCOVERY_RECOMMENDATION_EVENT_ID = "faxian004",
			
			DISCOVERY_NEARBY_EVENT_ID = "faxian005",
			
			DISCOVERY_VOTE_EVENT_ID = "faxian006",
			
			BOOKINFO_ADD_EVENT_ID = "shuji001",

			BOOKINFO_READ_EVENT_ID = "shuji002",
			
			BOOKINFO_CACHE_EVENT_ID = "shuji003",
			
			BOOKINFO_CHAPTER_EVENT_ID = "shuji004",
			
			BOOKINFO_WRITER_EVENT_ID = "shuji005",
			
			BOOKINFO_GUESS_EVENT_ID = "shuji006",
			
			BOOKINFO_MOREINFO_EVENT_ID = "shuji007",
			
			CONTENT_TOOLBAR_FROM_TOUCH_LABEL = "fromtouch",
			
			CONTENT_TOOLBAR_FROM_MEMN_LABEL = "frommenu",
			
			CONTENT_TOOLBAR_EVENT_ID = "yuedu009",
			
			CONTENT_CLEAR_CACHE_EVENT_ID = "yuedu012",
			
			CONTENT_MODESWITC_TO_ONLINE_LABEL = "toonline",
			
			CONTENT_MODESWITC_TO_OFFLINE_LABEL = "tooffline",
			
			CONTENT_MODESWITCHCLICK_EVENT_ID = "yuedu010",
			
			CONTENT_MODESWITC_EVENT_ID = "yuedu011",
			
			CONTENT_REFRESH_CACHE_EVENT_ID = "yuedu013",
			
			CONTENT_PREVIOS_EVENT_ID = "yuedu001",
			
			CONTENT_NEXT_EVENT_ID = "yuedu002",
			
			CONTENT_CHAPTER_EVENT_ID = "yuedu003",
			
			CONTENT_CHANGE_SOURCE_EVENT_ID = "yuedu004",

			CONTENT_GO_TO_SHELF_EVENT_ID = "yuedu005",

			CONTENT_SETTING_EVENT_ID = "yuedu008",
			
			CONTENT_CACHE_EVENT_ID = "yuedu007",
			
			CONTENT_SETTING_BRIGHTNESS_PROGRESS_EVENT_ID = "shezhi001",
			
			CONTENT_SETTING_BRIGHTNESS_SYSTEM_EVENT_ID = "shezhi002",
			
			CONTENT_SETTING_UI_DEFAULT_EVENT_ID = "shezhi003",
			
			CONTENT_SETTING_UI_HUYAN_EVENT_ID = "shezhi004",
			
			CONTENT_SETTING_UI_WENXIN_EVENT_ID = "shezhi005",
			
			CONTENT_SETTING_UI_QINGSHUANG_EVENT_ID = "shezhi006",
			
			CONTENT_SETTING_UI_NIGHT_EVENT_ID = "shezhi007",
			
			CONTENT_SETTING_UI_DEC_FONT_EVENT_ID = "shezhi008",
			
			CONTENT_SETTING_UI_INC_FONT_EVENT_ID = "shezhi009",
			
			CONTENT_SETTING_UI_FEEDBACK_EVENT_ID = "shezhi010",
			
			CONTENT_SETTING_UI_SETTING_EVENT_ID = "shezhi011",

			CONTENT_COMMENT_EVENT_ID = "yuedu006",
			
			CONTENT_SETTING_UI_NIGHT_TO_NIGHT_MODE_LABEL = "tonightmode",
			
			CONTENT_SETTING_UI_NIGHT_TO_DAY_MODE_LABEL = "todaymode",
			
			SETTING_AD_EVENT_ID = "quanjushezhi002",
			
			SETTING_AD_TO_ON_LABEL = "toon",
			
			SETTING_AD_TO_OFF_LABEL = "tooff",
			
			SETTING_VOLUME_EVENT_ID = "quanjushezhi001",
			
			SETTING_VOLUME_TO_ON_LABEL = "toon",
			
			SETTING_VOLUME_TO_OFF_LABEL = "tooff",
			
			SETTING_SLEEP_EVENT_ID = "quanjushezhi003",
			
			SETTING_SLEEP_NEVER_LABEL = "never",
			
			SETTING_SLEEP_1MINUTES_LABEL = "1minute",
			
			SETTING_SLEEP_5MINUTES_LABEL = "5minutes",

			SETTING_UPDATE_EVENT_ID = "quanjushezhi004",
			
			SETTING_ABOUT_EVENT_ID = "quanjushezhi005",
			
			SETTING_RESET_PRIVATE_EVENT_ID = "quanjushezhi006",
			
			SETTING_PAGE_ANIMATON_SLIDE = "slide", 
			
			SETTING_PAGE_ANIMATON_VERTICAL = "vertical", 
			
			SETTING_PAGE_ANIMATON_REAL = "real", 
			
			SETTING_PAGE_ANIMATON_ID = "quanjushezhi007",
			
			SETTING_PIC_ONLY_IN_WIFI_TO_ON_LABEL = "toon",
			
			SETTING_PIC_ONLY_IN_WIFI_TO_OFF_LABEL = "tooff",
			
			SETTING_PIC_ONLY_IN_WIFI_EVENT_ID = "quanjushezhi008",
			
			DOWNLOAD_CONTENT_FAIL_EVENT_ID = "huancun001",
			
			DOWNLOAD_CONTENT_SUCCESS_EVENT_ID = "huancun002",
			
			DOWNLOAD_CACHE_FAIL_EVENT_ID = "huancun003",
			
			DOWNLOAD_CACHE_SUCCESS_EVENT_ID = "huancun004",
			
			DOWNLOAD_CONTENT_FAIL_LABEL_EVENT_ID = "data==null";
	
}
