package com.priteren.panduaniduladha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Setting a row's track as ringtone, notification or alarm sound: the permission steps in
 * Audio158714, the refusals, and SetRingtoneService's copy, media store entry and default sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final int[] GROUPS = {1, 2, 3};
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** Media store that keeps the inserted rows and numbers their uris. */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private Application app;
    private Audio158714 activity;
    private String[] files;
    private String[] titles;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // The screen binds the real audio and cache services
        System.setProperty("robolectric.bindRealServices", "true");
        activity = Robolectric.buildActivity(Audio158714.class).setup().get();
        files = app.getResources().getStringArray(R.array.Audio158714_track_files);
        titles = app.getResources().getStringArray(R.array.Audio158714_track_titles);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void grantedPermissionsMakeTheTrackTheDefaultSoundOfEachType() throws Exception {
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(STORAGE);
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            select(GROUPS[i], i);
            runService(ringtoneStart(TYPES[i], i));

            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1);
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[i]));
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), files[i]);
            try (InputStream asset = app.getAssets().open(files[i])) {
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
            }
            ContentValues row = media.rows.get(i);
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(titles[i], row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            for (int j = 0; j < 3; j++) {
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
            assertFalse(row.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
            assertEquals(Collections.nCopies(i + 1, SetRingtoneService.ACTION_RINGTONE_SET), broadcasts);
        }
    }

    @Test
    public void failedStepsBroadcastError() {
        // Without a media store the insert gives no uri
        shadowOf(app).grantPermissions(STORAGE);
        select(3, 0);
        Intent intent = ringtoneStart(RingtoneManager.TYPE_ALARM, 0);
        runService(intent);
        // The folder is prefixed to the asset name, and there is no "sounds" folder
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        runService(intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "sounds"));
        assertEquals(Collections.nCopies(2, SetRingtoneService.ACTION_ERROR), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogComesFirst() {
        shadowOf(app).grantPermissions(STORAGE);
        setCanWrite(false);
        select(3, 1);
        assertNull(started());
        clickOnDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ringtoneStart(RingtoneManager.TYPE_ALARM, 1);

        // Back from the settings screen without the permission, the request is dropped
        setCanWrite(false);
        select(2, 0);
        clickOnDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        settings = shadowOf(activity).getNextStartedActivityForResult();
        activity.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        assertDropped(settings.requestCode);

        // The negative button and cancelling drop it too
        setCanWrite(false);
        select(2, 0);
        clickOnDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertDropped(settings.requestCode);
        setCanWrite(false);
        select(2, 0);
        ShadowDialog.getLatestDialog().cancel();
        assertDropped(settings.requestCode);
    }

    @Test
    public void withoutStorageThePermissionIsRequestedFirst() {
        select(2, 2);
        assertArrayEquals(new String[]{STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(started());
        answerStorageRequest(false);
        assertNull(started());

        select(2, 2);
        answerStorageRequest(true);
        ringtoneStart(RingtoneManager.TYPE_NOTIFICATION, 2);

        // After an earlier refusal the rationale dialog asks before the request
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(3, 0);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        clickOnDialog(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        answerStorageRequest(true);
        ringtoneStart(RingtoneManager.TYPE_ALARM, 0);
    }

    @Test
    public void refusalsShowTheirToasts() {
        shadowOf(app).grantPermissions(STORAGE);
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.getItem(0).type = AudioItem.ItemType.LIVE_STREAM;
        select(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 1);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        select(2, 1);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the system's storage permission request the way the permission screen does. */
    private void answerStorageRequest(boolean grant) {
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        if (grant) {
            shadowOf(app).grantPermissions(STORAGE);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant ? 0 : -1});
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, answer);
    }

    private void setCanWrite(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void clickOnDialog(int messageId, int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(messageId), message.getText().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A late grant finds no stored request any more. */
    private void assertDropped(int settingsRequestCode) {
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        setCanWrite(true);
        activity.onActivityResult(settingsRequestCode, Activity.RESULT_OK, null);
        assertNull(started());
    }

    /** The last SetRingtoneService start since the previous call, or null. */
    private Intent started() {
        Intent found = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            found = intent.getComponent().getClassName().endsWith(".SetRingtoneService") ? intent : found;
        }
        shadowOf(app).clearStartedServices();
        return found;
    }

    /** The service start, checked against the sound type and the row's track. */
    private Intent ringtoneStart(int type, int position) {
        Intent found = started();
        assertNotNull(found);
        assertEquals(type, found.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        AudioItem item = found.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        assertEquals(files[position], item.uri);
        return found;
    }

    private void runService(Intent intent) {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
