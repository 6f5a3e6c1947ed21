/*
 * Fills the track info fields from the item's own title and description and shows dialog 2, after
 * removing dialog 3 and cancelling any pending info request. Artist, album, genre and comment are
 * cleared because no lookup result is used.
 */
package com.solnorel.setan.impor1.id;

final class AudioItemRefreshRunnable implements Runnable {
    final Audio376407 audio;
    final AudioItem item;

    AudioItemRefreshRunnable(Audio376407 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.cancelTrackInfoRequest();
        this.audio.updateControls();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
