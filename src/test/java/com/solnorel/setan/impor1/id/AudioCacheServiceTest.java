/*
 * Exercises the audio cache service through its intent actions and its bound methods, with files
 * served by a local TestHttp server. setUp records the six cache broadcasts into sent and binds a
 * service; last() picks the newest recorded broadcast of a kind. Queued service work runs when a
 * test calls StartedServices.runAll. Where a test must act while /slow.mp3 is still downloading,
 * it uses startAll, waits on http.requested, and later counts down http.release. The tests cover
 * caching, repeat requests, deletes, failures, cancels, no network, per-file maps saved and loaded
 * by name, and merging one map into another.
 */
package com.solnorel.setan.impor1.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;

import com.solnorel.setan.impor1.id.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * These action, broadcast and extra names are spelled out as strings, so they must match the
     * service's own names exactly; renaming one there breaks these tests.
     */
    private static final String PREFIX = "com.solnorel.setan.impor1.id.AudioCache.";
    private static final String FROM_URI = "com.solnorel.setan.impor1.id.extra.FROM_URI";
    private static final String TO_PATH = "com.solnorel.setan.impor1.id.extra.TO_PATH";
    private static final String FILENAME = "com.solnorel.setan.impor1.id.extra.FILENAME";

    private final Application app = RuntimeEnvironment.getApplication();
    private TestHttp http;
    private List<Intent> sent;
    private AudioCacheService service;
    private String song;

    @Before
    public void setUp() throws Exception {
        http = new TestHttp();
        song = http.url("/song.mp3");
        // Recording starts before binding, so every listed broadcast from binding onward is kept
        // in order.
        sent = StartedServices.record(PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.ALREADY_IN_CACHE",
                PREFIX + "broadcast.DELETED", PREFIX + "broadcast.SAVED", PREFIX + "broadcast.LOADED",
                PREFIX + "broadcast.ERROR");
        service = bind();
    }

    @After
    public void tearDown() {
        http.close();
    }

    /** Binds the service as a screen does: bindService, then the LocalServiceBinder's service. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        StartedServices.bind(AudioCacheService.class);
        // The one-element array lets the anonymous connection hand the service out. It stays null
        // until the main looper delivers onServiceConnected, which is why idle() comes before the
        // return.
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((LocalServiceBinder<AudioCacheService>)binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    private Intent action(String name) {
        // Builds an explicit service intent; for example, DOWNLOAD gives PREFIX +
        // "action.DOWNLOAD".
        return new Intent(PREFIX + "action." + name, null, app, AudioCacheService.class);
    }

    private Intent last(String broadcast) {
        // The whole list is scanned and later matches overwrite earlier ones, so the newest
        // broadcast of that kind wins; null is returned when none was sent.
        Intent found = null;
        for (Intent intent : sent) {
            if (intent.getAction().equals(PREFIX + "broadcast." + broadcast)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadIsCachedThenAlreadyInCacheThenDeleted() throws Exception {
        app.startService(action("DOWNLOAD").putExtra(FROM_URI, song));
        StartedServices.runAll();

        String path = service.getCachedPath(song);
        assertTrue(service.isItemCached(song));
        assertEquals(CacheItemState.DOWNLOADED, service.getCacheItem(song).state);
        // Cached files are placed in the audio folder under the app's files directory.
        assertEquals(new File(app.getFilesDir(), "audio").getPath(), new File(path).getParent());
        assertArrayEquals(TestHttp.BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, last("DOWNLOADED").getStringExtra(TO_PATH));

        // A second request for a cached URL returns true and answers with ALREADY_IN_CACHE
        // carrying the same path instead of downloading again.
        assertTrue(service.downloadFile(song, false, false, null));
        StartedServices.runAll();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        // No download was started, so the service is not left in the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());

        app.startService(action("DELETE").putExtra(FROM_URI, song));
        StartedServices.runAll();
        assertEquals(path, last("DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(song));
        // Deleting again returns false because nothing is cached any more.
        assertFalse(service.deleteCachedFile(song));
    }

    @Test
    public void failedDownloadIsAnErrorAndCancelledDownloadIsCancelled() {
        // The test server answers this path with an error whose message holds 404; the item stays
        // in the cache in state ERROR.
        String missing = http.url("/missing.mp3");
        service.downloadFile(missing, false, false, null);
        StartedServices.runAll();
        assertEquals(CacheItemState.ERROR, service.getCacheItem(missing).state);
        assertEquals(missing, last("ERROR").getStringExtra("com.solnorel.setan.impor1.id.extra.FILE"));
        assertTrue(last("ERROR").getStringExtra("com.solnorel.setan.impor1.id.extra.ERROR_MESSAGE").contains("404"));

        String slow = http.url("/slow.mp3");
        service.downloadFile(slow, false, false, null);
        // startAll begins the download without waiting for it to end, and await blocks until the
        // server has the request, so the cancel reaches a download in flight. Releasing the server
        // then lets the cancelled transfer finish.
        StartedServices.startAll();
        StartedServices.await(http.requested);
        service.cancelDownload(slow);
        StartedServices.startAll();
        http.release.countDown();
        StartedServices.runAll();
        assertEquals(CacheItemState.CANCELLED, service.getCacheItem(slow).state);
        assertFalse(service.isItemCached(slow));
        // A path is still reported for the cancelled item, but no file exists there.
        assertFalse(new File(service.getCachedPath(slow)).exists());
    }

    @Test
    public void withoutNetworkNoDownloadStarts() {
        // Clearing the active network info makes the service see no connection.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(service.downloadFile(song, false, false, null));
        StartedServices.runAll();
        // A refused download leaves no entry at all, unlike a failed one, which stays with state
        // ERROR.
        assertFalse(service.hasItem(song));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void failedOrCancelledDownloadForAnotherCacheFileIsNoLongerQueued() {
        String missing = http.url("/missing.mp3");
        String slow = http.url("/slow.mp3");
        // setCurrentFile picks which named cache map the service works on; running the queue here
        // lets the switch to "first" finish before the download is queued.
        service.setCurrentFile("first");
        StartedServices.runAll();
        service.downloadFile(missing, false, false, null);
        // The switch to "second" happens while the download for "first" is still queued; after the
        // run it is neither queued nor holding the service in the foreground.
        service.setCurrentFile("second");
        StartedServices.runAll();
        assertFalse(service.isQueued(missing));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // A new request for the key starts a new download, now for "second".
        assertTrue(service.downloadFile(missing, false, false, null));
        StartedServices.runAll();
        assertEquals(CacheItemState.ERROR, service.getCacheItem(missing).state);

        // The same check for a cancel: the download is started under "first", cancelled
        // mid-transfer, and the current file is switched before it ends.
        service.setCurrentFile("first");
        service.downloadFile(slow, false, false, null);
        StartedServices.startAll();
        StartedServices.await(http.requested);
        service.cancelDownload(slow);
        service.setCurrentFile("second");
        StartedServices.startAll();
        http.release.countDown();
        StartedServices.runAll();
        assertFalse(service.isQueued(slow));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedMarksItsMapNotCached() {
        service.downloadFile(song, false, false, null);
        StartedServices.runAll();
        // The map object is kept so it can be checked after the service that owned it is stopped.
        AudioCacheMap map = service.cacheMap;
        String path = service.getCachedPath(song);

        // The call returns true at once, but the delete completes only in the runAll after
        // stopService. The kept map still ends not cached with state READY, and DELETED is still
        // broadcast.
        assertTrue(service.deleteCachedFile(song));
        app.stopService(new Intent(app, AudioCacheService.class));
        StartedServices.runAll();
        assertFalse(map.isCached(song));
        assertEquals(CacheItemState.READY, map.getState(song));
        assertEquals(path, last("DELETED").getStringExtra(TO_PATH));
    }

    @Test
    public void savedCacheFileIsLoadedByANewServiceInstance() {
        service.setCurrentFile("saved");
        service.downloadFile(song, false, false, null);
        StartedServices.runAll();
        app.startService(action("SAVE_CACHE").putExtra(FILENAME, "saved"));
        StartedServices.runAll();
        assertEquals("saved", last("SAVED").getStringExtra(FILENAME));
        String path = service.getCachedPath(song);

        // A new process: the service is gone and so is its registry of maps.
        app.stopService(new Intent(app, AudioCacheService.class));
        StartedServices.runAll();
        // Clearing the static entry for "saved" makes the next instance read that map back from
        // storage rather than reuse the one held in memory.
        AudioCacheService.putCache("saved", null);
        AudioCacheService other = bind();
        other.setCurrentFile("saved");
        StartedServices.runAll();

        assertEquals("saved", last("LOADED").getStringExtra(FILENAME));
        assertTrue(other.isItemCached(song));
        assertEquals(CacheItemState.DOWNLOADED, other.getCacheItem(song).state);
        assertEquals(path, other.getCachedPath(song));
    }

    @Test
    public void requestLoadMergesAnotherCacheFileAndDeletesIt() {
        service.setCurrentFile("other");
        service.downloadFile(song, false, false, null);
        StartedServices.runAll();
        String otherPath = service.getCachedPath(song);
        service.setCurrentFile("main");
        // "kept" is marked only in main's map, to show that a merge keeps entries already there.
        service.setItemCached("kept", true);
        service.downloadFile(song, false, false, null);
        StartedServices.runAll();
        String mainPath = service.getCachedPath(song);

        // Merges other's map into main. Where both hold the song, main's copy stays and other's
        // file is deleted, and the file named "other" is removed afterwards.
        service.requestLoad("other");
        StartedServices.runAll();

        assertEquals("other", last("LOADED").getStringExtra(FILENAME));
        assertFalse(app.getFileStreamPath("other").exists());
        assertTrue(service.isItemCached("kept"));
        // The current file's copy of the song stays; the merged file's copy is deleted.
        assertEquals(mainPath, service.getCachedPath(song));
        assertEquals(otherPath, last("DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(otherPath).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        service.setCurrentFile("first");
        StartedServices.runAll();
        // The download is queued while "first" is current and finishes after the switch to
        // "second".
        service.downloadFile(song, false, false, null);
        service.setCurrentFile("second");
        StartedServices.runAll();

        String path = last("DOWNLOADED").getStringExtra(TO_PATH);
        assertArrayEquals(TestHttp.BODY, Files.readAllBytes(new File(path).toPath()));
        assertFalse(service.hasItem(song));
        // The updater wrote the result into the stored map for "first", read back here with
        // AudioCacheMap.load, and not into the service's current map.
        AudioCacheMap first = AudioCacheMap.load(app, "first");
        assertTrue(first.isCached(song));
        assertEquals(CacheItemState.DOWNLOADED, first.getState(song));
        assertEquals(path, first.getPath(song));
    }

}
