/*
 * Exercises AudioCacheService against a local HTTP server, running its worker services by hand.
 * The service queues intents for FileDownloader, AudioCacheLoader or AudioCacheSaver; runNext
 * executes the next one synchronously and idles the main looper, and the cache broadcasts it sends
 * collect in got and are read back through actions(). Async tasks run inline. Services and
 * receivers are tracked so tearDown can destroy and unregister them. The tests cover downloading
 * with progress and autoplay, error responses, cancelling mid-transfer, deletes, and saving,
 * loading, switching and merging cache files.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by every action and extra name the service uses.
	 */
	private static final String P = "net.mivorio.dev710560.app829175.";
	private final Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
	/**
	 * Cache broadcasts in arrival order; actions() empties it.
	 */
	private final List<Intent> got = new ArrayList<>();
	/**
	 * Every service built by start(); tearDown destroys each one.
	 */
	private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	private HttpServer server;
	private String base;
	/**
	 * Notification progress seen by the download test's listener, -1 until a progress broadcast
	 * arrives.
	 */
	private int progress = -1;

	@Before
	public void setUp() throws Exception {
		// Makes the service see mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run at once on the calling thread, so their results are there when the next
		// line runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A 3000-byte audio body, an HTML page and a 404, for success and the two error cases.
		server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", 200, new byte[3000]));
		server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", 200, new byte[10]));
		server.createContext("/missing.mp3", ex -> reply(ex, "text/plain", 404, new byte[1]));
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		// Listens for all seven cache broadcast actions.
		for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// An intent's categories must all be in the filter, so this lets broadcasts that carry the
		// default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		listen(filter, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		});
	}

	@After
	public void tearDown() {
		for (ServiceController<AudioCacheService> controller : controllers) controller.destroy();
		// The broadcast manager outlives the test.
		for (BroadcastReceiver receiver : receivers) LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// A delay of 0 stops the server at once.
		server.stop(0);
	}

	private static void reply(com.sun.net.httpserver.HttpExchange ex, String type, int status, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		// A known body length makes the response fixed-length, and closing the stream ends the
		// exchange.
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private void listen(IntentFilter filter, BroadcastReceiver receiver) {
		receivers.add(receiver);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	private AudioCacheService start(Intent intent) {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
		controllers.add(controller);
		// A null intent gives a created service with no start command, for tests that call its
		// methods directly.
		if (intent != null) controller.startCommand(0, 1);
		return controller.get();
	}

	private static Intent cacheIntent(String action, String uri) {
		return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
	}

	/**
	 * Runs the next started service, which must be of the given class, as its worker thread would.
	 */
	private Intent runNext(Class<? extends android.app.IntentService> cls) {
		// Pops the next started service, so each call consumes one intent.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// handleIntent runs the intent on this thread; the idle then delivers what it posted to
		// the main looper, such as broadcasts.
		Robolectric.buildIntentService(cls, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return intent;
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		// Keeps only the part after the last dot, so a full DOWNLOADED broadcast action becomes
		// DOWNLOADED.
		for (Intent intent : got) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		got.clear();
		return actions;
	}

	@Test
	public void downloadsIntoTheCacheAndPlaysWhenAsked() {
		String url = base + "/song.mp3";
		// The autoplay target. After the download the service is expected to start it, which shows
		// up later as action test.PLAY.
		PendingIntent play = PendingIntent.getService(app, 0, new Intent(app, FileDownloader.class).setAction("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		AudioCacheService service = start(cacheIntent("DOWNLOAD", url)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
		// Reads the download notification's progress each time the downloader reports progress.
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		listen(filter, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Registered after the service, so the service has shown the progress already.
				Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification);
				progress = n.extras.getInt(Notification.EXTRA_PROGRESS);
			}
		});

		runNext(FileDownloader.class);

		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
		// 3000 is the whole body, so the last progress shown equals the file's size.
		assertEquals(3000, progress);
		CacheItem item = service.getItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertEquals(3000, new File(service.getCacheFilePath(item.filePath)).length());
		assertEquals("test.PLAY", shadowOf(app).getNextStartedService().getAction());

		// The same uri again is already cached, so only ALREADY_IN_CACHE is sent and no downloader
		// is started.
		service.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions());
		assertNull(shadowOf(app).getNextStartedService());
		// A file already in the cache starts no download, so no download notification stays up.
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void htmlPageAndMissingFileEndInError() {
		// Both an HTML content type and a 404 end in ERROR, and no file is left at the cache path.
		for (String path : new String[]{"/page.mp3", "/missing.mp3"}) {
			AudioCacheService service = start(cacheIntent("DOWNLOAD", base + path));
			runNext(FileDownloader.class);

			assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
			assertEquals(CacheItem.CacheState.ERROR, service.getItem(base + path).state);
			assertFalse(new File(service.cache.getPath(base + path)).exists());
			// Destroyed at once so each pass has a single live service, and the list is empty
			// again for tearDown.
			controllers.remove(0).destroy();
		}
	}

	@Test
	public void cancelStopsARunningDownload() {
		String url = base + "/slow.mp3";
		AudioCacheService service = start(cacheIntent("DOWNLOAD", url));
		Intent download = shadowOf(app).getNextStartedService();
		// Built but not run through runNext, so the server handler can reach it while the download
		// is in progress.
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		List<String> downloaderActions = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
		filter.addAction(P + "FileDownloader.broadcast.DOWNLOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		listen(filter, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				downloaderActions.add(intent.getAction());
			}
		});
		// The server cancels after the first MiB of 3, as a user would while the file is coming in.
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Announces 3 MiB (3 << 20) but writes only 1 MiB. It then cancels, hands the
			// service's next started intent to the downloader while it is still reading, and tries
			// to send the last 2 MiB.
			ex.sendResponseHeaders(200, 3 << 20);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[1 << 20]);
				out.flush();
				service.cancelDownload(url);
				downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
				out.write(new byte[2 << 20]);
			} catch (java.io.IOException e) {
				// the client stopped reading
			}
		});

		// Runs on the test thread while the handler runs on the server's thread, which is where
		// the cancel happens.
		downloader.onHandleIntent(download);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(downloaderActions.contains(P + "FileDownloader.broadcast.CANCELLED"));
		assertFalse(downloaderActions.contains(P + "FileDownloader.broadcast.DOWNLOADED"));
		// The partial file at the TO_PATH target is removed after the cancel.
		assertFalse(new File(download.getStringExtra(P + "extra.TO_PATH")).exists());
	}

	@Test
	public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
		AudioCacheService service = start(null);
		String[] keys = {base + "/a.mp3", base + "/b.mp3"};
		for (String key : keys) {
			// Each key gets a cache file name and the downloaded flag, so both count as cached.
			service.cache.setFilename(key, service.cache.createFilename(key));
			service.setDownloaded(key, true);
		}
		File file = new File(service.cache.getPath(keys[0]));
		File busy = new File(service.cache.getPath(keys[1]));
		// Key 1's path is made a non-empty directory, which can't be deleted as a file, while key
		// 0's path is a plain empty file.
		assertTrue(busy.mkdirs() && new File(busy, "inside").createNewFile());
		assertTrue(file.createNewFile());

		service.onStartCommand(cacheIntent("DELETE", keys[0]), 0, 1);
		service.onStartCommand(cacheIntent("DELETE", keys[1]), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();

		// got is read before actions(), which clears it. Index 1 is the second delete's broadcast,
		// an error naming the directory.
		assertEquals(app.getString(R.string.unable_to_delete_file, busy.getPath()),
				got.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(Arrays.asList("DELETED", "ERROR"), actions());
		assertFalse(file.exists());
		assertFalse(service.isCached(keys[0]));
		assertTrue(service.isCached(keys[1]));
	}

	@Test
	public void savedCacheComesBackOnLoad() {
		AudioCacheService first = start(null);
		// The first load finds no file. SAVE_CACHE with ONLY_IF_CHANGED still saves, because k has
		// changed.
		first.switchFile("round.dat");
		runNext(AudioCacheLoader.class);   // no file yet
		first.setState("k", CacheItem.CacheState.DOWNLOADED);
		first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
		runNext(AudioCacheSaver.class);
		assertTrue(actions().contains("SAVED"));

		// Calls the static registerCache with null for the file before the second service is
		// created; that service is then expected to show the saved state of k.
		AudioCacheService.registerCache("round.dat", null);
		AudioCacheService second = start(null);
		second.switchFile("round.dat");
		runNext(AudioCacheLoader.class);

		assertTrue(actions().contains("LOADED"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem("k").state);
		// A second load request while the file is current reads it again.
		second.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
		assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void switchingSavesTheOldFileAndMergingAdoptsTheOther() throws Exception {
		// A separate map written straight to section.dat acts as another cache file to merge in.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setStatus("old", CacheItem.CacheState.DOWNLOADED);
		old.write(app, "section.dat");

		AudioCacheService service = start(null);
		service.switchFile("shared.dat");
		runNext(AudioCacheLoader.class);
		service.setState("new", CacheItem.CacheState.PAUSED);

		// Merging queues a loader for section.dat. Running it puts old beside new and deletes the
		// file.
		service.mergeAndDelete("section.dat");
		runNext(AudioCacheLoader.class);
		assertTrue(service.hasItem("old") && service.hasItem("new"));
		assertFalse(app.getFileStreamPath("section.dat").exists());
		service.mergeAndDelete("section.dat");   // marked as gone, so not requested again
		assertNull(shadowOf(app).getNextStartedService());

		// Switching away first saves shared.dat, then loads other.dat, and the merged items stay
		// behind with the old file.
		service.switchFile("other.dat");
		Intent save = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("shared.dat", save.getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertFalse(service.hasItem("old"));
	}
}
