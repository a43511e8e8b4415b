package com.welderio.download;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP client of the parsers and downloaders. Redirects are followed here, including a change
 * from http to https, which HttpURLConnection does not follow by itself.
 */
public class ChunkDownloader {
    private static volatile ChunkDownloader instance;

    private static final int MAX_REDIRECTS = 10;
    private static final int BUFFER_SIZE = 8192;

    /**
     * Called after each block written. An exception thrown here is not caught: it ends the
     * transfer and reaches the caller of the download method.
     */
    public interface ChunkProgressListener {
        void onProgress(int bytesRead, long downloaded, long total);
    }

    public static ChunkDownloader getInstance() {
        if (instance == null) {
            synchronized (ChunkDownloader.class) {
                if (instance == null) {
                    instance = new ChunkDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the body as text, or null when the request fails or the answer is not a 2xx.
     * headers may be null.
     */
    public String fetchText(String url, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, headers, null);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString(getCharset(conn.getContentType()));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Writes the whole body to path, replacing what the file held. True when every byte arrived.
     */
    public boolean download(String url, String path, ChunkProgressListener listener) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, null, null);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return false;
            }
            long total = getLength(conn);
            OutputStream out = new FileOutputStream(path);
            try {
                long downloaded = copy(conn.getInputStream(), out, null, total, listener);
                return total < 0 || downloaded == total;
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Writes one whole segment file; the same transfer as download(url, path, listener).
     */
    public boolean downloadChunk(String url, String path, ChunkProgressListener listener) {
        return download(url, path, listener);
    }

    /**
     * Fetches bytes start..end (inclusive, as in a Range header) and writes them at offset start of
     * the existing file at path. The listener's downloaded and total count this range only. True
     * when the server answered with the range and all of it arrived.
     */
    public boolean downloadChunk(String url, String path, long start, long end, ChunkProgressListener listener) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, null, "bytes=" + start + "-" + end);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                return false;
            }
            long total = getLength(conn);
            RandomAccessFile raf = new RandomAccessFile(path, "rw");
            try {
                raf.seek(start);
                long downloaded = copy(conn.getInputStream(), null, raf, total, listener);
                return total < 0 || downloaded == total;
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The Content-Length of the answer to a GET of url, or -1 when it fails or gives none.
     */
    public long getContentLength(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, null, null);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return -1;
            }
            return getLength(conn);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Opens url and follows up to MAX_REDIRECTS redirects, resolving each Location against the
     * address that gave it.
     */
    private HttpURLConnection open(String url, Map<String, String> headers, String range) throws IOException {
        URL current = new URL(url);
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection conn = (HttpURLConnection) current.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (range != null) {
                conn.setRequestProperty("Range", range);
            }
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400 && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null) {
                    throw new IOException("Redirect without Location: " + current);
                }
                current = new URL(current, location);
                continue;
            }
            return conn;
        }
        throw new IOException("Too many redirects: " + url);
    }

    private long copy(InputStream in, OutputStream out, RandomAccessFile raf, long total,
                      ChunkProgressListener listener) throws IOException {
        long downloaded = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        try {
            while ((len = in.read(buffer)) != -1) {
                if (out != null) {
                    out.write(buffer, 0, len);
                } else {
                    raf.write(buffer, 0, len);
                }
                downloaded += len;
                if (listener != null) {
                    listener.onProgress(len, downloaded, total);
                }
            }
        } finally {
            in.close();
        }
        return downloaded;
    }

    private static long getLength(HttpURLConnection conn) {
        String length = conn.getHeaderField("Content-Length");
        if (length != null) {
            try {
                return Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    private static String getCharset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring("charset=".length()).replace("\"", "").trim();
                }
            }
        }
        return "UTF-8";
    }
}
