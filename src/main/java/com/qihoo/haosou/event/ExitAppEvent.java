package com.qihoo.haosou.event;

/** Second back press on the tab screen: the app is to exit. */
public class ExitAppEvent {
}
