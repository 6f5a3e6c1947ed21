/*
 * Drives Playlist.PlaylistLoader and Playlist.PlaylistExpander directly, without a service. A
 * loader whose state is set to CANCELLED is given a saved file. One expander gets arrays of
 * unequal length, and another is cancelled after its tracks are added.
 */
package com.solnorel.setan.impor1.id;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the managers rest on: a cancelled loader reads nothing, and an expander builds nothing
 * when it was cancelled or its arrays don't fit together.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void loaderStopsWhenItSeesCancelled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file is saved first, so a null result can only come from the cancelled state, not
        // from a missing file.
        new Playlist.PlaylistLoader(new Playlist("id", "name")).save(app, "playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(app, "playlist.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));
    }

    @Test
    public void expanderBuildsNothingWhenCancelledOrArraysDiffer() {
        String[] two = {"a", "b"};
        Playlist.PlaylistExpander misfit = new Playlist.PlaylistExpander("id", "name");
        // Three arrays of two and one of one: build returns null, yet the expander is not marked
        // cancelled. A mismatch is thus told apart from a cancel.
        assertNull(misfit.addTracks(two, two, two, new String[]{"a"}).build());
        assertFalse(misfit.isCancelled());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
        cancelled.addTracks(two, two, two, two);
        // After addTracks the expander reports running. cancel() then makes build return null and
        // marks it cancelled.
        assertTrue(cancelled.isRunning());
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }
}
