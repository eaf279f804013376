/*
 * Listens to a metadata fetch for one AudioItem: a result goes, with that item, to
 * Audio243533.access$3100, and codes -3 and -1 store the reason text in the activity's
 * lastBadHtml.
 */
package com.TalsaBex.TalsaBex;

final class Audio243533$16 implements MetadataFetchTask.DownloadListener {
    final Audio243533 outer;
    final AudioItem audioItem;

    Audio243533$16(Audio243533 activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }

    @Override
    public final void onResult(TrackMetadata param1) {
        Audio243533.access$3100(outer, audioItem, param1);
    }

    @Override
    public final void onStatus(String reason, int code) {
        // Codes -3 and -1 share one branch, and every other code is ignored.
        switch (code) {
            case -3: 
            case -1: {
                outer.lastBadHtml = reason;
            }
            default: {
            }
        }
    }
}
