/*
 * Counts the bytes of a multipart/form-data body as MultipartEntity writes it. writeTo wraps the
 * target stream in a CountingOutputStream, which passes each write through and then reports the
 * running total to the ProgressListener. Each writeTo call starts a new counter at zero.
 */
package com.example.zb.hongdu.tool;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart/form-data body that tells its listener, after each write, how many bytes of it have
 * been sent so far.
 */
@SuppressWarnings("deprecation")
public class AndroidMultiPartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public AndroidMultiPartEntity(final ProgressListener listener) {
        super(HttpMultipartMode.BROWSER_COMPATIBLE);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    public interface ProgressListener {
        void transferred(long num);
    }

    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred = 0;

        CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        /**
         * Overridden as well as write(int), since FilterOutputStream's own array write would send
         * the chunk byte by byte through write(int).
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            transferred += len;
            // Reports the total, not the chunk: two 4096-byte writes report 4096, then 8192.
            listener.transferred(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            listener.transferred(transferred);
        }
    }
}
