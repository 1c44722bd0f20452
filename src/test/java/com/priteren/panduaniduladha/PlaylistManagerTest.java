/*
 * Checks the background playlist manager's load, expand, save and cancel actions and the local
 * broadcasts that report them. The screen is bound to a ServiceBinder wrapping null, so it runs
 * without a player. start registers one receiver for all five broadcast actions and records each
 * in heard as the last part of its action name, followed by its STATUS extra when there is one.
 * handle clears heard, runs a single intent on a newly created manager, then idles the main looper
 * so the broadcasts arrive before the asserts. sentToManager fetches the intents the screen
 * started, so the screen's own requests can be fed to the manager.
 */
package com.priteren.panduaniduladha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The manager's actions are this prefix plus "action.", and its broadcasts are this prefix
     * plus "broadcast.".
     */
    private static final String PREFIX = "com.priteren.panduaniduladha.Audio158714.PlaylistManager.";
    /**
     * Prefix of the extra keys, such as FILENAME, MAX_AGE_MILLISECS and STATUS.
     */
    private static final String EXTRA = "com.priteren.panduaniduladha.PlaylistManager.extra.";
    /**
     * Name of the file in the app's files directory that save writes and load reads.
     */
    private static final String FILE = "Audio158714_playlist.json";

    private Application app;
    private Audio158714 activity;
    /**
     * Broadcast actions received, in the order they arrived, with their status.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.priteren.panduaniduladha.audio.action.START", null, app, AudioService.class);
        // A binder wrapping null lets the screen's bind complete without any AudioService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), new ServiceBinder<AudioService>(null));
        activity = Robolectric.buildActivity(Audio158714.class).setup().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent that carries the default category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Removes PREFIX and the 10 characters of "broadcast.", so an entry reads like
                // "PLAYLIST_NOT_LOADED STALE".
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private void handle(Intent intent) {
        heard.clear();
        // onHandleIntent runs on the calling thread, so the manager's work is finished when it
        // returns; LocalBroadcastManager delivers on the main looper, which is why the idle
        // follows.
        Robolectric.buildService(Audio158714_PlaylistManager.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent Audio158714 sent to the manager. */
    private Intent sentToManager() {
        Intent intent;
        do {
            // Skips intents for other services; if no manager intent is queued, intent becomes
            // null and getComponent throws.
            intent = shadowOf(app).getNextStartedService();
        } while (!Audio158714_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /**
     * The maximum age of 86400000 ms is one day.
     */
    private Intent load() {
        // As Audio158714.loadPlaylist sends it
        return new Intent(PREFIX + "action.LOAD", null, app, Audio158714_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    private PlaylistStatus status() {
        return Audio158714_PlaylistManager.readStatus(app);
    }

    @Test
    public void refreshExpandsAndSavesAndTheSavedListLoads() {
        // Choosing refresh makes the screen start an EXPAND request for the manager.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Intent expand = sentToManager();
        // Sets index 2 before expanding, to check that the expanded list keeps the current track.
        Audio158714_PlaylistManager.getCurrentPlaylist().currentTrack = 2;
        handle(expand);
        // Expanding broadcasts EXPANDED, then saves the list and broadcasts SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio158714_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals(2, expanded.getCurrentIndex());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The screen's adapter holds the manager's current Playlist object itself.
        assertSame(expanded, ((PlaylistAdapter) list.getAdapter()).playlist);

        // The file saved moments ago is within the one-day age, so loading reports FRESH and gives
        // back the same items and index.
        handle(load());
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard);
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio158714_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.items, loaded.items);
        assertEquals(2, loaded.getCurrentIndex());
        assertSame(loaded, ((PlaylistAdapter) list.getAdapter()).playlist);

        // The screen saves the list it took over
        handle(sentToManager());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void staleMissingAndCancelledLoads() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = Audio158714.class.getName();
        // The builder's list takes the screen's class name as its id.
        Audio158714_PlaylistManager.setCurrentPlaylist(builder.build());
        handle(new Intent(PREFIX + "action.SAVE", null, app, Audio158714_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);

        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8));
        // Moves the saved timestamp back two days, past the one-day maximum age in load, so the
        // next load reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        handle(load());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), heard);
        // ...on which the screen expands the list
        assertEquals(PREFIX + "action.EXPAND", sentToManager().getAction());

        // Once the file is deleted, loading reports NOT_FOUND.
        app.deleteFile(FILE);
        handle(load());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), heard);

        heard.clear();
        Audio158714_PlaylistManager manager = Robolectric.buildService(Audio158714_PlaylistManager.class)
                .create().get();
        // CANCEL goes through onStartCommand; the load then handled on the same instance reports
        // CANCELLED_LOADING and stores it as the status.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio158714_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(load());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
