package com.solnorel.setan.impor1.id;

final class Audio376413$17 implements TrackInfoCallback
{
    final Audio376413 activity;
    final AudioItem item;

    Audio376413$17(Audio376413 audio, AudioItem item)
    {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is dismissed before dialog 2 opens with the details.
        this.activity.removeDialog(3);
        Audio376413.access$5300(this.activity);
        this.activity.detailTitle = this.item.title;
        if (trackInfo != null)
        {
            this.activity.detailArtist = trackInfo.artist;
            this.activity.detailAlbum = trackInfo.album;
            this.activity.detailGenre = trackInfo.genre;
        }
        else
        {
            // With no track info, artist, album and genre are blanked so values from an earlier
            // item are never shown.
            this.activity.detailArtist = "";
            this.activity.detailAlbum = "";
            this.activity.detailGenre = "";
        }
        this.activity.detailComment = "";
        this.activity.detailPath = this.item.path;
        Audio376413.access$5100(this.activity);
        // detailsReady is set before showDialog(2) so the dialog is built from the fields filled
        // above.
        this.activity.detailsReady = true;
        Audio376413.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
