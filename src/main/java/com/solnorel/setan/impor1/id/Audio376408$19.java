package com.solnorel.setan.impor1.id;

import android.widget.Toast;

final class Audio376408$19 implements Runnable {

    final Audio376408 audio;

    Audio376408$19(Audio376408 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
