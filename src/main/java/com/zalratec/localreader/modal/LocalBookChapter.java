/*
 * Stores one chapter row of a local book, linked to its book by bid and placed in order by cidx.
 */
package com.zalratec.localreader.modal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One chapter of a local book: its title and its byte range in the file.
 */
@DatabaseTable(tableName = "LocalBookChapter")
public class LocalBookChapter {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Indexed, so queries that pick one book's chapters by bid avoid a full scan.
     */
    @DatabaseField(index = true)
    private int bid;
    @DatabaseField
    private int cidx;
    @DatabaseField
    private String title;
    /**
     * The start is a byte offset into the file; a chapter at 1000 with length 500 covers bytes
     * 1000 to 1499.
     */
    @DatabaseField
    private long startOffset;
    @DatabaseField
    private long length;

    public void setBid(int bid) { this.bid = bid; }
    public void setCidx(int cidx) { this.cidx = cidx; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public long getStartOffset() { return startOffset; }
    public void setStartOffset(long startOffset) { this.startOffset = startOffset; }
    public long getLength() { return length; }
    public void setLength(long length) { this.length = length; }
}
