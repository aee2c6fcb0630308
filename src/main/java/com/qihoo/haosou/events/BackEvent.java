/*
 * An empty marker event whose class alone carries the meaning.
 */
package com.qihoo.haosou.events;

public class BackEvent {
}
