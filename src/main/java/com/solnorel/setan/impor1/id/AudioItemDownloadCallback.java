/*
 * Forwards download events for one AudioItem to the Audio376407 screen that started it. The final
 * result goes to onDownloadFinished with the item attached. A status name is kept in
 * lastDownloadName only for the not-started and failed codes.
 */
package com.solnorel.setan.impor1.id;

final class AudioItemDownloadCallback implements Downloader.DownloadListener2 {

    final Audio376407 audio;
    final AudioItem item;

    AudioItemDownloadCallback(Audio376407 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStatus(String name, int code) {
        /* Only STATUS_NOT_STARTED and STATUS_FAILED are remembered. */
        if (code == Downloader.STATUS_NOT_STARTED
            || code == Downloader.STATUS_FAILED) {
            this.audio.lastDownloadName = name;
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.audio.onDownloadFinished(this.item, result);
    }
}
