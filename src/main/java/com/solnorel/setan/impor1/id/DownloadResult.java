package com.solnorel.setan.impor1.id;

/**
 * How a download through {@link Downloader} ended: the cached file's path, or null when it failed.
 */
final class DownloadResult {
    final String path;

    DownloadResult(String path) {
        this.path = path;
    }

    boolean isDone() {
        return path != null;
    }
}
