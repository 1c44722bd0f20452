package com.priteren.panduaniduladha;

final class Audio158714$16 implements RemoteInfoTask.Listener {
    final Audio158714 this$0;
    final AudioItem val$item;

    Audio158714$16(Audio158714 audio_act_v7, AudioItem audioitem) {
        this$0 = audio_act_v7;
        val$item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        this$0.showTrackInfo(val$item, streaminfo);
    }

    /**
     * Only codes -3 and -1 store the text in lastBadHtml. Other codes leave the earlier value.
     */
    @Override
    public final void onRemoteError(String s, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
