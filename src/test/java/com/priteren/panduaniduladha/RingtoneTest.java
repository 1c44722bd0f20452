/*
 * Each test builds Audio158714 with external storage mounted and a local receiver that records
 * every ACTION_RINGTONE_SET and ACTION_ERROR action in arrival order. A sound is picked through
 * select: the menu group chooses the type (1 ringtone, 2 notification, 3 alarm) and the item id
 * chooses the track. Permissions are prepared beforehand through the shadow application, the
 * WRITE_SETTINGS app op, dialog buttons and faked permission results. started and ringtoneStart
 * catch the activity's SetRingtoneService start, and runService feeds that intent to the service
 * against a fake media store registered under MediaStore.AUTHORITY. started clears the recorded
 * starts, so each check sees only the starts made since the previous check.
 */
package com.priteren.panduaniduladha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A row's track as ringtone, notification or alarm sound: Audio158714's permission steps and
 * refusals, and SetRingtoneService's copy, media store row and default sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int ALARM = RingtoneManager.TYPE_ALARM;

    /** Media store keeping the inserted rows. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Values are kept in insert order, so rows.get(i) is the i-th row the service inserted.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after adding, so the first insert returns .../1 and the
            // third .../3; the default-sound asserts rely on this numbering.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    /** Media store refusing every row. */
    public static class FullMediaProvider extends MediaProvider {
        /**
         * A null uri from insert is the media store failure that failedStepsBroadcastError expects
         * to turn into ACTION_ERROR.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    }

    private Application app;
    private Audio158714 activity;
    private String[] files;
    /**
     * Filled by the receiver registered in setUp and never cleared within a test, so the asserts
     * compare the whole history of actions.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage is the baseline; refusalsShowTheirToasts switches to read-only storage
        // to reach the no-storage refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An IntentFilter rejects any intent that carries a category it does not list, so without
        // this line, broadcasts sent with CATEGORY_DEFAULT would go unrecorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // The screen binds the real services
        activity = Robolectric.buildActivity(Audio158714.class).setup().get();
        // Asset names by track position; ringtoneStart compares them with the item uri, and the
        // copy check compares against the asset's length.
        files = app.getResources().getStringArray(R.array.Audio158714_track_files);
    }

    @Test
    public void grantedPermissionsMakeTheTrackTheDefaultSound() throws Exception {
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(STORAGE);
        String[] titles = app.getResources().getStringArray(R.array.Audio158714_track_titles);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM};
        // Round i picks group i+1 and track i: the ringtone gets track 0, the notification track 1
        // and the alarm track 2, all against the same provider.
        for (int i = 0; i < 3; i++) {
            select(i + 1, i);
            runService(ringtoneStart(types[i], i));

            // In round 2 the alarm default must be EXTERNAL_CONTENT_URI/3, the id MediaProvider
            // gave the third insert.
            assertEquals(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), files[i]);
            // Equal byte counts between the asset and the copy in the public ringtones,
            // notifications or alarms folder show that the whole file was copied.
            assertEquals(app.getAssets().openFd(files[i]).getLength(), file.length());
            ContentValues row = media.rows.get(i);
            assertEquals(file.getAbsolutePath(), row.getAsString(Media.DATA));
            assertEquals(titles[i], row.getAsString(Media.TITLE));
            assertEquals("audio/x-wav", row.getAsString(Media.MIME_TYPE));
            for (int j = 0; j < 3; j++) {
                // Only the chosen type's flag is true: in round 1, IS_NOTIFICATION is true and
                // IS_RINGTONE and IS_ALARM are false.
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
            assertFalse(row.getAsBoolean(Media.IS_MUSIC));
            // Each round adds one ACTION_RINGTONE_SET and no ACTION_ERROR, so after round 2 the
            // list holds three successes.
            assertEquals(Collections.nCopies(i + 1, SetRingtoneService.ACTION_RINGTONE_SET), broadcasts);
        }
    }

    @Test
    public void failedStepsBroadcastError() {
        shadowOf(app).grantPermissions(STORAGE);
        select(3, 0);
        // The start is caught once and reused for both runs; each run's provider is set up just
        // before that run.
        Intent intent = ringtoneStart(ALARM, 0);
        // The media store gives no uri
        Robolectric.setupContentProvider(FullMediaProvider.class, MediaStore.AUTHORITY);
        runService(intent);
        // The folder is prefixed to the asset name, and there is no "sounds" folder
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // putExtra changes that same intent and returns it, so the second run differs from the
        // first only by the folder extra.
        runService(intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "sounds"));
        // Exactly one error per failed run and no success.
        assertEquals(Collections.nCopies(2, SetRingtoneService.ACTION_ERROR), broadcasts);
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogComesFirst() {
        shadowOf(app).grantPermissions(STORAGE);
        // Pressing positive opens the Write Settings screen for a result instead of starting the
        // service.
        askWithoutWriteSettings(3, 1, DialogInterface.BUTTON_POSITIVE);
        assertNull(started());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Writing is allowed before the result is delivered, as the system would have done while
        // the settings screen was open; the stored alarm request for track 1 must then start the
        // service.
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ringtoneStart(ALARM, 1);

        // The negative button and cancelling drop the request
        askWithoutWriteSettings(2, 0, DialogInterface.BUTTON_NEGATIVE);
        // The first round's request code is reused, as if the settings screen answered late.
        assertDropped(settings.requestCode);
        // Button 0 leaves the dialog open so it can be cancelled instead of clicked.
        askWithoutWriteSettings(2, 0, 0);
        ShadowDialog.getLatestDialog().cancel();
        assertDropped(settings.requestCode);
    }

    @Test
    public void withoutStorageThePermissionIsRequestedFirst() {
        select(2, 2);
        // Without the grant, the pick asks for storage first, and Robolectric records the
        // requested permissions.
        assertArrayEquals(new String[]{STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A refusal must not start the service.
        answerStorageRequest(false);
        assertNull(started());

        // No rationale is flagged yet, so the second pick goes straight to the permission request
        // again.
        select(2, 2);
        answerStorageRequest(true);
        ringtoneStart(RingtoneManager.TYPE_NOTIFICATION, 2);

        // After an earlier refusal the rationale dialog asks before the request
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(3, 0);
        // No permission request is started until the rationale dialog is answered.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        clickOnDialog(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        answerStorageRequest(true);
        ringtoneStart(ALARM, 0);
    }

    @Test
    public void refusalsShowTheirToasts() {
        shadowOf(app).grantPermissions(STORAGE);
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(0).type = AudioItem.ItemType.LIVE_STREAM;
        select(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // With no phone radio, the ringtone pick is refused.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 1);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Read-only storage refuses the notification pick even though the storage permission is
        // granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        select(2, 1);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service.
        assertNull(started());
    }

    /**
     * RoboMenuItem's constructor argument is the item id, read as the track position, and the
     * group id is the sound type; idling runs whatever the pick posted to the main thread.
     */
    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        ShadowLooper.idleMainLooper();
    }

    private void setCanWrite(boolean allowed) {
        // MODE_ALLOWED grants and MODE_ERRORED denies the WRITE_SETTINGS app op for this app's uid
        // and package.
        int mode = allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED;
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** Picks a sound without Write Settings and answers the dialog (0: not). */
    private void askWithoutWriteSettings(int group, int position, int button) {
        // The op is denied before the pick so that the activity finds Write Settings missing.
        setCanWrite(false);
        select(group, position);
        if (button != 0) {
            clickOnDialog(R.string.write_settings_permission_request, button);
        }
    }

    private void clickOnDialog(int messageId, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        // Checking the message makes sure the latest dialog is the expected one before a button is
        // pressed.
        assertEquals(activity.getString(messageId), message.getText().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A late grant finds no stored request any more. */
    private void assertDropped(int settingsRequestCode) {
        // Idling first lets the dropped request settle. After that, no settings screen may have
        // been started, and a grant followed by an OK result under the old request code must still
        // start nothing.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        setCanWrite(true);
        activity.onActivityResult(settingsRequestCode, Activity.RESULT_OK, null);
        assertNull(started());
    }

    /** Answers the storage request as the system's permission screen does. */
    private void answerStorageRequest(boolean grant) {
        assertNull(started());
        // The request is the activity-for-result that Activity.requestPermissions starts, and its
        // result is fed back carrying the names and results extras.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        if (grant) {
            // Granting in the shadow too keeps later permission checks consistent with the answer
            // given.
            shadowOf(app).grantPermissions(STORAGE);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant ? 0 : -1});
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, answer);
    }

    /** The latest SetRingtoneService start since the last call, or null. */
    private Intent started() {
        Intent found = null;
        // Starts are scanned in order and the last SetRingtoneService one is kept; starts of other
        // services are ignored.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            found = intent.getComponent().getClassName().endsWith(".SetRingtoneService") ? intent : found;
        }
        // Clearing means the next call reports only starts made after this one.
        shadowOf(app).clearStartedServices();
        return found;
    }

    private Intent ringtoneStart(int type, int position) {
        Intent found = started();
        assertNotNull(found);
        // The RingtoneManager types are 1, 2 and 4, so the default 0 marks a missing extra.
        assertEquals(type, found.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        AudioItem item = found.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        // The item's uri is the asset name of the picked track.
        assertEquals(files[position], item.uri);
        return found;
    }

    private void runService(Intent intent) {
        // onHandleIntent is called directly on the test thread rather than on the service's
        // worker. Idling then delivers the local broadcasts, which LocalBroadcastManager posts to
        // the main looper.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }
}
