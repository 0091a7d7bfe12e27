package net.mivorio.dev710560.app829175;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio362177 audio;

	TrackInfoErrorTask(Audio362177 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
