/*
 * Track info callback for one item: closes dialog 3, fills the outer's trackInfo fields, sets
 * showingTrackInfo and shows dialog 2. Title and description always come from the item, while
 * artist, album and year come from the lookup result.
 */
package com.TalsaBex.TalsaBex;

final class Audio243641$17 implements TrackInfoListener {
    final Audio243641   outer$243641;
    final AudioItem      val$item;

    Audio243641$17(Audio243641 audio243641, AudioItem audioItem) {
        outer$243641 = audio243641;
        val$item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        outer$243641.removeDialog(3);
        Audio243641.access$5100(outer$243641);
		
        outer$243641.trackInfoTitle = val$item.title;
		
        // A null result blanks artist, album and year instead of keeping the previous item's
        // values.
        if (trackInfo != null) {
            outer$243641.trackInfoArtist = trackInfo.artist;
            outer$243641.trackInfoAlbum = trackInfo.album;
            outer$243641.trackInfoYear = trackInfo.year;
        } else {
            outer$243641.trackInfoArtist = "";
            outer$243641.trackInfoAlbum = "";
            outer$243641.trackInfoYear = "";
        }

        // The shoutcast field is always cleared for an item lookup.
        outer$243641.trackInfoShoutcast = "";
        outer$243641.trackInfoDescription = val$item.description;
        
        Audio243641.access$4900(outer$243641);
        outer$243641.showingTrackInfo = true;
        Audio243641.access$5300(outer$243641);
        outer$243641.showDialog(2);
    }
}
