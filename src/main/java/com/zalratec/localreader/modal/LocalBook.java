/*
 * Persists one imported text book in the LocalBook table: its file path, its detected charset, how
 * its chapters are split, how far the import got and where the reader stopped. copyBook overwrites
 * every stored field from another instance, the id included, so the copy refers to the same row.
 */
package com.zalratec.localreader.modal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * An imported local book (TXT): its file, charset, chapter analysis state and reading position.
 */
@DatabaseTable(tableName = "LocalBook")
public class LocalBook implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ORMLite assigns the id on create; there is no setter, so the id changes only through
     * copyBook.
     */
    @DatabaseField(generatedId = true)
    private int bid;
    @DatabaseField
    private String bname;
    @DatabaseField
    private String bookPath;
    // directory or archive the book was imported from
    @DatabaseField
    private String gsrc;
    /**
     * Name of the charset the file is decoded with.
     */
    @DatabaseField
    private String charset;
    // 0: chapters by title lines, otherwise by fixed length
    @DatabaseField
    private int chapterType;
    // 1: chapters still being analysed, 2: imported
    @DatabaseField
    private int importStatus;
    @DatabaseField
    private int totalChapter;
    // -1 until the book is first read
    @DatabaseField
    private int chapterIndex = -1;
    @DatabaseField
    private int pageIndex;
    @DatabaseField
    private double progress;
    @DatabaseField
    private Date lastReadTime;
    @DatabaseField
    private boolean isSecret;

    public void copyBook(LocalBook book) {
        // A null source leaves every field as it was.
        if (book == null) {
            return;
        }
        // Copies the generated id too, so updating the copy writes to the source's row.
        bid = book.bid;
        bname = book.bname;
        bookPath = book.bookPath;
        gsrc = book.gsrc;
        charset = book.charset;
        chapterType = book.chapterType;
        importStatus = book.importStatus;
        totalChapter = book.totalChapter;
        chapterIndex = book.chapterIndex;
        pageIndex = book.pageIndex;
        progress = book.progress;
        lastReadTime = book.lastReadTime;
        isSecret = book.isSecret;
    }

    public int getBid() { return bid; }
    public String getBname() { return bname; }
    public void setBname(String bname) { this.bname = bname; }
    public String getBookPath() { return bookPath; }
    public void setBookPath(String bookPath) { this.bookPath = bookPath; }
    /**
     * The only accessor of gsrc; the class has no getter for it.
     */
    public void setGroup(String group) { this.gsrc = group; }
    public String getCharset() { return charset; }
    public void setCharset(String charset) { this.charset = charset; }
    public int getChapterType() { return chapterType; }
    public void setChapterType(int chapterType) { this.chapterType = chapterType; }
    public int getImportStatus() { return importStatus; }
    public void setImportStatus(int importStatus) { this.importStatus = importStatus; }
    public int getTotalChapter() { return totalChapter; }
    public void setTotalChapter(int totalChapter) { this.totalChapter = totalChapter; }
    public int getChapterIndex() { return chapterIndex; }
    public void setChapterIndex(int chapterIndex) { this.chapterIndex = chapterIndex; }
    public int getPageIndex() { return pageIndex; }
    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }
    public double getProgress() { return progress; }
    public void setProgress(double progress) { this.progress = progress; }
    public Date getLastReadTime() { return lastReadTime; }
    public void setLastReadTime(Date lastReadTime) { this.lastReadTime = lastReadTime; }
    public boolean isSecret() { return isSecret; }
    public void setIsSecret(boolean isSecret) { this.isSecret = isSecret; }
}
