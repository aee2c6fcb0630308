/*
 * Serializable holder for a tag's name, its like count and an editable flag that starts at 1.
 */
package com.zalratec.modal;

import java.io.Serializable;

public class Tag implements Serializable {

    public String name;
    public int likes;
    public int editable = 1;
}
