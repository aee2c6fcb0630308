package com.zalratec.modal;

import java.util.List;

/**
 * The book-list zone's answer: the most collected lists and the newest ones.
 */
public class BookListZone {
	public int errno;
	public Data data;

	public static class Data {
		public List<BookList> topList;
		public List<BookList> latestList;
	}
}
