/*
 * Two gender constants, MALE and FEMALE, with no fields or methods.
 */
package com.qihoo.sdk.report.social;

public enum GENDER {
    MALE, FEMALE
}
