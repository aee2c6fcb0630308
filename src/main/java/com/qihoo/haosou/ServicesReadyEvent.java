package com.qihoo.haosou;

/** Sticky: session, core and components are initialized. */
public class ServicesReadyEvent {
}
