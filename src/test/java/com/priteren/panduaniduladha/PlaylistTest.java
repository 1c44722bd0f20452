/*
 * Robolectric tests of Playlist's shuffle navigation and of Playlist.Serializer refusing a
 * truncated file. The list helper builds a playlist of numbered mp3 items with a chosen repeat
 * mode. The shuffle test sets the current index before turning shuffle on, because the shuffled
 * order must start from that track, then walks the order with next and previous. The serializer
 * test writes a broken file to the app's private storage and reads it back by name.
 */
package com.priteren.panduaniduladha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Items get the uris t0.mp3 to t(size-1).mp3, so size 5 gives t0.mp3 through t4.mp3, all under
     * the id "list".
     */
    private static Playlist list(int size, Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = "list";
        builder.items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "t" + i + ".mp3";
            builder.items.add(item.build());
        }
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void shuffleWalksItsOrderFromTheCurrentTrack() {
        Playlist list = list(5, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        assertEquals(3, (int) list.shuffleOrder.get(0));
        ArrayList<Integer> seen = new ArrayList<>();
        seen.add(list.getCurrentIndex());
        // The loop ends only when next returns false, so with repeat OFF the playlist must report
        // the end after the last shuffled entry, or this test never finishes.
        while (list.next(Playlist.AdvanceReason.MANUAL)) {
            seen.add(list.getCurrentIndex());
        }
        assertEquals(list.shuffleOrder, seen);
        assertTrue(list.previous());
        // seen has five entries and the walk stopped on seen.get(4), so one step back must land on
        // the fourth entry of the shuffled order, not on item 3 of the list.
        assertEquals(seen.get(3), Integer.valueOf(list.getCurrentIndex()));

        // A stale order is replaced before it is followed
        list.shuffleOrder = new ArrayList<>(Arrays.asList(0, 0));
        Playlist.syncState();
        assertEquals(5, list.shuffleOrder.size());
        assertTrue(list.shuffle);
    }

    @Test
    public void serializerRefusesMalformedJson() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE; the file holds a JSON array that is opened but never
        // closed.
        try (OutputStream out = context.openFileOutput("p.json", 0)) {
            out.write("{\"items\": [".getBytes());
        }
        Playlist.Serializer reader = new Playlist.Serializer();
        try {
            reader.read(context, "p.json");
            fail();
        } catch (IOException expected) {
            // FileNotFoundException is itself an IOException, so this assert keeps a read of a
            // missing file from passing as a parse failure.
            assertFalse(expected instanceof FileNotFoundException);
            assertEquals(Playlist.Serializer.State.FAILED, reader.state);
        }
    }
}
