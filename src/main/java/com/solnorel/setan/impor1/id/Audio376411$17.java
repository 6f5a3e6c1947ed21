package com.solnorel.setan.impor1.id;

final class Audio376411$17 implements TrackInfoCallback {
    final Audio376411 audio;
    final AudioItem item;


    Audio376411$17(Audio376411 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio376411.access$5300(audio);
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
        Audio376411.access$5100(audio);
        audio.trackInfoShown = true;
        Audio376411.access$5500(audio);
        audio.showDialog(2);
    }
}
