/*
 * A marker event with no state, known only by its type.
 */
package com.qihoo.haosou.events;

public class ReloadEvent {
}
