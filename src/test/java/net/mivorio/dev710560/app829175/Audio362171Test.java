/*
 * Drives the Audio362171 screen through the shared AudioSections helper. Each test opens the
 * screen, acts on its views, options menu or list rows, then runs the service intents those
 * actions started before it checks text, visibility, toasts, shared intents or track info. The
 * small private helpers wrap the helper's static lookups around the single activity field, so
 * open() must set it before any of them is called. Track info is read as a list: index 0 is the
 * title, 1 to 3 are the artist, album and year, 4 is a stream's statistics and 5 is the
 * description.
 */
package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio362171 screen opened from the launcher, with its playlist manager and a bound
 * AudioService run for each intent it starts (AudioSections). Every track lasts two seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio362171Test {
    /**
     * The stream's info text is compared against lines joined with the platform line separator,
     * read once here.
     */
    private static final String SEP = System.getProperty("line.separator");

    /**
     * One helper per test instance. Its started field records the service actions that were
     * started, hits counts statistics fetches, and it also holds the app, the launch extras and
     * the audio service the tests read.
     */
    private final AudioSections run = new AudioSections();
    /**
     * Set by open(). shown() and click() dereference it directly, so they need open() to have run
     * first.
     */
    private Audio362171 activity;

    @After
    public void close() {
        // Runs after every test, pass or fail, so what the helper opened is handed back before the
        // next test builds a new one.
        run.close();
    }

    private void open() {
        // Launches the screen by its class and the label "Audio 362171". Calling it again after
        // leave() starts a second run of the same screen, which is how the persistence tests work.
        activity = run.open(Audio362171.class, "Audio 362171");
    }

    private View row(int position) {
        return AudioSections.row(activity, position);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // The count comes from the adapter, so the result holds the title of every item in order,
        // read from each row's title view.
        for (int i = 0; i < AudioSections.list(activity).getAdapter().getItemCount(); i++) {
            rows.add(AudioSections.text(row(i), R.id.item_title));
        }
        return rows;
    }

    private AudioItem item(int position) {
        // Returns the adapter's own item, so a test that changes its uri, artist or year changes
        // what later lookups and shares use.
        return ((PlaylistAdapter) AudioSections.list(activity).getAdapter()).getItem(position);
    }

    private String text(int id) {
        return AudioSections.text(activity, id);
    }

    private boolean shown(int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Service intents started by the click run before the caller asserts, so playback state is
        // already updated.
        run.runServices();
    }

    private void menu(int id) {
        // Works like click(), but goes through the shadow options menu before draining the started
        // services.
        shadowOf(activity).clickMenuItem(id);
        run.runServices();
    }

    private String sharedText() {
        // Takes the next started activity off the shadow's queue, so each share must be read once
        // and in order.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Robolectric's showDialog prepares a dialog only when it creates it, so the last info dialog goes first. */
    private List<String> trackInfo(int position) {
        activity.removeDialog(2);
        return AudioSections.trackInfo(activity, position);
    }

    @Test
    public void expandsTheListOnFirstRunThenLoadsItAndExpandsAgainOnRefresh() {
        open();
        // On this first run nothing is saved yet, so the expected sequence is load, start, expand,
        // then save, leaving the status SAVED.
        run.leave();
        assertEquals(Arrays.asList("LOAD", "START", "EXPAND", "SAVE"), run.started);
        assertEquals(PlaylistStatus.SAVED, Audio362171_PlaylistManager.readStatus(run.app));

        // Cleared so the second open's intents are checked alone; the saved list now loads with no
        // expand.
        run.started.clear();
        open();
        assertEquals(Arrays.asList("Tone", "Evening", "Radio 362171"), rows());
        assertEquals("LOAD", run.started.get(0));
        assertFalse(run.started.contains("EXPAND"));

        // Clicked without draining services, so the refresh item stays expanded while the expand
        // is pending, and collapses once runServices lets it finish.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        run.runServices();
        assertTrue(run.started.contains("EXPAND"));
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        // Expanding again still gives three rows, not six.
        assertEquals(3, rows().size());
    }

    @Test
    public void anIntentsAutoPlayTrackPlaysWhileThePlayerIsStopped() {
        // The extras go in before open() so they travel on the launching intent. Position 1 is
        // Evening, which plays at once because nothing is playing.
        run.extras.putInt("AutoPlayTrack", 1);
        open();
        assertEquals("Evening", text(R.id.track_title));
        assertTrue(run.audio.isPlaying());
    }

    @Test
    public void playsPausesAndMovesBetweenTracksFromTheButtons() {
        open();
        // With nothing chosen, play starts the first row, Tone; the play button hides and row 0's
        // state icon shows.
        click(R.id.play);
        assertEquals("Tone", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.item_state).getVisibility());

        click(R.id.pause);
        assertTrue(run.audio.isPaused());
        assertFalse(shown(R.id.pause));

        // Next then previous move from row 0 to row 1 and back, and playback resumes after the
        // pause.
        click(R.id.next);
        assertEquals("Evening", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone", text(R.id.track_title));
        assertTrue(run.audio.isPlaying());
    }

    @Test
    public void playsATappedRowAndStopsFromTheMenu() {
        open();
        // Row 2 is the stream, so tapping it streams rather than plays a file, and only the
        // playing row shows its state icon.
        run.tap(activity, 2);
        assertEquals("Radio 362171", text(R.id.track_title));
        assertTrue(run.audio.isStreaming());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.item_state).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.item_state).getVisibility());

        // Stop from the menu returns playback to Stopped and shows the play button again.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, run.audio.getPlaybackState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void seekBarAndTimeLabelsFollowTheTrackAndDraggingSeeks() {
        open();
        click(R.id.play);
        // Advances the main looper by one second of the two-second track so the periodic updates
        // have run: max is 2000 ms, progress is at least 1000, and the labels read 0:01 and 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        // The check is at least rather than equal, since an update may land after the one-second
        // mark.
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));

        // fromUser set to true makes this a drag; after idling, the service is at 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        AudioSections.idle();
        assertEquals(1500, run.audio.getPosition());
    }

    @Test
    public void repeatAndShuffleCycleToastAndLastAcrossRestarts() {
        open();
        List<String> toasts = new ArrayList<>();
        // Four clicks cycle repeat through current, all, off, then current again; one shuffle
        // click then turns shuffle on.
        for (int i = 0; i < 4; i++) {
            click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        click(R.id.indicator_shuffle);
        toasts.add(ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Repeating the current track", "Repeating all tracks", "Repeat is off",
                "Repeating the current track", "Shuffle is on"), toasts);
        // The menu then sets repeat to all, and leaving the screen lets both modes be kept for the
        // next open.
        menu(R.id.repeat_mode_all);
        run.leave();

        open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The reopened screen's submenus check all and on, and the next shuffle click turns
        // shuffle off, so the restored state is in effect and not only shown.
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesThePlayingStreamFromTheMenuAndARowFromItsContextMenu() {
        open();
        run.tap(activity, 2);
        menu(R.id.share);
        // Sharing the playing stream gives its title followed by its uri.
        assertEquals("Listening to Radio 362171 http://localhost:8000/Audio362171/live", sharedText());

        // The artist and year set on the item appear in brackets after the title when row 0 is
        // shared from its context menu, and the text carries no uri.
        item(0).artist = "Band";
        item(0).year = "1999";
        AudioSections.pick(activity, 0, "Share");
        assertEquals("Listening to Tone (Band, 1999)", sharedText());
    }

    @Test
    public void showsAStreamsStatisticsAndNameFromItsServer() throws IOException {
        open();
        // The stream's uri points at the helper's statistics server with /live appended. The
        // served line parses as current 3, online 1, peak 10, max 100, total 25, bitrate 128 and
        // name Radio One.
        item(2).uri = run.serveStatistics("3,1,10,100,25,128,Radio One") + "/live";
        List<String> info = trackInfo(2);
        // The name goes under the title after a blank line. Index 4 turns the numbers into Online
        // and "Listeners: 3 of 25", which is current over total.
        assertEquals("Radio 362171" + SEP + SEP + "Radio One", info.get(0));
        assertEquals(String.join(SEP, "Online", "Listeners: 3 of 25", "Peak listeners: 10", "Max listeners: 100", "Bitrate: 128 kbps"),
                info.get(4));
    }

    @Test
    public void aStreamWhoseLookupCameBackBadIsNotFetchedAgain() throws IOException {
        open();
        // A reply with no numbers parses as empty. The second lookup for the same stream makes no
        // request, so hits stays 1 and no name or statistics appear.
        item(2).uri = run.serveStatistics("Not here") + "/live";
        trackInfo(2);
        List<String> info = trackInfo(2);
        assertEquals(1, run.hits);
        assertEquals("Radio 362171", info.get(0));
        assertNull(info.get(4));
    }

    @Test
    public void showsTheTagsOfABundledTrackAndOfARemoteFile() {
        // Every asset descriptor is mapped to tone.wav, so the bundled track's tags are found
        // under that name; the remote file is keyed by its URL.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        String[] sources = {"tone.wav", "http://localhost:8000/Audio362171/evening.mp3"};
        for (String source : sources) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + source);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        }
        open();
        // Rows 0 and 1 are the bundled and remote tracks. A file has null at index 4, where a
        // stream's statistics would go.
        for (int i = 0; i < 2; i++) {
            assertEquals(Arrays.asList(item(i).title, "Artist of " + sources[i], "Album", "2001", null, item(i).description),
                    trackInfo(i));
        }
    }

    @Test
    public void anAssetThatCantBeOpenedShowsTheTrackWithoutTags() {
        open();
        // An asset name that can't be opened leaves every tag null, but the title and description
        // still show.
        item(0).uri = "missing.wav";
        List<String> info = trackInfo(0);
        assertEquals("Tone", info.get(0));
        assertNull(info.get(1));
        assertEquals(item(0).description, info.get(5));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws IOException {
        List<Runnable> queued = new ArrayList<>();
        // Queues async work instead of running it, so the progress dialog can be cancelled before
        // the lookup starts.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        open();
        item(2).uri = run.serveStatistics("3,1,10,100,25,128,Radio One") + "/live";
        AudioSections.pick(activity, 2, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Cancel first, then run the queued lookup. No request reaches the server, and no info
        // dialog replaces the progress dialog, which is now closed.
        progress.cancel();
        AudioSections.idle();
        queued.forEach(Runnable::run);
        AudioSections.idle();
        assertEquals(0, run.hits);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void parsesStatisticsPages() {
        // The fields are current listeners, online flag, peak, max, total listeners and bitrate.
        // Everything after the sixth comma is the name, commas included.
        ShoutcastInfo online = MetadataTask.parse("<html><body>3,1,10,100,25,128,News, Sport</body></html>");
        assertEquals(Arrays.asList(1, 3, 25, 10, 100, 128), Arrays.asList(online.online, online.currentListeners,
                online.totalListeners, online.peakListeners, online.maxListeners, online.bitrate));
        assertEquals("News, Sport", online.getStreamName());
        // An online flag of 0 reads as offline, and an empty name is accepted.
        assertEquals(0, MetadataTask.parse("<html><body>0,0,10,100,0,128,</body></html>").online);
        // Pages without six leading numbers return the shared empty instance, the same object each
        // time.
        assertSame(ShoutcastInfo.empty(), MetadataTask.parse("<html><body>It works!</body></html>"));
        assertSame(ShoutcastInfo.empty(), MetadataTask.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    }
}
