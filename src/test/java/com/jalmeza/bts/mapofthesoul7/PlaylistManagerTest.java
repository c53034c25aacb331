/*
 * Exercises PlaylistManager through a test host that queues service starts and records the
 * manager's five broadcasts. Each action is sent as an intent; run() executes one queued start and
 * returns the awaited broadcast, whose status extra gives the outcome. The tests cover a save and
 * load round trip with an age limit, and the reason given for each load, save or expand failure.
 * They also cover expansion from resource arrays followed by a save, and a cancel that stops a
 * blocked load and a waiting expand. The current playlist is static state that each test sets
 * before acting on it.
 */
package com.jalmeza.bts.mapofthesoul7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<PlaylistManager> MANAGER = PlaylistManager.class;
    private final AndroidHost host = new AndroidHost(MANAGER_BROADCAST("PLAYLIST_LOADED"), MANAGER_BROADCAST("PLAYLIST_NOT_LOADED"),
            MANAGER_BROADCAST("PLAYLIST_EXPANDED"), MANAGER_BROADCAST("PLAYLIST_SAVED"), MANAGER_BROADCAST("ERROR"));

    /**
     * Broadcast actions are the manager's package prefix plus "broadcast." and the name.
     */
    private static String MANAGER_BROADCAST(String name) {
        return PlaylistManager.getPackagePrefix() + "broadcast." + name;
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Starts the manager with the action and waits for the broadcast. */
    private Intent run(Intent intent, String broadcast) throws Exception {
        // Clearing first stops awaitBroadcast from returning a broadcast left from an earlier
        // step.
        host.broadcasts.clear();
        host.app.startService(intent);
        host.runNext();
        return host.awaitBroadcast(MANAGER_BROADCAST(broadcast));
    }

    private Intent request(String action, String fileName) {
        // Actions follow the same pattern, with "action." in place of "broadcast."; the explicit
        // component sends the intent to PlaylistManager.
        return new Intent(PlaylistManager.getPackagePrefix() + "action." + action, null, host.app, MANAGER)
                .putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    private static Playlist playlist(String id) {
        // Artwork, shuffle and the single track's description are set so the round trips can check
        // that they survive.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Name of " + id);
        expander.artwork = "cover.png";
        expander.shuffle = true;
        return expander.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"first"}, new String[]{"song"}).build();
    }

    private Intent expand(boolean save) {
        // The four platform arrays differ in length, so expansion meets files with no matching
        // title.
        return request("EXPAND", "expanded.playlist")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.organizationTypes)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.phoneTypes)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, save);
    }

    @Test
    public void savedPlaylistLoadsBackUntilItIsTooOld() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("saved"));
        run(request("SAVE", "saved.playlist"), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(host.app));
        // Clearing the current playlist shows that the fields checked next come from the file.
        PlaylistManager.setCurrentPlaylist(null);

        final Intent loaded = run(PlaylistManager.createLoadIntent(host.app, "saved.playlist"), "PLAYLIST_LOADED");
        assertEquals("saved", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        final Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Name of saved", playlist.name);
        assertEquals("cover.png", playlist.artwork);
        assertTrue(playlist.shuffle);
        assertEquals("first", playlist.tracks.get(0).description);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));

        // After 20 ms the playlist saved above is older than the 10 ms limit, so this load is
        // refused as STALE.
        Thread.sleep(20);
        final Intent stale = run(request("LOAD", "saved.playlist").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", status(stale));
    }

    @Test
    public void loadFailuresTellWhy() throws Exception {
        assertEquals("NOT_FOUND", status(run(request("LOAD", "missing.playlist"), "PLAYLIST_NOT_LOADED")));
        // An empty file name is reported under the ERROR action, while a missing or unreadable
        // file is reported under PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", status(run(request("LOAD", ""), "ERROR")));
        try (FileOutputStream out = host.app.openFileOutput("broken.playlist", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", status(run(request("LOAD", "broken.playlist"), "PLAYLIST_NOT_LOADED")));
        // With no current playlist, both saving and expanding have nothing to work on and fail.
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", status(run(request("SAVE", "none.playlist"), "ERROR")));
        assertEquals("ERROR_EXPANDING", status(run(expand(false), "ERROR")));
    }

    @Test
    public void expandedPlaylistHasATrackPerFileAndIsSaved() throws Exception {
        final Playlist current = playlist("expand");
        PlaylistManager.setCurrentPlaylist(current);
        // Saving after expanding means the last broadcast is PLAYLIST_SAVED, so the EXPANDED one
        // is looked up among those recorded.
        final Intent expanded = run(expand(true), "PLAYLIST_SAVED");
        assertEquals("expand", host.find(MANAGER_BROADCAST("PLAYLIST_EXPANDED")).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals("expanded.playlist", expanded.getStringExtra(PlaylistManager.EXTRA_FILENAME));
        // the audio service is handed the expanded playlist, which is now the current one
        assertTrue(AudioService.expandedPlaylist == PlaylistManager.getCurrentPlaylist());
        assertFalse(PlaylistManager.isSavingOrExpanding(host.app));

        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.createLoadIntent(host.app, "expanded.playlist"), "PLAYLIST_LOADED");
        final Playlist loaded = PlaylistManager.getCurrentPlaylist();
        final String[] files = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        final String[] titles = host.app.getResources().getStringArray(android.R.array.organizationTypes);
        // Because there are more files than titles, the last track is expected to get an empty
        // title.
        assertTrue(files.length > titles.length);
        assertEquals(files.length, loaded.tracks.size());
        assertEquals(files[1], loaded.tracks.get(1).file);
        assertEquals(titles[1], loaded.tracks.get(1).title);
        assertEquals("", loaded.tracks.get(files.length - 1).title);
        assertEquals(host.app.getResources().getStringArray(android.R.array.phoneTypes)[0], loaded.tracks.get(0).type);
        assertEquals("Name of expand", loaded.name);
        assertEquals("cover.png", loaded.artwork);
        assertTrue(loaded.shuffle);
    }

    @Test
    public void cancelStopsTheLoadAndTheExpandThatWaits() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("cancel"));
        // the load blocks on a pipe until the test writes to it
        final File pipe = host.app.getFileStreamPath("pipe.playlist");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.app.startService(request("LOAD", "pipe.playlist"));
        host.app.startService(expand(false));
        host.app.startService(request("CANCEL", null));
        // Three runs process the LOAD, EXPAND and CANCEL starts in the order they were queued.
        host.runNext();
        host.runNext();
        host.runNext();
        // Waits until work is actually in progress before unblocking it, so the cancel has
        // something to stop.
        host.await(() -> PlaylistManager.isLoadingOrExpanding(host.app));
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write("{}".getBytes("UTF-8"));
        }
        // Writing to the pipe releases the load; the two broadcasts awaited are its cancellation
        // and the expand's cancellation.
        host.await(() -> 2 <= host.broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(host.app));
        // a save, which no cancel stops, ends after all that the expand sent
        host.app.startService(request("SAVE", "after.playlist"));
        host.runNext();
        host.awaitBroadcast(MANAGER_BROADCAST("PLAYLIST_SAVED"));
        // Exactly three broadcasts show that nothing arrived from the cancelled work after the
        // save's PLAYLIST_SAVED.
        assertEquals(3, host.broadcasts.size());
        assertEquals("CANCELLED_LOADING", status(host.broadcasts.get(0)));
        assertEquals("CANCELLED_EXPANDING", status(host.broadcasts.get(1)));
        // A cancelled expand is reported under the ERROR action.
        assertEquals(MANAGER_BROADCAST("ERROR"), host.broadcasts.get(1).getAction());
    }
}
