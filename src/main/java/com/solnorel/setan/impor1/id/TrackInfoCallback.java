package com.solnorel.setan.impor1.id;

/**
 * Receives, on the main thread, the tags read from a downloaded track, or null when it has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
