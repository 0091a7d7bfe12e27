/*
 * Listener tied to one Audio362190 and one AudioItem: status codes -3 and -1 store the URL as the
 * activity's lastBadUrl, other codes are ignored, and received info goes with the item to
 * Audio362190.access$3300.
 */
package net.mivorio.dev710560.app829175;

final class Audio362190$16 implements ShoutcastInfoFetcher.PickerListener {
  final Audio362190 audio;
  final AudioItem item;

  Audio362190$16(Audio362190 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onStatus(String url, int code) {
    if(code == -3 || code == -1) {
      this.audio.lastBadUrl = url;
    }

  }

  @Override
  public final void onInfoReceived(ShoutcastInfo info) {
    Audio362190.access$3300(this.audio, this.item, info);
  }
}
