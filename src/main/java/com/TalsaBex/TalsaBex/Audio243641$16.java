/*
 * Download listener tied to one Audio243641 and one AudioItem: track metadata is forwarded
 * together with the item to Audio243641.access$3100, and error data for status -3 or -1 is kept in
 * lastBadHtml; other statuses are ignored.
 */
package com.TalsaBex.TalsaBex;

final class Audio243641$16 implements Audio243538_HttpHelper.DownloadListener {
    final Audio243641 outer$243641;
    final AudioItem    val$item;

    Audio243641$16(Audio243641 audio243641, AudioItem audioItem) {
        outer$243641 = audio243641;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        Audio243641.access$3100(outer$243641, val$item, trackMetadata);
    }

    @Override
    public final void onError(String data, int status) {
        switch (status) {
            case -3:
            case -1:
                outer$243641.lastBadHtml = data;
                break;
            default:
                break;
        }
    }
}
