package com.qihoo.haosou.activity;

/** Event without data, posted on QEventBus. */
public class BrowserEvent {
}
