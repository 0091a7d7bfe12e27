/*
 * Shows track details for one AudioItem using only its title and path, with every metadata field
 * empty, replacing dialog 3 with dialog 2.
 */
package net.mivorio.dev710560.app829175;

final class Audio362454$18 implements Runnable {
  final AudioItem item;
  final Audio362454 outer;

  Audio362454$18(
      final Audio362454 audio,
      final AudioItem audio1) {
    outer = audio;
    item = audio1;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio362454.resetTrackFields(outer);
    // Unlike the TrackInfo callback, notifyTrackChanged runs right after the reset, before the
    // fields are filled.
    Audio362454.notifyTrackChanged(outer);
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackGenre = "";
    outer.trackComment = "";
    outer.trackPath = item.path;
    Audio362454.prepareTrackView(outer);
    outer.trackInfoReady = true;
    outer.showDialog(2);
  }
}
