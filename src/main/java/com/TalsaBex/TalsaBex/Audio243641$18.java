/*
 * Shows dialog 2 for an item with no looked-up details: closes dialog 3, takes title and
 * description from the item and blanks the other trackInfo fields. Unlike the listener in
 * Audio243641$17, access$5300 runs before the fields are filled, not after access$4900.
 */
package com.TalsaBex.TalsaBex;

final class Audio243641$18 implements Runnable {
    final Audio243641 outer$243641;
    final AudioItem    val$item;

    Audio243641$18(Audio243641 audio243641, AudioItem audioItem) {
        outer$243641 = audio243641;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        outer$243641.removeDialog(3);
        Audio243641.access$5100(outer$243641);
        Audio243641.access$5300(outer$243641);

        outer$243641.trackInfoTitle = val$item.title;
        outer$243641.trackInfoArtist = "";
        outer$243641.trackInfoAlbum = "";
        outer$243641.trackInfoYear = "";
        outer$243641.trackInfoShoutcast = "";
        outer$243641.trackInfoDescription = val$item.description;
        
        Audio243641.access$4900(outer$243641);
        outer$243641.showingTrackInfo = true;
        outer$243641.showDialog(2);
    }
}
