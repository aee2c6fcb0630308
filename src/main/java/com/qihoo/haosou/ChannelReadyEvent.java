package com.qihoo.haosou;

/** Sticky: the channel data is loaded, so search and URL requests may run. */
public class ChannelReadyEvent {
}
