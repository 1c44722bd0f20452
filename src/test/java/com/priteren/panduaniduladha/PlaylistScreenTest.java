/*
 * Exercises the playlist screen on its own. Its bind gets a ServiceBinder wrapping null, so prev
 * and next move the list's own current index, while repeat and shuffle change the adapter's
 * Playlist. The helpers idle the main looper for 50 ms after each action, so the RecyclerView lays
 * out again and the rows show the change; the current row is recognised by its bold title. sent
 * takes the next started activity, which must be an ACTION_SEND share, and returns its text. The
 * tests cover row contents, the mode indicators with their toasts and stored preferences, the
 * long-press context menu and the share text built from a track's fields.
 */
package com.priteren.panduaniduladha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private Audio158714 activity;

    @Before
    public void start() {
        // The service connects without a service: prev / next then move the list itself
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.priteren.panduaniduladha.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), new ServiceBinder<AudioService>(null));
        activity = Robolectric.buildActivity(Audio158714.class).setup().get();
        idle();
    }

    private static void idle() {
        // Long enough for a frame, so the list lays out its rows again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private View row(int i) {
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Returns null, and the caller then fails, if the row is not laid out.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private boolean isCurrent(int i) {
        Typeface face = ((TextView) row(i).findViewById(R.id.item_title)).getTypeface();
        // A bold title marks the current row; a null typeface counts as not current.
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    private Playlist playlist() {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String sent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The shared text is carried in EXTRA_TEXT.
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void select(int id) {
        // Calls the handler with a fake item instead of opening the options menu.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    @Test
    public void rowsComeFromTheTrackArraysAndPrevNextMoveTheCurrentRow() {
        String[] titles = activity.getResources().getStringArray(R.array.Audio158714_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio158714_track_descriptions);
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(row(i), R.id.item_title));
            assertEquals(descriptions[i], text(row(i), R.id.item_description));
            // No row is current until next is pressed.
            assertTrue(!isCurrent(i));
        }
        // With no current track, the first next selects row 0.
        click(R.id.next);
        assertTrue(isCurrent(0));
        click(R.id.next);
        assertTrue(isCurrent(1) && !isCurrent(0));
        click(R.id.prev);
        assertTrue(isCurrent(0) && !isCurrent(1));
    }

    @Test
    public void shuffleAndRepeatAreSetShownAndKept() {
        // Each indicator tap steps repeat from OFF to ONE_TRACK, then ALL_TRACKS, then back to
        // OFF; the toasts of the first and third taps are checked.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // getCreatedFromResId gives the resource the indicator's drawable was loaded from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, playlist().repeatMode);

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        // Turning shuffle on builds an order that covers all three tracks.
        assertEquals(3, playlist().shuffleOrder.size());
        select(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
        // Leaves shuffle on and repeat on a single track, the state the new screen must restore.
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        // The repeat mode is stored by its enum name under REPEAT_MODE in the AudioActivity
        // preferences.
        assertEquals("ONE_TRACK", activity.getSharedPreferences("com.priteren.panduaniduladha.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        // A new screen starts with the stored modes, icons and checked menu items
        activity = Robolectric.buildActivity(Audio158714.class).setup().get();
        idle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The PopupMenu only supplies an empty Menu to inflate into; onPrepareOptionsMenu then
        // checks the items that match the restored modes.
        Menu menu = new PopupMenu(activity, repeat).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    /** Long-presses the row; returns the titles of its context menu's entries. */
    private List<String> contextMenu(int position) {
        assertTrue(row(position).performLongClick());
        idle();
        // The context menu appears as an AlertDialog whose list adapter items are the MenuItems.
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(((MenuItem) entries.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void contextMenuOffersTheTrackEntriesAndSharesTheTrack() {
        int[] ids = {R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
                R.string.audio_context_menu_share};
        List<String> expected = new ArrayList<>();
        for (int id : ids) {
            expected.add(activity.getString(id));
        }
        // A track row offers these five entries, in this order.
        assertEquals(expected, contextMenu(1));

        // Share, chosen in the menu
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        idle();
        // Entry 4 is share, so the text must name the title of row 1.
        String title = activity.getResources().getStringArray(R.array.Audio158714_track_titles)[1];
        assertEquals(activity.getString(R.string.listening_to, title), sent());

        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio, the ringtone entry at index 1 is left out of the menu.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        expected.remove(1);
        assertEquals(expected, contextMenu(0));
    }

    @Test
    public void shareOptionAndTrackLabelForms() {
        select(R.id.share);
        // With no current track, sharing names the app label.
        assertEquals(activity.getString(R.string.listening_to, AppInfo.getLabel(activity, activity.appLabelId)),
                sent());

        AudioItem item = playlist().getItem(0);
        item.title = "T";
        // next makes row 0 current, so the share text now comes from the fields of the edited
        // item.
        click(R.id.next);
        select(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "T"), sent());
        item.album = "A";
        item.artist = "R";
        item.year = "Y";
        select(R.id.share);
        // A non-empty album, artist and year follow the title in parentheses, separated by commas.
        assertEquals(activity.getString(R.string.listening_to, "T (A, R, Y)"), sent());
        item.album = "";
        select(R.id.share);
        // An empty album is skipped like a missing one.
        assertEquals(activity.getString(R.string.listening_to, "T (R, Y)"), sent());
        item.artist = null;
        item.uri = "https://example.org/t.mp3";
        select(R.id.share);
        // A null artist is skipped as well, and the uri follows after a space.
        assertEquals(activity.getString(R.string.listening_to, "T (Y) https://example.org/t.mp3"), sent());
        item.title = "";
        select(R.id.share);
        // With an empty title only the uri is shared; the part in parentheses is dropped too,
        // although year is still set.
        assertEquals(activity.getString(R.string.listening_to, "https://example.org/t.mp3"), sent());

        select(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
