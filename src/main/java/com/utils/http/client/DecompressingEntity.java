package com.utils.http.client;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An entity that hands out the wrapped entity's content through the stream that decorate makes.
 */
public abstract class DecompressingEntity extends HttpEntityWrapper {

    private InputStream content;

    public DecompressingEntity(final HttpEntity wrapped) {
        super(wrapped);
    }

    abstract InputStream decorate(final InputStream wrapped) throws IOException;

    @Override
    public InputStream getContent() throws IOException {
        if (wrappedEntity.isStreaming()) {
            if (content == null) {
                content = decorate(wrappedEntity.getContent());
            }
            return content;
        }
        return decorate(wrappedEntity.getContent());
    }

    /**
     * The decoded length is not known.
     */
    @Override
    public long getContentLength() {
        return -1;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        InputStream in = getContent();
        try {
            byte[] buffer = new byte[2048];
            int n;
            while ((n = in.read(buffer)) != -1) {
                outstream.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
