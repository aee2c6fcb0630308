/*
 * Records a reader's position in one book, with chapter index, id and name, page index, chapter
 * totals, and read and update times, together with its shelf area and flags. Setters change single
 * fields, reset returns most of them to their initial values, and toV10 copies the record into a
 * DBReadRecord.
 */
package com.zalratec.modal;

public class ReadRecord
		extends
		ModelBase
{

	/**
	 * Fixed so serialized instances stay readable after the class changes.
	 */
	private static final long serialVersionUID = 505573378824622608L;

	/**
	 * toV10 stores the ordinal, so reordering these constants changes the meaning of stored
	 * values.
	 */
	public static enum EBookshelfArea
	{
		E_BOOKSHELF_AREA_BASE, E_BOOKSHELF_AREA_FAT, E_BOOKSHELF_AREA_FAVORITES,
	}
	
	private String id = "";

	/**
	 * -1 is the initial and reset value for both the chapter and the page index.
	 */
	private int cidx = -1;

	private int pageIdx = -1;

	private int lastTotal = 0;

	private int total = 0;

	private int readTimestamp = 0;

	private int updateTimestamp = 0;

	private String cid = "";

	private String cname = "";

	private EBookshelfArea area_flag = EBookshelfArea.E_BOOKSHELF_AREA_BASE;

	private boolean secret = false;

	private boolean mIsRecommended = false;

	private boolean mIsLocalMode = false;
	
	private boolean mHasNew = false;

	private boolean mIsAutoCache = false;
	
	public ReadRecord(String id)
	{
		this.id = id;
	}

	public void reset()
	{
		// The secret, recommended and local-mode flags are not reset.
		this.id = "";
		this.cidx = -1;
		this.pageIdx = -1;
		this.readTimestamp = 0;
		this.updateTimestamp = 0;
		this.cid = "";
		this.cname = "";
		this.area_flag = EBookshelfArea.E_BOOKSHELF_AREA_BASE;
		this.mHasNew = false;
		this.lastTotal = 0;
		this.total = 0;
		this.mIsAutoCache = false;
	}

	public void updateBook(String bid)
	{
		this.id = bid;
	}

	public void updateChapter(int cidx,String cid, String cname)
	{
		this.cid = cid;
		this.cidx = cidx;
		this.cname = cname;
		// Read time is seconds since the epoch, held as an int; opening a chapter also clears the
		// has-new flag.
		this.readTimestamp = (int) (System.currentTimeMillis() / 1000);
		this.mHasNew = false;
		update();
	}

	public void setReadTimestamp(int lastreadtime)
	{
		readTimestamp = lastreadtime;
	}
	
	public void setUpdateTimestamp(int time)
	{
		updateTimestamp = time;
	}

	public void updatePage(int pageidx)
	{
		this.pageIdx = pageidx;
		update();
	}

	public void setBookshelfArea(EBookshelfArea flag)
	{
		area_flag = flag;
		update();
	}
	
	public void setHasNew(boolean hasNew)
	{
		mHasNew = hasNew;
	}

	public int getCidx()
	{
		return cidx;
	}

	public String getId()
	{
		return id;
	}

	public int getPageIdx()
	{
		return pageIdx;
	}

	public String getCid()
	{
		return this.cid;
	}

	public String getCname()
	{
		return cname;
	}

	public int getReadTimestamp()
	{
		return readTimestamp;
	}

	public int getUpdateTimestamp()
	{
		return updateTimestamp;
	}

	public EBookshelfArea getBookshelfArea()
	{
		return area_flag;
	}

	public boolean getSecret()
	{
		return secret;
	}

	public void setSecret(boolean secret)
	{
		this.secret = secret;
		update();
	}

	public boolean isLocalMode()
	{
		return mIsLocalMode;
	}

	public void setLocalMode(boolean flag)
	{
		mIsLocalMode = flag;
	}

	public boolean isRecommended()
	{
		return mIsRecommended;
	}

	public void setRecommended(boolean rec)
	{
		mIsRecommended = rec;
	}
	
	public boolean isHasNew()
	{
		return mHasNew;
	}
	
	public int getTotal()
	{
		return total;
	}
	
	public void setTotal(int total)
	{
		this.total = total;
	}
	
	public int getLastTotal()
	{
		return lastTotal;
	}

	public void setLastTotal(int lastTotal)
	{
		this.lastTotal = lastTotal;
	}

	
	public void setIsAutoCache(boolean isAutoCache)
	{
		mIsAutoCache = isAutoCache;
	}
	
	public boolean isAutoCache()
	{
		return mIsAutoCache;
	}

	private void update()
	{
	}

	public DBReadRecord toV10()
	{
		// Only the fields set below are copied; cid, lastTotal and the has-new and recommended
		// flags are not.
		DBReadRecord rec = new DBReadRecord(id);

		rec.setCidx(cidx);
		rec.setPageIdx(pageIdx);
		rec.setTotal(total);
		rec.setCName(cname);
		rec.setReadTimestamp(readTimestamp);
		rec.setUpdateTimestamp(updateTimestamp);
		rec.setBookshelfArea(area_flag.ordinal());
		rec.setSecret(secret);
		rec.setLocalMode(mIsLocalMode);
		rec.setIsAutoCache(mIsAutoCache);

		rec.setRecordType(1);
		rec.setDeleteFlag(0, "");
		return rec;
	}
}
