/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, the playlist folder and the sound type from the intent. setSound then picks the public
 * folder and media-store flag for that type, copies the stream from openAudio into that folder,
 * replaces any earlier media-store row for the same path and makes the new row the default.
 * Whatever happens, onHandleIntent sends exactly one local broadcast, and it reports success only
 * when setSound returned true; a null intent, a missing track or a caught exception all end as the
 * error action.
 */
package com.priteren.panduaniduladha;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Background service that copies a track into the public ringtone, notification or alarm folder,
 * adds it to the media store and makes it the default sound of that type. The outcome is broadcast
 * locally as {@link #ACTION_RINGTONE_SET} or {@link #ACTION_ERROR}.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Keys of the request extras; the item must be a Parcelable AudioItem and the type one of
     * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.priteren.panduaniduladha.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.priteren.panduaniduladha.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.priteren.panduaniduladha.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Sent with no extras, so receivers learn only whether the sound was set.
     */
    public static final String ACTION_RINGTONE_SET = "com.priteren.panduaniduladha.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.priteren.panduaniduladha.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";
    /**
     * Used when the file has no extension or MimeTypeMap knows no type for it.
     */
    private static final String DEFAULT_MIME_TYPE = "audio/*";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless setSound completes and returns true, so one broadcast goes out in
        // every handled case.
        boolean done = false;
        if (intent != null) {
            AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type gives -1, which setSound's default branch rejects with false.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            if (audioItem != null) {
                try {
                    // The caught types cover stream, storage, settings and media-store failures;
                    // any other runtime exception escapes before the broadcast below and no result
                    // is sent.
                    done = setSound(audioItem, folder, type);
                } catch (IOException | SecurityException | IllegalArgumentException
                        | IllegalStateException | SQLException e) {
                    Log.e(TAG, "Unable to set the sound: " + audioItem.uri, e);
                }
            }
        }

        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // LocalBroadcastManager matches only receivers whose filter holds every category of the
        // intent, so listeners must add CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies, registers and selects the track; false when a step fails without an exception. */
    private boolean setSound(AudioItem audioItem, String folder, int type) throws IOException {
        String directory;
        String flagColumn;
        // Each supported type picks both the folder and the one flag column set to true; for
        // example TYPE_ALARM gives the Alarms folder and IS_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                Log.e(TAG, "Invalid sound type: " + type);
                return false;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs runs only when the folder is missing, and a failure to create it ends with false
        // rather than an exception.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "Unable to create " + dir);
            return false;
        }

        // An empty name would make the target the folder itself, so it is refused.
        String fileName = AudioItem.getFileName(audioItem.uri);
        if (fileName.length() == 0) {
            return false;
        }
        // A file of the same name in that folder is overwritten, since FileOutputStream truncates
        // it.
        File file = new File(dir, fileName);
        // openAudio runs first; copy then owns the stream and closes it even when the copy fails.
        copy(openAudio(audioItem, folder), file);
        String path = file.getAbsolutePath();

        String title = audioItem.title;
        // Without a title the file name is shown instead.
        if (title == null || title.length() == 0) {
            title = fileName;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        // All three role flags are cleared before flagColumn is set, so the row is marked for
        // exactly one role; IS_MUSIC false marks it as not music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(flagColumn, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // A copy set earlier has the same path; its old entry is replaced by the new one.
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The path goes in as a bound argument, so characters such as quotes in it need no
        // escaping.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(contentUri, values);
        // insert returns null when the provider adds no row; the copied file then stays on disk.
        if (uri == null) {
            Log.e(TAG, "The media store did not take " + path);
            return false;
        }

        // The setting is left unchanged, without an error, when the uri's type is not audio.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // Reading the setting back turns a silently ignored change into a false result.
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /** Opens the track: an asset (under the playlist folder when there is one), else its url. */
    private InputStream openAudio(AudioItem audioItem, String folder) throws IOException {
        if (audioItem.isAsset()) {
            String fileName = audioItem.uri;
            // A null or empty folder means the asset sits at the assets root; folder "songs" with
            // uri "a.mp3" opens "songs/a.mp3".
            if (folder != null && folder.length() > 0) {
                fileName = folder + "/" + fileName;
            }
            return getAssets().open(fileName);
        }
        // Other uris are opened as URLs; a malformed one throws MalformedURLException, an
        // IOException that onHandleIntent catches.
        return new URL(audioItem.uri).openStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        // Both streams are closed on every path, the output first and then the input.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream and may fill less than the buffer, so only
            // count bytes are written each time.
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private static String getMimeType(String fileName) {
        String mimeType = null;
        // The last dot counts, so "song.remix.MP3" gives "mp3"; Locale.US keeps the lower-casing
        // independent of the device language.
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType != null ? mimeType : DEFAULT_MIME_TYPE;
    }
}
