package com.qihoo.socialize.host;

/**
 * Implemented by a screen that hosts the social login buttons: the platforms it enables show the
 * wait dialog as soon as their button is tapped.
 */
public interface SocializeHost {

    boolean isSinaEnabled();

    boolean isQqEnabled();

    boolean isWeixinEnabled();
}
