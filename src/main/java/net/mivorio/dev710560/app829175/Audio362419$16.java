/*
 * A listener bound to one AudioItem. Error codes -3 and -1 store the given string in lastBadHtml,
 * and every other code is ignored. Received ShoutcastInfo is passed to access$3300 along with the
 * item.
 */
package net.mivorio.dev710560.app829175;

final class Audio362419$16 implements net.mivorio.dev710560.app829175.Audio362190_MetadataTask.PickerListener {

	final Audio362419 this$0;
	final net.mivorio.dev710560.app829175.AudioItem val$item;

	Audio362419$16(Audio362419 audio362419, net.mivorio.dev710560.app829175.AudioItem audioitem) {
		this$0 = audio362419;
		val$item = audioitem;
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
		case -3: 
		case -1: 
			this$0.lastBadHtml = s;
			break;
		}
	}

	@Override
	public final void onInfo(net.mivorio.dev710560.app829175.ShoutcastInfo shoutcastinfo) {
		Audio362419.access$3300(this$0, val$item, shoutcastinfo);
	}
}
