package com.solnorel.setan.impor1.id;

import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.IOException;

/**
 * The ID3 tags of a downloaded track that the audio screens show.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;
    final String year;

    TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    /**
     * Reads the tags of an MP3 file, preferring ID3v2 over ID3v1. Returns null when the file has
     * no tags; throws when it can't be read or is no MP3 file.
     */
    static TrackInfo read(String path) throws IOException, BaseException {
        Mp3File file = new Mp3File(path);
        ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag()
                : file.hasId3v1Tag() ? file.getId3v1Tag() : null;
        if (tag == null) {
            return null;
        }
        return new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription(),
                tag.getYear());
    }
}
