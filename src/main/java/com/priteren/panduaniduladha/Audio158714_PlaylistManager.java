/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from an app-private
 * file, expands the current playlist with tracks from string-array resources, and writes a
 * playlist back to a private file. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so the static query helpers can report progress from any component
 * without a service instance. Results go out as local broadcasts carrying the filename, playlist
 * id or status name. The loaded or expanded playlist is held in a static field, and an expand
 * request needs that field set first, for example by an earlier load. Cancel requests are acted on
 * in onStartCommand on the main thread, which flags the serializer and expander and stops the
 * service.
 */
package com.priteren.panduaniduladha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading and expansion of <strong>Playlist</strong> objects.<br>
 * Save operations are also available.
 */
public class Audio158714_PlaylistManager extends IntentService {
    /**
     * Preferences file where setStatus stores the status and readStatus reads it back, so the last
     * status outlives any one service instance.
     */
    private static final String PREFERENCES_NAME = "com.priteren.panduaniduladha.Audio158714.PlaylistManager";

    /**
     * Shared by the actions and the broadcast notifications; getActionPrefix exposes it so
     * receivers can match both.
     */
    private static final String ACTION_PREFIX = "com.priteren.panduaniduladha.Audio158714.PlaylistManager.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Unlike the other actions this one is private, so code outside this class reaches
     * savePlaylist through EXTRA_SAVE_AFTER_EXPANDING on an expand request.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Extras use a prefix without the "Audio158714" part
    private static final String EXTRA_PREFIX = "com.priteren.panduaniduladha.PlaylistManager.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist; when the extra is absent
     * onHandleIntent uses 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds status.name() on error and not-loaded broadcasts; a receiver can turn it back into a
     * constant with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it survives between service instances in the same process; a successful load or
     * expand replaces it, and expansion uses it as its base.
     */
    private static Playlist currentPlaylist;
    public static final String NOTIFICATION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String NOTIFICATION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String NOTIFICATION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String NOTIFICATION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String NOTIFICATION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread; cancelled is set only by a cancel request.
     */
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Expander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code> constructor with a name for the worker thread.
     */
    public Audio158714_PlaylistManager() {

        super("Audio158714_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check, so the file is loaded however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio158714_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed, setting
     * STALE, NOT_FOUND or ERROR_LOADING for the first three. Example: maxAgeMillis 86,400,000 and
     * a serializer timestamp 90,000,000 ms before now gives an age above the limit, so STALE and
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.Serializer();
        Playlist thePlaylist = null;
        PlaylistStatus errorStatus;

        if (loader != null) {
            try {
                // Taken before the read so the age is measured from the start of the load, not its
                // end.
                long timestamp = System.currentTimeMillis();

                loader.read(this, filename);
                if (!loader.isCancelled() && (loader.state != Playlist.Serializer.State.FAILED)) {
                    long playlistAge = timestamp - loader.timestamp;
                    // A negative age, meaning the serializer's timestamp lies in the future, is
                    // also treated as stale, but only when a positive limit is set.
                    if ((maxAgeMillis > 0) && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);

                        return null;
                    }

                    thePlaylist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(thePlaylist);
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;

                setStatus(errorStatus);
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;

                setStatus(errorStatus);
            }
        }

        return thePlaylist;
    }

    /**
     * Reads the persisted value rather than the field, so it works from any ContextWrapper;
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus thePlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if ((preferences != null) && preferences.contains(KEY_STATUS)) {
            thePlaylistStatus = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return thePlaylistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes through a buffered DataOutputStream to a private file
     * (MODE_PRIVATE replaces existing content), moving the serializer from SAVING to SAVED or
     * FAILED, and broadcasts PLAYLIST_SAVED only when write, flush and close all succeed.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.Serializer(playlist);
        if (loader != null) {
            DataOutputStream dataOutputStream = null;

            try {
                try {
                    loader.state = Playlist.Serializer.State.SAVING;
                    // State is set to SAVING before the file is opened, so a failure to open the
                    // file also ends in FAILED.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    loader.write(dataOutputStream);
                    loader.state = Playlist.Serializer.State.SAVED;
                } catch (IOException e) {
                    loader.state = Playlist.Serializer.State.FAILED;

                    // Rethrown so the outer catch gives one error path for open, write and close
                    // failures.
                    throw e;  // caught by outer catch and handled there
                } finally {
                    if (dataOutputStream != null) {
                        try {
                            try {
                                // Flush comes before close so buffered bytes reach the file, and
                                // the inner finally still closes the stream if the flush throws.
                                dataOutputStream.flush();
                            } finally {
                                dataOutputStream.close();
                            }
                        } catch (IOException e) {
                            throw e;  // caught by outer catch and handled there
                        }
                    }
                }

                // Reached only when no IOException escaped the write, flush or close above.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(NOTIFICATION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached only through the outer catch, since the success path returns first.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then the value is committed synchronously, so readStatus in another
     * component sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before this. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NOTIFICATION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last recorded step even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus thePlaylistStatus = readStatus(contextWrapper);

        return (thePlaylistStatus == PlaylistStatus.LOADING) || (thePlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus thePlaylistStatus = readStatus(contextWrapper);

        return (thePlaylistStatus == PlaylistStatus.SAVING) || (thePlaylistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here because every broadcast in onHandleIntent and savePlaylist uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The serializer is marked cancelled only while it is loading or saving, and not while the
        // status is SAVING, so destroying the service does not flag a save in progress as
        // cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                ((loader.state == Playlist.Serializer.State.LOADING) ||
                        (loader.state == Playlist.Serializer.State.SAVING))) {
            loader.state = Playlist.Serializer.State.CANCELLED;
        }
        // The expander is cancelled only while it is READY or EXPANDING.
        if ((expander != null) &&
                ((expander.state == Playlist.Expander.State.READY) ||
                        (expander.state == Playlist.Expander.State.EXPANDING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * If a load or save operation is requested the calling Context must provide a filename to be loaded or saved.
     * Calling Context can also provide a maximum permitted age for the file, beyond which it will be considered too out-of-date to load.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename, playlistId;
        Playlist newPlaylist;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true from
                // the start of the request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when the intent has no max-age
                // extra.
                long defaultMaxAgeMillis = 1000L * 60L * 60L * 24L;  // 24 hours in milliseconds
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                newPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(NOTIFICATION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced before the broadcast so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    return;
                }

                // Reached when loadPlaylist returned null without a cancellation; EXTRA_STATUS
                // carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds on currentPlaylist, and its id is captured here so later error
                // broadcasts can name it.
                setStatus(PlaylistStatus.EXPANDING);
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }
                // Each id defaults to 0 and is passed straight to getStringArray, so callers must
                // supply all four string-array resource ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean autosave = false;
                // Autosave is read only when the filename is not empty; a null filename still
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    autosave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                newPlaylist = null;
                if (cancelled) {
                    newPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                } else if ((newPlaylist == null) && (currentPlaylist != null)) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String tracksFilenames[] = resources.getStringArray(filesResId);
                            String tracksTitles[] = resources.getStringArray(titlesResId);
                            String tracksDescriptions[] = resources.getStringArray(descriptionsResId);
                            String tracksTypes[] = resources.getStringArray(trackTypesResId);
                            // Copies the playback state so the expanded playlist keeps the current
                            // track, position, shuffle and repeat settings.
                            expander.currentTrack = currentPlaylist.currentTrack;
                            expander.position = currentPlaylist.position;
                            expander.shuffle = currentPlaylist.shuffle;
                            expander.repeat = currentPlaylist.repeat;
                            newPlaylist = expander.addTracks(tracksFilenames, tracksTitles, tracksDescriptions, tracksTypes).build();
                        }
                    }
                }

                // Checked after build so a cancel that arrives during expansion discards the
                // result and reports CANCELLED_EXPANDING.
                if (((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, since
                    // currentPlaylist is replaced only below.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the expanded broadcast, and its SAVING, then SAVED or
                    // ERROR_SAVING status replaces EXPANDED as the recorded status.
                    if (autosave) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist the static field holds; a null playlist or filename ends
                // in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

                // Actual cancellation was processed by onStartCommand() and will have stopped this
                // IntentService instance and called onDestroy().
            }
        }
    }

    /**
     * Only cancellation requests are processed here, all other methods are processed with onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so a cancel
        // reaches a running load or expansion at once. stopSelf then leads to onDestroy. The super
        // call still queues the intent, and its branch in onHandleIntent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Serializer.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }


        return super.onStartCommand(intent,flags,startId);
    }
}
