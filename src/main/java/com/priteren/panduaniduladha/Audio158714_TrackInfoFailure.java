/*
 * A Runnable for when track info cannot be fetched. It removes the waiting dialog and tells the
 * user.
 */
package com.priteren.panduaniduladha;

import android.widget.Toast;

final class Audio158714_TrackInfoFailure implements Runnable {
    final Audio158714 activity;

    Audio158714_TrackInfoFailure(Audio158714 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio158714.DIALOG_WAITING_TRACK_INFO);
        // Reports failure with a long toast, and no info dialog opens.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
