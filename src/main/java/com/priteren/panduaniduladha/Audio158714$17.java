package com.priteren.panduaniduladha;

final class Audio158714$17 implements TrackLoadListener {
    final Audio158714 this$0;
    final AudioItem val$item;

    Audio158714$17(Audio158714 audio_act_v7, AudioItem audioitem) {
        this$0 = audio_act_v7;
        val$item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackinfo) {
        // Dialog 3 is dismissed before dialog 2 is shown at the end.
        this$0.removeDialog(3);
        Audio158714.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the info dialog, with artist, album and year set to empty
        // strings rather than null.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        Audio158714 audio_act_v7 = this$0;
        String s = "";
        audio_act_v7.trackInfoShoutcast = s;
        this$0.trackInfoDescription = val$item.description;
        // Fields load only after every value is set. The view is refreshed next, and the dialog is
        // shown last.
        Audio158714.loadTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        Audio158714.refreshTrackInfoView(this$0);
        this$0.showDialog(2);
    }
}
