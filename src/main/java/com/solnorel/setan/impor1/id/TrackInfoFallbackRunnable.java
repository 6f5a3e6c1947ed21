package com.solnorel.setan.impor1.id;

/**
 * Gives the same field values as TrackInfoLoadedCallback with null info. The difference is that
 * updateControls runs before the fields are set rather than after.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio376412 outer;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio376412 audio376412, AudioItem item) {
        this.outer = audio376412;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio376412.cancelTrackInfoRequest(outer);
        Audio376412.updateControls(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audio376412.updateTrackInfoViews(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
