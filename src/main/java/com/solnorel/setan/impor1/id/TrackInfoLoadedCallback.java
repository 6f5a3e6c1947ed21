/*
 * Copies the item's title and path and the info's artist, album and genre into the outer instance,
 * refreshes views and controls, then shows dialog 2.
 */
package com.solnorel.setan.impor1.id;

/**
 * Callback to receive result from getting info about a track to show in a dialog
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio376412 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio376412 audio376412, AudioItem item) {
        this.outer = audio376412;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        outer.removeDialog(3);
        Audio376412.cancelTrackInfoRequest(outer);
        outer.trackTitle = item.title;
        // A null info gives empty strings for artist, album and genre, not nulls.
        if(ti != null) {
            outer.trackArtist = ti.artist;
            outer.trackAlbum = ti.album;
            outer.trackGenre = ti.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audio376412.updateTrackInfoViews(outer);
        outer.trackInfoLoaded = true;

        // Runs after the fields and trackInfoLoaded are set; the fallback runnable calls it before
        // them.
        Audio376412.updateControls(outer);
        outer.showDialog(2);
    }
}
