package com.solnorel.setan.impor1.id;

import android.content.Intent;

/**
 * The audio screen 376413: its playlist from Audio376413_PlaylistManager, and the fields and
 * methods its callbacks use, under their names.
 */
public class Audio376413 extends AudioActivity {
    String detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, detailPath;
    boolean detailsReady;
    /** The failure text of the last download, kept by Audio376413$16. */
    String downloadError;

    public Audio376413() {
        super(R.string.Audio376413_activity_title, R.array.Audio376413_files, R.array.Audio376413_titles,
                R.array.Audio376413_descriptions, R.array.Audio376413_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio376413_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio376413_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio376413_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio376413$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio376413$18(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio376413$19(this);
    }

    @Override
    Downloader.DownloadListener2 createDownloadListener(AudioItem item) {
        return new Audio376413$16(this, item);
    }

    @Override
    void onTrackInfoDismissed() {
        detailsReady = false;
        Audio376413.access$5500(this);
    }

    static void access$3300(Audio376413 screen, AudioItem item, DownloadResult result) {
        screen.showDownloadResult(item, result, screen.downloadError);
    }

    static void access$5300(Audio376413 screen) {
        screen.cancelTrackInfo();
    }

    static void access$5100(Audio376413 screen) {
        screen.showTrackInfoFields(screen.detailTitle, screen.detailArtist, screen.detailAlbum,
                R.string.track_genre, screen.detailGenre, screen.detailComment,
                R.string.track_path, screen.detailPath);
    }

    static void access$5500(Audio376413 screen) {
        screen.enableControls(screen.detailsReady);
    }
}
