package net.mivorio.dev710560.app829175;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files given to execute() off the main thread. The callback hears on the main thread
 * whether every file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			if (file.exists() && !file.delete()) success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) callback.onComplete(success);
	}
}
