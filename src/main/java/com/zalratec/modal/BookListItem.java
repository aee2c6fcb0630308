package com.zalratec.modal;

import java.io.Serializable;

/**
 * A book in a book list: the server's meta of it with the list author's score and comment. meta is
 * the stored meta while a list is being made.
 */
public class BookListItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String bid;
	public String name;
	public String author;
	public String cover;
	// 1 finished, otherwise still being written
	public int status;
	public int total;
	public float score;
	public String comment;
	public transient DBBookMeta meta;
}
