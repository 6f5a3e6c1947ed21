package com.solnorel.setan.impor1.id;

final class Audio376408$18 implements Runnable {

    final Audio376408 audio;
    final AudioItem item;

    Audio376408$18(Audio376408 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the fields as for a null result: title and location from the item, everything else
        // blank.
        audio.removeDialog(3);
        audio.stopTrackInfoRequest();
        audio.refreshTrackInfoDialog();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackLocation = item.path;
        audio.fillTrackInfoFields();
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
