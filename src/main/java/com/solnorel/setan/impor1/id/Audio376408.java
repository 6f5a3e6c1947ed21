package com.solnorel.setan.impor1.id;

import android.content.Intent;

/**
 * The audio screen 376408: its playlist from Audio376408_PlaylistManager, and the fields and
 * methods its callbacks use, under their names.
 */
public class Audio376408 extends AudioActivity {
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
    boolean trackInfoLoaded;
    /** The failure text of the last download, kept by Audio376408$16. */
    String lastErrorMessage;

    public Audio376408() {
        super(R.string.Audio376408_activity_title, R.array.Audio376408_files, R.array.Audio376408_titles,
                R.array.Audio376408_descriptions, R.array.Audio376408_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio376408_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio376408_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio376408_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio376408$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio376408$18(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio376408$19(this);
    }

    @Override
    Downloader.DownloadListener2 createDownloadListener(AudioItem item) {
        return new Audio376408$16(this, item);
    }

    @Override
    void onTrackInfoDismissed() {
        trackInfoLoaded = false;
        refreshTrackInfoDialog();
    }

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        showDownloadResult(item, result, lastErrorMessage);
    }

    void stopTrackInfoRequest() {
        cancelTrackInfo();
    }

    void fillTrackInfoFields() {
        showTrackInfoFields(trackTitle, trackArtist, trackAlbum,
                R.string.track_genre, trackGenre, trackComment,
                R.string.track_location, trackLocation);
    }

    void refreshTrackInfoDialog() {
        enableControls(trackInfoLoaded);
    }
}
