/*
 * Shows the owner's track-info dialog for an item with no track details. It removes dialog 3,
 * blanks artist, album, year and Shoutcast, takes title and description from the item, and shows
 * dialog 2.
 */
package com.TalsaBex.TalsaBex;

final class Audio243497$18
        implements Runnable {

    final Audio243497 owner;
    final AudioItem item;

    Audio243497$18(Audio243497 audio243497, AudioItem audioitem) {
        owner = audio243497;
        item = audioitem;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        Audio243497.access$5100(owner);
        // Here access$5300 runs before the fields are filled, whereas the TrackInfo listener calls
        // it after access$5100.
        Audio243497.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio243497.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
