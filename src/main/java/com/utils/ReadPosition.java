package com.utils;

/**
 * A place in a book, as a user's record holds it.
 */
public class ReadPosition {

    public static class Position {
    }
}
