/*
 * Runs SetRingtoneService once each for the ringtone, notification and alarm types with the same
 * bundled asset track. Each time it checks that the default sound points at the media store entry
 * the copy was written to. A local broadcast receiver records the service's answers, and all three
 * must be RINGTONE_SET.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix shared by the service's extra keys and its broadcast actions.
	 */
	private static final String P = "net.mivorio.dev710560.app829175.SetRingtoneService.";

	@Test
	public void setsEachDefaultSoundFromABundledTrack() {
		Application app = RuntimeEnvironment.getApplication();
		List<String> got = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the action is kept, so an ERROR answer shows up as a wrong entry in got.
				got.add(intent.getAction());
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		AudioItem track = new AudioItem("tone.wav", "Tone", "", AudioItem.Source.ASSET);

		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < types.length; i++) {
			int type = types[i];
			Intent intent = new Intent(app, SetRingtoneService.class)
					.putExtra(P + "AUDIO_ITEM", track)
					.putExtra(P + "AUDIO_FOLDER", "Audio362171/playlist_829175_710560_362171")
					.putExtra(P + "RINGTONE_TYPE", type);
			// The media store hands out ids 1, 2, 3; the copy is written to that entry.
			Uri entry = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(i + 1));
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			// The shadow resolver gives the service this stream when it opens the entry, so the
			// copied bytes can be measured.
			shadowOf(app.getContentResolver()).registerOutputStream(entry, copy);

			Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
			// LocalBroadcastManager delivers through the main looper, so idling it lets the
			// service's answer reach the receiver.
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, type));
			// More than 44 bytes means more than a canonical WAV header was copied.
			assertTrue(copy.size() > 44);
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// One answer per type, and every one of them RINGTONE_SET.
		assertEquals(3, got.size());
		assertTrue(got.stream().allMatch((P + "RINGTONE_SET")::equals));
	}
}
