/*
 * Empty event; MyInfoClickListener posts a new one on each click.
 */
package com.qihoo.haosou.events;

public class OpenMsgInfoEvent {
}
