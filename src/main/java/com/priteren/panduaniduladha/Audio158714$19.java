package com.priteren.panduaniduladha;

import android.widget.Toast;

final class Audio158714$19 implements Runnable {
    final Audio158714 this$0;

    Audio158714$19(Audio158714 audio_act_v7) {
        this$0 = audio_act_v7;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Reports failure with a long toast (1 is LENGTH_LONG), and no info dialog opens.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
