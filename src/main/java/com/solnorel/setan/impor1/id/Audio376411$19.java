package com.solnorel.setan.impor1.id;

import android.widget.Toast;

final class Audio376411$19 implements Runnable {
    final Audio376411 audio;


    Audio376411$19(Audio376411 audio2) {
        audio = audio2;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
