/*
 * Tests the Track info action of Audio158714's row context menu: the waiting ProgressDialog, the
 * background lookup and the info dialog it leads to. These are covered for a bundled track and for
 * a live stream whose status page a local HttpServer serves; RemoteInfoTask.parse and
 * LocalInfoTask are also tested on their own. bindServices hands the activity a ServiceBinder
 * without a player and queues every AsyncTask in background, so a lookup runs only when
 * runBackground drains the queue. Each UI test long-presses a row through chooseTrackInfo, then
 * calls runLookup to run the queue and fetch the dialog that is shown. The server handler records
 * the request count, path and User-Agent for the asserts.
 */
package com.priteren.panduaniduladha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Multi-line dialog text is expected to be joined with the platform line separator.
     */
    private static final String LF = System.getProperty("line.separator");

    private HttpServer server;
    /**
     * The server handler runs on the server's own threads, hence the atomic counter and the
     * volatile fields that the test thread reads.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String page;
    private volatile String askedPath;
    private volatile String userAgent;
    /**
     * AsyncTask runnables in the order they were queued; none runs until runBackground.
     */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void bindServices() {
        // The player binding connects without a player (track info needs none); the cache service
        // is bound for real.
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.priteren.panduaniduladha.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), new ServiceBinder<AudioService>(null));
        // Lookups wait here until the test runs them
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void stopServer() {
        // Only tests that call putLiveStream create a server.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsTitleAndDescriptionAndSurvivesRecreation() {
        ActivityController<Audio158714> controller = Robolectric.buildActivity(Audio158714.class).setup();
        Audio158714 activity = controller.get();
        // Index 1 of the resource arrays belongs to the row at position 1.
        String title = activity.getResources().getStringArray(R.array.Audio158714_track_titles)[1];
        String description = activity.getResources().getStringArray(R.array.Audio158714_track_descriptions)[1];

        chooseTrackInfo(activity, 1);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog);
        // The waiting dialog stays up while the lookup sits in the queue.
        assertTrue(waiting.isShowing());

        Dialog info = runLookup(activity);
        // Robolectric's removeDialog forgets the dialog without dismissing it
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(description, text(info, R.id.description_text));
        // A bundled track has no artist, album, year or server status, so all of these views are
        // hidden.
        for (int id : new int[] {R.id.artist_heading, R.id.artist_text, R.id.album_text, R.id.year_line,
                R.id.shoutcast_heading, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }

        controller.recreate();
        idle();
        // Robolectric does not restore managed dialogs: show it again as the platform would
        Audio158714 recreated = controller.get();
        // The flag survives recreation, so the new instance knows the info dialog was up.
        assertTrue(recreated.showingTrackInfo);
        recreated.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A new dialog instance, filled with the same title and description.
        assertTrue(restored != info && restored.isShowing());
        assertEquals(title, text(restored, R.id.title_text));
        assertEquals(description, text(restored, R.id.description_text));
    }

    @Test
    public void liveStreamShowsServerStatusAndBadPageIsAskedOnce() throws Exception {
        // The fields map as the asserts below show. The first and fifth (3 and 2) fill the
        // current-listeners line, the third (10) the peak, the fourth (100) the maximum and the
        // sixth (128) the bitrate. Everything after the sixth comma, commas included, is the song
        // title.
        page = "<html><body>3,1,10,100,2,128,Artist, Song, Live</body></html>";
        Audio158714 activity = Robolectric.buildActivity(Audio158714.class).setup().get();
        String url = putLiveStream(activity);

        chooseTrackInfo(activity, 0);
        Dialog info = runLookup(activity);
        // The stream url ends in /;stream.mp3, yet the status is requested at /7.html on the same
        // host and port.
        assertEquals("/7.html", askedPath);
        assertTrue(userAgent.startsWith("Mozilla"));
        // The title text is the item title, a blank line, then the song title from the page.
        assertEquals("Radio" + LF + LF + "Artist, Song, Live", text(info, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + LF
                + activity.getString(R.string.metadata_current_listeners, 3, 2) + LF
                + activity.getString(R.string.metadata_peak_listeners, 10) + LF
                + activity.getString(R.string.metadata_max_listeners, 100) + LF
                + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        // A parsed page leaves no url marked as bad.
        assertNull(activity.lastBadHtml);

        // A page that is no status line: generic info, and the url is remembered. (Robolectric's
        // showDialog prepares only new dialogs, hence removeDialog.)
        info.cancel();
        activity.removeDialog(2);
        page = "<html><body>Not a status page</body></html>";
        chooseTrackInfo(activity, 0);
        info = runLookup(activity);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The unparsable page marks the stream's url as bad; two requests have been made so far,
        // one per lookup.
        assertEquals(url, activity.lastBadHtml);
        assertEquals(2, requests.get());

        // ...and not asked again
        info.cancel();
        activity.removeDialog(2);
        chooseTrackInfo(activity, 0);
        info = runLookup(activity);
        assertEquals("Radio", text(info, R.id.title_text));
        // The third lookup matches lastBadHtml and makes no request, yet still shows the item
        // title.
        assertEquals(2, requests.get());
    }

    @Test
    public void cancellingTheWaitingDialogCancelsTheLookup() throws Exception {
        // A valid status line, but the lookup is cancelled before it could fetch it.
        page = "1,1,1,1,1,64,Song";
        Audio158714 activity = Robolectric.buildActivity(Audio158714.class).setup().get();
        putLiveStream(activity);

        chooseTrackInfo(activity, 0);
        Dialog waiting = ShadowDialog.getLatestDialog();
        // The activity holds the task while the waiting dialog is up.
        TrackInfoLoadTask<?> task = activity.trackInfoTask;
        assertNotNull(task);
        waiting.cancel();
        // Idling delivers the cancel, which must cancel the task and clear both activity fields.
        idle();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertNull(activity.pendingTrackItem);

        // The queued runnable is the task's cancelled future, so running it does no lookup: the
        // server gets no request, the task ends FINISHED and no info dialog appears.
        runBackground();
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertEquals(0, requests.get());
        assertFalse(activity.showingTrackInfo);
        // The latest dialog is still the cancelled waiting one.
        assertSame(waiting, ShadowDialog.getLatestDialog());
    }

    @Test
    public void statusPageParsing() {
        // Tags before the status line are skipped, and &amp; is decoded in the title.
        StreamInfo info = RemoteInfoTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>5,0,12,500,4,64,Band &amp; Co - Song</body></html>");
        assertEquals("Band & Co - Song", info.getStreamTitle());
        // Six fields give an empty title, not null.
        assertEquals("", RemoteInfoTask.parse("1,1,1,1,1,128").getStreamTitle());
        // A non-numeric field rejects the whole line with null.
        assertNull(RemoteInfoTask.parse("1,1,x,1,1,128,Song"));
    }

    @Test
    public void fileMetadataGivesTitleAndBitrateOrTheSharedEmptyInfo() {
        // The shadow retriever serves metadata keyed by data source path.
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        StreamInfo info = new LocalInfoTask(null).doInBackground("/music/a.mp3");
        assertEquals("Tagged", info.getStreamTitle());
        // A bitrate of 192000 in the metadata is reported as 192.
        assertEquals(192, info.bitRate);
        // A path with no metadata gets the shared StreamInfo.empty() instance itself, not an equal
        // copy.
        assertSame(StreamInfo.empty(), new LocalInfoTask(null).doInBackground("/music/untagged.mp3"));
    }

    private String putLiveStream(Audio158714 activity) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            askedPath = exchange.getRequestURI().getPath();
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The body length given in the headers must match the bytes written, and closing the
            // body stream ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream's url is returned so that tests can compare it with lastBadHtml.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";

        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = url;
        builder.title = "Radio";
        builder.type = AudioItem.ItemType.LIVE_STREAM;
        // Row 0 of the private playlist is replaced by reflection, so that row becomes this live
        // stream titled Radio.
        Field field = Audio158714.class.getDeclaredField("playlist");
        field.setAccessible(true);
        ((Playlist) field.get(activity)).items.set(0, builder.build());
        return url;
    }

    /** Long-presses the row and picks "Track info" in its context menu. */
    private static void chooseTrackInfo(Audio158714 activity, int position) {
        // Idling lets the RecyclerView lay out its rows; a row that is not laid out yet has no
        // holder.
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        assertTrue(holder.itemView.performLongClick());
        idle();
        // The context menu is shown as an AlertDialog whose list entries are the MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            MenuItem item = (MenuItem) entries.getItem(i);
            // The entry is found by its title and must carry group 6.
            if (item.getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info))) {
                assertEquals(6, item.getGroupId());
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("No Track info item");
    }

    private Dialog runLookup(Audio158714 activity) {
        // Once the queue has run, the activity must flag the info dialog as showing. The latest
        // dialog must be that dialog, told apart from the waiting dialog by its title_text view.
        runBackground();
        assertTrue(activity.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertNotNull(info.findViewById(R.id.title_text));
        return info;
    }

    private void runBackground() {
        idle();
        // Tasks run first in, first out, and any task queued while another runs is run too. The
        // final idle then delivers results posted to the main thread.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        idle();
    }

    private static void idle() {
        // Runs every task now due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
