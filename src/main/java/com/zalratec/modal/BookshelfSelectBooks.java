package com.zalratec.modal;

import com.zalratec.modal.Bookshelf.Position;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The books selected on the shelf, by book id in the order of selection, each with its place.
 */
public class BookshelfSelectBooks {

	private LinkedHashMap<String, Position> books = new LinkedHashMap<String, Position>();

	public void put(String bid, Position position) {
		books.put(bid, position);
	}

	public void remove(String bid) {
		books.remove(bid);
	}

	public boolean containsKey(String bid) {
		return books.containsKey(bid);
	}

	public int size() {
		return books.size();
	}

	public LinkedHashMap<String, Position> getAll() {
		return books;
	}

	public void clear() {
		books.clear();
	}

	/**
	 * Drops the selections made in the area.
	 */
	public void clear(int area) {
		Iterator<Position> it = books.values().iterator();
		while (it.hasNext()) {
			if (it.next().getArea() == area) {
				it.remove();
			}
		}
	}

	public int getSelectNum(int area) {
		int num = 0;
		for (Position position : books.values()) {
			if (position.getArea() == area) {
				num++;
			}
		}
		return num;
	}
}
