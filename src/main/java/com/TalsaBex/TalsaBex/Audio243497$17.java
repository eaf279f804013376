/*
 * Fills the owner's track-info fields from a TrackInfo result, then removes dialog 3 and shows
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * TrackInfo, and the Shoutcast field is always cleared.
 */
package com.TalsaBex.TalsaBex;

final class Audio243497$17 implements TrackInfoListener {

    final Audio243497 owner;
    final AudioItem item;

    Audio243497$17(Audio243497 audio243497, AudioItem audioitem) {
        owner = audio243497;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {

        owner.removeDialog(3);
        Audio243497.access$5100(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still leads to the dialog, with empty strings rather than null in these
        // three fields.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio243497.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio243497.access$5300(owner);
        owner.showDialog(2);
    }
}
