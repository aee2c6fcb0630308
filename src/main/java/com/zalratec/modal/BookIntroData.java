package com.zalratec.modal;

import com.zalratec.view.ChangeSourceDialog;

import java.util.ArrayList;

/**
 * What the intro page shows of a book: its meta, whether it is filtered (mFilterType -1 when only the
 * stored meta is known), likes, the sites that carry it and the e-books found for it.
 */
public class BookIntroData {
	public DBBookMeta mBookMeta;
	public boolean mIsFilter;
	public int mFilterType;
	public int mLikeNum;
	public boolean mIsLiked;
	public ArrayList<ChangeSourceDialog.SiteSource> mSources;
	public int mEBookTotal;
	public ArrayList<EBookInfo> mEBooks;
}
