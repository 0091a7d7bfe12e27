/*
 * Opens HTTP connections and copies a response body into a file, telling a caller's callback how
 * far it has got and letting that callback stop the copy. openConnection sets timeouts, redirect
 * following and the optional Accept and User-Agent headers. hasUnacceptableContentType lets a
 * caller reject a response by its media type. download checks the status, reports the length and
 * copies the body in 8 KB chunks. It disconnects the connection whether it succeeds or fails.
 */
package net.mivorio.dev710560.app829175;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class HttpDownloadHelper {
	public interface DownloadCallback {
		/**
		 * Bytes between two onProgress calls.
		 */
		int getProgressInterval();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long progressBytes);

		/**
		 * Called once before any onProgress, with 0 when the length is unknown or not positive.
		 */
		void setTotalBytes(long totalBytes);
	}

	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
		return connection;
	}

	/**
	 * Compares the response's media type, without parameters such as charset, ignoring case.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection,
			Collection<String> unacceptableMimeTypes) throws IOException {
		String contentType = connection.getContentType();
		// A response without a Content-Type header is never rejected.
		if (contentType == null) return false;
		int semicolon = contentType.indexOf(';');
		// For example "Audio/MPEG; charset=x" becomes "audio/mpeg" before the comparison.
		if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
		contentType = contentType.trim().toLowerCase(Locale.US);
		for (String type : unacceptableMimeTypes) {
			if (type != null && type.toLowerCase(Locale.US).equals(contentType)) return true;
		}
		return false;
	}

	/**
	 * Writes the response body to destFile, calling onProgress every getProgressInterval bytes and
	 * at the end. A failed or stopped download leaves no file behind. An error status throws
	 * FileNotFoundException.
	 */
	public static void download(HttpURLConnection connection, File destFile, DownloadCallback callback)
			throws IOException {
		try {
			int status = connection.getResponseCode();
			// Status 400 and above throws before destFile is opened, so no file is created.
			if (status >= 400) {
				throw new FileNotFoundException("HTTP " + status + ": " + connection.getURL());
			}
			callback.setTotalBytes(connection.getContentLength() > 0 ? connection.getContentLength() : 0);
			int interval = callback.getProgressInterval();
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destFile)) {
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				// With an interval of 10000 and full 8192-byte reads, reports come at 16384 and
				// then 32768, because each next threshold counts from the bytes actually reached.
				// An interval of 0 or less reports after every read.
				long nextReport = interval;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					if (progressBytes >= nextReport) {
						nextReport = progressBytes + interval;
						if (callback.onProgress(progressBytes)) {
							stopped = true;
							break;
						}
					}
				}
				// The final report gives the total byte count, even when it falls on a threshold
				// already reported.
				if (!stopped) callback.onProgress(progressBytes);
			} catch (IOException e) {
				//noinspection ResultOfMethodCallIgnored
				destFile.delete();
				// The partial file is deleted before the error is passed on.
				throw e;
			}
			// The try-with-resources has already closed the file, so this deletes a complete,
			// closed file.
			if (stopped) {
				//noinspection ResultOfMethodCallIgnored
				destFile.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
