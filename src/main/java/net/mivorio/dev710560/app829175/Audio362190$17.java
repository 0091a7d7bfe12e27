/*
 * Fills the track-info fields of one Audio362190 for one AudioItem when track info arrives, then
 * shows dialog 2 in place of dialog 3. Title and description always come from the item.
 */
package net.mivorio.dev710560.app829175;

final class Audio362190$17 implements TrackInfoListener {
  final Audio362190 audio;
  final AudioItem item;

  Audio362190$17(Audio362190 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.audio.removeDialog(3);
    Audio362190.access$5400(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null info still shows the dialog, with empty artist, album and year.
    if(info != null) {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }

    // The Shoutcast field is always cleared here, whatever the info holds.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio362190.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio362190.access$5600(this.audio);
    this.audio.showDialog(2);
  }
}
