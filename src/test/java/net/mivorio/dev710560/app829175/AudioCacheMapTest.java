/*
 * Tests AudioCacheMap on its own, built with a null argument. The tests cover which status changes
 * reach the listener, how merging another map resolves clashes, the cached check that needs both
 * the downloaded flag and a file name, and how cache file names are derived from URIs.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	@Test
	public void onlyRealStatusChangesReachTheListener() {
		AudioCacheMap map = new AudioCacheMap(null);
		List<String> heard = new ArrayList<>();
		// Records each report as key=status, so the order and count of calls can be compared as
		// strings.
		map.statusListener = (key, status) -> heard.add(key + "=" + status);

		// The repeated QUEUED and the progress update are not reported; only the two real changes
		// are.
		map.setStatus("a", CacheItem.CacheState.QUEUED);
		map.setStatus("a", CacheItem.CacheState.QUEUED);
		map.setStatus("a", CacheItem.CacheState.DOWNLOADING);
		map.setProgress("a", 5);

		assertEquals(java.util.Arrays.asList("a=QUEUED", "a=DOWNLOADING"), heard);
	}

	@Test
	public void mergeTakesTheOtherMapsRecordsOverItsOwn() {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setStatus("mine", CacheItem.CacheState.PAUSED);
		map.setStatus("both", CacheItem.CacheState.QUEUED);
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus("both", CacheItem.CacheState.DOWNLOADED);

		// The other map's record wins for the shared key, the key only this map has keeps its
		// state, and an unknown key reads NONE.
		map.merge(other);

		assertEquals(CacheItem.CacheState.PAUSED, map.getStatus("mine"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("both"));
		assertEquals(CacheItem.CacheState.NONE, map.getStatus("unknown"));
	}

	@Test
	public void cachedNeedsTheDownloadedFlagAndAFileName() {
		AudioCacheMap map = new AudioCacheMap(null);
		// The downloaded flag alone is not enough, and the path stays empty. Adding a file name
		// makes the key cached with a path under audio_cache, and clearing the flag uncaches it
		// again.
		map.setDownloaded("a", true);
		assertFalse(map.isCached("a"));
		assertEquals("", map.getPath("a"));

		map.setFilename("a", "x.mp3");
		assertTrue(map.isCached("a"));
		assertTrue(map.getPath("a").endsWith("/audio_cache/x.mp3"));
		map.setDownloaded("a", false);
		assertFalse(map.isCached("a"));
	}

	@Test
	public void filenamesKeepTheLastSegmentAndDifferByUri() {
		AudioCacheMap map = new AudioCacheMap(null);
		// The query is dropped and the space becomes an underscore in the last segment, while the
		// part before it differs between the two URIs.
		String first = map.createFilename("http://localhost:8000/a/my song.mp3?x=1");
		String second = map.createFilename("http://localhost:8000/b/my song.mp3");

		assertTrue(first, first.endsWith("_my_song.mp3"));
		assertTrue(second.endsWith("_my_song.mp3"));
		assertNotEquals(first, second);
	}
}
