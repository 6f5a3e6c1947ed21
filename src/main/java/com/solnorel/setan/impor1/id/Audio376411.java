package com.solnorel.setan.impor1.id;

import android.content.Intent;

/**
 * The audio screen 376411: its playlist from Audio376411_PlaylistManager, and the fields and
 * methods its callbacks use, under their names.
 */
public class Audio376411 extends AudioActivity {
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
    boolean trackInfoShown;
    /** The failure text of the last download, kept by Audio376411$16. */
    String downloadFilename;

    public Audio376411() {
        super(R.string.Audio376411_activity_title, R.array.Audio376411_files, R.array.Audio376411_titles,
                R.array.Audio376411_descriptions, R.array.Audio376411_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio376411_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio376411_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio376411_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio376411$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio376411$18(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio376411$19(this);
    }

    @Override
    Downloader.DownloadListener2 createDownloadListener(AudioItem item) {
        return new Audio376411$16(this, item);
    }

    @Override
    void onTrackInfoDismissed() {
        trackInfoShown = false;
        Audio376411.access$5500(this);
    }

    static void access$3300(Audio376411 screen, AudioItem item, DownloadResult result) {
        screen.showDownloadResult(item, result, screen.downloadFilename);
    }

    static void access$5300(Audio376411 screen) {
        screen.cancelTrackInfo();
    }

    static void access$5100(Audio376411 screen) {
        screen.showTrackInfoFields(screen.infoTitle, screen.infoArtist, screen.infoAlbum,
                R.string.track_genre, screen.infoGenre, screen.infoComment,
                R.string.track_location, screen.infoLocation);
    }

    static void access$5500(Audio376411 screen) {
        screen.enableControls(screen.trackInfoShown);
    }
}
