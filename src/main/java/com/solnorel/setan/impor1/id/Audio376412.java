/*
 * Binds one audio screen to its own resources and to Audio376412_PlaylistManager, and hands
 * AudioActivity the track-info and download objects it creates, each built with this activity and,
 * where given, the item. The static helpers work on this activity's state: onDownloadFinished
 * passes lastUrl to showDownloadResult, updateTrackInfoViews shows the six track fields, and
 * updateControls applies trackInfoLoaded to enableControls.
 */
package com.solnorel.setan.impor1.id;

import android.content.Intent;

/**
 * The audio screen 376412: its playlist from Audio376412_PlaylistManager, and the fields and
 * methods its callbacks use, under their names.
 */
public class Audio376412 extends AudioActivity {
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
    boolean trackInfoLoaded;
    /** The failure text of the last download, kept by TrackDownloadCallback. */
    String lastUrl;

    public Audio376412() {
        super(R.string.Audio376412_activity_title, R.array.Audio376412_files, R.array.Audio376412_titles,
                R.array.Audio376412_descriptions, R.array.Audio376412_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio376412_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        // The playlist is read and stored only through static calls on the manager; this activity
        // keeps no playlist field.
        return Audio376412_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio376412_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallbackRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new TrackInfoLoadErrorRunnable(this);
    }

    @Override
    Downloader.DownloadListener2 createDownloadListener(AudioItem item) {
        return new TrackDownloadCallback(this, item);
    }

    @Override
    void onTrackInfoDismissed() {
        // Cleared before updateControls so enableControls receives false.
        trackInfoLoaded = false;
        Audio376412.updateControls(this);
    }

    static void onDownloadFinished(Audio376412 screen, AudioItem item, DownloadResult result) {
        // lastUrl is passed as it stands at call time and is null if nothing has set it.
        screen.showDownloadResult(item, result, screen.lastUrl);
    }

    static void cancelTrackInfoRequest(Audio376412 screen) {
        screen.cancelTrackInfo();
    }

    static void updateTrackInfoViews(Audio376412 screen) {
        // Reads the fields at call time with the genre and path labels, so they must be assigned
        // before it is called.
        screen.showTrackInfoFields(screen.trackTitle, screen.trackArtist, screen.trackAlbum,
                R.string.track_genre, screen.trackGenre, screen.trackComment,
                R.string.track_path, screen.trackPath);
    }

    static void updateControls(Audio376412 screen) {
        screen.enableControls(screen.trackInfoLoaded);
    }
}
