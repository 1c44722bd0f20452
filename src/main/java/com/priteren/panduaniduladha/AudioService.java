/*
 * Runs a small player state machine: startCurrentItem loads a track and moves to Preparing,
 * onPrepared moves to Playing, pause and resume switch between Playing and Paused, and stop, fail
 * or the end of the list move back to Stopped. Every change goes through setState, which copies
 * the state into playlist.playerState and broadcasts it. One MediaPlayer is created lazily, reset
 * for each track and released only in onDestroy. The playlist's position field holds the resume
 * point: pause and onDestroy save it, and stop, track end and a change of track set it to 0. The
 * static runningService lets the playlist manager's worker thread copy this state onto reloaded or
 * expanded playlists.
 */
package com.priteren.panduaniduladha;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist handed to it with a MediaPlayer, driven by PLAY / PAUSE / STOP / NEXT /
 * PREVIOUS intents, and reports its state, track and position through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Receivers get these states as state.name() in EXTRA_STATE, so renaming a constant changes
     * the text they match on.
     */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Every action, extra and broadcast below is PREFIX plus a suffix, and senders and receivers
     * must use these exact strings.
     */
    private static final String PREFIX = "com.priteren.panduaniduladha.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** autoPlayMode value that lets a finished track advance as the playlist's modes say. */
    static final int AUTO_PLAY_FOLLOW_PLAYLIST = 0;

    /** The service instance that is currently created, for the playlist manager's calls. */
    private static volatile AudioService runningService;

    /**
     * What happens at the end of a track: AUTO_PLAY_FOLLOW_PLAYLIST advances as the playlist's
     * repeat and shuffle modes say; any other value stops after the track.
     */
    public int autoPlayMode = AUTO_PLAY_FOLLOW_PLAYLIST;

    /**
     * These three fields are volatile because copyStateTo reads them from the playlist manager's
     * worker thread, while all other changes happen on the main thread.
     */
    private volatile Playlist playlist;
    private volatile PlayerState playerState = PlayerState.Stopped;
    /**
     * The item loaded into the player, or null after stop or fail; play() compares it with the
     * playlist's current item to choose between resuming and restarting.
     */
    private volatile AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next resetPlayer; isPrepared checks it before any
     * MediaPlayer call that needs a prepared player.
     */
    private boolean prepared;
    /**
     * Set from item.isRemote() for each track and not cleared on stop, which is why isStreaming
     * also requires a current item.
     */
    private boolean streaming;
    /**
     * When true, onPrepared seeks to playlist.position if that position lies strictly between 0
     * and the track's duration.
     */
    private boolean autoResume;
    /**
     * Comes from EXTRA_PLAYER_TYPE on start and bind intents and keeps its old value when the
     * extra is absent; every state broadcast sends it back.
     */
    private int playerType;

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only if it still points to this instance, so a newer instance's
        // registration is kept.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only bind intents with ACTION_START may change the player type.
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so it falls through every branch and only returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            // With no index extra the value is -1, which isValidIndex rejects, so PLAY without an
            // index plays or resumes the playlist's current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (playlist != null && playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
            }
            play();
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A track is started only when next reports that it moved; otherwise nothing changes.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startCurrentItem();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous()'s result is not checked, so startCurrentItem runs and reloads the
                // current track even when the index did not change.
                playlist.previous();
                startCurrentItem();
            }
        }
        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        // The position has to be read before releasePlayer, because after release isPrepared is
        // false and savePosition does nothing.
        savePosition();
        releasePlayer();
        prepared = false;
        currentItem = null;
        playerState = PlayerState.Stopped;
        if (playlist != null) {
            // The playlist's copy of the state is set directly, so no state broadcast is sent on
            // destroy.
            playlist.playerState = PlayerState.Stopped;
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------
    // Actions and state

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hand the service a playlist. A different playlist stops what is playing; the same one
     * takes over the service's player state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist old = playlist;
        // A stop happens only when both playlists exist, differ by identity and by isSameAs, and
        // the player is not already Stopped; passing null never stops playback.
        if (old != null && newPlaylist != null && old != newPlaylist && !old.isSameAs(newPlaylist)
                && playerState != PlayerState.Stopped) {
            stop();
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The incoming playlist gets the current state so its copy matches the service.
            newPlaylist.playerState = playerState;
        }
    }

    /**
     * @return the item being played, or the playlist's current item while nothing is.
     */
    public AudioItem getCurrentItem() {
        // The loaded item comes first; after stop or fail it is null, and the playlist's current
        // track is returned instead.
        AudioItem item = currentItem;
        if (item == null && playlist != null) {
            item = playlist.getCurrentItem();
        }
        return item;
    }

    /**
     * @return the title of the track being played (its file name when it has none), or an empty
     * text while stopped.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null || playerState == PlayerState.Stopped) {
            return "";
        }
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.uri != null ? AudioItem.getFileName(item.uri) : "";
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPrepared() {
        // Both checks are needed because releasePlayer sets player to null without clearing
        // prepared.
        return prepared && player != null;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /**
     * @return whether the current track comes from a remote URL.
     */
    public boolean isStreaming() {
        return streaming && currentItem != null;
    }

    /**
     * @return the track's duration in milliseconds, or -1 when not prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * @return the playback position in milliseconds, or -1 when unknown.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (playlist != null) {
            // The position is stored even when the player is not prepared, so with autoResume a
            // seek made while stopped or preparing takes effect in onPrepared: seekTo(30000)
            // during Preparing on a 180000 ms track starts playback at 30000.
            playlist.position = position;
        }
        if (isPrepared()) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped and not remembered.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null
                ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * @param autoResume whether a track starts again at the position stored in the playlist.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    // ---------------------------------------------------------------
    // Playlist manager callbacks (called on its worker thread)

    /**
     * A saved copy of a playlist was loaded: when the running service plays the same playlist,
     * the loaded copy takes over the service's track, position and player state.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // The volatile field is read once into a local, so an onDestroy on the main thread that
        // clears it cannot cause a null dereference between the check and the call.
        AudioService service = runningService;
        if (service != null) {
            service.copyStateTo(loaded);
        }
    }

    /**
     * A playlist is being replaced by its expanded version: when the running service plays the
     * same playlist, the outgoing list is brought up to date with the service's track, position
     * and player state.
     */
    static void onPlaylistExpanded(Playlist list) {
        AudioService service = runningService;
        if (service != null) {
            service.copyStateTo(list);
        }
    }

    /**
     * Copies state only when target isSameAs the service's playlist. The track is found by
     * AudioItem.isSame rather than by index, because the other list may be ordered or sized
     * differently: if the track is at index 2 here and at index 5 in target, target gets index 5
     * and this list's position. If the track is not found, target's index and position stay as
     * they are, but the player state is still copied.
     */
    private void copyStateTo(Playlist target) {
        Playlist own = playlist;
        if (target == null || own == null || !own.isSameAs(target)) {
            return;
        }
        AudioItem item = getCurrentItem();
        int index = -1;
        if (item != null && target.items != null) {
            for (int i = 0; i < target.items.size(); i++) {
                if (AudioItem.isSame(item, target.items.get(i))) {
                    index = i;
                    break;
                }
            }
        }
        if (target.isValidIndex(index)) {
            target.setCurrentIndex(index);
            target.position = own.position;
        }
        target.playerState = playerState;
    }

    // ---------------------------------------------------------------
    // Playback

    private void play() {
        if (playlist != null && playlist.getCurrentItem() == null) {
            // No current track: start from the first of the play order
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // When the same track is already loaded, Paused resumes it and Playing or Preparing leaves
        // it alone; Stopped or a different track falls through to a full restart.
        if (item != null && currentItem != null && AudioItem.isSame(item, currentItem)) {
            if (playerState == PlayerState.Paused) {
                resume();
                return;
            }
            if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
                return;
            }
        }
        startCurrentItem();
    }

    private void resume() {
        // If not yet prepared, the pause happened while preparing, and marking the state Preparing
        // again lets onPrepared start playback.
        if (isPrepared()) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            // Paused while preparing: onPrepared starts it
            setState(PlayerState.Preparing);
        }
    }

    private void pause() {
        // Pause acts only from Playing or Preparing; it does nothing when Stopped or already
        // Paused.
        if (playerState == PlayerState.Playing) {
            player.pause();
            // The player is paused before its position is saved, so the saved value is where
            // playback actually halted.
            savePosition();
            setState(PlayerState.Paused);
            broadcastPosition(player.getCurrentPosition());
        } else if (playerState == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // The MediaPlayer is reset but kept; only onDestroy releases it.
        resetPlayer();
        currentItem = null;
        if (playlist != null) {
            // A zero position makes the next start begin at the top, even with autoResume.
            playlist.position = 0;
        }
        setState(PlayerState.Stopped);
        broadcastNowPlayingText();
        // stopSelf ends only the started state; while a client stays bound the service is not
        // destroyed.
        stopSelf();
    }

    /**
     * Open the playlist's current item and prepare it; onPrepared starts playback.
     */
    private void startCurrentItem() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        boolean sameItem = currentItem != null && AudioItem.isSame(item, currentItem);
        // A change of track clears the saved position, while restarting the same track keeps it so
        // autoResume can seek back; with no current item (after stop or fail) the position is left
        // untouched.
        if (!sameItem && currentItem != null && playlist != null) {
            playlist.position = 0;
        }
        // The player must be reset to its idle state before a new data source can be set.
        resetPlayer();
        currentItem = item;
        streaming = item.isRemote();
        try {
            if (item.isAsset()) {
                String filename = item.uri;
                // playlist cannot be null here, because item was taken from it.
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder)) {
                    // A folder of "audio" and a uri of "a.mp3" open the asset "audio/a.mp3"; an
                    // empty or null folder opens the uri as given.
                    filename = folder + "/" + filename;
                }
                // openFd throws for assets stored compressed; the IOException then goes to fail.
                AssetFileDescriptor afd = getAssets().openFd(filename);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeds.
                    afd.close();
                }
            } else if (streaming) {
                player.setDataSource(item.uri);
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Preparing is set and broadcast before prepareAsync, so listeners always see
            // Preparing before the Playing that onPrepared sends.
            setState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcastNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been released or replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // Worked cases: a position of 0 means no seek; 200000 on a 180000 ms track also means no
        // seek, so playback starts at 0.
        if (autoResume && playlist != null && playlist.position > 0
                && playlist.position < player.getDuration()) {
            player.seekTo(playlist.position);
        }
        // prepared is already true, so a later PLAY calls resume, which starts the player
        // directly.
        if (playerState == PlayerState.Paused) {
            // Paused while preparing: stay paused at the start
            broadcastPosition(player.getCurrentPosition());
            return;
        }
        player.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The position is cleared before advancing, so the finished track is never resumed at its
        // end.
        if (playlist != null) {
            playlist.position = 0;
        }
        // Any autoPlayMode other than AUTO_PLAY_FOLLOW_PLAYLIST, or a next that does not move,
        // ends playback through stop.
        if (autoPlayMode == AUTO_PLAY_FOLLOW_PLAYLIST && playlist != null
                && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startCurrentItem();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Stop after the player failed on an item, and broadcast the error.
     */
    private void fail(AudioItem item) {
        // Unlike stop, this keeps the playlist position, does not broadcast the now-playing text
        // and does not call stopSelf.
        resetPlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        // The name shown is the title, or the file name when there is no title, or empty when
        // there is no item.
        String name = item == null ? "" : (item.title != null && item.title.length() > 0
                ? item.title : AudioItem.getFileName(item.uri));
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, name));
        broadcast(intent);
    }

    private void resetPlayer() {
        // prepared is cleared first, so isPrepared is false from here until the next onPrepared.
        prepared = false;
        if (player == null) {
            // The player is built and its listeners registered only on first use; later calls
            // reset the same instance.
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void savePosition() {
        // Nothing is saved without a prepared player, or once stopped, so a stopped player's
        // position never overwrites a stored one.
        if (playlist != null && isPrepared() && playerState != PlayerState.Stopped) {
            playlist.position = player.getCurrentPosition();
        }
    }

    // ---------------------------------------------------------------
    // Broadcasts

    private void setState(PlayerState state) {
        // Every state change updates the field, the playlist's copy and the broadcast together, so
        // the three stay in step.
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters, because a filter matches only if
        // it contains every category the intent carries.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
