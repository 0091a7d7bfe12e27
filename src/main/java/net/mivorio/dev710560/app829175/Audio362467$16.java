/*
 * Receives picker callbacks for one Audio362467 and one AudioItem: a status message with code -3
 * or -1 is stored in its statusMessage, and loaded ShoutcastInfo is passed with the item to
 * Audio362467.access$3300.
 */
package net.mivorio.dev710560.app829175;

final class Audio362467$16 implements MetadataTask.PickerListener {
    final Audio362467 this$0;
    final AudioItem val$a;

    Audio362467$16(Audio362467 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onStatus(String message, int code) {
        // the message is kept only for codes -3 and -1
        if (code != -3 && code != -1) {
            return;
        }
        this$0.statusMessage = message;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        Audio362467.access$3300(this$0, val$a, info);
    }
}
