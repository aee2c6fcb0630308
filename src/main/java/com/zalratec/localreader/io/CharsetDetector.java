package com.zalratec.localreader.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Guesses the charset of a text from its first bytes: a byte order mark, else UTF-16 by its zero
 * bytes, else UTF-8 when the bytes are valid UTF-8, else GBK. The best guess comes first.
 */
public class CharsetDetector {

    private static final int SAMPLE_SIZE = 64 * 1024;

    public String[] detectAllCharset(InputStream in) throws IOException {
        byte[] buf = new byte[SAMPLE_SIZE];
        int len = 0;
        int n;
        while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
            len += n;
        }
        if (len >= 3 && (buf[0] & 0xff) == 0xEF && (buf[1] & 0xff) == 0xBB && (buf[2] & 0xff) == 0xBF) {
            return new String[]{"UTF-8"};
        }
        if (len >= 2 && (buf[0] & 0xff) == 0xFF && (buf[1] & 0xff) == 0xFE) {
            return new String[]{"UTF-16LE"};
        }
        if (len >= 2 && (buf[0] & 0xff) == 0xFE && (buf[1] & 0xff) == 0xFF) {
            return new String[]{"UTF-16BE"};
        }
        // Text in UTF-16 without a mark has a zero byte beside each ASCII character; single-byte
        // charsets have none. The line feeds tell the byte order, since CJK characters (U+3000,
        // U+4E00) put zeros on the other side; without line feeds, the side with most zeros.
        int evenZeros = 0, oddZeros = 0, leFeeds = 0, beFeeds = 0;
        for (int i = 0; i < len; ++i) {
            if (buf[i] == 0) {
                if ((i & 1) == 0) evenZeros++; else oddZeros++;
            }
        }
        for (int i = 0; i + 1 < len; i += 2) {
            if (buf[i] == '\n' && buf[i + 1] == 0) leFeeds++;
            if (buf[i] == 0 && buf[i + 1] == '\n') beFeeds++;
        }
        if (leFeeds > beFeeds || leFeeds == beFeeds && len >= 2 && oddZeros > len / 8 && oddZeros > evenZeros * 4) {
            return new String[]{"UTF-16LE", "UTF-16BE"};
        }
        if (beFeeds > leFeeds || len >= 2 && evenZeros > len / 8 && evenZeros > oddZeros * 4) {
            return new String[]{"UTF-16BE", "UTF-16LE"};
        }
        ArrayList<String> result = new ArrayList<String>();
        if (isUtf8(buf, len, len == buf.length)) {
            result.add("UTF-8");
            result.add("GBK");
        } else {
            result.add("GBK");
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * A sequence cut off by the end of a partial sample still counts as valid.
     */
    private static boolean isUtf8(byte[] b, int len, boolean truncated) {
        int i = 0;
        while (i < len) {
            int c = b[i] & 0xff;
            int follow;
            if (c < 0x80) {
                i++;
                continue;
            } else if (c >= 0xC2 && c <= 0xDF) {
                follow = 1;
            } else if (c >= 0xE0 && c <= 0xEF) {
                follow = 2;
            } else if (c >= 0xF0 && c <= 0xF4) {
                follow = 3;
            } else {
                return false;
            }
            if (i + follow >= len) {
                return truncated;
            }
            for (int k = 1; k <= follow; ++k) {
                if ((b[i + k] & 0xC0) != 0x80) {
                    return false;
                }
            }
            i += follow + 1;
        }
        return true;
    }
}
