/*
 * Runs one suite of tests against each playlist manager. A Manager record of method references
 * hides the differences in their static API. setUp builds a load intent to learn the manager's
 * action and extra prefixes, then registers a local receiver that collects its five broadcasts in
 * delivery order. Each test starts the IntentService with intents and drains its worker looper,
 * then the main looper. It then takes broadcasts one at a time and checks the stored status and
 * the current playlist, which must be the same object as AudioService.playlist. Both statics are
 * cleared before each test.
 */
package com.solnorel.setan.impor1.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of the eight playlist managers, each started with intents as the host starts them.
 * Their action and extra names are taken from each manager's own createLoadIntent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /** One manager: its class, the static members its screen calls, the screen whose arrays it expands. */
    static final class Manager {
        final Class<? extends IntentService> type;
        final BiFunction<Context, String, Intent> loadIntent;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Reads the stored PlaylistStatus. The managers name this reader getStatus, readStatus or
         * loadStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Some managers map this to isLoadingOrExpanding. statusReadersAnswerFromTheStoredStatus
         * expects true for LOADING and EXPANDING either way.
         */
        final Predicate<ContextWrapper> loading;
        /**
         * Expected true for SAVING and EXPANDING, whether the manager's method is isSaving or
         * isSavingOrExpanding.
         */
        final Predicate<ContextWrapper> saving;
        final Predicate<ContextWrapper> expanding;
        /**
         * Prefix of the array resource names that expand() looks up, as in "<screen>_files".
         */
        final String screen;

        Manager(Class<? extends IntentService> type, BiFunction<Context, String, Intent> loadIntent,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
                Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding, String screen) {
            this.type = type;
            this.loadIntent = loadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loading = loading;
            this.saving = saving;
            this.expanding = expanding;
            this.screen = screen;
        }

        @Override
        public String toString() {
            // The parameters use name "{0}", so each run is labelled with the manager's simple
            // class name.
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {new Manager(Audio376406_PlaylistManager.class, Audio376406_PlaylistManager::createLoadIntent,
                        Audio376406_PlaylistManager::getCurrentPlaylist, Audio376406_PlaylistManager::setCurrentPlaylist,
                        Audio376406_PlaylistManager::getStatus, Audio376406_PlaylistManager::isLoading,
                        Audio376406_PlaylistManager::isSaving, Audio376406_PlaylistManager::isExpanding, "Audio376407")},
                {new Manager(Audio376407_PlaylistManager.class, Audio376407_PlaylistManager::createLoadIntent,
                        Audio376407_PlaylistManager::getCurrentPlaylist, Audio376407_PlaylistManager::setCurrentPlaylist,
                        Audio376407_PlaylistManager::readStatus, Audio376407_PlaylistManager::isLoading,
                        Audio376407_PlaylistManager::isSavingOrExpanding, Audio376407_PlaylistManager::isExpanding, "Audio376407")},
                {new Manager(Audio376408_PlaylistManager.class, Audio376408_PlaylistManager::createLoadIntent,
                        Audio376408_PlaylistManager::getLoadedPlaylist, Audio376408_PlaylistManager::setLoadedPlaylist,
                        Audio376408_PlaylistManager::readStatus, Audio376408_PlaylistManager::isLoadingOrExpanding,
                        Audio376408_PlaylistManager::isSavingOrExpanding, Audio376408_PlaylistManager::isExpanding, "Audio376408")},
                {new Manager(Audio376409_PlaylistManager.class, Audio376409_PlaylistManager::createLoadIntent,
                        Audio376409_PlaylistManager::getCurrentPlaylist, Audio376409_PlaylistManager::setCurrentPlaylist,
                        Audio376409_PlaylistManager::readStatus, Audio376409_PlaylistManager::isLoadingOrExpanding,
                        Audio376409_PlaylistManager::isSavingOrExpanding, Audio376409_PlaylistManager::isExpanding, "Audio376409")},
                {new Manager(Audio376410_PlaylistManager.class, Audio376410_PlaylistManager::createLoadIntent,
                        Audio376410_PlaylistManager::getCurrentPlaylist, Audio376410_PlaylistManager::setCurrentPlaylist,
                        Audio376410_PlaylistManager::getStatus, Audio376410_PlaylistManager::isLoading,
                        Audio376410_PlaylistManager::isSavingOrExpanding, Audio376410_PlaylistManager::isExpanding, "Audio376410")},
                {new Manager(Audio376411_PlaylistManager.class, Audio376411_PlaylistManager::createLoadIntent,
                        Audio376411_PlaylistManager::getCurrentPlaylist, Audio376411_PlaylistManager::setCurrentPlaylist,
                        Audio376411_PlaylistManager::readStatus, Audio376411_PlaylistManager::isLoadingOrExpanding,
                        Audio376411_PlaylistManager::isSavingOrExpanding, Audio376411_PlaylistManager::isExpanding, "Audio376411")},
                {new Manager(Audio376412_PlaylistManager.class, Audio376412_PlaylistManager::createLoadIntent,
                        Audio376412_PlaylistManager::getCurrentPlaylist, Audio376412_PlaylistManager::setCurrentPlaylist,
                        Audio376412_PlaylistManager::getStatus, Audio376412_PlaylistManager::isLoadingOrExpanding,
                        Audio376412_PlaylistManager::isSavingOrExpanding, Audio376412_PlaylistManager::isExpanding, "Audio376412")},
                {new Manager(Audio376413_PlaylistManager.class, Audio376413_PlaylistManager::createLoadIntent,
                        Audio376413_PlaylistManager::getCurrentPlaylist, Audio376413_PlaylistManager::setCurrentPlaylist,
                        Audio376413_PlaylistManager::loadStatus, Audio376413_PlaylistManager::isLoading,
                        Audio376413_PlaylistManager::isSaving, Audio376413_PlaylistManager::isExpanding, "Audio376413")},
        });
    }

    private final Manager manager;
    /**
     * Filled by the receiver on the main looper. run() fails if anything is left here, so each
     * test must take every broadcast it causes.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private String actionPrefix;
    private String extraPrefix;

    public PlaylistManagersTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The filename passed here only matters for finding the FILENAME extra key; this intent is
        // never started.
        Intent load = manager.loadIntent.apply(app, "playlist.json");
        // Cutting "action.LOAD" out of the action leaves the prefix with its trailing separator.
        // For example, "x.action.LOAD" gives "x.", and action names become "x.action.SAVE" and
        // "x.broadcast.ERROR".
        actionPrefix = load.getAction().replace("action.LOAD", "");
        for (String key : load.getExtras().keySet()) {
            // The extra prefix comes from whichever key ends in FILENAME. For example,
            // "x.extra.FILENAME" gives "x.extra.".
            if (key.endsWith("FILENAME")) {
                extraPrefix = key.replace("FILENAME", "");
            }
        }
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter lists each of its categories, so broadcasts sent
        // with CATEGORY_DEFAULT still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(actionPrefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlist and AudioService.playlist are static and shared by all runs.
        // Clearing them keeps one test's playlist from reaching the next.
        manager.setCurrent.accept(null);
        AudioService.playlist = null;
    }

    @After
    public void tearDown() {
        // Without this, every earlier test's receiver would go on adding to its own list on later
        // runs.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent intent(String action) {
        // An explicit intent to the manager's class, with an action such as "<prefix>action.SAVE".
        return new Intent(actionPrefix + "action." + action, null, app, manager.type);
    }

    private ServiceController<? extends IntentService> create() {
        // create() runs onCreate, which gives an IntentService its worker looper.
        return Robolectric.buildService(manager.type).create();
    }

    private static Looper worker(ServiceController<? extends IntentService> service) {
        // IntentService keeps its worker looper in this private field. It is read by reflection so
        // the test can drive that queue through its shadow.
        return ReflectionHelpers.getField(service.get(), "mServiceLooper");
    }

    /** Starts the manager with each intent in turn, then lets its worker and the main looper run. */
    private void run(Intent... intents) {
        // A broadcast left over from an earlier run would shift every later broadcast(name) check
        // by one.
        assertTrue("a broadcast was left unchecked", broadcasts.isEmpty());
        ServiceController<? extends IntentService> service = create();
        for (int i = 0; i < intents.length; i++) {
            // Start ids count 1, 2, … in the order given. Each start queues its intent on the
            // paused-until-idle worker.
            service.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // The worker is idled before the main looper, so broadcasts sent while handling the
        // intents are delivered in this same step.
        idle(service);
    }

    private void idle(ServiceController<? extends IntentService> service) {
        shadowOf(worker(service)).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the next broadcast, which has this name. */
    private Intent broadcast(String name) {
        // Throws IndexOutOfBoundsException, failing the test, when no broadcast came.
        Intent intent = broadcasts.remove(0);
        assertEquals(actionPrefix + "broadcast." + name, intent.getAction());
        return intent;
    }

    private String extra(Intent intent, String name) {
        return intent.getStringExtra(extraPrefix + name);
    }

    private void assertError(PlaylistStatus status) {
        // An error must show up twice: as the STATUS extra of the ERROR broadcast, and as the
        // status the manager now reads.
        assertEquals(status.name(), extra(broadcast("ERROR"), "STATUS"));
        assertEquals(status, manager.status.apply(app));
    }

    private static Playlist playlist() {
        // One track and no imageUrl. The load test expects that field to come back null.
        Playlist playlist = new Playlist("id1", "Songs");
        playlist.description = "Some songs";
        playlist.author = "Someone";
        playlist.link = "http://www.example.com/songs";
        playlist.tracks.add(new AudioItem("One", "The first", "http://www.example.com/1.mp3", "audio/mpeg"));
        return playlist;
    }

    private Intent expand() {
        Resources res = app.getResources();
        Intent expand = intent("EXPAND");
        // Puts the id of array "<screen>_<name>" under "<extraPrefix><NAME>_RES_ID". For screen
        // "Audio376409" and "titles" that is array Audio376409_titles under
        // "<extraPrefix>TITLES_RES_ID". getIdentifier gives 0 when no such array exists.
        for (String name : new String[]{"files", "titles", "descriptions", "track_types"}) {
            expand.putExtra(extraPrefix + name.toUpperCase() + "_RES_ID",
                    res.getIdentifier(manager.screen + "_" + name, "array", app.getPackageName()));
        }
        return expand;
    }

    private Intent save(String filename) {
        return intent("SAVE").putExtra(extraPrefix + "FILENAME", filename);
    }

    @Test
    public void savedPlaylistLoadsFresh() {
        // Round trip: the saved file must rebuild every field. The current playlist is cleared
        // before loading, so the result can only come from the file.
        manager.setCurrent.accept(playlist());
        run(save("playlist.json"));
        assertEquals("playlist.json", extra(broadcast("PLAYLIST_SAVED"), "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));

        manager.setCurrent.accept(null);
        run(manager.loadIntent.apply(app, "playlist.json"));
        Intent loaded = broadcast("PLAYLIST_LOADED");
        assertEquals("playlist.json", extra(loaded, "FILENAME"));
        assertEquals("id1", extra(loaded, "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
        Playlist current = manager.current.get();
        // Loading installs the very same object in AudioService, not a copy.
        assertSame(current, AudioService.playlist);
        // The list's last entry, null, is imageUrl, which the fixture never set.
        assertEquals(Arrays.asList("id1", "Songs", "Some songs", "Someone", "http://www.example.com/songs", null),
                Arrays.asList(current.id, current.name, current.description, current.author, current.link,
                        current.imageUrl));
        AudioItem track = current.tracks.get(0);
        assertEquals(Arrays.asList("One", "The first", "http://www.example.com/1.mp3", "audio/mpeg"),
                Arrays.asList(track.title, track.description, track.path, track.type));
        assertEquals(1, current.tracks.size());
    }

    @Test
    public void saveWithoutPlaylistOrFilenameFails() {
        // setUp left no current playlist, so this save fails. The second save has a playlist but
        // no FILENAME extra, and fails the same way.
        run(save("playlist.json"));
        assertError(PlaylistStatus.ERROR_SAVING);
        manager.setCurrent.accept(playlist());
        run(intent("SAVE"));
        assertError(PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndEmptyName() throws Exception {
        // A missing file is reported as PLAYLIST_NOT_LOADED with status NOT_FOUND, not as an ERROR
        // broadcast.
        run(manager.loadIntent.apply(app, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), extra(broadcast("PLAYLIST_NOT_LOADED"), "STATUS"));

        new Playlist.PlaylistLoader(playlist()).save(app, "old.json");
        // After 50 ms the file is older than the 10 ms MAX_AGE_MILLISECS passed next, so loading
        // reports STALE.
        Thread.sleep(50);
        run(manager.loadIntent.apply(app, "old.json").putExtra(extraPrefix + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PlaylistStatus.STALE.name(), extra(broadcast("PLAYLIST_NOT_LOADED"), "STATUS"));

        // Text that does not parse as a playlist gives ERROR_LOADING, still through
        // PLAYLIST_NOT_LOADED.
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        run(manager.loadIntent.apply(app, "bad.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), extra(broadcast("PLAYLIST_NOT_LOADED"), "STATUS"));

        // An empty filename takes the ERROR broadcast path, unlike the three cases above, and
        // leaves no playlist.
        run(manager.loadIntent.apply(app, ""));
        assertError(PlaylistStatus.ERROR_LOADING);
        assertNull(manager.current.get());
    }

    @Test
    public void expandTakesTheScreensTracksAndSaves() {
        Playlist base = playlist();
        manager.setCurrent.accept(base);
        // SAVE_AFTER_EXPANDING with a filename should produce PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, in that order.
        Intent expand = expand().putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true)
                .putExtra(extraPrefix + "FILENAME", "expanded.json");
        // The four arrays are read through the ids in the intent, so the check uses exactly the
        // resources the manager is given.
        String[][] arrays = new String[4][];
        for (int i = 0; i < 4; i++) {
            arrays[i] = app.getResources().getStringArray(expand.getIntExtra(
                    extraPrefix + new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}[i] + "_RES_ID", 0));
        }
        run(expand);

        assertEquals("id1", extra(broadcast("PLAYLIST_EXPANDED"), "PLAYLIST_ID"));
        assertEquals("expanded.json", extra(broadcast("PLAYLIST_SAVED"), "FILENAME"));
        // Exactly these two broadcasts, with no ERROR between or after them.
        assertTrue(broadcasts.isEmpty());
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
        Playlist expanded = manager.current.get();
        assertSame(expanded, AudioService.playlist);
        assertEquals(Arrays.asList("id1", "Songs", "Some songs", "Someone", "http://www.example.com/songs"),
                Arrays.asList(expanded.id, expanded.name, expanded.description, expanded.author, expanded.link));
        // With at least two entries, the track count equals the array length and track 0 comes
        // from the arrays. So the fixture's own track is replaced, not kept.
        assertTrue(arrays[0].length >= 2);
        assertEquals(arrays[0].length, expanded.tracks.size());
        for (int i = 0; i < arrays[0].length; i++) {
            AudioItem track = expanded.tracks.get(i);
            // Resource order FILES, TITLES, DESCRIPTIONS, TRACK_TYPES maps to path, title,
            // description and type.
            assertEquals(Arrays.asList(arrays[0][i], arrays[1][i], arrays[2][i], arrays[3][i]),
                    Arrays.asList(track.path, track.title, track.description, track.type));
        }
    }

    @Test
    public void expandWithoutPlaylistFails() {
        // No current playlist and no array ids, so expanding fails with ERROR_EXPANDING.
        run(intent("EXPAND"));
        assertError(PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void cancelDuringLoadReportsCancelledLoading() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app, "playlist.json");
        ServiceController<? extends IntentService> service = create();
        // The worker is paused so both starts are queued before the load runs. The cancel is
        // therefore already given when the load is handled.
        shadowOf(worker(service)).pause();
        service.withIntent(manager.loadIntent.apply(app, "playlist.json")).startCommand(0, 1);
        service.withIntent(intent("CANCEL")).startCommand(0, 2);
        shadowOf(worker(service)).unPause();
        idle(service);
        // One ERROR broadcast with CANCELLED_LOADING is all that comes. The file was saved first,
        // so the null playlist comes from the cancel, not a missing file.
        assertError(PlaylistStatus.CANCELLED_LOADING);
        assertNull(manager.current.get());
    }

    @Test
    public void cancelBeforeExpandReportsCancelledExpandingOnce() {
        // The fixture playlist is set so the only thing that can stop the expansion is the cancel.
        manager.setCurrent.accept(playlist());
        ServiceController<? extends IntentService> service = create();
        shadowOf(worker(service)).pause();
        service.withIntent(expand()).startCommand(0, 1);
        service.withIntent(intent("CANCEL")).startCommand(0, 2);
        shadowOf(worker(service)).unPause();
        idle(service);
        assertError(PlaylistStatus.CANCELLED_EXPANDING);
        // The cancel is reported once, with no EXPANDED or SAVED broadcast. The playlist keeps its
        // id and its single track.
        assertTrue(broadcasts.isEmpty());
        assertEquals("id1", manager.current.get().id);
        assertEquals(1, manager.current.get().tracks.size());
    }

    @Test
    public void statusReadersAnswerFromTheStoredStatus() {
        // The preferences file name is the action prefix without its last character, so "x." gives
        // "x". The status is stored there as the enum's name under "STATUS".
        String prefs = actionPrefix.substring(0, actionPrefix.length() - 1);
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // commit() writes before returning, so the readers on the next lines see this value.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, manager.status.apply(app));
            // Each PlaylistStatus value is checked. loading is true for LOADING or EXPANDING,
            // saving for SAVING or EXPANDING, and expanding only for EXPANDING.
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                    manager.loading.test(app));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
                    manager.saving.test(app));
            assertEquals(status == PlaylistStatus.EXPANDING, manager.expanding.test(app));
        }
    }
}
