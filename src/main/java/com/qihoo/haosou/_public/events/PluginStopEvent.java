/*
 * Data-free event that ends a running plug-in process after a PluginPendingEvent.
 */
package com.qihoo.haosou._public.events;

public class PluginStopEvent {
}
