/*
 * Event with no data that asks for a forward step.
 */
package com.qihoo.haosou.event;

public class ForwardEvent {
}
