package com.utils.config;

import java.util.Locale;

/**
 * Values of the reader's first screens: image server, report source and the shelf settings.
 */
public class Config {

    public static final boolean DEBUG = AppConfig.DEBUG;
    public static final Locale LOCALE = AppConfig.LOCALE;
    public static final String FROM = "novel_app";
    public static final String NOVEL_SRC = "novel";
    public static final String NOVEL_CHANNEL = AppConfig.CHANNEL;

    // Quality parameters inserted after the image server host of an image url
    public static final String IMAGE_SERVER_HOST = "img.books.example/";
    public static final String IMAGE_SERVER_PARAMS_LOW = "dmq/70/";
    public static final String IMAGE_SERVER_PARAMS_MID = "dmq/85/";
    public static final String IMAGE_SERVER_PARAMS_HIGH = "dmq/100/";

    public static boolean BOOKSHELF_USE_GRIDVIEW = true;
    public static int BOOKSHELF_MAX_NUM = AppConfig.MAX_SHELF_SIZE;
    public static boolean gIsFirstInstall = true;
}
