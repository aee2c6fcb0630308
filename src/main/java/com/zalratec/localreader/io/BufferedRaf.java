package com.zalratec.localreader.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile with a read buffer. readNextLine gives the raw bytes of one line, each byte as
 * one char (ISO-8859-1), so callers decode it with the file's charset. The line ends at the newline
 * in that charset (two bytes in UTF-16), found as the import finds it.
 */
public class BufferedRaf extends RandomAccessFile {

    private static final int BUF_SIZE = 8192;
    private final byte[] mBuf = new byte[BUF_SIZE];
    private int mBufLen = 0;
    private int mBufPos = 0;
    // file position of mBuf[0]
    private long mBufStart = 0;
    // "\n" and "\r" in the file's charset, one char per byte
    private final String mNewline;
    private final String mReturn;

    public BufferedRaf(File file, String mode) throws IOException {
        super(file, mode);
        String charset;
        try (InputStream in = new FileInputStream(file)) {
            charset = new CharsetDetector().detectAllCharset(in)[0];
        }
        mNewline = new String("\n".getBytes(charset), "ISO-8859-1");
        mReturn = new String("\r".getBytes(charset), "ISO-8859-1");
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
        while (c != -1) {
            sb.append((char) c);
            // Only a whole character of the charset can be the newline.
            int end = sb.length() - mNewline.length();
            if (end >= 0 && sb.length() % mNewline.length() == 0 && sb.indexOf(mNewline, end) == end) {
                sb.setLength(end);
                break;
            }
            c = read();
        }
        int end = sb.length() - mReturn.length();
        if (end >= 0 && sb.indexOf(mReturn, end) == end) {
            sb.setLength(end);
        }
        return sb.toString();
    }
}
