package com.utils;

/**
 * The time helpers under the name that the older screens import.
 */
public class Date extends TimeUtils {
}
