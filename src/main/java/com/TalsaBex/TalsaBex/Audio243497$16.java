/*
 * Receives the result of a MetadataFetchTask download for one item. Metadata is passed on with the
 * item to Audio243497.access$3100. Errors with code -3 or -1 keep their text in owner.lastBadHtml,
 * and other codes are ignored.
 */
package com.TalsaBex.TalsaBex;

final class Audio243497$16 implements MetadataFetchTask.DownloadListener {

    final Audio243497 owner;
    final AudioItem item;

    Audio243497$16(Audio243497 audio243497, AudioItem audioitem) {
        owner = audio243497;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackMetadata trackmetadata) {

        Audio243497.access$3100(owner, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {

        switch (i) {
            case -3:
            case -1:
                owner.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
