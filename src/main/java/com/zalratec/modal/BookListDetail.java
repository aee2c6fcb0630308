package com.zalratec.modal;

import java.util.List;

/**
 * The answer for one book list (errno 40 when it no longer exists): the list, its author (qid, eqid)
 * and whether the user collected it or follows the author.
 */
public class BookListDetail {
	public int errno;
	public Data data;

	public static class Data {
		public String id;
		public String title;
		public String content;
		public String scate;
		public String userName;
		public String qid;
		public String eqid;
		public String imageUrl;
		public String shareCode;
		public int favorites;
		public boolean isFavorite;
		public boolean isFollow;
		public List<Tag> tags;
		public List<BookListItem> books;
	}
}
