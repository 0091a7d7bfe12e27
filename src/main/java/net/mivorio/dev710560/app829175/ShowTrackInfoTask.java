package net.mivorio.dev710560.app829175;

final class ShowTrackInfoTask implements Runnable {

	final Audio362177 audio;
	final AudioItem item;

	ShowTrackInfoTask(Audio362177 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.dismissTrackInfoDialog();
		audio.stopTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
