/*
 * Book list record that is parcelled field by field; createFromParcel must read in exactly the
 * order writeToParcel writes: id, title, userName, favorites, create_time, then books.
 */
package com.zalratec.modal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A book list as the zone and the categories list it (parsed with Gson).
 */
public class BookList implements Parcelable {
	public int id;
	public String title;
	public String userName;
	public int favorites;
	public int create_time;
	public List<BookListItem> books = new ArrayList<BookListItem>();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(userName);
		dest.writeInt(favorites);
		dest.writeInt(create_time);
		// writeList writes each element by its runtime type; BookListItem is Serializable, so
		// items travel through Java serialization.
		dest.writeList(books);
	}

	public static final Parcelable.Creator<BookList> CREATOR = new Parcelable.Creator<BookList>() {
		@Override
		public BookList createFromParcel(Parcel source) {
			BookList list = new BookList();
			list.id = source.readInt();
			list.title = source.readString();
			list.userName = source.readString();
			list.favorites = source.readInt();
			list.create_time = source.readInt();
			// Reads into the list the field already holds, using BookListItem's class loader to
			// rebuild the items.
			source.readList(list.books, BookListItem.class.getClassLoader());
			return list;
		}

		@Override
		public BookList[] newArray(int size) {
			return new BookList[size];
		}
	};
}
