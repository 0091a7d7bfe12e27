/*
 * Shows dialog 2 for one AudioItem with only its title and description, leaving artist, album,
 * year and Shoutcast empty. Unlike Audio362190$17, it calls access$5600 before the fields are set
 * rather than after.
 */
package net.mivorio.dev710560.app829175;

final class Audio362190$18 implements Runnable {
  final Audio362190 audio;
  final AudioItem item;

  Audio362190$18(Audio362190 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Audio362190.access$5400(this.audio);
    Audio362190.access$5600(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio362190.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
