package com.solnorel.setan.impor1.id;

final class Audio376413$16 implements Downloader.DownloadListener2
{
    final Audio376413 activity;
    final AudioItem item;

    Audio376413$16(Audio376413 audio, AudioItem item)
    {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        Audio376413.access$3300(this.activity, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 record the message in downloadError; every other error code is
        // ignored.
        if (code != -3 && code != -1)
        {
            return;
        }
        this.activity.downloadError = message;
    }
}
