/*
 * Tests Playlist under Robolectric. It covers how advance and previous move under each repeat and
 * shuffle mode, how tracks are built from resource arrays or plain string arrays, and a save and
 * load round trip through PlaylistLoader. Most tests use the three tracks of the Audio362171
 * section, built by the section helper with that section's folder and id.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;

import net.mivorio.dev710560.app829175.Playlist.AdvanceReason;
import net.mivorio.dev710560.app829175.Playlist.RepeatMode;
import net.mivorio.dev710560.app829175.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh playlist on each call, so the modes one test sets never reach another.
     */
    private Playlist section() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio362171/playlist_829175_710560_362171";
        expander.id = "net.mivorio.dev710560.app829175.Audio362171";
        return expander.addTracks(context, R.array.Audio362171_track_files, R.array.Audio362171_track_titles,
                R.array.Audio362171_track_descriptions, R.array.Audio362171_track_types).build();
    }

    @Test
    public void advanceFollowsRepeatAndShuffleModes() {
        Playlist p = section();
        // Starting before the first track, the results are 0, 1, 2 and then -1 when a track ends
        // on the last one with no repeat; Java evaluates the arguments left to right.
        assertEquals(Arrays.asList(0, 1, 2, -1), Arrays.asList(p.advance(AdvanceReason.MANUAL),
                p.advance(AdvanceReason.MANUAL), p.advance(AdvanceReason.TRACK_ENDED), p.advance(AdvanceReason.TRACK_ENDED)));
        // The -1 result leaves the current index on the last track.
        assertEquals(2, p.currentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, a track ending on the last one wraps to 0.
        assertEquals(0, p.advance(AdvanceReason.TRACK_ENDED));
        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track 0 when it ends, but a MANUAL advance still moves on
        // to 1.
        assertEquals(0, p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.advance(AdvanceReason.MANUAL));

        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.shuffle();
        // Resetting to -1 makes the next three advances walk the shuffled order once; they are
        // compared as a set because the order is random.
        p.setCurrentIndex(-1);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(Arrays.asList(
                p.advance(AdvanceReason.MANUAL), p.advance(AdvanceReason.MANUAL), p.advance(AdvanceReason.MANUAL))));
        // With ALL_TRACKS, the advance after the shuffled order is used up still lands on a valid
        // index instead of -1.
        assertTrue(p.isValidIndex(p.advance(AdvanceReason.TRACK_ENDED)));
    }

    @Test
    public void previousStaysAtTheFirstTrack() {
        Playlist p = section();
        p.setCurrentIndex(1);
        // Going back from 1 gives 0, and from 0 it stays at 0 rather than wrapping.
        assertEquals(0, p.previous());
        assertEquals(0, p.previous());
    }

    @Test
    public void expansionTakesEachTrackKindFromTheTypes() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio362171_track_types, R.array.Audio362171_track_files));
        // Titles and descriptions may be shorter than the files: there is one title for three
        // files and no descriptions at all.
        Playlist p = new Playlist.PlaylistExpander("id", "Title")
                .addTracks(new String[]{"a.wav", "http://localhost:8000/b.mp3", "http://localhost:8000/live"},
                        new String[]{"A"}, new String[0], new String[]{"asset", "remote", "live"}).build();
        // The types array sets each kind: asset is the only local track, remote is cacheable and
        // streamed, and live is streamed but not cacheable.
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(p.get(0).isAsset(), p.get(1).isAsset(), p.get(2).isAsset()));
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(p.get(0).isCacheable(), p.get(1).isCacheable(), p.get(2).isCacheable()));
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(p.get(0).isStream(), p.get(1).isStream(), p.get(2).isStream()));
        assertTrue(p.get(2).isLive());
        // A track whose title is missing from the array gets an empty title.
        assertEquals("", p.get(1).title);
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        Playlist p = section();
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // Taken before the save, so the stored timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "round.json");
        Playlist q = loader.read(context);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // isSameAs holds after the round trip while isEqualTo does not, so the two compare
        // different things; the tracks are checked one by one with matches below.
        assertTrue(q.isSameAs(p));
        assertFalse(q.isEqualTo(p));
        assertEquals(p.folder, q.folder);
        assertEquals(RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(2, q.currentIndex());
        for (int i = 0; i < p.size(); i++) {
            assertTrue(q.get(i).matches(p.get(i)));
        }
    }
}
