/*
 * Drives each of the seven audio activities against a JDK HttpServer on a loopback port picked by
 * the system. It serves a tagged MP3 and a file with no MPEG frames, and any other path gets the
 * server's 404. openWithServedTracks saves a three-track playlist under the screen's name before
 * opening it, so the screen loads that file instead of its resource titles. Actions check a list
 * row and then press a button; downloads run through StartedServices, and results are read from
 * toasts and dialogs. Track info arrives from another thread, so the tests poll the main looper
 * with short sleeps.
 */
package com.solnorel.setan.impor1.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The seven audio screens, each opened as the host opens an activity, with tracks served on
 * 127.0.0.1 and the services they start run by StartedServices.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * Every test loops over this list; each screen needs a string array resource named after it
     * plus "_titles", and writes a playlist file named after it plus ".playlist".
     */
    private static final List<Class<? extends AudioActivity>> SCREENS = Arrays.asList(
            Audio376407.class, Audio376408.class, Audio376409.class, Audio376410.class,
            Audio376411.class, Audio376412.class, Audio376413.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back once the server exists.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/tagged.mp3", taggedMp3());
        serve("/broken.mp3", "no MPEG frames in here".getBytes("UTF-8"));
        server.start();
        cache = StartedServices.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void playlistIsExpandedOnFirstOpenThenLoadedFromItsFile() throws Exception {
        for (Class<? extends AudioActivity> type : SCREENS) {
            // The array is looked up by name, for example Audio376407_titles; getIdentifier
            // returns 0 when none exists, and getStringArray then throws.
            int titles = app.getResources().getIdentifier(type.getSimpleName() + "_titles", "array",
                    app.getPackageName());
            assertEquals(type.getSimpleName(), Arrays.asList(app.getResources().getStringArray(titles)),
                    listed(open(type)));
            // With no playlist file, the first open lists the resource titles and writes the file.
            assertTrue(app.getFileStreamPath(type.getSimpleName() + ".playlist").exists());

            // openWithServedTracks overwrites that file, so the second open lists the three saved
            // tracks in order.
            assertEquals(Arrays.asList("Tagged", "Missing", "Broken"), listed(openWithServedTracks(type)));
        }
    }

    @Test
    public void downloadedTrackIsMarkedAndItsTagsShowInDialog2() throws Exception {
        for (Class<? extends AudioActivity> type : SCREENS) {
            AudioActivity screen = openWithServedTracks(type);
            // Row 0 is Tagged; the latest toast reports the result of the download.
            download(screen, 0);
            assertEquals("Downloaded: Tagged", ShadowToast.getTextOfLatestToast());
            assertTrue(cache.isItemCached(url("/tagged.mp3")));

            click(screen, 0, R.id.track_info_button);
            // A ProgressDialog shows first while the tags are read; the info dialog follows later.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            Dialog info = awaitTrackInfoDialog();
            assertEquals("Artist: The Artist", text(info, R.id.track_artist));
            assertEquals("Album: The Album", text(info, R.id.track_album));
            String detail = text(info, R.id.track_detail);
            // Either the genre or the year is accepted as the detail line.
            assertTrue(detail, detail.equals("Genre: Rock") || detail.equals("Year: 2001"));
            // The info button stays disabled while the dialog is open and is enabled again only
            // after dismiss and a looper run.
            assertFalse(screen.findViewById(R.id.track_info_button).isEnabled());

            info.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.findViewById(R.id.track_info_button).isEnabled());
        }
    }

    @Test
    public void failedDownloadShowsTheKeptFailureText() throws Exception {
        for (Class<? extends AudioActivity> type : SCREENS) {
            // Row 1 points at a path with no server context, so the download fails with HTTP 404.
            download(openWithServedTracks(type), 1);
            String toast = ShadowToast.getTextOfLatestToast();
            assertTrue(toast, toast.startsWith("Download failed: HTTP 404"));
        }
        // Without a network the cache refuses the download and the URL is the text kept.
        AudioActivity screen = openWithServedTracks(Audio376407.class);
        // Clearing the active network info makes the cache refuse the download.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        download(screen, 0);
        assertEquals("Download failed: " + url("/tagged.mp3"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTrackNotDownloadedShowsTitleAndPathOrDescription() throws Exception {
        for (Class<? extends AudioActivity> type : SCREENS) {
            click(openWithServedTracks(type), 0, R.id.track_info_button);
            Dialog info = awaitTrackInfoDialog();
            assertEquals("Title: Tagged", text(info, R.id.track_title));
            // For a track that has not been downloaded, no tags are read, so the artist is empty
            // and the source line ends with either the description or the URL.
            assertEquals("Artist: ", text(info, R.id.track_artist));
            String source = text(info, R.id.track_source);
            assertTrue(source, source.endsWith(": Tags inside") || source.endsWith(": " + url("/tagged.mp3")));
        }
    }

    @Test
    public void trackInfoOfUnreadableFileShowsToast() throws Exception {
        for (Class<? extends AudioActivity> type : SCREENS) {
            AudioActivity screen = openWithServedTracks(type);
            download(screen, 2);
            assertEquals("Downloaded: Broken", ShadowToast.getTextOfLatestToast());

            click(screen, 2, R.id.track_info_button);
            // Polls up to 500 times, 10 ms apart, for about five seconds in all, until the failure
            // toast posted from the tag read appears.
            for (int i = 0; i < 500 && !"Unable to get track info".equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Saves the screen's playlist file with three served tracks, then opens the screen. */
    private AudioActivity openWithServedTracks(Class<? extends AudioActivity> type) throws Exception {
        // Row order matters: the tests refer to Tagged, Missing and Broken as rows 0, 1 and 2.
        Playlist playlist = new Playlist("served", "Served");
        playlist.tracks.add(new AudioItem("Tagged", "Tags inside", url("/tagged.mp3"), "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Missing", "Not served", url("/missing.mp3"), "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Broken", "No MP3", url("/broken.mp3"), "audio/mpeg"));
        // The file is saved under the same name the screen loads when it opens.
        new Playlist.PlaylistLoader(playlist).save(app, type.getSimpleName() + ".playlist");
        return open(type);
    }

    private static AudioActivity open(Class<? extends AudioActivity> type) {
        AudioActivity screen = Robolectric.buildActivity(type).setup().get();
        StartedServices.runAll();
        return screen;
    }

    private static List<String> listed(AudioActivity screen) {
        ListView list = (ListView) screen.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add((String) list.getAdapter().getItem(i));
        }
        return titles;
    }

    private static void click(AudioActivity screen, int track, int button) {
        // The toast is reset so that a stale toast is not read as this action's result, and the
        // checked row is the one the button acts on.
        ShadowToast.reset();
        ((ListView) screen.findViewById(R.id.track_list)).setItemChecked(track, true);
        screen.findViewById(button).performClick();
    }

    private static void download(AudioActivity screen, int track) {
        click(screen, track, R.id.download_button);
        StartedServices.runAll();
    }

    /** Waits, running the main looper, for the tags read off the main thread to show dialog 2. */
    private static Dialog awaitTrackInfoDialog() throws InterruptedException {
        // Tries up to 500 times, 10 ms apart; a showing dialog that holds R.id.track_title is the
        // info dialog, not the ProgressDialog shown before it.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && dialog.findViewById(R.id.track_title) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("dialog 2 not shown");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The port is known only after the server is created, so the URL is built from the bound
     * address on each call.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void serve(String path, final byte[] body) {
        // Every request to this context gets status 200 with the full body length and type
        // audio/mpeg, whatever it asks for.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Four silent MPEG-1 layer III frames with an ID3v2 tag. */
    private static byte[] taggedMp3() throws Exception {
        // Four frames of 417 bytes each; only the first three bytes of each frame are set, at
        // offsets 0, 417, 834 and 1251, and the rest stay zero.
        byte[] frames = new byte[417 * 4];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
        }
        // mp3agic reads and saves files, so the frames go through a temp file and the tagged copy
        // is saved under a second name and read back; both files are deleted afterwards.
        File plain = File.createTempFile("plain", ".mp3");
        File tagged = new File(plain.getPath() + ".tagged.mp3");
        Files.write(plain.toPath(), frames);
        Mp3File mp3 = new Mp3File(plain.getPath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("The Artist");
        tag.setAlbum("The Album");
        tag.setGenreDescription("Rock");
        tag.setYear("2001");
        mp3.setId3v2Tag(tag);
        mp3.save(tagged.getPath());
        byte[] bytes = Files.readAllBytes(tagged.toPath());
        plain.delete();
        tagged.delete();
        return bytes;
    }
}
