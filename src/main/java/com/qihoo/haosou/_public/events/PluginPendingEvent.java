package com.qihoo.haosou._public.events;

/** A plug-in process is running; PluginStopEvent then ends it. */
public class PluginPendingEvent {
}
