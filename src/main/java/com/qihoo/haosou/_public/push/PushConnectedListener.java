/*
 * Single-method callback interface whose onConnected takes no arguments.
 */
package com.qihoo.haosou._public.push;

public interface PushConnectedListener {
    void onConnected();
}
