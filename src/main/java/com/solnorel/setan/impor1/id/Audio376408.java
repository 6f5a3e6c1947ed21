/*
 * Supplies the AudioActivity screen with its resources, its playlist storage and the callbacks for
 * track info and downloads. The playlist is read and written through static calls on
 * Audio376408_PlaylistManager, not kept in a field of the screen. Each nested callback holds the
 * screen, writes its package-private fields directly, then calls its small helper methods, which
 * forward to AudioActivity. Track info is shown by filling the six track fields, setting
 * trackInfoLoaded and showing dialog 2, and onTrackInfoDismissed clears the flag again.
 */
package com.solnorel.setan.impor1.id;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio screen 376408: its playlist from Audio376408_PlaylistManager, and the fields and
 * methods its callbacks use, under their names.
 */
public class Audio376408 extends AudioActivity {
    /**
     * Filled together by AudioItemInfoCallback or AudioItemUpdateTask before fillTrackInfoFields
     * shows them; artist, album and genre are "" when no track info is known, and comment is
     * always "".
     */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
    /**
     * True from the moment track info is shown until onTrackInfoDismissed; refreshTrackInfoDialog
     * passes it to enableControls.
     */
    boolean trackInfoLoaded;
    /** The failure text of the last download, kept by AudioItemResultCallback. */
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
        trackInfoLoaded = false;
        refreshTrackInfoDialog();
    }

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        // lastErrorMessage holds the text onStatus stored just before a failed result, because
        // Downloader.finish calls onStatus and then onResult whenever the path is null; a
        // successful result comes without onStatus and carries whatever text was stored earlier.
        showDownloadResult(item, result, lastErrorMessage);
    }

    void stopTrackInfoRequest() {
        cancelTrackInfo();
    }

    void fillTrackInfoFields() {
        // Each resource id labels the value after it, here genre and location; Audio376409 passes
        // year and path labels in the same slots.
        showTrackInfoFields(trackTitle, trackArtist, trackAlbum,
                R.string.track_genre, trackGenre, trackComment,
                R.string.track_location, trackLocation);
    }

    void refreshTrackInfoDialog() {
        enableControls(trackInfoLoaded);
    }

    static final class AudioItemResultCallback implements Downloader.DownloadListener2 {
        final Audio376408 audio;
        final AudioItem item;

        AudioItemResultCallback(Audio376408 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Example: a failed download with message "timeout" arrives as onStatus("timeout",
         * STATUS_FAILED), which stores the text, then onResult with a null path, which
         * handleDownloadResult shows with "timeout"; with no message, Downloader passes the URL
         * instead.
         */
        @Override
        public final void onResult(DownloadResult result) {
            audio.handleDownloadResult(item, result);
        }

        @Override
        public final void onStatus(String text, int code) {
            // Only STATUS_NOT_STARTED and STATUS_FAILED store the message as the last error; all other
            // codes are ignored.
            if (code == Downloader.STATUS_NOT_STARTED || code == Downloader.STATUS_FAILED) {
                audio.lastErrorMessage = text;
            }
        }
    }

    static final class AudioItemInfoCallback implements TrackInfoCallback {
        final Audio376408 audio;
        final AudioItem item;

        AudioItemInfoCallback(Audio376408 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            audio.removeDialog(3);
            audio.stopTrackInfoRequest();
            audio.trackTitle = item.title;
            // A null trackinfo is still shown: only the title and the item's path are filled, and
            // the other fields become empty strings.
            if (trackinfo != null) {
                audio.trackArtist = trackinfo.artist;
                audio.trackAlbum = trackinfo.album;
                audio.trackGenre = trackinfo.genre;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackGenre = "";
            }
            audio.trackComment = "";
            audio.trackLocation = item.path;
            audio.fillTrackInfoFields();
            // The flag is set before refreshTrackInfoDialog, so enableControls receives true for
            // the info now shown.
            audio.trackInfoLoaded = true;
            audio.refreshTrackInfoDialog();
            audio.showDialog(2);
        }
    }

    static final class AudioItemUpdateTask implements Runnable {

        final Audio376408 audio;
        final AudioItem item;

        AudioItemUpdateTask(Audio376408 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.stopTrackInfoRequest();
            // Unlike AudioItemInfoCallback, the controls are refreshed here before trackInfoLoaded
            // is set, so enableControls gets the flag's previous value.
            audio.refreshTrackInfoDialog();
            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
            audio.trackComment = "";
            audio.trackLocation = item.path;
            audio.fillTrackInfoFields();
            audio.trackInfoLoaded = true;
            audio.showDialog(2);
        }
    }

    static final class UnableToGetTrackInfoTask implements Runnable {

        final Audio376408 audio;

        UnableToGetTrackInfoTask(Audio376408 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Only dialog 3 is removed and a long toast shown; the track fields and
            // trackInfoLoaded keep their values.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
