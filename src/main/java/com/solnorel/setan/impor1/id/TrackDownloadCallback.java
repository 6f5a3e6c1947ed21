package com.solnorel.setan.impor1.id;

/**
 * Callback to receive results of downloading an audio file
 */
final class TrackDownloadCallback implements Downloader.DownloadListener2 {
    final Audio376412 outer;
    final AudioItem item;

    /**
     * Create an instance of DownloadListener2 implementation.
     *
     * @param audio376412
     *        a reference to the parent audio376412 instance.
     * @param item
     *        a reference to the AudioItem whose audio file is downloaded
     */
    TrackDownloadCallback(Audio376412 audio376412, AudioItem item) {
        this.outer = audio376412;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult)
    {
        // Each result goes to outer together with the item given at construction. This callback
        // does no handling of its own.
        Audio376412.onDownloadFinished(outer, item, downloadResult);
    }

    @Override
    public final void onStatus(String url, int code) {
        // only STATUS_NOT_STARTED and STATUS_FAILED store the reported url
        if (code == Downloader.STATUS_NOT_STARTED || code == Downloader.STATUS_FAILED) {
            // Any other code leaves lastUrl unchanged, so it may hold a url from an earlier
            // report.
            outer.lastUrl = url;
        }
    }
}
