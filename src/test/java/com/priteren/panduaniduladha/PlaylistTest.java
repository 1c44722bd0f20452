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

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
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
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = list(3, Playlist.RepeatMode.OFF);
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals(1, off.getCurrentIndex());

        Playlist one = list(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.position = 500;
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertEquals(0, one.position);
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(Playlist.AdvanceReason.MANUAL));

        Playlist all = list(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        assertFalse(list(0, Playlist.RepeatMode.ALL_TRACKS).next(Playlist.AdvanceReason.MANUAL));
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
        while (list.next(Playlist.AdvanceReason.MANUAL)) {
            seen.add(list.getCurrentIndex());
        }
        assertEquals(list.shuffleOrder, seen);
        assertTrue(list.previous());
        assertEquals(seen.get(3), Integer.valueOf(list.getCurrentIndex()));

        // A stale order is replaced before it is followed
        list.shuffleOrder = new ArrayList<>(Arrays.asList(0, 0));
        Playlist.syncState();
        assertEquals(5, list.shuffleOrder.size());
        assertTrue(list.shuffle);
    }

    @Test
    public void sameListMeansSameId() {
        Playlist a = list(2, Playlist.RepeatMode.OFF);
        Playlist b = list(3, Playlist.RepeatMode.OFF);
        assertTrue(a.isSameAs(b));
        b.id = "other";
        assertFalse(a.isSameAs(b));
        assertFalse(a.isSameAs(null));
    }

    @Test
    public void serializerRoundTripAndErrors() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.Serializer reader = new Playlist.Serializer();
        try {
            reader.read(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertEquals(Playlist.Serializer.State.FAILED, reader.state);
        }

        Playlist saved = list(3, Playlist.RepeatMode.ONE_TRACK);
        saved.items.get(1).album = "Album";
        saved.items.get(2).type = AudioItem.ItemType.LIVE_STREAM;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.setCurrentIndex(1);
        saved.shuffle();
        saved.position = 1234;
        Playlist.Serializer writer = new Playlist.Serializer(saved);
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0))) {
            writer.write(out);
        }
        reader = new Playlist.Serializer();
        reader.read(context, "p.json");
        assertEquals(writer.timestamp, reader.timestamp);
        Playlist loaded = new Playlist(reader, context, (byte) 0);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(1234, loaded.position);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertTrue(loaded.isSameAs(saved));

        try (OutputStream out = context.openFileOutput("p.json", 0)) {
            out.write("{\"items\": [".getBytes());
        }
        reader = new Playlist.Serializer();
        try {
            reader.read(context, "p.json");
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
            assertEquals(Playlist.Serializer.State.FAILED, reader.state);
        }
    }
}
