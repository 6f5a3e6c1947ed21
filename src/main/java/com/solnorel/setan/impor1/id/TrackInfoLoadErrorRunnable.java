/*
 * Runnable for a failed track info request: it removes the outer instance's dialog 3, then shows a
 * long toast saying track info is unavailable.
 */
package com.solnorel.setan.impor1.id;

import android.widget.Toast;

final class TrackInfoLoadErrorRunnable implements Runnable {
    final Audio376412 outer;

    TrackInfoLoadErrorRunnable(Audio376412 audio376412) {
        this.outer = audio376412;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
