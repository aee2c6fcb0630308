/*
 * Replaces HttpTask's form body with a multipart/form-data body. The body has one text part per
 * parameter, then the bytes of the given stream as a part named upload, then the closing boundary.
 * The q/t map goes out as cookies, and no response headers are kept. writeBody reads the stream to
 * its end and closes it during the first send.
 */
package com.qihoo360.accounts.service.http.task;

import android.content.Context;

import com.qihoo360.accounts.service.request.params.ApiParams;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * A call that uploads a file with its parameters as multipart/form-data; the file part is named
 * "upload" and its file name ends with the given type.
 */
public class MultipartTask extends HttpTask {

    /**
     * The boundary must not appear inside any part's content, since it marks where each part ends.
     */
    private static final String BOUNDARY = "----QihooAccountsBoundary7d1c";

    private final DataInputStream ins;
    private final String fileType;

    public MultipartTask(Context context, Map<String, String> qt, DataInputStream ins, String fileType, ApiParams params) {
        super(context, qt, params, null);
        this.ins = ins;
        this.fileType = fileType;
    }

    @Override
    protected void writeBody(HttpURLConnection conn, List<NameValuePair> form) throws IOException {
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        try {
            for (NameValuePair pair : form) {
                // Each text part is written as raw UTF-8 with no further encoding, and a null
                // value becomes empty.
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + pair.getName() + "\"\r\n\r\n"
                        + (pair.getValue() != null ? pair.getValue() : "") + "\r\n").getBytes("UTF-8"));
            }
            // A fileType of "jpg" gives filename="head.jpg".
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"head." + fileType
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            byte[] buf = new byte[4096];
            int n;
            while ((n = ins.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The leading CRLF ends the file bytes, and the trailing -- closes the whole body.
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        } finally {
            try {
                // Closing the input inside its own try lets the output stream still close if that
                // close throws.
                ins.close();
            } finally {
                out.close();
            }
        }
    }
}
