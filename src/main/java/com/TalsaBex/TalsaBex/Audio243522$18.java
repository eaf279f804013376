/*
 * Shows the track-info dialog for the captured AudioItem with only its title and description,
 * blanking the artist, album, year and Shoutcast fields. It removes dialog 3 and releases the info
 * task before filling the fields, then updates and shows dialog 2.
 */
package com.TalsaBex.TalsaBex;

final class Audio243522$18 implements Runnable {
	final Audio243522 this$0;
	final AudioItem val$a;

	Audio243522$18(Audio243522 paramAudio243522, AudioItem paramAudioItem)
	{
		this$0 = paramAudio243522;
		val$a = paramAudioItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearInfoAudioItem();
		this$0.releaseInfoTask();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
