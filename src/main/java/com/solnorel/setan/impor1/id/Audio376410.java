package com.solnorel.setan.impor1.id;

import android.content.Intent;

/**
 * The audio screen 376410: its playlist from Audio376410_PlaylistManager, and the fields and
 * methods its callbacks use, under their names.
 */
public class Audio376410 extends AudioActivity {
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoDescription;
    boolean trackInfoReady;
    /** The failure text of the last download, kept by AudioItemResultCallback. */
    String failedDownloadFile;

    public Audio376410() {
        super(R.string.Audio376410_activity_title, R.array.Audio376410_files, R.array.Audio376410_titles,
                R.array.Audio376410_descriptions, R.array.Audio376410_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio376410_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio376410_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio376410_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioItemInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new AudioItemUpdateTask(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new UnableToGetTrackInfoTask(this);
    }

    @Override
    Downloader.DownloadListener2 createDownloadListener(AudioItem item) {
        return new AudioItemResultCallback(this, item);
    }

    @Override
    void onTrackInfoDismissed() {
        trackInfoReady = false;
        Audio376410.access$5500(this);
    }

    static void access$3300(Audio376410 screen, AudioItem item, DownloadResult result) {
        screen.showDownloadResult(item, result, screen.failedDownloadFile);
    }

    static void access$5300(Audio376410 screen) {
        screen.cancelTrackInfo();
    }

    static void access$5100(Audio376410 screen) {
        screen.showTrackInfoFields(screen.trackInfoTitle, screen.trackInfoArtist, screen.trackInfoAlbum,
                R.string.track_year, screen.trackInfoYear, screen.trackInfoComment,
                R.string.track_description, screen.trackInfoDescription);
    }

    static void access$5500(Audio376410 screen) {
        screen.enableControls(screen.trackInfoReady);
    }
}
