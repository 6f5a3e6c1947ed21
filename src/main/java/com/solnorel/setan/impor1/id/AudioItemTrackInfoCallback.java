/*
 * Receives a track info lookup result for one item and shows it in dialog 2. Artist, album and
 * genre come from the result, or are blanked when it is null. Title and description come from the
 * item in every case, and comment is always blanked.
 */
package com.solnorel.setan.impor1.id;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final Audio376407 audio;
    final AudioItem item;

    AudioItemTrackInfoCallback(Audio376407 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.cancelTrackInfoRequest();
        this.audio.infoTitle = this.item.title;
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoGenre = info.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.updateControls();
        this.audio.showDialog(2);
    }
}
