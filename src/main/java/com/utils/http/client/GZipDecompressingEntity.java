package com.utils.http.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class GZipDecompressingEntity extends DecompressingEntity {

    public static class GzipInflatingEntity extends GZipDecompressingEntity {
        public GzipInflatingEntity(final HttpEntity wrapped) {
            super(wrapped);
        }
    }

    /**
     * Creates a new {@link GZipDecompressingEntity} which will wrap the specified
     * {@link HttpEntity}.
     */
    public GZipDecompressingEntity(final HttpEntity wrapped) {
        super(wrapped);
    }

    /**
     * Every stream the parent opens is wrapped here, so callers read inflated bytes, never the raw
     * gzip data.
     */
    @Override
    InputStream decorate(final InputStream wrapped) throws IOException {
        return new GZIPInputStream(wrapped);
    }

    /**
     * Returns null because the bytes this entity hands out are already decoded.
     */
    @Override
    public Header getContentEncoding() {

    /* This HttpEntityWrapper has dealt with the Content-Encoding. */
        return null;
    }

}
