package com.solnorel.setan.impor1.id;

final class Audio376408$16 implements Downloader.DownloadListener2 {
    final Audio376408 audio;
    final AudioItem item;

    Audio376408$16(Audio376408 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        audio.handleDownloadResult(item, result);
    }

    @Override
    public final void onStatus(String t, int code) {
        // Only codes -3 and -1 store the message as the last error; all other codes are ignored.
        if (code == -3 || code == -1) {
            audio.lastErrorMessage = t;
        }
    }
}
