/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalratec.control;

public class GrowthSystem {

}
