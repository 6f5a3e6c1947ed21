package com.solnorel.setan.impor1.id;

import android.widget.Toast;

final class Audio376413$19 implements Runnable
{
    final Audio376413 activity;

    Audio376413$19(Audio376413 audio)
    {
        this.activity = audio;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
