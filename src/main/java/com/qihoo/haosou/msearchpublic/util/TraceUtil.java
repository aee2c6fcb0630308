package com.qihoo.haosou.msearchpublic.util;

import android.os.SystemClock;

/** Times a piece of work from getInstance to end, logged under "FunctionTracer". */
public class TraceUtil {
    private final long start = SystemClock.elapsedRealtime();

    public static TraceUtil getInstance() {
        return new TraceUtil();
    }

    public void end() {
        Logger.debug("FunctionTracer", "took " + (SystemClock.elapsedRealtime() - start) + " ms");
    }
}
