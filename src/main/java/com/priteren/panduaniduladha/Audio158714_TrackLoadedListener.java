/*
 * Turns the result of a track load into the activity's track info dialog for one item. The item
 * supplies title and description, and the loaded TrackInfo supplies artist, album and year.
 */
package com.priteren.panduaniduladha;

final class Audio158714_TrackLoadedListener implements TrackLoadListener {
    final Audio158714 activity;
    final AudioItem item;

    Audio158714_TrackLoadedListener(Audio158714 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        // The waiting dialog is dismissed before the info dialog is shown at the end.
        activity.removeDialog(Audio158714.DIALOG_WAITING_TRACK_INFO);
        Audio158714.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with artist, album and year set to empty
        // strings rather than null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This path always leaves the shoutcast field blank.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Fields load only after every value is set. The view is refreshed next, and the dialog is
        // shown last.
        Audio158714.loadTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio158714.refreshTrackInfoView(activity);
        activity.showDialog(Audio158714.DIALOG_TRACK_INFO);
    }
}
