/*
 * Receives the outcome of a RemoteInfoTask for one item. A result goes to the activity's
 * showTrackInfo together with that item. An error only records the reported url for certain codes.
 */
package com.priteren.panduaniduladha;

final class Audio158714_StreamInfoListener implements RemoteInfoTask.Listener {
    final Audio158714 activity;
    final AudioItem item;

    Audio158714_StreamInfoListener(Audio158714 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Only codes -3 and -1 store the text in lastBadHtml. Other codes leave the earlier value.
     */
    @Override
    public final void onRemoteError(String streamUrl, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = streamUrl;
        }
    }
}
