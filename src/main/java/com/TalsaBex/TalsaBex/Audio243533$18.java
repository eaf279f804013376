/*
 * Opens dialog 2 for one AudioItem with only its title and description filled in, clearing artist,
 * album, year and shoutcast first; it needs no lookup result.
 */
package com.TalsaBex.TalsaBex;

final class Audio243533$18 implements Runnable {
    final Audio243533 outer;
    final AudioItem audioItem;

    Audio243533$18(Audio243533 activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio243533.access$5100(outer);
        // access$5300 runs before the fields are set here, whereas the listener above calls it
        // after them.
        Audio243533.access$5300(outer);
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio243533.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
