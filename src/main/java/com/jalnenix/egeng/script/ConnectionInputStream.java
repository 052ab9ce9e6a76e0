package com.jalnenix.egeng.script;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.HttpConnection;

/** SKELETON */
final class ConnectionInputStream extends InputStream {
    private final InputStream in;
    ConnectionInputStream(InputStream in, HttpConnection con, DownloadProgress progress) { this.in = in; }
    public int read() throws IOException { return in.read(); }
}
