package com.solnorel.setan.impor1.id;

final class Audio376413$18 implements Runnable
{
    final Audio376413 activity;
    final AudioItem item;

    Audio376413$18(Audio376413 audio, AudioItem item)
    {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback for missing track info: only the title and path are filled and every other
        // detail is blank, then the dialog opens as usual.
        this.activity.removeDialog(3);
        Audio376413.access$5300(this.activity);
        Audio376413.access$5500(this.activity);
        this.activity.detailTitle = this.item.title;
        this.activity.detailArtist = "";
        this.activity.detailAlbum = "";
        this.activity.detailGenre = "";
        this.activity.detailComment = "";
        this.activity.detailPath = this.item.path;
        Audio376413.access$5100(this.activity);
        this.activity.detailsReady = true;
        this.activity.showDialog(2);
    }
}
