package net.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio362171 screen opened as the launcher opens it, with its playlist manager and a bound
 * AudioService run for each intent it starts. Every track lasts two seconds for the shadow player.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio362171Test {
    private static final String SEP = System.getProperty("line.separator");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> started = new ArrayList<>();
    private ServiceController<AudioService> player;
    private ActivityController<Audio362171> controller;
    private Audio362171 activity;
    private HttpServer server;
    private int hits;

    @Before
    public void bindPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
    }

    @After
    public void close() {
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private ActivityController<Audio362171> open() {
        controller = Robolectric.buildActivity(Audio362171.class, new Intent(app, Audio362171.class)).setup();
        activity = controller.get();
        runServices();
        return controller;
    }

    /** Runs every intent the screen has started, on the playlist manager or the player. */
    private void runServices() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, 1);
            } else {
                Robolectric.buildIntentService(Audio362171_PlaylistManager.class, intent).create().handleIntent();
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount(); i++) {
            rows.add(text(row(i), R.id.item_title));
        }
        return rows;
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        runServices();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        runServices();
    }

    /** Long-presses the row and picks the titled entry of its context menu. */
    private void contextMenu(int position, String title) {
        row(position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int entry = 0;
        while (!entries.getAdapter().getItem(entry).toString().equals(title)) {
            entry++;
        }
        shadowOf(entries).performItemClick(entry);
    }

    private String sharedText() {
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private int serveStatistics(String page) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            hits++;
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** Robolectric's showDialog prepares a dialog only when it creates it, so the last info dialog goes first. */
    private Dialog trackInfo(int position) {
        activity.removeDialog(2);
        contextMenu(position, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void expandsTheListOnFirstRunThenLoadsItAndExpandsAgainOnRefresh() {
        open().pause().stop().destroy();
        runServices();
        assertEquals(Arrays.asList("LOAD", "START", "EXPAND", "SAVE"), started);
        assertEquals(PlaylistStatus.SAVED, Audio362171_PlaylistManager.readStatus(app));

        started.clear();
        open();
        assertEquals(Arrays.asList("Tone", "Evening", "Radio 362171"), rows());
        assertEquals("LOAD", started.get(0));
        assertFalse(started.contains("EXPAND"));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        runServices();
        assertTrue(started.contains("EXPAND"));
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, rows().size());
    }

    @Test
    public void playsPausesAndMovesBetweenTracksFromTheButtons() {
        open();
        click(R.id.play);
        assertEquals("Tone", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.item_state).getVisibility());

        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertFalse(shown(R.id.pause));

        click(R.id.next);
        assertEquals("Evening", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone", text(R.id.track_title));
        assertTrue(player.get().isPlaying());
    }

    @Test
    public void playsATappedRowAndStopsFromTheMenu() {
        open();
        row(2).performClick();
        runServices();
        assertEquals("Radio 362171", text(R.id.track_title));
        assertTrue(player.get().isStreaming());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.item_state).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.item_state).getVisibility());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getPlaybackState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void seekBarAndTimeLabelsFollowTheTrackAndDraggingSeeks() {
        open();
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle();
        assertEquals(1500, player.get().getPosition());
    }

    @Test
    public void repeatAndShuffleCycleToastAndLastAcrossRestarts() {
        ActivityController<Audio362171> controller = open();
        List<String> toasts = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        click(R.id.indicator_shuffle);
        toasts.add(ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Repeating the current track", "Repeating all tracks", "Repeat is off",
                "Repeating the current track", "Shuffle is on"), toasts);
        menu(R.id.repeat_mode_all);
        controller.pause().stop().destroy();

        open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesThePlayingStreamFromTheMenuAndARowFromItsContextMenu() {
        open();
        row(2).performClick();
        runServices();
        menu(R.id.share);
        assertEquals("Listening to Radio 362171 http://localhost:8000/Audio362171/live", sharedText());

        item(0).artist = "Band";
        item(0).year = "1999";
        contextMenu(0, "Share");
        assertEquals("Listening to Tone (Band, 1999)", sharedText());
    }

    @Test
    public void showsAStreamsStatisticsAndNameFromItsServer() throws IOException {
        open();
        item(2).uri = "http://127.0.0.1:" + serveStatistics("<html><body>3,1,10,100,25,128,Radio One</body></html>") + "/live";
        Dialog info = trackInfo(2);
        assertEquals("Radio 362171" + SEP + SEP + "Radio One", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(String.join(SEP, "Online", "Listeners: 3 of 25", "Peak listeners: 10", "Max listeners: 100", "Bitrate: 128 kbps"),
                text(info.getWindow().getDecorView(), R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseLookupCameBackBadIsNotFetchedAgain() throws IOException {
        open();
        item(2).uri = "http://127.0.0.1:" + serveStatistics("<html><body>Not here</body></html>") + "/live";
        trackInfo(2);
        Dialog info = trackInfo(2);
        assertEquals(1, hits);
        assertEquals("Radio 362171", text(info.getWindow().getDecorView(), R.id.title_text));
        assertNull(text(info.getWindow().getDecorView(), R.id.shoutcast_text));
    }

    @Test
    public void showsTheTagsOfABundledTrackAndOfARemoteFile() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        String[] sources = {"tone.wav", "http://localhost:8000/Audio362171/evening.mp3"};
        for (String source : sources) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + source);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        }
        open();
        for (int i = 0; i < 2; i++) {
            View info = trackInfo(i).getWindow().getDecorView();
            assertEquals(Arrays.asList("Artist of " + sources[i], "Album", "2001", item(i).description),
                    Arrays.asList(text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text), text(info, R.id.description_text)));
        }
    }

    @Test
    public void anAssetThatCantBeOpenedShowsTheTrackWithoutTags() {
        open();
        item(0).uri = "missing.wav";
        View info = trackInfo(0).getWindow().getDecorView();
        assertEquals("Tone", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals(item(0).description, text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws IOException {
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        open();
        item(2).uri = "http://127.0.0.1:" + serveStatistics("<html><body>3,1,10,100,25,128,Radio One</body></html>") + "/live";
        contextMenu(2, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        idle();
        queued.forEach(Runnable::run);
        idle();
        assertEquals(0, hits);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void parsesStatisticsPages() {
        ShoutcastInfo online = MetadataTask.parse("<html><body>3,1,10,100,25,128,News, Sport</body></html>");
        assertEquals(Arrays.asList(1, 3, 25, 10, 100, 128), Arrays.asList(online.online, online.currentListeners,
                online.totalListeners, online.peakListeners, online.maxListeners, online.bitrate));
        assertEquals("News, Sport", online.getStreamName());
        assertEquals(0, MetadataTask.parse("<html><body>0,0,10,100,0,128,</body></html>").online);
        assertSame(ShoutcastInfo.empty(), MetadataTask.parse("<html><body>It works!</body></html>"));
        assertSame(ShoutcastInfo.empty(), MetadataTask.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    }
}
