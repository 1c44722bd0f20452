/*
 * Shows one audio playlist in a RecyclerView, with play, pause, previous, next, shuffle and repeat
 * controls. Playback itself is driven through a bound AudioService, using start-service intents
 * and direct calls. onCreate builds the playlist from four parallel string arrays, or asks
 * Audio158714_PlaylistManager to load or expand it, and adopts the manager's result when its local
 * broadcast arrives. onStart binds the audio and cache services and registers three local
 * receivers; onStop saves, unbinds and unregisters them again. Service broadcasts drive the seek
 * bar, title, play/pause buttons and the blinking time label. Shuffle and repeat modes persist in
 * shared preferences, and each track's context menu leads to an info dialog, sound setting behind
 * a permission flow, sharing and cache actions.
 */
package com.priteren.panduaniduladha;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Screen class for the playlist. It is its own listener for control-button clicks (dispatched by
 * view id in onClick) and for the PlaylistAdapter's row clicks and per-row context menus.
 */
public class Audio158714 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // -------------------------------------------------------------------

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio158714_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return (parentHelper.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The palette callback tints the control bar with the toolbar swatch and re-tints the controls
     * with the swatch title color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
    {
        // -1 means no swatch color was found; the stored toolbarColor and the bar's background
        // then stay as they were, but the tints are still reapplied below.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            // The stub was inflated with NO_ID, so this finds the bar only when the inflated
            // layout's root carries the music_controls id itself; otherwise layout is null and
            // only toolbarColor changes.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // With swatchTitleColor -1, applyThemeColors falls back to the toolbar theme's title color
        // instead.
        applyThemeColors(swatchTitleColor);
    }

    // -------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart, which registers all three receivers with it;
        // onStop unregisters them through the same instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio158714_activity_title);

        // Music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The controls layout has to be set before inflate(); inflating a stub without a
            // layout resource fails.
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                // Nothing was inflated, so hide the whole stub
                stub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached fields, and updatePlayPauseButtons looks them up
        // the same lazy way, so either place may fill them first.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // The other buttons are not kept; onClick tells them apart by view id, so any id added
        // here also needs a branch there.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Playlist RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on the adapter's contents, so item changes
        // need no full re-layout of the list view.
        recyclerView.setHasFixedSize(true);

        // The layout manager is kept in a field because saveListPosition reads the first fully
        // visible row from it and refreshAdapter scrolls it back to that row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appLabelId as not yet set.
        if (appLabelId == -1)
        {
            // appLabelId feeds AppInfo.getLabel in the share fallbacks, which name the app when no
            // track text is available.
            appLabelId = AppInfo.getId(this);
        }

        // Becomes true when the dialog was open or a track-info fetch was pending when the state
        // was saved. In that case the saved playlist is loaded with a maximum age of 0 instead of
        // one day.
        boolean showingTrackInfoOnEntry = false;

        // Restore the state saved in onSaveInstanceState()
        if (savedInstanceState != null)
        {
            showingTrackInfoOnEntry = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoOnEntry;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means the waiting dialog was up, so the screen counts as
            // showing track info even if showingTrackInfo was false.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                showingTrackInfoOnEntry = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, since onSaveInstanceState writes the scroll position only while the
            // dialog is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // setTrackTitle re-stores the same statusText and puts it on screen, so an error
                // or status message survives rotation.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Both flags are read later by onCreateOptionsMenu, which rebuilds the Refresh item
            // and restarts its spinner if one was running.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for requested track
        Intent thisIntent = getIntent();
        if (thisIntent != null)
        {
            // -1 means no track was requested. The requested index is played by whichever of
            // refreshAdapter or onServiceConnected first has both a playlist and a bound service.
            autoPlayTrack = thisIntent.getIntExtra("AutoPlayTrack", -1);
            thisIntent.getBooleanExtra("fromNotification", false);
        }
        // Leaves the automatic play of track 0 switched off; refreshAdapter and onServiceConnected
        // only play index 0 while this flag is true.
        autoPlayPending = false;

        // Build the list here unless the playlist manager is already working on it
        if (!Audio158714_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists are built in the background by the playlist manager; the other
            // branch builds the list synchronously from resources.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                // This will force creating the Refresh menu item
                needRefreshAction = true;

                // Load the saved list (at any age while the track info is shown)
                loadPlaylist(showingTrackInfo || showingTrackInfoOnEntry ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // The name and id set here match those set in expandPlaylist, so lists built here
                // and by the manager carry the same identity.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio158714/playlist_629009_417767_158714";
                builder.state = Playlist.Builder.BuildState.BUILDING;

                // Populate list of AudioItem-s from string resources
                Resources res = getResources();
                // The four arrays are parallel: entry i of each gives the uri, title, description
                // and type of track i.
                String[] files = res.getStringArray(R.array.Audio158714_track_files);
                String[] titles = res.getStringArray(R.array.Audio158714_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio158714_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio158714_track_types);

                builder.items = null;
                builder.state = Playlist.Builder.BuildState.BUILDING;

                // A labeled block lets the cancel check leave with break build, which skips the
                // timestamp and DONE state while still building a playlist from the items added so
                // far.
                build:
                {
                    // Count must match
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length)
                    {
                        int maxCount = files.length;
                        builder.items = new ArrayList<>(maxCount);
                        for (int i = 0; i < maxCount; i++)
                        {
                            // Stop if the build has been canceled
                            if (builder.state == Playlist.Builder.BuildState.CANCELLED)
                            {
                                break build;
                            }

                            String file = files[i];
                            // Enum valueOf throws IllegalArgumentException when a types entry is
                            // not the exact name of an ItemType constant, which would abort
                            // onCreate.
                            AudioItem.ItemType audioType = AudioItem.ItemType.valueOf(types[i]);

                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = audioType;
                            AudioItem audioItem = itemBuilder.build();

                            builder.items.add(audioItem);
                        }
                    }

                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.BuildState.DONE;
                }

                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                // The modes come from the PREFS_TAG preferences, so a freshly built list starts
                // with the user's last shuffle and repeat choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The id is the activity's fully qualified class name.
                builder.id = this.getClass().getName();

                playlist = builder.build();
                // Attaches or updates the adapter, scrolls to the saved row and may start an
                // auto-play if the service is already bound.
                refreshAdapter();
            }
        }
        else
        {
            // Only a new task determines the playlist controls here
            if (savedInstanceState == null)
            {
                // After a rotation the restored values are kept; only a new task asks
                // Playlist.isExpandable again.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // Restore Refresh menu item spinner if working
            if (Audio158714_PlaylistManager.isExpanding(this))
            {
                // If the options menu doesn't exist yet, showRefreshItem only sets
                // startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
                showRefreshItem();
            }
        }

        // Hardware volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // No palette swatch exists yet at this point, so -1 makes applyThemeColors take the title
        // color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a stream type changed elsewhere applies when the screen comes
        // back.
        streamType = PodcastPreferences.getStreamType(this);

        // Are we bound already?
        if (!serviceBound && !serviceBinding)
        {
            // Start service and bind to it
            serviceBinding = true;
            // The binding intent carries the START action and player type 0; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent bindIntent = new Intent("com.priteren.panduaniduladha.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.priteren.panduaniduladha.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // Holds bindService's return value, so a bind that could not be made stays false, is
            // retried on the next onStart, and is never unbound in onStop.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Track AudioService messages
        if (audioServiceReceiver == null)
        {
            // All five service actions go to one receiver, which branches on the action name.
            IntentFilter filter = new IntentFilter("com.priteren.panduaniduladha.broadcast.STATE_CHANGED");
            filter.addAction("com.priteren.panduaniduladha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.priteren.panduaniduladha.broadcast.POSITION_CHANGED");
            filter.addAction("com.priteren.panduaniduladha.broadcast.TRACK_CHANGED");
            filter.addAction("com.priteren.panduaniduladha.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Track SetRingtoneService messages
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.priteren.panduaniduladha.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.priteren.panduaniduladha.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Track PlaylistManager messages
        if (playlistManagerReceiver == null)
        {
            // Loaded, not-loaded, saved, expanded and error reports from the playlist manager all
            // go to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.priteren.panduaniduladha.Audio158714.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.priteren.panduaniduladha.Audio158714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.priteren.panduaniduladha.Audio158714.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.priteren.panduaniduladha.Audio158714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.priteren.panduaniduladha.Audio158714.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // bindService completes asynchronously, so on a first start audioService is usually still
        // null here. The UI is then reset to the no-track state until onServiceConnected calls
        // this again.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: onCreateDialog builds each one once, and onPrepareDialog fills or
        // starts it every time showDialog is called.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in a field because onPrepareDialog,
                // onSaveInstanceState and the static track-info helpers all read the dialog
                // through it.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Clearing the flag stops onSaveInstanceState from saving the
                                // dialog as open, so it is not rebuilt after the next rotation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            }

            case DIALOG_WAITING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Canceling the waiting dialog aborts the running fetch and drops both the cached
                // dialog and the pending item, so a later request starts from scratch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }
        // Any other dialog id is left to the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * Called to optionally update state of Dialog-s
     *
     * @param id
     * @param dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The trackInfo* fields are restored in onCreate, so after a rotation this
                // rebuilds the same contents without fetching again.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView label = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (label != null)
                    {
                        // A null or empty title shows the track_has_no_title text instead of
                        // leaving the label blank.
                        label.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    label = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row (heading, divider line and text) is shown only for a
                    // non-empty value and removed from layout with GONE otherwise;
                    // showTrackInfoRow applies the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null)
                        {
                            label.setText(trackInfoArtist);
                            label.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    label = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null)
                        {
                            label.setText(trackInfoAlbum);
                            label.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    label = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null)
                        {
                            label.setText(trackInfoYear);
                            label.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null)
                        {
                            label.setText(trackInfoShoutcast);
                            label.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    label = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null)
                        {
                            label.setText(trackInfoDescription);
                            label.setVisibility(View.VISIBLE);

                            // Try to scroll this scroll view to this offset, but wait until after
                            // the dialog is finished updating to do this.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // trackInfoScrollY is 0 right after showTrackInfo, and holds the
                                // saved offset when the dialog is rebuilt after re-creation.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_WAITING_TRACK_INFO:
            {
                // The pending item is copied into a final local so the completion callbacks below
                // keep the track even after pendingTrackItem is cleared.
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Only ask a stream for its metadata if that hasn't failed before
                        if (differsFromLastBadHtml(item.uri))
                        {
                            pendingTrackItem = item;
                            TrackInfoLoadTask.OnTaskCompleted taskCompleted = new TrackInfoLoadTask.OnTaskCompleted()
                            {
                                @Override
                                public void onTaskCompleted(StreamInfo info)
                                {
                                    // Don't ask this stream again once its metadata couldn't be read
                                    if (info == null || info == StreamInfo.empty())
                                    {
                                        // StreamInfo.empty() is compared by reference, so only
                                        // that shared empty instance or null marks the stream as
                                        // bad.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };

                            // The task is kept in trackInfoTask so canceling the waiting dialog,
                            // or onDestroy, can cancel it; showTrackInfo clears it once a result
                            // arrives.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskCompleted);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                        else
                        {
                            // Show generic info instead
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;

                        TrackInfoLoadTask.OnTaskCompleted taskCompleted = new TrackInfoLoadTask.OnTaskCompleted()
                        {
                            @Override
                            public void onTaskCompleted(StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        };

                        // Asset tracks are read through an asset file descriptor; other local
                        // tracks are read by LocalInfoTask from their uri.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(taskCompleted);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String filename = item.uri;
                                String folder = playlist.folder;
                                // The playlist folder is prefixed to the asset name; for example,
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }

                                // openFd throws IOException when the asset can't be opened as a
                                // descriptor; the catch then shows the dialog with generic info.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetInfoTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // Both are cleared before the posted runnable runs, so the waiting
                                // dialog's cancel handler no longer finds a task to cancel.
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    // Posted so that the dialog switch happens after the current
                                    // onPrepareDialog call has returned.
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Show generic info instead
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            LocalInfoTask localInfoTask = new LocalInfoTask(taskCompleted);
                            trackInfoTask = localInfoTask;
                            localInfoTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        // Removal is posted rather than done here, so the waiting dialog is not
                        // removed while it is still being prepared.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // No track to get information for; get rid of the waiting dialog.
                                removeDialog(DIALOG_WAITING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-built lists are refreshed on restart; playlists built from resources in
        // onCreate stay as they are.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus oldStatus = Audio158714_PlaylistManager.readStatus(this);
            if (oldStatus == PlaylistStatus.EXPANDED)
            {
                // A list last left in the expanded state is expanded again rather than reloaded
                // from its file.
                expandPlaylist();
            }
            else if (oldStatus == PlaylistStatus.SAVED)
            {
                // Reload the saved copy if it is older than a day
                loadPlaylist(1 * 24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the first fully visible row, the player state and the current track index in the
        // activity's own preferences.
        saveListPosition();

        // pausedByUser is set to true only in onRetainCustomNonConfigurationInstance.
        pausedByUser = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is busy with it
        if (playlistExpandable && !Audio158714_PlaylistManager.isSavingOrExpanding(this))
        {
            // savePlaylist hands the list to the manager through the static setCurrentPlaylist
            // before sending the SAVE request.
            savePlaylist();
        }

        if (playlistCacheTask != null)
        {
            // Canceling makes the cache task's loops stop at their next isCancelled check, and
            // onPostExecute then skips the list refresh.
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // A completed or still pending binding is unbound, and both flags are cleared so the next
        // onStart binds afresh.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            // Each receiver field is set back to null so the next onStart creates and registers a
            // fresh receiver.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleanup
        trackTitleView = null;
        seekBar = null;

        // Collapses any Refresh spinner and clears the pending start flag; the menu is rebuilt
        // with the next onCreateOptionsMenu.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy()
    {
        // Canceling the fetch here keeps its completion callback from posting a dialog for a
        // screen that is being destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save track if we're getting its info
        if (pendingTrackItem != null)
        {
            // A pending item tells onCreate to treat the screen as showing track info;
            // onPrepareDialog then restarts the fetch for it.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Save the last stream url whose metadata couldn't be read
        outState.putString("LastBad7Html", lastBadHtml);

        // Save if currently showing Track Info dialog or not
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save current vertical scroll position if currently showing the Track Info dialog
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // The current scroll offset is copied into the field as well as the bundle, so it
                // is not lost if the dialog is rebuilt before the next save.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save Track Info dialog's current field values
        outState.putString("TrackInfoTitle", trackInfoTitle);
        // These six strings are written even when null; onCreate reads them back as null and
        // onPrepareDialog then hides their rows.
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the current status of the menu "Refresh" item (spinner)
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Save the need to create the playlist "Refresh" menu item
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save if this list can be expanded or not
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Perform restore actions in onCreate()
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called during a configuration change, before the old instance is destroyed.
        pausedByUser = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // -------------------------------------------------------------------

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            // Controls are told apart by id; the shuffle and repeat indicators only change modes
            // and never talk to the service through an intent.
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play first gives the service this playlist and sets it to follow the
                    // playlist, then sends the play action for the list's current index.
                    audioService.setPlaylist(playlist);
                    audioService.autoPlayMode = AudioService.AUTO_PLAY_FOLLOW_PLAYLIST;

                    // Create service intent starting service command
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Without a playlist the service is told to play index 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.priteren.panduaniduladha.extra.TRACK_INDEX", index);
                    intent.putExtra("com.priteren.panduaniduladha.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    // Create service intent pause command
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    // Create service intent stop command
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // While the service plays this list, the service moves to the previous track;
                // otherwise only the list's own current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist())
                {
                    // Create service intent previous command
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Manually set previous position in the playlist
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                // Same split as previous: the service handles next when it plays this list,
                // otherwise the playlist advances with reason MANUAL.
                if (isPlayingThisPlaylist())
                {
                    // Create service intent next command
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Manually set next position in the playlist
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so one tap toggles between
                // SEQUENTIAL and SHUFFLE and shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, storing it
                // and showing a toast for the new mode.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            // Ignore invalid positions
            return;
        }

        // playTrackAt moves the list's index first and then asks the service, if bound, to play
        // the row the user tapped.
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, Share is promoted to an always-visible action with its own icon; otherwise
        // the item is removed from the inflated menu.
        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Note the new item instance for later updating
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the pending progress indication now that the item exists
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            // Cleared so showRefreshItem and hideRefreshItem never act on an item that was removed
            // from the menu.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current Shuffle menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The submenu's group is expected to be single-choice, so checking one item
                // replaces the previous check.
                int itemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_on;

                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        // Check the current Repeat menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF is the default when the switch matches none of the cases.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
            {
                String subject = "";
                // A prepared service decides the subject: "listening to" its now-playing text,
                // unless that is the no-track text, plus a space and the uri when the current item
                // is remote.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        if (!trackTitle.equals(getString(R.string.no_track)))
                        {
                            subject = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (subject.length() > 0)
                        {
                            subject += " ";
                        }
                        subject += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track; the subject then stays empty and
                    // falls back to the app label below.
                    if (index != -1)
                    {
                        AudioItem track = playlist.getCurrentItem();
                        // buildTrackLabel already wraps its text in the listening_to string.
                        subject = buildTrackLabel(track);
                    }
                }

                // Fall back to a generic subject line
                if (subject.length() == 0)
                {
                    subject = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    // Create service intent stop command
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The superclass still gets this item
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The superclass still gets this item
                handled = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat items act only with a playlist; without one the superclass gets the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.refresh:
            {
                // The list position is saved before the list is replaced by the expansion result,
                // so refreshAdapter can scroll back to it.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each added item uses its track position as item id and the action as group id;
        // onContextItemSelected relies on this pairing.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);

                // Info for selected track
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Sound options; the ringtone only on devices with telephony
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share this track with any installed apps
            if (shareEnabled)
            {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == MENU_ID_NONE)
        {
            // Generic menu item was pressed
            handled = super.onContextItemSelected(item);
        }
        else
        {
            int groupId = item.getGroupId();

            // Per-track menu item was pressed
            switch (groupId)
            {
                case MENU_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // onPrepareDialog reads the pending item when the waiting dialog is
                            // shown and starts the matching fetch task.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_WAITING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_RINGTONE:
                    // Flow for all three sound types: without Write Settings the system screen is
                    // opened first. Its result arrives in onActivityResult, then storage
                    // permission is checked, and setRingtone runs last with the stored track
                    // position.
                    if (ringtoneEnabled)
                    {
                        // Ask for the Write Settings permission first if required
                        if (canWriteSettings())
                        {
                            requestStorageThenSetSound(REQUEST_SET_RINGTONE, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                        }
                    }
                    break;

                case MENU_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled)
                    {
                        // Ask for the Write Settings permission first if required
                        if (canWriteSettings())
                        {
                            requestStorageThenSetSound(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;

                case MENU_ALARM_SOUND:
                    if (alarmSoundEnabled)
                    {
                        // Ask for the Write Settings permission first if required
                        if (canWriteSettings())
                        {
                            requestStorageThenSetSound(REQUEST_SET_ALARM_SOUND, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
                        }
                    }
                    break;

                case MENU_SHARE:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String subject = buildTrackLabel(audioItem);
                                // Falls back to naming the app when the label for this track comes
                                // out empty.
                                if (subject.length() == 0)
                                {
                                    subject = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_CACHE_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Set up an Intent to play the track once the download is completed
                            int notificationId = NotificationIds.next();
                            Playlist playItemPlaylist = playlist;
                            String playItemTitle = audioItem.title;
                            Intent playIntent = new Intent("com.priteren.panduaniduladha.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.priteren.panduaniduladha.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.priteren.panduaniduladha.extra.PLAYER_TYPE", 0);
                            if (playItemPlaylist != null)
                            {
                                playIntent.putExtra("com.priteren.panduaniduladha.extra.PLAYLIST_ID",
                                        playItemPlaylist.id);
                            }
                            playIntent.putExtra("com.priteren.panduaniduladha.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio158714_PlaylistManager.getActionPrefix());
                            if (playItemTitle != null && !playItemTitle.isEmpty())
                            {
                                playIntent.putExtra("com.priteren.panduaniduladha.extra.TITLE", playItemTitle);
                            }
                            // The load intent is wrapped as a PendingIntent and carried inside the
                            // play intent, along with the list id and manager prefix.
                            Intent loadIntent = Audio158714_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_JSON_FILENAME);
                            playIntent.putExtra("com.priteren.panduaniduladha.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            NotificationIds.next(),
                                            loadIntent, 0));
                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, notificationId,
                                            playIntent, 0);

                            if (playPendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the uri and autoplay extras starts the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.performDownload(audioItem.uri,
                                            false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.example.panduaniduladha.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.example.panduaniduladha.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.example.panduaniduladha.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.example.panduaniduladha.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_CACHE_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                // Download the track through the cache service
                                Intent cacheIntent = new Intent("com.example.panduaniduladha.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.example.panduaniduladha.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.example.panduaniduladha.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case MENU_CACHE_CANCEL:
                    // Canceling needs the bound service, because the download state is read from
                    // its cacheMap.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            AudioCacheService cacheService = audioCacheService;
                            String uri = audioItem.uri;
                            if (cacheService.cacheMap != null && uri != null && uri.length() > 0)
                            {
                                // Only queued or running downloads can be canceled
                                CacheItem.CacheState cacheState = cacheService.cacheMap.getState(uri);
                                if (cacheState == CacheItem.CacheState.QUEUED ||
                                        cacheState == CacheItem.CacheState.DOWNLOADING)
                                {
                                    // The cancel goes to FileDownloader through the cache
                                    // service's context and carries the request time and the cache
                                    // file currently in use.
                                    Intent cacheIntent = new Intent("com.example.panduaniduladha.FileDownloader.action.CANCEL",
                                            null,
                                            cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    cacheIntent.putExtra("com.example.panduaniduladha.extra.FROM_URI", uri);

                                    // Keep track of when the download was asked to abort
                                    long timestamp = System.currentTimeMillis();
                                    cacheIntent.putExtra("com.example.panduaniduladha.extra.TIMESTAMP", timestamp);

                                    cacheIntent.putExtra("com.example.panduaniduladha.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFile);
                                    cacheService.startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                case MENU_PLAY_RENAMED_TRACK:
                case MENU_PLAY_TRACK:
                    playTrackAt(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_PAUSE_TRACK:
                    // Pausing only applies when the service plays this list and the chosen row is
                    // its current track; otherwise nothing happens.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.autoPlayMode = AudioService.AUTO_PLAY_FOLLOW_PLAYLIST;
                        audioService.setAutoResume(false);

                        // Create service intent pause command
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_STOP_TRACK:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.autoPlayMode = AudioService.AUTO_PLAY_FOLLOW_PLAYLIST;
                        audioService.setAutoResume(false);

                        // Create service intent stop command
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_RESET_TRACK:
                    if (audioService != null && playlist != null)
                    {
                        boolean reset = false;
                        // For the track now playing in this list the player seeks to 0 and its
                        // stored position is cleared; for any other track only the stored cache
                        // position is cleared.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.autoPlayMode = AudioService.AUTO_PLAY_FOLLOW_PLAYLIST;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPosition(playlist.getItemKey(itemId), 0);
                            }
                            reset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getItemKey(itemId), 0);
                            reset = true;
                        }

                        // Rows are redrawn only when something was reset, so their displayed
                        // progress matches.
                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_CACHE_DELETE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // carries the uri to the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.performDelete(audioItem.uri);
                            }
                            else
                            {
                                // Delete the offline audio through the cache service
                                Intent cacheIntent = new Intent("com.example.panduaniduladha.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.example.panduaniduladha.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // pendingRequestArg holds the track position stored before the permission
                    // request.
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // In any event, consume this stored action
        pendingRequestCode = NO_REQUEST;
        pendingRequestArg = NO_REQUEST;
    }

    // Checks the storage permission and then sets the selected track as a sound.
    private void requestStorageThenSetSound(int requestCode, int itemId)
    {
        // Keep the request so it can be carried out once the permission is granted
        pendingRequestCode = requestCode;
        pendingRequestArg = itemId;

        int hasPermission =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Not yet granted: either a rationale dialog is shown first, or the system permission
        // prompt opens at once. The answer returns through onRequestPermissionsResult.
        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestCode was set from requestCode above, so the prompt
                                // reports back under the same code.
                                ActivityCompat.requestPermissions(Audio158714.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Remove the requested action since the user has denied permission
                                pendingRequestCode = NO_REQUEST;
                                pendingRequestArg = NO_REQUEST;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Remove the requested action since the user has denied permission
                        pendingRequestCode = NO_REQUEST;
                        pendingRequestArg = NO_REQUEST;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission granted
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Remove any requested action
            pendingRequestCode = NO_REQUEST;
            pendingRequestArg = NO_REQUEST;
        }
    }

    // ---------------------------------------------------------------

    /**
     * Ask the playlist manager to load the saved playlist in the background.
     */
    private void loadPlaylist(long maxAge)
    {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the list instead.
        Intent intent = new Intent("com.priteren.panduaniduladha.Audio158714.PlaylistManager.action.LOAD",
                null, this, Audio158714_PlaylistManager.class);
        intent.putExtra("com.priteren.panduaniduladha.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        // maxAge is in milliseconds.
        intent.putExtra("com.priteren.panduaniduladha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ask for an asynchronous background expansion of the playlist.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.priteren.panduaniduladha.Audio158714.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio158714_PlaylistManager.class);

        // A playlist without items, but with the same name, id and modes as in onCreate, is
        // published through setCurrentPlaylist before the EXPAND request is sent.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio158714/playlist_629009_417767_158714";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio158714_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resources the expander builds the tracks from
        intent.putExtra("com.priteren.panduaniduladha.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio158714_track_files);
        intent.putExtra("com.priteren.panduaniduladha.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio158714_track_titles);
        intent.putExtra("com.priteren.panduaniduladha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio158714_track_descriptions);
        intent.putExtra("com.priteren.panduaniduladha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio158714_track_types);

        intent.putExtra("com.priteren.panduaniduladha.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        // With this flag the manager also writes the expanded list to PLAYLIST_JSON_FILENAME.
        intent.putExtra("com.priteren.panduaniduladha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    private static String getAnalyticsEventName()
    {
        // "Audio" lowercased plus "_event" gives "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.priteren.panduaniduladha.Audio158714.PlaylistManager.action.SAVE",
                null, this, Audio158714_PlaylistManager.class);
        intent.putExtra("com.priteren.panduaniduladha.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        // The list goes through the manager's static slot, so it must be set before the SAVE
        // request is started.
        Audio158714_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION (-1) is returned when no row is completely visible, and position 0 is
            // stored in that case.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION)
            {
                listPosition = 0;
            }

            // These values go to the activity's own preferences file, apart from the PREFS_TAG
            // file that holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LISTINDEX_PREFERENCE, listPosition);

                    if (playlist != null)
                    {
                        // The player state is stored by enum name and the index as returned by
                        // getCurrentIndex, which can be -1.
                        editor.putString(PLAYER_STATE_PREFERENCE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return preferences object for audio lists.
     */
    private SharedPreferences getPrefs()
    {
        // The PREFS_TAG file holds the shuffle and repeat modes across all launches of this
        // screen.
        return getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is bound, a playlist exists and the two lists are the same
        // according to isSameAs.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Defaulting to OFF's name means mode is non-null whenever prefs exists; the playlist
            // and service fallbacks apply only without preferences.
            String name = prefs.getString(REPEAT_MODE_PREFERENCE,
                    Playlist.RepeatMode.OFF.name());
            // An unknown stored name throws IllegalArgumentException here.
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Same rule as getRepeatMode, with SEQUENTIAL as the default name.
            String name = prefs.getString(PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    // ---------------------------------------------------------------

    private void applyThemeColors(int swatchTitleColor)
    {
        // Set playlist controls text and tint colors using theme colors

        // Without a title color, take it from the toolbar theme
        if (swatchTitleColor == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve; primaryTint then keeps its
            // previous value, the field default on a first call.
            if (theme != 0)
            {
                swatchTitleColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, theme));
                primaryTint = swatchTitleColor;
            }
        }
        else
        {
            primaryTint = swatchTitleColor;
        }

        // Default secondary indicator tints to primary play/pause tints
        secondaryTint = primaryTint;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            // Blend secondary indicator tints with the primary tint
            secondaryTint = ThemeUtils.blendColor(ThemeUtils.getThemedContext(this, theme), primaryTint);
        }


        // Music controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * Combine an AudioItem's title and details into a "listening to" text.
     *
     * @param audioItem
     * @return formatted string describing the given AudioItem.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String label = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                // The details go in parentheses in album, artist, year order; for example title
                // "T" with album "A" and artist "B" gives "T (A, B)", and with only a year "Y"
                // gives "T (Y)".
                boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    String info = title + " (";

                    if (hasAlbum)
                    {
                        info += audioItem.album;
                        if (hasArtist)
                        {
                            info += ", " + audioItem.artist;
                        }
                        if (hasYear)
                        {
                            info += ", " + audioItem.year;
                        }
                    }
                    else if (!hasArtist)
                    {
                        if (hasYear)
                        {
                            info += audioItem.year;
                        }
                    }
                    else
                    {
                        info += audioItem.artist;
                        if (hasYear)
                        {
                            info += ", " + audioItem.year;
                        }
                    }

                    title = info + ")";
                }

                // Remote tracks also append their uri after a space, so the shared text includes
                // where the track plays from.
                if (audioItem.isRemote())
                {
                    label = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else
                {
                    label = title;
                }
            }
            else
            {
                // Use file/URL name if no stored title
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    label = audioItem.uri;
                }
            }
        }

        // Even an empty label is wrapped in the listening_to string.
        return (getString(R.string.listening_to, label));
    }

    private void refreshAdapter()
    {
        // Called from onCreate and the manager receiver; it does nothing until the list view
        // exists.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as context and as both click
            // and context-menu listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the row saved by saveListPosition, defaulting to 0.
            int listPosition = prefs.getInt(LISTINDEX_PREFERENCE, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // Auto-play needs both the list and the bound service; onServiceConnected covers the case
        // where the service arrives after the list.
        if (playlist != null && audioService != null)
        {
            // Play the requested track unless this playlist is already paused in the service
            if (autoPlayTrack >= 0)
            {
                // For example, with autoPlayTrack 2 the track plays only if the service is
                // stopped, or paused on another list; either way the request is dropped
                // afterwards.
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    // Without a pending auto-play, the method returns before autoPlayPending is
                    // reset.
                    return;
                }
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch))
                {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is usable only while the service plays this list; otherwise the UI is reset
            // below.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The bar's maximum is the duration, so service positions map directly onto
                    // it.
                    seekBar.setMax(audioService.getDuration());

                    // Show the service's track title unless another status is shown
                    if ((trackTitleView == null) ||
                            (statusText == null || statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get current playback position and total
                    int position = audioService.getCurrentPosition();
                    String formattedTimeText = null;
                    // -1 means the service has no position yet; the bar then shows 0 and "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        formattedTimeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        formattedTimeText = "0:00";
                    }
                    setCurrentTimeText(formattedTimeText);

                    int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // (re)Start progress updater if already playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call; only user drags seek, and only while
                // this list is playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // Only seek if the service plays this playlist
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            // The time text follows the thumb even when no seek is sent.
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                // Returns here so the reset below only runs when the service is not playing this
                // list.
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            // Reset UI
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before Android 6.0 (API 23) there is no runtime Write Settings check, so writing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void setRingtone(int index, int type)
    {
        // External storage must be mounted; otherwise a toast names the sound type and nothing is
        // sent.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                // An out-of-range position leaves audioItem null and shows the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null)
                {
                    // Live streams can't be used as sounds
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check if user is trying to set a ringtone on a device without telephony
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The track, its folder and the sound type go to SetRingtoneService, which
                    // reports back through SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.priteren.panduaniduladha.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.priteren.panduaniduladha.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.priteren.panduaniduladha.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // No external storage available
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        int nameId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types used by this screen are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Replace the waiting dialog with the track info dialog for the given item.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info)
    {
        // Cleared at once so the waiting dialog's cancel handler finds no task once a result has
        // arrived.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            // Posted to the main-thread handler so the dialog swap happens on the UI thread after
            // the current callback returns.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_WAITING_TRACK_INFO);
                    fillTrackInfo(audioItem, info);
                    // A new result starts scrolled to the top, and the flag marks the dialog as
                    // open for onPrepareDialog and onSaveInstanceState.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, StreamInfo info)
    {
        String shoutcastText;
        // Only real stream info fills the stream fields; null or StreamInfo.empty() leaves just
        // the track title and an empty stream row.
        if (info != null && info != StreamInfo.empty())
        {
            final String lineSep = System.getProperty("line.separator");

            // Add the stream's own title when it has one
            trackInfoTitle = info.getStreamTitle().length() > 0 ?
                    audioItem.title + lineSep + lineSep + info.getStreamTitle() : audioItem.title;

            // Stream status and listener details
            shoutcastText = getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSep +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) +
                    lineSep +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    lineSep +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    lineSep +
                    getString(R.string.metadata_bitrate, info.bitRate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set to empty strings, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the stream info.
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the track info dialog's values.
     */
    static void resetTrackInfo(Audio158714 activity)
    {
        // Clears all six values and the scroll offset on the given activity, so an empty dialog
        // shows only the no-title text.
        activity.trackInfoTitle = null;
        activity.trackInfoArtist = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoYear = null;
        activity.trackInfoShoutcast = null;
        activity.trackInfoDescription = null;
        activity.trackInfoScrollY = 0;
    }

    /**
     * Puts the trackInfo* values into the track info dialog's view, when it has been created. As
     * in onPrepareDialog, an empty title shows the no-title text and an empty value hides its row.
     */
    static void loadTrackInfoFields(Audio158714 activity)
    {
        View view = activity.trackInfoView;
        // Nothing to fill before onCreateDialog has inflated the view.
        if (view == null)
        {
            return;
        }
        TextView label = (TextView) view.findViewById(R.id.title_text);
        if (label != null)
        {
            String title = activity.trackInfoTitle;
            label.setText(title != null && title.length() > 0 ?
                    title : activity.getString(R.string.track_has_no_title));
        }
        showTrackInfoRow(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
        showTrackInfoRow(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
        showTrackInfoRow(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
        showTrackInfoRow(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                activity.trackInfoShoutcast);
        showTrackInfoRow(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                activity.trackInfoDescription);
    }

    /**
     * Shows the current values again in an existing track info view, scrolled to the top.
     */
    static void refreshTrackInfoView(Audio158714 activity)
    {
        // The offset is reset even without a view, so the next dialog build also starts at the
        // top.
        activity.trackInfoScrollY = 0;
        if (activity.trackInfoView != null)
        {
            loadTrackInfoFields(activity);
            View scrollView = activity.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    private static void showTrackInfoRow(View view, int headingId, int lineId, int textId, String value)
    {
        // For example, a null or "" value gives GONE for the heading, line and text together; any
        // other value makes all three VISIBLE.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        View heading = view.findViewById(headingId);
        View line = view.findViewById(lineId);
        TextView label = (TextView) view.findViewById(textId);
        if (heading != null)
        {
            heading.setVisibility(visibility);
        }
        if (line != null)
        {
            line.setVisibility(visibility);
        }
        if (label != null)
        {
            // Text is set only for a shown row, so a hidden row keeps its old text.
            if (visibility == View.VISIBLE)
            {
                label.setText(value);
            }
            label.setVisibility(visibility);
        }
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only a reported PHONE_TYPE_NONE counts as no telephony; a missing manager still counts
        // as having it.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            // The list's index moves even without a bound service, so the highlighted row follows
            // the choice.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is taken from the adapter's playlist, which onServiceConnected may have
        // switched to the service's own list instance.
        AudioItem audioItem = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.autoPlayMode = AudioService.AUTO_PLAY_FOLLOW_PLAYLIST;
            audioService.setAutoResume(false);

            // Create service intent start command to play the indicated track
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // The same intent serves as the play command and, below, as the binding intent.
            intent.putExtra("com.priteren.panduaniduladha.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulled so the next setTrackTitle call looks the title view up again.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                // When not yet bound, the UI refresh waits for onServiceConnected instead of
                // running now.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            // onStop clears seekBar, so it is looked up again here.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinkController != null)
        {
            Blinker blinker = blinkController;
            // The running flag keeps a second post from being queued while one is pending;
            // stopBlinking clears it.
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopBlinking()
    {
        // Stopping requires the time view; it is left visible so a blink never ends hidden.
        if (blinkController != null && currentTimeView != null)
        {
            Blinker blinker = blinkController;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean cachedFileExists(String path)
    {
        // A file counts as cached only when the cache service is bound, the path is non-empty, and
        // the file at the path the service maps it to exists.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    private static boolean isPlayRefreshEnabled()
    {
        return true;
    }

    private static boolean isSeekBarLoggingEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTrackingEnabled()
    {
        return true;
    }

    private static boolean isCacheStatusUpdateEnabled()
    {
        return false;
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the service's
     * current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Works only with a bound service and a new list; the service is handed the new list at
        // the end.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // Playlist.syncState is a static call made before the two lists are compared.
                Playlist.syncState();
                Playlist current = playlist;
                boolean same = true;
                // The lists count as the same when they are one instance, or when all ten compared
                // fields are equal; instanceof is false only for a null current list.
                if (current != serviceList)
                {
                    if (current instanceof Playlist)
                    {
                        if (!ObjectUtils.equals(serviceList.name, current.name) ||
                                !ObjectUtils.equals(serviceList.id, current.id) ||
                                !ObjectUtils.equals(serviceList.sourceType, current.sourceType) ||
                                !ObjectUtils.equals(serviceList.folder, current.folder) ||
                                !ObjectUtils.equals(serviceList.shuffleMode, current.shuffleMode) ||
                                !ObjectUtils.equals(serviceList.contentType, current.contentType) ||
                                !ObjectUtils.equals(serviceList.repeatMode, current.repeatMode) ||
                                !ObjectUtils.equals(serviceList.updatedAt, current.updatedAt) ||
                                !ObjectUtils.equals(serviceList.items, current.items) ||
                                !ObjectUtils.equals(serviceList.shuffleOrder, current.shuffleOrder))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                if (!same)
                {
                    // If the service plays a different playlist, it is left untouched and does not
                    // receive the new list.
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Find the service's current track in the new list
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is kept when its item there still matches the
                    // playing item. Otherwise the new list is searched, first by equals and then
                    // by uri ignoring case.
                    if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                // Fall back to matching the track by its uri
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If no match is found the index stays -1, isValidIndex rejects it, and the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Keep the service's player state
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.autoPlayMode = AudioService.AUTO_PLAY_FOLLOW_PLAYLIST;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback)
    {
        // The mode goes to the service, this playlist, the indicator and the preferences, so every
        // reader of getRepeatMode sees it.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save for later restore
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREFERENCE, repeatMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null feedback, so only button taps show a toast.
        if (feedback != null && feedback.length() > 0)
        {
            showToast(feedback);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                // OFF and unknown modes get the plain repeat icon in the secondary tint, ONE_TRACK
                // the repeat-one icon, and ALL_TRACKS the plain icon, both in the primary tint.
                case OFF:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles this list each time; SEQUENTIAL only changes the
            // mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Use the same shuffle order as this playlist where possible
                boolean copied = false;
                if (playlist != null)
                {
                    // The order is copied when the service list is empty or the sizes agree, for
                    // example 5 entries for 5 items; with 4 entries for 5 items the service list
                    // shuffles on its own.
                    if (playlist.shuffleOrder != null
                            && (serviceList.items == null || serviceList.items.size() == 0
                            || playlist.shuffleOrder.size() == serviceList.items.size()))
                    {
                        // A new ArrayList is made, so later reshuffles of either list don't change
                        // the other.
                        serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }
                if (!copied)
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save for later restore
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_PREFERENCE, shuffleMode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0)
        {
            showToast(feedback);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and only switches to the primary tint.
                case SHUFFLE:
                    imageButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showRefreshItem()
    {
        boolean preCreate = true;
        // With an existing Refresh item the spinner is shown at once; otherwise the flag makes
        // onCreateOptionsMenu show it once the item exists.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            preCreate = false;
        }
        // Invoke when the item is actually created
        startProgressWhenReady = preCreate;
    }

    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void showToast(String feedback)
    {
        if (feedback != null && feedback.length() > 0)
        {
            // One Toast is kept and its text replaced, so quick repeated taps reuse a single
            // toast.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(feedback);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of the two buttons is visible; pause appears only while playing and only
        // when the service plays this list.
        boolean showPauseButton = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener handles both buttons and tells them apart by the which argument;
        // backing out goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private boolean differsFromLastBadHtml(String streamUrl)
    {
        // A null url gives false, so streams without a uri are never asked for metadata; any url
        // other than the last failed one gives true.
        boolean ask = (streamUrl != null) && (!streamUrl.equals(lastBadHtml));
        return ask;
    }

    // Asks the user to grant the Write Settings permission in the system settings.
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        // Keep the request so it can be carried out once the permission is granted
        pendingRequestCode = requestCode;
        pendingRequestArg = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        // Opens the system Write Settings screen for this package; the outcome is
                        // checked in onActivityResult under REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.priteren.panduaniduladha"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // Remove the requested action since the user has denied permission
                        pendingRequestCode = NO_REQUEST;
                        pendingRequestArg = NO_REQUEST;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Remove the requested action since the user has denied permission
                pendingRequestCode = NO_REQUEST;
                pendingRequestArg = NO_REQUEST;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // -------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // The permission is checked again directly rather than through resultCode; the stored
            // sound request then continues with the storage check.
            if (canWriteSettings())
            {
                // Carry out the stored request now that the permission is granted
                if (pendingRequestCode != NO_REQUEST &&
                        pendingRequestArg != NO_REQUEST)
                {
                    requestStorageThenSetSound(pendingRequestCode, pendingRequestArg);
                }
            }
            else
            {
                // Remove the requested action since the user has denied permission
                pendingRequestCode = NO_REQUEST;
                pendingRequestArg = NO_REQUEST;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setCurrentTimeText(String currentTimeText)
    {
        // The view is looked up once and then reused.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // Remember the shown text so it can be restored
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    // ----------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both the success and the error broadcast from SetRingtoneService are received and
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.priteren.panduaniduladha.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Success, nothing to do
            }
            else if ("com.priteren.panduaniduladha.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are ignored
            }
        }
    }

    // ----------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Update UI elements in response to broadcast status and progress messages
         * from the AudioService.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Must be current playlist
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.priteren.panduaniduladha.broadcast.STATE_CHANGED".equals(action))
            {
                // Current AudioService PlayerState has changed
                String stateName = intent.getStringExtra("com.priteren.panduaniduladha.extra.STATE");
                intent.getIntExtra("com.priteren.panduaniduladha.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    case Preparing:
                        // Preparing shows the pause button and resets the bar and time, since the
                        // new track's position starts at zero.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Clear the title unless it already says No Track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isPlayRefreshEnabled();
                        // Playing runs a full refresh, which also restarts the one-second progress
                        // updater.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused makes the current-time label blink until playback resumes or
                        // stops.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Reset UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.priteren.panduaniduladha.broadcast.POSITION_CHANGED".equals(action))
            {
                // Current AudioService position has changed
                if (seekBar != null)
                {
                    // The position extra defaults to 0; it is applied only while the seek bar is
                    // still looked up.
                    int seekPos = intent.getIntExtra("com.priteren.panduaniduladha.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(formatTime(seekPos));
                }
                else
                {
                    isSeekBarLoggingEnabled();
                }
            }
            else if ("com.priteren.panduaniduladha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTrackingEnabled();
                String nowPlayingText = intent.getStringExtra("com.priteren.panduaniduladha.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    // Set to the "No Track" string if text is zero-length.
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    // Show nothing while stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.priteren.panduaniduladha.broadcast.TRACK_CHANGED".equals(action))
            {
                // Current AudioItem has changed
            }
            else if ("com.priteren.panduaniduladha.broadcast.ERROR".equals(action))
            {
                // Show the error message in place of the track title
                String errorText = intent.getStringExtra("com.priteren.panduaniduladha.extra.ERROR_MESSAGE");
                // A missing message leaves the current title as it is.
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // ----------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Take over a playlist loaded or expanded by the playlist manager.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.priteren.panduaniduladha.Audio158714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the list to the service only if it doesn't play another one
                boolean confirmedActive = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    confirmedActive = false;
                }

                // Get the currently loaded mode/options
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through its static current-playlist slot, not
                // through the intent.
                Playlist loadedPlaylist = Audio158714_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded list is saved again right after it is taken over.
                    savePlaylist();

                    if (confirmedActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.autoPlayMode = AudioService.AUTO_PLAY_FOLLOW_PLAYLIST;
                    }

                    isPlayRefreshEnabled();
                    refreshPlaybackUi();
                    isSeekBarLoggingEnabled();

                    // A paused service on this list restarts the blinking time label.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                    isCacheStatusUpdateEnabled();
                }
            }
            else if ("com.priteren.panduaniduladha.Audio158714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so expand it instead
                expandPlaylist();
            }
            else if ("com.priteren.panduaniduladha.Audio158714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Hand the list to the service only if it doesn't play another one
                boolean confirmedActive = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    confirmedActive = false;
                }

                // Get the currently loaded mode/options
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio158714_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    if (confirmedActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.autoPlayMode = AudioService.AUTO_PLAY_FOLLOW_PLAYLIST;
                    }
                    isCacheStatusUpdateEnabled();
                }

                // The spinner is hidden even when no expanded list could be read.
                hideRefreshItem();
            }
            else if ("com.priteren.panduaniduladha.Audio158714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Done with save of last list - no action necessary
            }
            else if ("com.priteren.panduaniduladha.Audio158714.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.priteren.panduaniduladha.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        // Only an expansion error stops the Refresh spinner; load and save errors
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    // ----------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheStatusUpdateEnabled();
        }
    }

    // ----------------------------------

    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute(), since doInBackground reads everything through it.
         */
        Audio158714 activity;

        /**
         * Bring the cache states of the playlist's tracks in line with the
         * cached files and the audio service's player state.
         *
         * @param params
         * @return whether any cache state was changed
         */
        @Override
        protected Object doInBackground(Object... params)
        {
            boolean changed = false;

            Playlist audioPlaylist = activity.playlist;
            if (audioPlaylist != null && activity.audioCacheService != null)
            {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts as available, since existing cached files only
                // need to be read.
                boolean storageAvailable =
                        (Environment.MEDIA_MOUNTED.equals(storageState) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));

                boolean hasNetworkConnectivity = NetworkUtils.isConnected();

                if (activity.audioService != null)
                {
                    // Decides whether the service's current item stands for one of these tracks;
                    // for another list an empty item is used instead.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playingThisPlaylist)
                    {
                        currentTrack = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentTrack = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioPath = audioItem.uri;
                            boolean sameTrack;
                            // Tracks are matched by file name, compared ignoring case; a missing
                            // uri on either side means no match.
                            if (currentTrack != null && audioItem.uri != null && currentTrack.uri != null)
                            {
                                String audioFilename = AudioItem.getFileName(audioItem.uri);
                                String currentFilename = AudioItem.getFileName(currentTrack.uri);
                                sameTrack = audioFilename.equalsIgnoreCase(currentFilename);
                            }
                            else
                            {
                                sameTrack = false;
                            }

                            // Only tracks the cache service already knows about are checked.
                            if (activity.audioCacheService.isTracked(audioPath))
                            {
                                // Check the cached file is still there
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioPath);
                                // A track marked cached whose file is gone, or whose storage is
                                // unavailable, is marked unavailable.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setAvailable(audioPath, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setAvailable(audioPath, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(audioPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are started once there is a network connection,
                                // but only for cacheable tracks that are not live streams.
                                if (hasNetworkConnectivity && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !sameTrack))
                                {
                                    activity.audioCacheService.setStatus(audioPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Reflect the service's player state on the current track
                            if (playingThisPlaylist && sameTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(audioPath, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(audioPath, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(audioPath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; no playing states are touched.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioPath = audioItem.uri;
                            if (activity.audioCacheService.isTracked(audioPath))
                            {
                                // Check the cached file is still there
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioPath);
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setAvailable(audioPath, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setAvailable(audioPath, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(audioPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // The list is redrawn only when a state changed and the task wasn't canceled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                // Update the list on the UI thread
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private static boolean verbose = true;
    /**
     * One checker instance is shared by all instances of this activity and used by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Created with the activity on the main thread, so posted runnables such as the track-info
     * dialog swap run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Set by the auto-play logic in refreshAdapter and onServiceConnected, where true makes track
     * 0 play when the service is idle.
     */
    private boolean autoPlayPending;
    private boolean pausedByUser;

    // -------------------------------------------------------------------

    // Current playlist
    private Playlist playlist;

    // Binding state of the audio service
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop; with serviceBound it keeps the activity from binding
     * twice.
     */
    private boolean serviceBinding = false;

    // Binding state of the audio cache service
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection once the cache service binds.
     */
    private AudioCacheService audioCacheService;
    private CacheStatusHelper cacheHelper;
    private CacheSyncTask playlistCacheTask;

    // Configuration options
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    private StreamType streamType = StreamType.STREAM;
    /**
     * Feature switches for the context menu and the share action, all taken from the defaults at
     * the end of the class.
     */
    private boolean ringtoneEnabled = DEFAULT_RINGTONE_ENABLED;
    private boolean notificationSoundEnabled = DEFAULT_NOTIFICATION_SOUND_ENABLED;
    private boolean alarmSoundEnabled = DEFAULT_ALARM_SOUND_ENABLED;
    private boolean shareEnabled = DEFAULT_SHARE_ENABLED;
    private boolean shareMenuEnabled = DEFAULT_SHARE_MENU_ENABLED;

    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo.getId.
     */
    int appLabelId = -1;
    /**
     * Track index requested by the launching intent, or -1 for none; it is reset once played.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the Refresh menu item existed; onCreateOptionsMenu
     * then starts it.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; onCreateOptionsMenu keeps the Refresh item only when
     * this is set.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private int toolbarColor;
    private boolean playlistExpandable;
    /**
     * The sound request (code and track position) waiting for a permission; both are NO_REQUEST
     * when none is waiting.
     */
    private int pendingRequestCode = NO_REQUEST;
    private int pendingRequestArg = NO_REQUEST;

    /**
     * The first three keys live in the activity's own preferences, the two mode keys in the
     * PREFS_TAG file.
     */
    private final static String LISTINDEX_PREFERENCE = "listIndex";
    private final static String CURRENT_TRACK_PREFERENCE = "currentTrack";
    private final static String PLAYER_STATE_PREFERENCE = "playerState";
    private final static String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    /**
     * Last text put in the title view; saved and restored across re-creation and compared against
     * the no-track text.
     */
    private String statusText;

    /**
     * Used for loading, saving and expanding, and for the load intent sent along with
     * cache-and-play.
     */
    private static final String PLAYLIST_JSON_FILENAME =
            "Audio158714_playlist.json";
    private static final String PREFS_TAG =
            "com.priteren.panduaniduladha.AudioActivity";
    /**
     * Dialog ids for onCreateDialog, onPrepareDialog and showDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAITING_TRACK_INFO = 3;
    private View trackInfoView;

    // Track Info dialog contents, kept across re-creation of the activity
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the waiting dialog shows; cleared once the result or
     * a cancel arrives.
     */
    AudioItem pendingTrackItem;
    TrackInfoLoadTask trackInfoTask;
    /**
     * Last stream uri whose metadata came back empty; differsFromLastBadHtml skips fetching that
     * uri again. volatile makes writes visible to other threads.
     */
    volatile String lastBadHtml;

    // Context menu groups
    private static final int MENU_ID_NONE = -1;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_CACHE_AND_PLAY = 11;
    private static final int MENU_CACHE_DOWNLOAD = 12;
    private static final int MENU_CACHE_CANCEL = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_PLAY_RENAMED_TRACK = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_RESET_TRACK = 18;
    private static final int MENU_CACHE_DELETE = 19;

    // Permission request codes
    private static final int NO_REQUEST = -1;
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system Write Settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private TextView currentTimeView;
    /**
     * Toggled by the blink runnable to alternate the time label between visible and invisible.
     */
    private boolean labelVisible = false;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder, so binding to any other binder type fails here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            isSeekBarLoggingEnabled();

            // A service already paused on this list shows the blinking time at once.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // When the service holds a non-empty list that is the same playlist, its instance
                // is adopted for both the screen and the adapter; an empty service list is given
                // this playlist instead.
                if (serviceList != null && serviceList.size() != 0)
                {
                    // Take over the service's list if it is the same playlist
                    if (playlist.isSameAs(serviceList))
                    {
                        playlist = serviceList;
                        audioService.autoPlayMode = AudioService.AUTO_PLAY_FOLLOW_PLAYLIST;
                        audioService.setAutoResume(isCacheStatusUpdateEnabled());
                        isCacheStatusUpdateEnabled();

                        // Sync the UI list to the one we're playing
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.autoPlayMode = AudioService.AUTO_PLAY_FOLLOW_PLAYLIST;
                    audioService.setAutoResume(isCacheStatusUpdateEnabled());
                }
                isCacheStatusUpdateEnabled();

                // A track requested by the intent wins over the pending play of track 0, and both
                // requests are cleared once handled.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are set after binding so they match the stored modes and the service
            // state.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Switch the cache service over to the shared cache file
            AudioCacheService service = audioCacheService;
            if ("audio_cache.dat".length() > 0)
            {
                // The service is moved to the shared "audio_cache.dat" file. With no current file
                // it selects it directly; with another file it first saves that file and
                // unregisters its map.
                if (service.cacheMap != null)
                {
                    if (!"audio_cache.dat".equals(service.currentFile))
                    {
                        if (service.currentFile == null || service.currentFile.length() <= 0)
                        {
                            service.selectFile("audio_cache.dat", true);
                        }
                        else
                        {
                            service.saveCache(service.currentFile);
                            AudioCacheService.registerCacheMap(service.currentFile, null);
                            service.selectFile("audio_cache.dat", false);
                        }
                    }
                }
                else
                {
                    service.selectFile("audio_cache.dat", false);
                }
            }

            // Have this list's own cache file merged in
            AudioCacheService mergeService = audioCacheService;
            // This list's own cache file is merged into the shared one and deleted. That happens
            // only when wasNotFound reports false and the file is not the one currently open.
            if ("Audio158714_cache.dat".length() > 0
                    && !AudioCacheService.wasNotFound(mergeService, "Audio158714_cache.dat")
                    && !"Audio158714_cache.dat".equals(mergeService.currentFile))
            {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.example.panduaniduladha.extra.FILENAME", "Audio158714_cache.dat");
                intent.putExtra("com.example.panduaniduladha.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
            isCacheStatusUpdateEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheHelper = null;
            isCacheStatusUpdateEnabled();
        }
    };
    /**
     * Each run flips the time label between VISIBLE and INVISIBLE; startBlinking and stopBlinking
     * manage its scheduling.
     */
    private Blinker blinkController = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Toggle the current time display
            if (currentTimeView != null)
            {
                if (labelVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls once a second while the service is playing; it stops rescheduling once
            // playback stops or seekBar is null.
            if (audioService != null)
            {
                // Update tracking seekbar
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isSeekBarLoggingEnabled();
            }
        }
    };

    // The AudioService bound to this activity
    private AudioService audioService;

    /**
     * All five features are on by default.
     */
    private final static boolean DEFAULT_RINGTONE_ENABLED = true;
    private final static boolean DEFAULT_NOTIFICATION_SOUND_ENABLED = true;
    private final static boolean DEFAULT_ALARM_SOUND_ENABLED = true;
    private final static boolean DEFAULT_SHARE_ENABLED = true;
    private final static boolean DEFAULT_SHARE_MENU_ENABLED = true;
}
