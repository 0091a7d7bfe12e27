/*
 * Picker callback for one AudioItem that stores a chosen channel name on the outer Audio362454 and
 * hands track results to its static applyTrackResult.
 */
package net.mivorio.dev710560.app829175;

final class Audio362454$16 implements MetadataTask.PickerListener {
  final AudioItem item;
  final net.mivorio.dev710560.app829175.Audio362454 outer;

  Audio362454$16(net.mivorio.dev710560.app829175.Audio362454 audio, AudioItem audio1) {
    outer = audio;
    item = audio1;
  }

  @Override
  public final void onNameResult(String s, int i) {
    // Only result codes -3 and -1 store the name; others are ignored.
    if (i != -3 && i != -1) {
    } else {
      outer.channelName = s;
    }
  }

  @Override
  public final void onTrackResult(ShoutcastInfo shoutcastinfo) {
    net.mivorio.dev710560.app829175.Audio362454.applyTrackResult(outer, item, shoutcastinfo);
  }
}
