package com.zalratec.localreader.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile with a read buffer. readNextLine gives the raw bytes of one line, each byte as
 * one char (ISO-8859-1), so callers decode it with the file's charset.
 */
public class BufferedRaf extends RandomAccessFile {

    private static final int BUF_SIZE = 8192;
    private final byte[] mBuf = new byte[BUF_SIZE];
    private int mBufLen = 0;
    private int mBufPos = 0;
    // file position of mBuf[0]
    private long mBufStart = 0;

    public BufferedRaf(File file, String mode) throws IOException {
        super(file, mode);
    }

    @Override
    public long getFilePointer() throws IOException {
        return mBufStart + mBufPos;
    }

    @Override
    public void seek(long pos) throws IOException {
        if (pos >= mBufStart && pos <= mBufStart + mBufLen) {
            mBufPos = (int) (pos - mBufStart);
            return;
        }
        super.seek(pos);
        mBufStart = pos;
        mBufLen = 0;
        mBufPos = 0;
    }

    @Override
    public int read() throws IOException {
        if (mBufPos >= mBufLen && !fill()) {
            return -1;
        }
        return mBuf[mBufPos++] & 0xff;
    }

    private boolean fill() throws IOException {
        mBufStart += mBufLen;
        super.seek(mBufStart);
        int n = super.read(mBuf, 0, BUF_SIZE);
        mBufLen = n < 0 ? 0 : n;
        mBufPos = 0;
        return mBufLen > 0;
    }

    /**
     * Returns the line without its "\n" or "\r\n", or null at the end of the file.
     */
    public String readNextLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c = read();
        if (c == -1) {
            return null;
        }
        while (c != -1 && c != '\n') {
            sb.append((char) c);
            c = read();
        }
        int end = sb.length();
        if (end > 0 && sb.charAt(end - 1) == '\r') {
            sb.setLength(end - 1);
        }
        return sb.toString();
    }
}
