package com.qihoo.haosou.service.eventdefs;

/** A control push targets the running version. */
public class CtrlVersionEvent {
}
