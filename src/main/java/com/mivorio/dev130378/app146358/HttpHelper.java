/*
 * Wraps HttpURLConnection for downloads: openConnection sets up a request, a caller may check the
 * reply's type with isUnacceptableContentType, and download streams the body to a file while a
 * ProgressCallback watches and can abort it. download always disconnects, so each connection
 * serves one download.
 */
package com.mivorio.dev130378.app146358;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads over HttpURLConnection.
 */
public final class HttpHelper {
    /** Told how a download proceeds; onProgress returns true to abort it. */
    public interface ProgressCallback {
        int getProgressThreshold();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpHelper() {
    }

    /**
     * Opens a GET connection following redirects. accept and contentType are sent as headers when
     * not null; the timeouts are in milliseconds.
     */
    public static HttpURLConnection openConnection(String url, String accept, String contentType, int connectTimeout, int readTimeout) throws IOException {
        // Opening does not contact the server; the request goes out when the response is first
        // read.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setInstanceFollowRedirects(true);
        if (accept != null) {
            conn.setRequestProperty("Accept", accept);
        }
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }
        return conn;
    }

    /** True when the response's MIME type, parameters left out, is one of the given types. */
    public static boolean isUnacceptableContentType(HttpURLConnection conn, Collection<String> types) {
        String type = conn.getContentType();
        if (type == null) {
            return false;
        }
        // Parameters are dropped before comparing, so "text/html; charset=utf-8" compares as
        // "text/html", case ignored; a reply with no type returns false.
        type = type.split(";")[0].trim();
        for (String t : types) {
            if (t.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the response body to the file, telling the callback the total size, the bytes read at
     * every threshold and at the end. An HTTP error throws; an abort stops the download and deletes
     * the partial file.
     */
    public static void download(HttpURLConnection conn, File file, ProgressCallback callback) throws IOException {
        try {
            InputStream in = conn.getInputStream();
            // getContentLength is -1 when the server sends no length, and that value reaches
            // setTotalBytes unchanged.
            callback.setTotalBytes(conn.getContentLength());
            OutputStream out = new FileOutputStream(file);
            boolean aborted = false;
            try {
                byte[] buffer = new byte[16384];
                long bytes = 0;
                long reported = 0;
                for (int n; !aborted && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Reports each time at least the threshold has arrived since the last report;
                    // with a 65536-byte threshold and full 16384-byte reads the callback hears
                    // 65536, then 131072, and so on.
                    if (bytes - reported >= callback.getProgressThreshold()) {
                        reported = bytes;
                        aborted = callback.onProgress(bytes);
                    }
                }
                // Reports the unreported tail so the last count the callback sees is the total;
                // e.g. 100000 bytes with that threshold report 65536 and then 100000, and an empty
                // body gets no report at all.
                if (!aborted && (reported != bytes)) {
                    aborted = callback.onProgress(bytes);
                }
            } finally {
                out.close();
                in.close();
            }
            if (aborted) {
                // Deleted only after both streams are closed in the finally above.
                file.delete();
            }
        } finally {
            conn.disconnect();
        }
    }
}
