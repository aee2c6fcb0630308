/*
 * Empty marker type shared by the user-info holder and its manager.
 */
package com.zalratec.uc.jingyu;

public interface UserInfo2 {
}
