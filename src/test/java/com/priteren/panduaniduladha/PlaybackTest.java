/*
 * Drives the launcher screen Audio158714 in Robolectric against an AudioService instance that the
 * test creates and binds by hand, so clicks on the screen reach the service and the service's
 * state shows back on the screen. setUp installs a media info provider that gives every track a
 * length of 5000 ms and, when errorAt is set, an error at that offset. It then routes the screen's
 * bind request for the START action to this service. Each interaction helper ends in pump, which
 * hands the started-service intents to onStartCommand and runs the main looper, so the assertions
 * see the state after the service has reacted. A test must set errorAt before calling start.
 */
package com.priteren.panduaniduladha;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through the launcher screen and the bound AudioService, with ShadowMediaPlayer
 * standing in for the media (5 s per track).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Track length in milliseconds for every source: 5000 ms shows as "0:05" and becomes the seek
     * bar's maximum.
     */
    private static final int DURATION = 5000;
    /**
     * Expected titles by playlist index, checked against both the service's current item and the
     * screen's title view.
     */
    private static final String[] TITLES = {"Takbir Iduladha", "Niat Shalat Iduladha", "Tata Cara Kurban"};

    private Application app;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    /**
     * Reassigned by every start call, so the helpers always look up views on the newest screen.
     */
    private Audio158714 activity;
    /** Offset of a player error in every track, or -1 for none. */
    private int errorAt = -1;

    @Before
    public void setUp() {
        // The lambda reads errorAt each time it is called, so an assignment made before start
        // applies to every track that test plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            if (errorAt >= 0) {
                // Schedules the shadow player's error, with what 1 and extra -1004, at the same
                // offset in every track.
                info.scheduleErrorAtOffset(errorAt, 1, -1004);
            }
            return info;
        });
        app = RuntimeEnvironment.getApplication();
        // create runs only onCreate; the controller never calls onStartCommand, so pump delivers
        // the started intents by hand.
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        // The screen's AudioService binding gets this service; the cache service is bound for real.
        Intent bind = new Intent("com.priteren.panduaniduladha.audio.action.START", null, app, AudioService.class);
        // Hands the screen's bind request the binder of this instance, so the screen and the
        // assertions work on the same service object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), service.onBind(bind));
    }

    @After
    public void tearDown() {
        // Runs the service's onDestroy after each test.
        serviceController.destroy();
    }

    private Audio158714 start(Intent intent) {
        // setup runs create, start and resume, including view layout, so the list rows exist for
        // tapRow; pump then delivers whatever the screen started during those calls.
        activity = Robolectric.buildActivity(Audio158714.class, intent).setup().get();
        pump();
        return activity;
    }

    /** Hands the intents started for AudioService to it, then runs what is due on the main looper. */
    private void pump() {
        Intent intent;
        // Drains the started-service queue, dropping intents for other services such as the cache
        // service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        // idle runs only tasks that are already due and leaves the clock where it is; advance is
        // the helper that moves it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(int millis) {
        // Moving the clock runs the delayed tasks of both the service and the screen, such as
        // progress ticks and track completion; pump then delivers the intents those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    private void click(int id) {
        // performClick returns false when the view has no click listener, so a button without one
        // fails the test here.
        assertTrue(activity.findViewById(id).performClick());
        pump();
    }

    private void tapRow(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // position must be on screen after setup.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performClick());
        pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    /**
     * Service and screen must agree: the same index and title, with the pause button shown in
     * place of play.
     */
    private void assertPlaying(int track) {
        assertTrue(service.isPlaying());
        assertEquals(track, service.getPlaylist().getCurrentIndex());
        assertEquals(TITLES[track], service.getCurrentItem().title);
        assertEquals(TITLES[track], text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * Stopped in both the service and the playlist, the play button shown, and the seek bar and
     * current time reset to zero.
     */
    private void assertStopped() {
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlayerState.Stopped, service.getPlaylist().playerState);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        start(null);
        tapRow(1);

        assertPlaying(1);
        // A row from the bundled list plays locally, not as a stream.
        assertFalse(service.isStreaming());
        assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);
        // 5000 ms is formatted as minutes and two-digit seconds, so "0:05".
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(DURATION, seekBar().getMax());
        assertEquals("0:00", text(R.id.time_current));

        // The progress updater ticks every second (the clock also moves a frame now and then)
        advance(2500);
        int position = service.getCurrentPosition();
        // After 2500 ms the player is at 2500 ms or more but under 3000. The seek bar only moves
        // on the one-second ticks, so its progress is at least 2000 and never ahead of the player.
        assertTrue(position >= 2500 && position < 3000);
        assertTrue(seekBar().getProgress() >= 2000 && seekBar().getProgress() <= position);
        // Whole seconds are shown, so 2500 ms reads as "0:02".
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndStopResetsTheScreen() {
        start(null);
        click(R.id.play);
        assertPlaying(0);
        advance(1000);

        click(R.id.pause);
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 1000);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlayerState.Paused, service.getPlaylist().playerState);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        boolean blinked = false;
        // Polls for up to 30 steps of 100 ms, 3 s in total, until the paused time view turns
        // invisible, so the test does not depend on the exact blink period.
        for (int i = 0; i < 30 && !blinked; i++) {
            advance(100);
            blinked = activity.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue(blinked);
        // About 3 s of clock time has passed, but the paused player has kept its position.
        assertEquals(paused, service.getCurrentPosition());

        // Play resumes where it paused
        click(R.id.play);
        assertPlaying(0);
        // The 100 ms tolerance allows for clock time that passes while the click is pumped.
        assertEquals(paused, service.getCurrentPosition(), 100);
        // Resuming ends the blink and leaves the time visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Stop is reached only through the options menu; the pump that follows delivers the intent
        // it starts.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        pump();
        assertStopped();
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void previousAndNextGoThroughTheService() {
        start(null);
        tapRow(0);
        // Each click goes through the service and must move both the service's index and the
        // screen's title.
        click(R.id.next);
        assertPlaying(1);
        click(R.id.next);
        assertPlaying(2);
        click(R.id.prev);
        assertPlaying(1);
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        start(null);
        tapRow(0);
        // Calls the listener directly with fromUser true, as a drag would; progress 3000 becomes a
        // seek to 3000 ms.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 3000, true);
        pump();

        assertEquals(3000, service.getCurrentPosition());
        assertEquals(3000, seekBar().getProgress());
        assertEquals("0:03", text(R.id.time_current));
        assertPlaying(0);
    }

    @Test
    public void autoPlayTrackPlaysAndANewScreenTakesTheServiceListOver() {
        // The AutoPlayTrack extra makes the screen start index 2 without any tap.
        start(new Intent(app, Audio158714.class).putExtra("AutoPlayTrack", 2));
        assertPlaying(2);

        Playlist serviceList = service.getPlaylist();
        start(null);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // The second screen's adapter holds the service's own Playlist object, not a copy, so both
        // screens show the same current track.
        assertSame(serviceList, adapter.playlist);
        assertPlaying(2);
    }

    /**
     * Plays the given track, sets the repeat mode on the service, then runs 100 ms past the 5000
     * ms length so the track completes exactly once.
     */
    private void endTrack(Playlist.RepeatMode mode, int track) {
        start(null);
        tapRow(track);
        service.setRepeatMode(mode);
        assertEquals(mode, service.getRepeatMode());
        advance(DURATION + 100);
    }

    @Test
    public void repeatOffMovesOnAndStopsAfterTheLastTrack() {
        endTrack(Playlist.RepeatMode.OFF, 1);
        assertPlaying(2);
        // The next track has started from its beginning.
        assertTrue(service.getCurrentPosition() < 1000);

        // A further full length finishes track 2, the last one; with repeat off, playback stops
        // and index 2 is kept.
        advance(DURATION);
        assertStopped();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void repeatOneReplaysTheTrack() {
        endTrack(Playlist.RepeatMode.ONE_TRACK, 1);
        assertPlaying(1);
        // The same track restarts from its beginning.
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void repeatAllWrapsToTheFirstTrack() {
        endTrack(Playlist.RepeatMode.ALL_TRACKS, 2);
        // Finishing the last track wraps around to index 0.
        assertPlaying(0);
    }

    @Test
    public void aPlayerErrorStopsAndShowsItsMessage() {
        // Set before start, so the provider schedules the error 1000 ms into each track.
        errorAt = 1000;
        start(null);
        tapRow(1);
        assertPlaying(1);

        // 1500 ms passes the error at 1000 ms; the title view then shows the failure message
        // naming the track.
        advance(1500);
        assertStopped();
        assertEquals("Unable to play Niat Shalat Iduladha", text(R.id.track_title));
    }
}
