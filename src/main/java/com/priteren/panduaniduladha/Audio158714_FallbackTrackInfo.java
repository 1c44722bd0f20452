/*
 * A Runnable that opens the track info dialog for one item when no metadata is available. The
 * dialog is built only from the item's own title and description. It closes the waiting dialog,
 * resets and fills the activity's trackInfo fields, sets showingTrackInfo and shows
 * DIALOG_TRACK_INFO.
 */
package com.priteren.panduaniduladha;

/**
 * Fallback that shows the item's own title and description with every remote field empty.
 */
final class Audio158714_FallbackTrackInfo implements Runnable {
    final Audio158714 activity;
    final AudioItem item;

    Audio158714_FallbackTrackInfo(Audio158714 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio158714.DIALOG_WAITING_TRACK_INFO);
        Audio158714.resetTrackInfo(activity);
        // Here the view refresh runs before the fields are filled, and no refresh follows.
        Audio158714.refreshTrackInfoView(activity);
        activity.trackInfoTitle = item.title;
        // The remote fields become empty strings rather than staying null.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio158714.loadTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio158714.DIALOG_TRACK_INFO);
    }
}
