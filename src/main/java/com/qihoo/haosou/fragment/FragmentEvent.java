package com.qihoo.haosou.fragment;

/** Event without data about the browser fragment. */
public class FragmentEvent {
}
