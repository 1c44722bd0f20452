package com.priteren.panduaniduladha;

/**
 * Fallback that shows the item's own title and description with every remote field empty.
 */
final class Audio158714$18 implements Runnable {
    final Audio158714 this$0;
    final AudioItem val$item;

    Audio158714$18(Audio158714 audio_act_v7, AudioItem audioitem) {
        this$0 = audio_act_v7;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio158714.resetTrackInfo(this$0);
        // Here the view refresh runs before the fields are filled, and no refresh follows.
        Audio158714.refreshTrackInfoView(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio158714.loadTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
