package com.solnorel.setan.impor1.id;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * The app's one HTTP client: fetches a URL into a file.
 */
public class FileFetcher {

    public interface DownloadCallback {
        /** Called first, with the content length or -1. */
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /** Called after each chunk with the bytes read so far; true stops the download. */
        boolean onProgress(long progressBytes);
    }

    /**
     * An HTTP(S) GET of fromUri into file, with the Accept header when one is given. An HTTP error
     * status or a Content-Type among unacceptableMimeTypes (parameters ignored) throws an
     * IOException with a readable message. A download that fails or is stopped leaves no partial
     * file behind.
     */
    public static void fetch(String fromUri, File file, String acceptHeader,
            Collection<String> unacceptableMimeTypes, DownloadCallback cb) throws IOException {
        URLConnection opened = new URL(fromUri).openConnection();
        if (!(opened instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP(S) URL: " + fromUri);
        }

        HttpURLConnection connection = (HttpURLConnection)opened;
        boolean writing = false;
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";")[0].trim();
                for (String refused : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(refused)) {
                        throw new IOException("Refused content type " + mimeType + ": " + fromUri);
                    }
                }
            }

            cb.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[cb.getBufferSize()];

            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                long progress = 0;
                for (int count; (count = readChunk(in, buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (cb.onProgress(progress)) {
                        return;
                    }
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (writing && !complete) {
                file.delete();
            }
        }
    }

    /**
     * Fills the buffer unless the stream ends first; returns the bytes read.
     */
    private static int readChunk(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        for (int count; total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) > 0; ) {
            total += count;
        }

        return total;
    }

}
