/*
 * An empty class with no fields or methods, so it does nothing.
 */
package com.zalratec.modal;

public class CacheClearJob {
}
