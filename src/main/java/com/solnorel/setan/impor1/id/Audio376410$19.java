package com.solnorel.setan.impor1.id;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    final Audio376410 outer;

    UnableToGetTrackInfoTask(Audio376410 o) {
        outer = o;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
