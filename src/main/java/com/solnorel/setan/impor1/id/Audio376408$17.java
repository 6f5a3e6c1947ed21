package com.solnorel.setan.impor1.id;

final class Audio376408$17 implements TrackInfoCallback {
    final Audio376408 audio;
    final AudioItem item;

    Audio376408$17(Audio376408 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and the request stopped before the fields are filled and dialog 2 is
        // shown.
        audio.removeDialog(3);
        audio.stopTrackInfoRequest();
        audio.trackTitle = item.title;
        // With no track info, artist, album and genre are blank; title and location always come
        // from the item.
        if (trackinfo != null) {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackGenre = trackinfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackLocation = item.path;
        audio.fillTrackInfoFields();
        // The flag is set before the refresh so the dialog shows the loaded state.
        audio.trackInfoLoaded = true;
        audio.refreshTrackInfoDialog();
        audio.showDialog(2);
    }
}
