/*
 * Binds one audio screen to its own title and array resources and to Audio376407_PlaylistManager,
 * and hands AudioActivity the objects it asks for through the create methods. Each factory builds
 * its object with this activity and, where given, the item, so those objects can reach the fields
 * and helpers below. updateTrackInfoViews and updateControls read that shared state when called,
 * and onTrackInfoDismissed clears showingTrackInfo before reapplying it to the controls.
 */
package com.solnorel.setan.impor1.id;

import android.content.Intent;

/**
 * The audio screen 376407: its playlist from Audio376407_PlaylistManager, and the fields and
 * methods its callbacks use, under their names.
 */
public class Audio376407 extends AudioActivity {
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    boolean showingTrackInfo;
    /** The failure text of the last download, kept by AudioItemDownloadCallback. */
    String lastDownloadName;

    public Audio376407() {
        super(R.string.Audio376407_activity_title, R.array.Audio376407_files, R.array.Audio376407_titles,
                R.array.Audio376407_descriptions, R.array.Audio376407_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio376407_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The playlist is read and stored only through static calls on Audio376407_PlaylistManager, so
     * this activity keeps no playlist field of its own.
     */
    @Override
    Playlist getPlaylist() {
        return Audio376407_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio376407_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new AudioItemRefreshRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    Downloader.DownloadListener2 createDownloadListener(AudioItem item) {
        return new AudioItemDownloadCallback(this, item);
    }

    @Override
    void onTrackInfoDismissed() {
        // Clearing the flag before updateControls makes enableControls receive false.
        showingTrackInfo = false;
        updateControls();
    }

    void onDownloadFinished(AudioItem item, DownloadResult result) {
        showDownloadResult(item, result, lastDownloadName);
    }

    void cancelTrackInfoRequest() {
        cancelTrackInfo();
    }

    /**
     * Field values are read at call time, so they must be assigned first; fields never assigned
     * are passed as null.
     */
    void updateTrackInfoViews() {
        showTrackInfoFields(infoTitle, infoArtist, infoAlbum,
                R.string.track_genre, infoGenre, infoComment,
                R.string.track_description, infoDescription);
    }

    void updateControls() {
        enableControls(showingTrackInfo);
    }
}
