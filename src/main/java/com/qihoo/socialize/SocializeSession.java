package com.qihoo.socialize;

/**
 * One social platform request, open until its ending event arrives.
 */
public class SocializeSession {
    private boolean finished;

    public void finish() {
        finished = true;
    }

    boolean isOpen() {
        return !finished;
    }
}
