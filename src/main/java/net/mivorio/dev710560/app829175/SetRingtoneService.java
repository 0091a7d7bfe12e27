package net.mivorio.dev710560.app829175;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies the track AUDIO_ITEM (an asset under AUDIO_FOLDER, or a remote file) to the shared
 * Ringtones, Notifications or Alarms folder, adds it to the media store and makes it the default
 * sound of RINGTONE_TYPE. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem audioItem = intent.getParcelableExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER");
		int ringtoneType = intent.getIntExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		String result = "ERROR";
		if (audioItem != null && audioItem.uri != null) {
			try {
				RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, copyToStorage(audioItem, folder, ringtoneType));
				result = "RINGTONE_SET";
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}

		Intent broadcast = new Intent("net.mivorio.dev710560.app829175.SetRingtoneService." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private Uri copyToStorage(AudioItem audioItem, String folder, int ringtoneType) throws IOException {
		String directory = ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
				ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
				Environment.DIRECTORY_RINGTONES;
		String name = audioItem.uri.substring(audioItem.uri.lastIndexOf('/') + 1);
		String mimeType = URLConnection.guessContentTypeFromName(name);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null ? audioItem.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

		// From Android 10 the media store makes the file; before, the file is written and then
		// registered by its path.
		ContentResolver resolver = getContentResolver();
		Uri uri = null;
		File file = null;
		OutputStream out;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) throw new IOException("Unable to add " + name + " to the media store");
			try {
				out = resolver.openOutputStream(uri);
			} catch (IOException | RuntimeException e) {
				resolver.delete(uri, null, null);
				throw e;
			}
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			//noinspection ResultOfMethodCallIgnored
			dir.mkdirs();
			file = new File(dir, name);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			out = new FileOutputStream(file);
		}

		// Same asset path as the track list uses: "folder/uri", or the uri alone without a folder.
		String assetPath = folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri;
		try (OutputStream target = out;
			 InputStream in = audioItem.isAsset() ? getAssets().open(assetPath) : new URL(audioItem.uri).openStream()) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) target.write(buffer, 0, count);
		} catch (IOException | RuntimeException e) {
			// Before Android 10 uri is still null here; from Android 10 it is the inserted row.
			if (uri != null) resolver.delete(uri, null, null);
			throw e;
		}

		if (file != null) {
			uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null) throw new IOException("Unable to add " + name + " to the media store");
		}
		return uri;
	}
}
