/*
 * Tests the download service on its own by starting it with intents and reading back the
 * broadcasts it sends, which are recorded in order into sent. actions() turns that list into short
 * names so that assertions compare a single string of the whole sequence. The tests cover a normal
 * download, three kinds of error, a cancel with and without a URL, and what happens with an
 * existing file and with a directory as the target.
 */
package com.solnorel.setan.impor1.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestHttp http;
    private List<Intent> sent;

    @Before
    public void setUp() throws IOException {
        http = new TestHttp();
        sent = StartedServices.record(FileDownloader.broadcast.DOWNLOADING, FileDownloader.broadcast.PROGRESS,
                FileDownloader.broadcast.DOWNLOADED, FileDownloader.broadcast.CANCELLED, FileDownloader.broadcast.ERROR);
    }

    @After
    public void tearDown() {
        http.close();
    }

    /**
     * Sets the source URL and the target path; callers add any other extras.
     */
    private Intent download(String path, File to) {
        return new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.extra.FROM_URI, http.url(path))
                .putExtra(FileDownloader.extra.TO_PATH, to.getPath());
    }

    private String actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : sent) {
            // Drops the prefix plus one more character, leaving only the name, such as DOWNLOADED.
            names.add(intent.getAction().substring(FileDownloader.broadcast.PREFIX.length() + 1));
        }
        return names.toString();
    }

    @Test
    public void downloadBroadcastsProgressAndTheFilesPath() throws IOException {
        File file = new File(app.getFilesDir(), "a.mp3");
        app.startService(download("/song.mp3", file).putExtra(FileDownloader.extra.ACCEPT_HEADER, "audio/*"));
        StartedServices.runAll();

        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", actions());
        assertEquals("audio/*", http.accept);
        // The small body produces a single PROGRESS broadcast whose progress and total both equal
        // its full length.
        assertEquals(TestHttp.BODY.length, sent.get(1).getLongExtra(FileDownloader.extra.PROGRESS_BYTES, 0));
        assertEquals(TestHttp.BODY.length, sent.get(1).getLongExtra(FileDownloader.extra.TOTAL_BYTES, 0));
        assertEquals(file.getAbsolutePath(), sent.get(2).getStringExtra(FileDownloader.extra.TO_PATH));
        assertArrayEquals(TestHttp.BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failuresAreBroadcastAsErrorsWithTheirMessage() {
        File file = new File(app.getFilesDir(), "b.mp3");
        app.startService(download("/missing.mp3", file));
        // Three intents run in order: a 404, a response whose type is listed as unacceptable, and
        // one with no TO_PATH.
        app.startService(download("/page.html", file).putStringArrayListExtra(
                FileDownloader.extra.UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html"))));
        app.startService(new Intent(app, FileDownloader.class).putExtra(FileDownloader.extra.FROM_URI, http.url("/song.mp3")));
        StartedServices.runAll();

        // The intent without a target fails before DOWNLOADING is sent, so three starts give five
        // broadcasts.
        assertEquals("[DOWNLOADING, ERROR, DOWNLOADING, ERROR, ERROR]", actions());
        assertTrue(sent.get(1).getStringExtra(FileDownloader.extra.ERROR_MESSAGE).contains("404"));
        assertTrue(sent.get(3).getStringExtra(FileDownloader.extra.ERROR_MESSAGE).contains("text/html"));
        assertEquals(app.getString(R.string.error_invalid_parameters), sent.get(4).getStringExtra(FileDownloader.extra.ERROR_MESSAGE));
        // No failed download leaves the target file behind.
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() {
        File file = new File(app.getFilesDir(), "c.mp3");
        app.startService(download("/slow.mp3", file));
        // startAll starts the download without waiting for it to end, and await holds until the
        // server has the request, so the cancel arrives mid-transfer.
        StartedServices.startAll();
        StartedServices.await(http.requested);

        app.startService(new Intent(FileDownloader.action.CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.extra.FROM_URI, http.url("/slow.mp3")));
        StartedServices.startAll();
        http.release.countDown();
        StartedServices.runAll();

        // The cancel produces two CANCELLED broadcasts, and the first one carries the cancelled
        // URL.
        assertEquals("[DOWNLOADING, CANCELLED, CANCELLED]", actions());
        assertEquals(http.url("/slow.mp3"), sent.get(1).getStringExtra(FileDownloader.extra.FROM_URI));
        assertFalse(file.exists());
    }

    @Test
    public void cancelWithNoExtrasCancelsTheRunningDownload() {
        app.startService(download("/slow.mp3", new File(app.getFilesDir(), "d.mp3")));
        StartedServices.startAll();
        StartedServices.await(http.requested);

        // Without FROM_URI, CANCEL still stops the running download.
        app.startService(new Intent(FileDownloader.action.CANCEL, null, app, FileDownloader.class));
        StartedServices.startAll();
        http.release.countDown();
        StartedServices.runAll();

        assertEquals(http.url("/slow.mp3"), sent.get(1).getStringExtra(FileDownloader.extra.FROM_URI));
        assertEquals("[DOWNLOADING, CANCELLED, CANCELLED]", actions());
    }

    @Test
    public void existingFileIsKeptAndDirectoryTakesTheNameFromTheUrl() throws IOException {
        File dir = app.getFilesDir();
        File kept = new File(dir, "kept.mp3");
        Files.write(kept.toPath(), new byte[] {1, 2});
        // With OVERWRITE set to false and the file present, DOWNLOADED is sent without DOWNLOADING
        // or PROGRESS, and the existing bytes stay unchanged.
        app.startService(download("/song.mp3", kept).putExtra(FileDownloader.extra.OVERWRITE, false));
        // A directory target takes its file name from the last segment of the URL path, here
        // song.mp3.
        app.startService(download("/song.mp3", dir));
        StartedServices.runAll();

        assertEquals("[DOWNLOADED, DOWNLOADING, PROGRESS, DOWNLOADED]", actions());
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(kept.toPath()));
        File named = new File(dir, "song.mp3");
        assertEquals(named.getAbsolutePath(), sent.get(3).getStringExtra(FileDownloader.extra.TO_PATH));
        assertArrayEquals(TestHttp.BODY, Files.readAllBytes(named.toPath()));
    }

}
