package com.solnorel.setan.impor1.id;

/**
 * Fallback that fills the same fields as a null lookup result. Every field except title and
 * location is set to an empty string before dialog 2 is shown.
 */
final class Audio376411$18 implements Runnable {
    final Audio376411 audio;
    final AudioItem item;


    Audio376411$18(Audio376411 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio376411.access$5300(audio);
        Audio376411.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoLocation = item.path;
        Audio376411.access$5100(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
