package com.solnorel.setan.impor1.id;

/**
 * Forwards the download result, together with the item it was started for, to the activity.
 */
final class Audio376411$16 implements Downloader.DownloadListener2 {
    final Audio376411 audio;
    final AudioItem item;


    Audio376411$16(Audio376411 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    @Override
    public final void onResult(DownloadResult r) {
        Audio376411.access$3300(audio, item, r);
    }

    @Override
    public final void onStatus(String filename, int progress) {
        // Values -3 and -1 record the filename on the activity. Value -2 and all other values
        // change nothing.
        switch (progress) {
            case -3:
            case -1:
                audio.downloadFilename = filename;
                return;
            case -2:
            default:
                return;
        }
    }
}
