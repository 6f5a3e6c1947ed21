package com.solnorel.setan.impor1.id;

import android.content.Intent;

/**
 * The audio screen 376409: its playlist from Audio376409_PlaylistManager, and the fields and
 * methods its callbacks use, under their names.
 */
public class Audio376409 extends AudioActivity {
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    boolean trackInfoReady;
    /** The failure text of the last download, kept by Audio376409$16. */
    String downloadError;

    public Audio376409() {
        super(R.string.Audio376409_activity_title, R.array.Audio376409_files, R.array.Audio376409_titles,
                R.array.Audio376409_descriptions, R.array.Audio376409_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio376409_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio376409_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio376409_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio376409$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio376409$18(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio376409$19(this);
    }

    @Override
    Downloader.DownloadListener2 createDownloadListener(AudioItem item) {
        return new Audio376409$16(this, item);
    }

    @Override
    void onTrackInfoDismissed() {
        trackInfoReady = false;
        Audio376409.clearPendingState(this);
    }

    static void applyDownloadResult(Audio376409 screen, AudioItem item, DownloadResult result) {
        screen.showDownloadResult(item, result, screen.downloadError);
    }

    static void resetTrackInfo(Audio376409 screen) {
        screen.cancelTrackInfo();
    }

    static void refreshTrackDisplay(Audio376409 screen) {
        screen.showTrackInfoFields(screen.infoTitle, screen.infoArtist, screen.infoAlbum,
                R.string.track_year, screen.infoYear, screen.infoComment,
                R.string.track_path, screen.infoPath);
    }

    static void clearPendingState(Audio376409 screen) {
        screen.enableControls(screen.trackInfoReady);
    }
}
