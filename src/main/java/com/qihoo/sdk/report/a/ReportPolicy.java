package com.qihoo.sdk.report.a;

/**
 * Which optional fields the client data may carry: one bit per field.
 */
public class ReportPolicy {
    private final long mask;

    public ReportPolicy(long mask) {
        this.mask = mask;
    }

    public boolean isAllowed(int bit) {
        return (mask & (1L << bit)) != 0;
    }
}
