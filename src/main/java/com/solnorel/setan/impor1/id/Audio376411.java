/*
 * Binds one audio screen to its own resources and to Audio376411_PlaylistManager, and hands
 * AudioActivity its track-info and download callbacks as static nested classes that hold this
 * activity. AudioItemInfoCallback fills the info fields from a lookup result, AudioItemUpdateTask
 * fills them from the item alone, and UnableToGetTrackInfoTask only removes dialog 3 and shows a
 * toast. Download status text lands in downloadFilename and is passed with the result to
 * showDownloadResult. trackInfoShown is set when dialog 2 is filled, cleared on dismissal, and fed
 * to enableControls.
 */
package com.solnorel.setan.impor1.id;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio screen 376411: its playlist from Audio376411_PlaylistManager, and the fields and
 * methods its callbacks use, under their names.
 */
public class Audio376411 extends AudioActivity {
    /**
     * infoLocation comes from the item's path, and infoComment is set to an empty string on both
     * fill paths.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
    /**
     * Set true by both fill paths and cleared by onTrackInfoDismissed; updateControls passes it to
     * enableControls.
     */
    boolean trackInfoShown;
    /** The failure text of the last download, kept by AudioItemResultCallback. */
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
        // The playlist is read and stored only through static calls on
        // Audio376411_PlaylistManager; this activity keeps no playlist field.
        return Audio376411_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio376411_PlaylistManager.setCurrentPlaylist(playlist);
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
        // Cleared before updateControls so enableControls receives false.
        trackInfoShown = false;
        Audio376411.updateControls(this);
    }

    static void onDownloadFinished(Audio376411 screen, AudioItem item, DownloadResult result) {
        // downloadFilename keeps its value until a new STATUS_NOT_STARTED or STATUS_FAILED
        // overwrites it, and is null if none arrived; for example onStatus("b.mp3",
        // STATUS_FAILED), then onStatus("c.mp3", STATUS_CANCELLED), then onResult(r) calls
        // showDownloadResult(item, r, "b.mp3").
        screen.showDownloadResult(item, result, screen.downloadFilename);
    }

    static void cancelTrackInfoRequest(Audio376411 screen) {
        screen.cancelTrackInfo();
    }

    /**
     * Values are read at call time with the genre and location labels, so all six fields must be
     * set first.
     */
    static void updateTrackInfoViews(Audio376411 screen) {
        screen.showTrackInfoFields(screen.infoTitle, screen.infoArtist, screen.infoAlbum,
                R.string.track_genre, screen.infoGenre, screen.infoComment,
                R.string.track_location, screen.infoLocation);
    }

    static void updateControls(Audio376411 screen) {
        screen.enableControls(screen.trackInfoShown);
    }

    /**
     * Forwards the download result, together with the item it was started for, to the activity.
     */
    static final class AudioItemResultCallback implements Downloader.DownloadListener2 {
        final Audio376411 audio;
        final AudioItem item;


        AudioItemResultCallback(Audio376411 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(DownloadResult r) {
            Audio376411.onDownloadFinished(audio, item, r);
        }

        @Override
        public final void onStatus(String filename, int code) {
            // STATUS_NOT_STARTED and STATUS_FAILED record the filename on the activity.
            // STATUS_CANCELLED and all other values change nothing.
            switch (code) {
                case Downloader.STATUS_NOT_STARTED:
                case Downloader.STATUS_FAILED:
                    audio.downloadFilename = filename;
                    return;
                case Downloader.STATUS_CANCELLED:
                default:
                    return;
            }
        }
    }

    static final class AudioItemInfoCallback implements TrackInfoCallback {
        final Audio376411 audio;
        final AudioItem item;


        AudioItemInfoCallback(Audio376411 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            audio.removeDialog(3);
            // Runs for a null result too, so the request is cancelled on every answer before
            // dialog 2 is prepared.
            Audio376411.cancelTrackInfoRequest(audio);
            audio.infoTitle = item.title;
            // With no info, artist, album and genre become empty strings rather than null. Title and
            // location always come from the item.
            if (info != null) {
                audio.infoArtist = info.artist;
                audio.infoAlbum = info.album;
                audio.infoGenre = info.genre;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }
            audio.infoComment = "";
            audio.infoLocation = item.path;
            // Follows the six assignments so the views get this track's values, not the previous
            // ones.
            Audio376411.updateTrackInfoViews(audio);
            audio.trackInfoShown = true;
            // trackInfoShown is already true, so enableControls receives true.
            Audio376411.updateControls(audio);
            audio.showDialog(2);
        }
    }

    /**
     * Fallback that fills the same fields as a null lookup result. Every field except title and
     * location is set to an empty string before dialog 2 is shown.
     */
    static final class AudioItemUpdateTask implements Runnable {
        final Audio376411 audio;
        final AudioItem item;


        AudioItemUpdateTask(Audio376411 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Audio376411.cancelTrackInfoRequest(audio);
            // Called before trackInfoShown is set true and not again afterwards, so enableControls
            // receives the flag's earlier value, such as false after a dismissal.
            Audio376411.updateControls(audio);
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoComment = "";
            audio.infoLocation = item.path;
            Audio376411.updateTrackInfoViews(audio);
            audio.trackInfoShown = true;
            audio.showDialog(2);
        }
    }

    static final class UnableToGetTrackInfoTask implements Runnable {
        final Audio376411 audio;


        UnableToGetTrackInfoTask(Audio376411 audio) {
            this.audio = audio;
        }


        @Override
        public final void run() {
            // On this path dialog 2 is not shown and no info field or trackInfoShown changes.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
