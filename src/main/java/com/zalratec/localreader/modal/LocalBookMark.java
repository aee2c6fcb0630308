/*
 * Stores one bookmark row of a local book, tied to its book by bid and to a chapter by cidx.
 * Several getters expose the same field under two names.
 */
package com.zalratec.localreader.modal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A bookmark in a local book: chapter, character offset in the chapter, note and progress.
 */
@DatabaseTable(tableName = "LocalBookMark")
public class LocalBookMark {

    @DatabaseField(generatedId = true)
    private int mid;
    /**
     * Indexed for queries that fetch one book's bookmarks by bid.
     */
    @DatabaseField(index = true)
    private int bid;
    @DatabaseField
    private int cidx;
    /**
     * An int character offset within the chapter, unlike the long byte offsets of
     * LocalBookChapter.
     */
    @DatabaseField
    private int startOffset;
    @DatabaseField
    private String content;
    @DatabaseField
    private double progress;
    @DatabaseField
    private Date addtimestamp;

    public int getMid() { return mid; }
    public void setBid(int bid) { this.bid = bid; }
    public int getCidx() { return cidx; }
    /**
     * Returns the same value as getCidx, under a second name.
     */
    public int getChapterIndex() { return cidx; }
    public void setCidx(int cidx) { this.cidx = cidx; }
    /**
     * Returns startOffset.
     */
    public int getOffset() { return startOffset; }
    public void setStartOffset(int startOffset) { this.startOffset = startOffset; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public double getProgress() { return progress; }
    public void setProgress(double progress) { this.progress = progress; }
    public Date getAddtimestamp() { return addtimestamp; }
    /**
     * Returns the same value as getAddtimestamp.
     */
    public Date getTimestamp() { return addtimestamp; }
    public void setAddtimestamp(Date addtimestamp) { this.addtimestamp = addtimestamp; }
}
