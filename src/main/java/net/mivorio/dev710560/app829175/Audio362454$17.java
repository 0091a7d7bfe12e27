/*
 * Fills the outer Audio362454's track fields for one AudioItem from the TrackInfo it receives,
 * then replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev710560.app829175;

final class Audio362454$17 implements TrackInfoListener {
  final AudioItem item;
  final net.mivorio.dev710560.app829175.Audio362454 outer;

  Audio362454$17(net.mivorio.dev710560.app829175.Audio362454 audio, AudioItem audio1) {
    outer = audio;
    item = audio1;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    outer.removeDialog(3);
    net.mivorio.dev710560.app829175.Audio362454.resetTrackFields(outer);
    outer.trackTitle = item.title;
    // A null TrackInfo leaves artist, album and genre empty; title and path always come from the
    // item.
    if (trackinfo != null) {
      outer.trackArtist = trackinfo.artist;
      outer.trackAlbum = trackinfo.album;
      outer.trackGenre = trackinfo.genre;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
    }
    outer.trackComment = "";
    outer.trackPath = item.path;
    net.mivorio.dev710560.app829175.Audio362454.prepareTrackView(outer);
    // The ready flag is set before notifyTrackChanged runs.
    outer.trackInfoReady = true;
    net.mivorio.dev710560.app829175.Audio362454.notifyTrackChanged(outer);
    outer.showDialog(2);
  }
}
