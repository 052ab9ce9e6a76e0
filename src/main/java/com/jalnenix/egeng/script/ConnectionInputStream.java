package com.jalnenix.egeng.script;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.HttpConnection;

/**
 * The input stream of an HTTP connection that reports the bytes read to a DownloadProgress and closes
 * the connection with the stream.
 */
final class ConnectionInputStream extends InputStream {

    private final InputStream in;
    private final HttpConnection con;
    private final DownloadProgress progress;

    ConnectionInputStream(InputStream in, HttpConnection con, DownloadProgress progress) {
        this.in = in;
        this.con = con;
        this.progress = progress;
    }

    public int read() throws IOException {
        int b = in.read();
        if (b >= 0)
            progress.add(1);
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0)
            progress.add(n);
        return n;
    }

    public void close() {
        ArrayOps.closeQuietly(in);
        ArrayOps.closeConnection(con);
    }
}
