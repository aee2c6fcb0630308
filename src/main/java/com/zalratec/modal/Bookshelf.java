package com.zalratec.modal;

import com.zalratec.control.BookshelfController.BookshelfItem;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.SourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The shelf as the screens show it: the books of area 0 (main shelf), then one folder per other area
 * that holds books, in area order (1 fat shelf, 2 collected, 3 local books, 4 and up the user's
 * folders).
 */
public class Bookshelf {

	public enum DIR_TYPE {
		DIR_TYPE_MAIN, DIR_TYPE_FAT, DIR_TYPE_CJ, DIR_TYPE_LOCAL, DIR_TYPE_NORMAL
	}

	private List<BookshelfItem> mainBooks = new ArrayList<BookshelfItem>();
	private List<DirBooks> dirs = new ArrayList<DirBooks>();

	/**
	 * Sorts the items into the main shelf and the folders, keeping their order.
	 */
	public void parseFrom(List<BookshelfItem> items) {
		mainBooks.clear();
		dirs.clear();
		for (BookshelfItem item : items) {
			add(item, item.record.getBookshelfArea());
		}
	}

	private void add(BookshelfItem item, int area) {
		if (area <= 0) {
			mainBooks.add(item);
			return;
		}
		DirBooks dir = getDirByArea(area);
		if (dir == null) {
			int i = 0;
			while (i < dirs.size() && dirs.get(i).getArea() < area) {
				i++;
			}
			dir = new DirBooks(area, null);
			dirs.add(i, dir);
		}
		dir.books.add(item);
		dir.calcFatNum();
	}

	public List<BookshelfItem> getMainBooks() {
		return mainBooks;
	}

	public int getMainBooksSize() {
		return mainBooks.size();
	}

	public int getDirNum() {
		return dirs.size();
	}

	public DirBooks getDir(int index) {
		return index >= 0 && index < dirs.size() ? dirs.get(index) : null;
	}

	public DirBooks getDirByArea(int area) {
		for (DirBooks dir : dirs) {
			if (dir.getArea() == area) {
				return dir;
			}
		}
		return null;
	}

	public boolean containsArea(int area) {
		return getDirByArea(area) != null;
	}

	public int getTotalNum() {
		int total = mainBooks.size();
		for (DirBooks dir : dirs) {
			total += dir.size();
		}
		return total;
	}

	public boolean isEmpty() {
		return getTotalNum() == 0;
	}

	/**
	 * Books with unread chapters, in all areas.
	 */
	public int getUpdateNum() {
		int num = 0;
		for (BookshelfItem item : mainBooks) {
			if (item.getUnreadCount() > 0) {
				num++;
			}
		}
		for (DirBooks dir : dirs) {
			for (BookshelfItem item : dir.books) {
				if (item.getUnreadCount() > 0) {
					num++;
				}
			}
		}
		return num;
	}

	/**
	 * Where the book stands: dirNo -1 and area 0 on the main shelf; null when it is not on the shelf.
	 */
	public Position findBook(String bid) {
		for (int i = 0; i < mainBooks.size(); i++) {
			if (mainBooks.get(i).record.getId().equals(bid)) {
				return new Position(mainBooks.get(i), -1, i, 0);
			}
		}
		for (int d = 0; d < dirs.size(); d++) {
			DirBooks dir = dirs.get(d);
			for (int i = 0; i < dir.size(); i++) {
				if (dir.get(i).record.getId().equals(bid)) {
					return new Position(dir.get(i), d, i, dir.getArea());
				}
			}
		}
		return null;
	}

	/**
	 * @return the area of the book, -1 when it is not on the shelf
	 */
	public int getBookArea(String bid) {
		Position position = findBook(bid);
		return position == null ? -1 : position.getArea();
	}

	/**
	 * Takes the books of the given ids off the shelf; folders left empty go.
	 * @return the number of books removed
	 */
	public int remove(HashMap<String, Position> books) {
		int removed = 0;
		for (String bid : books.keySet()) {
			Position position = findBook(bid);
			if (position != null) {
				take(position);
				removed++;
			}
		}
		return removed;
	}

	/**
	 * Moves the books of the given ids to the area; local books (area 3) stay.
	 * @return the number of books moved or already in the area
	 */
	public int move(HashMap<String, Position> books, int area) {
		int moved = 0;
		for (String bid : books.keySet()) {
			Position position = findBook(bid);
			if (position == null || position.getArea() == 3) {
				continue;
			}
			if (position.getArea() != area) {
				take(position);
				add(position.getBook(), area);
			}
			moved++;
		}
		return moved;
	}

	private void take(Position position) {
		if (position.getDirNo() < 0) {
			mainBooks.remove(position.getPos());
			return;
		}
		DirBooks dir = dirs.get(position.getDirNo());
		dir.books.remove(position.getPos());
		if (dir.size() == 0) {
			dirs.remove(dir);
		} else {
			dir.calcFatNum();
		}
	}

	/**
	 * The books of one area, as a folder.
	 */
	public static class DirBooks {
		private int area;
		private List<BookshelfItem> books;
		private int updateNum;

		public DirBooks(int area, List<BookshelfItem> books) {
			this.area = area;
			this.books = books == null ? new ArrayList<BookshelfItem>() : books;
			calcFatNum();
		}

		public int getArea() {
			return area;
		}

		public List<BookshelfItem> getBooks() {
			return books;
		}

		public BookshelfItem get(int index) {
			return index >= 0 && index < books.size() ? books.get(index) : null;
		}

		public int size() {
			return books.size();
		}

		public String getDirName() {
			switch (area) {
				case 0:
					return "我的书架";
				case 1:
					return "养肥书架";
				case 2:
					return "采集书籍";
				case 3:
					return "本地书籍";
				default:
					return SourceManager.getInstance().getAreaName(area);
			}
		}

		public String getDirDesc() {
			if (area == 1) {
				return "未读章节达到" + ConfigManager.getAutoRemoveChapterNum() + "章时提示";
			}
			return "";
		}

		public int getUpdateNum() {
			return updateNum;
		}

		/**
		 * Counts the books with news: on the fat shelf (area 1) those with at least the set number of
		 * unread chapters, elsewhere those with any.
		 */
		public void calcFatNum() {
			int least = area == 1 ? ConfigManager.getAutoRemoveChapterNum() : 1;
			updateNum = 0;
			for (BookshelfItem item : books) {
				if (item.getUnreadCount() >= least) {
					updateNum++;
				}
			}
		}
	}

	/**
	 * A book's place: folder index (-1 on the main shelf), index in it, and area.
	 */
	public static class Position {
		private BookshelfItem book;
		private int dirNo;
		private int pos;
		private int area;

		public Position(BookshelfItem book, int dirNo, int pos, int area) {
			this.book = book;
			this.dirNo = dirNo;
			this.pos = pos;
			this.area = area;
		}

		public BookshelfItem getBook() {
			return book;
		}

		public String getBid() {
			return book.record.getId();
		}

		/**
		 * For a local book the path of its file.
		 */
		public String getCid() {
			return book.record.getCid();
		}

		public int getDirNo() {
			return dirNo;
		}

		public int getPos() {
			return pos;
		}

		public int getArea() {
			return area;
		}
	}
}
