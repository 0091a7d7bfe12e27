/*
 * Runs FileDownloader jobs one at a time in a Robolectric intent service and checks the broadcast
 * each ends with: ERROR for incomplete parameters, CANCELLED for a bare cancel, and DOWNLOADED for
 * a copy to a path. run() attaches a receiver, delivers the intent, drains the main looper and
 * detaches the receiver, so each call returns only its own broadcasts. The download test uses a
 * local HTTP server that counts requests, to tell whether an existing file was fetched again.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String P = "net.mivorio.dev710560.app829175.";
	private final Application app = RuntimeEnvironment.getApplication();

	private List<Intent> run(Intent intent) {
		List<Intent> got = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.DOWNLOADED");
		filter.addAction(P + "FileDownloader.broadcast.ERROR");
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		IntentServiceController<FileDownloader> service = Robolectric.buildIntentService(FileDownloader.class, intent).create();
		if ((P + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			// As startService hands it over: onStartCommand sees it first, then it is queued.
			service.get().onStartCommand(intent, 0, 1);
		}
		// handleIntent() runs the job on the calling thread, so its broadcasts are already queued
		// when the looper is idled next.
		service.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// Unregistering keeps a later run() in the same test from seeing this run's broadcasts.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		return got;
	}

	@Test
	public void missingParametersEndInError() {
		// FROM_URI alone, without TO_PATH, is not enough for a job.
		List<Intent> got = run(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", "http://localhost:8000/a.mp3"));

		assertEquals(1, got.size());
		assertEquals(P + "FileDownloader.broadcast.ERROR", got.get(0).getAction());
		assertEquals(app.getString(R.string.error_invalid_parameters), got.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	/** A CANCEL without extras stops whatever runs and is answered with CANCELLED alone. */
	@Test
	public void cancelWithoutExtrasIsAnsweredWithCancelled() {
		List<Intent> got = run(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));

		assertEquals(1, got.size());
		assertEquals(P + "FileDownloader.broadcast.CANCELLED", got.get(0).getAction());
	}

	@Test
	public void existingFileIsNotFetchedAgainWithoutOverwrite() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 takes a free port; the handler counts each request and answers with four zero
		// bytes.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/a.mp3", ex -> {
			requests.incrementAndGet();
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write(new byte[4]);
			ex.close();
		});
		server.start();
		// The existing file holds three bytes, so its length tells whether the four-byte answer
		// replaced it.
		File file = new File(app.getFilesDir(), "a.mp3");
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("old");
		}
		Intent intent = new Intent(app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", "http://localhost:" + server.getAddress().getPort() + "/a.mp3")
				.putExtra(P + "extra.TO_PATH", file.getPath());

		List<Intent> got = run(new Intent(intent).putExtra(P + "extra.OVERWRITE", false));
		// No request was made and the file keeps its three bytes, yet the job still reports
		// DOWNLOADED.
		assertEquals(0, requests.get());
		assertEquals(P + "FileDownloader.broadcast.DOWNLOADED", got.get(0).getAction());
		assertEquals(3, file.length());

		run(intent);   // OVERWRITE is on when not given
		// Stopped before the asserts; the second run made one request and replaced the file with
		// four bytes.
		server.stop(0);
		assertEquals(1, requests.get());
		assertEquals(4, file.length());
	}
}
