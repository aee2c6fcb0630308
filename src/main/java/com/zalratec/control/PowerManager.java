/*
 * Maps a power level to bookshelf capacity: a base of 150 plus an extra amount chosen by level in
 * steps of five.
 */
package com.zalratec.control;

public class PowerManager {

    // 书架容纳基本的数值
    private static final int BOOKSHELF_BASIC = 150;

    // 每个等级的额外容量组
    public static final int[] BOOKSHELF_CAPACITY = { 0, 0, 0, 20, 50, 80, 100, 150 };

    public static int getBookCapacity(int powerLevel) {
        return getCurAddCapacity(powerLevel) + BOOKSHELF_BASIC;
    }

    public static int getCurBookCapacityLevel(int level) {
        int beauty_level = level / 5;
        // Example: level 23 gives 20, and any level below 20 gives 15.
        return beauty_level > 3 ? beauty_level * 5 : 15;
    }

    public static int getCurAddCapacity(int powerLevel) {
        // 根据美化等级获得当前的额外容量。
        // 美化等级对应的数组的序号是 powerLevel / 5，超出数组时取最后一项
        int lv = powerLevel / 5;
        // Example: level 23 gives index 4 and 200 books; levels of 35 and up use the last entry,
        // for 300 books.
        return BOOKSHELF_CAPACITY[lv < BOOKSHELF_CAPACITY.length ? lv : BOOKSHELF_CAPACITY.length - 1];
    }

}
