/*
 * Receives track info for one AudioItem, closes dialog 3, and fills the activity's trackInfo
 * fields from the item and the result. It then sets showingTrackInfo and opens dialog 2.
 */
package com.TalsaBex.TalsaBex;

final class Audio243533$17 implements TrackInfoListener {
    final Audio243533 outer;
    final AudioItem audioItem;

    Audio243533$17(Audio243533 activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audio243533.access$5100(outer);
        outer.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings,
        // so values from an earlier track are overwritten.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio243533.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio243533.access$5300(outer);
        outer.showDialog(2);
    }
}
