/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * turns play, pause, stop, previous and next presses into intents started on AudioService. In
 * onStart it binds the audio service and registers local broadcast receivers for playback state,
 * ringtone results and playlist-manager results, and onStop undoes all of it, so the
 * service-facing fields are live only between those two calls. Loading, saving and expanding the
 * playlist go through Audio362441_PlaylistManager, whose results come back as broadcasts that
 * replace the playlist field and hand it on to the service. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the local and the service playlist. Context-menu
 * actions cover ringtone setting behind a two-step permission flow, sharing, cache downloads and a
 * track-info dialog filled by background tasks.
 */
package net.mivorio.dev710560.app829175;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio362441 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ItemContextListener
{
	/**
	 * Static, so every instance shares it; isParentReachable asks it about this activity with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	private static boolean initialized = true;

	/**
	 * Set by onToolbarSwatchReady only when the swatch gives a colour other than -1, and then
	 * painted onto the music_controls bar.
	 */
	private int toolbarBackgroundColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether newer text may
	 * replace it.
	 */
	private String statusText;
	/**
	 * Assigned in onCreate. playTrack, onClick and the broadcast receivers call getAdapter on it
	 * without a null check, so it must be set before any of them run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Lower-cases the type name and adds a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean formatNothing()
	{
		return false;
	}

	private static boolean logNothing()
	{
		return false;
	}

	private static boolean isPlayingUpdateEnabled()
	{
		return true;
	}

	private static boolean isNowPlayingUpdateEnabled()
	{
		return true;
	}

	/**
	 * Passed to AppUtils.getAppName to build the fallback share text when no track title is
	 * available.
	 */
	int shareTrackIndex = -1;
	/**
	 * Which ringtone kind a permission flow is for: 1 ringtone, 2 notification, 3 alarm. These
	 * match the context-menu group ids and the RC_CHECK_PERMS codes.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Track the pending permission flow acts on. Both pending fields are -1 when no flow is
	 * running, and every outcome of a flow (grant, deny, cancel, result) sets them back to -1.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Playlist shown in the list. A playlist-manager broadcast replaces it wholesale, and
	 * onServiceConnected swaps in the service's own instance when the two describe the same list.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Set once onServiceConnected arrives. audioServiceBinding is set when bindService is issued;
	 * onStart checks both so it never issues a second bind, and onStop unbinds when either is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private CacheClient cacheObserver;
	/**
	 * On connect, stores the cache service taken from the binder, selects the shared cache file
	 * and then merges and deletes the activity's own cache file. On disconnect it clears the bound
	 * flag and the observer.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be a ServiceBinder; any other binder type makes this cast throw
			// ClassCastException.
			cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
			cacheServiceBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio362441_cache.dat");
			formatNothing();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheObserver = null;
			formatNothing();
		}
	};
	/**
	 * Connection to AudioService. On connect it refreshes the controls, reconciles the playlists
	 * of activity and service, runs any pending auto-play and refreshes the mode indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).service.get();
			audioServiceBound = true;
			// The seek bar, times and title can only reflect the service once it is connected.
			updateControls();
			Audio362441.logNothing();
			// A paused service that is on this same playlist makes the current-time label blink.
			if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes ours. Its start index is
				// reset and resume is turned off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResume(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setResume(false);
					formatNothing();
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				formatNothing();
				// A track asked for by the launch intent takes priority over the first track. Both
				// flags are cleared once used, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				}
				else if (autoPlayFirstTrack)
				{
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}
			// Runs even when there is no playlist, so the shuffle and repeat icons always match
			// the stored preferences after a connect.
			applyModes();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag changes. The audioService reference stays set until onDestroy
			// clears it, so code that checks it for null still sees the old service.
			audioServiceBound = false;
		}
	};

	/**
	 * Example: title "Song", track title "A", artist "B", no album gives "Song (A, B)". A web URI
	 * is appended after a space. With no title the URI alone is used. A null item yields an empty
	 * string.
	 */
	private String buildTrackTitle(AudioItem item)
	{
		// Stays empty when item is null or both its title and its URI are empty, and the method
		// then returns "" instead of a formatted string.
		String trackTitle = "";
		if (item != null) {
			String comment = item.title;
			if (comment != null && comment.length() > 0) {
				// tack on extra info if available
				String title = item.trackTitle;
				String artist = item.artist;
				String album = item.album;
				boolean haveTitle = title != null && title.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				// Present fields go inside one pair of parentheses in title, artist, album order,
				// joined by ", ". For example no track title, artist "B" and album "C" turns title
				// "Song" into "Song (B, C)".
				if (haveTitle || haveArtist || haveAlbum) {
					comment += " (";
					if (haveTitle) {
						comment += title;
						if (haveArtist) {
							comment += ", " + artist;
						}
						if (haveAlbum) {
							comment += ", " + album;
						}
					}
					else {
						if (haveArtist) {
							comment += artist;
							if (haveAlbum) {
								comment += ", " + album;
							}
						}
						else if (haveAlbum) {
							comment += album;
						}
					}
					comment += ")";
				}
				// For a stream the URI is added even when a parenthesised part is already there.
				if (item.isStream()) {
					if (comment.length() > 0) {
						comment += " ";
					}
					comment += item.uri;
				}
				trackTitle = comment;
			}
			else {
				// With an empty title the URI alone is used, without the stream check above.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}
		// Callers treat the empty result as the cue for their own fallback text, so empty input
		// must stay "" and not become a formatted string.
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}
	/**
	 * A single Toast is reused, so a new message updates the one on screen rather than queueing
	 * another.
	 */
	private Toast toast = null;

	// Track to play once the service and playlist are ready
	private int autoPlayTrack = -1;
	/**
	 * Rotation of the default display, read once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Colour for play, pause, prev, next, title and times. It starts as a mostly opaque white, and
	 * applyControlColors replaces it from the toolbar theme or the swatch colour.
	 */
	private int controlColor = 0xDFFFFFFF;
	/**
	 * Dimmer tint for the shuffle and repeat icons when their mode is off; applyControlColors
	 * derives it from controlColor.
	 */
	private int secondaryControlColor = 0xDFFFFFFF;
	
	private void showToast(String msg)
	{
		// Null or empty messages show nothing. This lets setRepeatMode and setShuffleMode pass
		// null from the options menu to stay silent.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	@Override
	public final void onItemClick(int i)
	{
		// Negative positions are ignored; any other position starts that row through playTrack.
		if (i < 0) {
			return;
		}
		playTrack(i);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
    
    @Override
    public final void onItemContextMenu(ContextMenu menu, int i)
    {
		// Each entry's group id selects the action, and its item id carries the track index, which
		// onContextItemSelected reads back. Invalid indices get no menu entries at all.
		if (playlist != null && playlist.isValidIndex(i)) {
        	AudioItem item = playlist.get(i);
        	// A null item gets a generic header and no track-info entry.
        	if (item != null) {
	            menu.setHeaderTitle(item.title);
    	        menu.add(6, i, 0, R.string.audio_context_menu_track_info);
    	    }
    	    else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
    	    }
    		// The ringtone entry also needs telephony; setRingtone refuses ringtones on devices
    		// without it. With the flags as initialised below, only track info and share are
    		// offered.
    		if (ringtoneEnabled && hasTelephony()) {
    	        menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (notificationSoundEnabled) {
    	        menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmSoundEnabled) {
    	        menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareTrackEnabled) {
            	menu.add(4, i, 0, R.string.audio_context_menu_share);
    		}
        }
    }
    
	/**
	 * Second step of the ringtone flow, after write-settings access. It records the pending kind
	 * and track, then either asks for storage permission, with a rationale dialog first when the
	 * platform suggests one, or acts at once if permission is already held. A granted request
	 * comes back in onRequestPermissionsResult, which reads the pending fields.
	 */
	private void checkWriteStoragePermission(int r, int item)
	{
		this.pendingPermissionRequest = r;
		this.pendingTrackIndex = item;
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showRationale(message, new DialogInterface.OnClickListener()
	 				{
						@Override
		    	  		public final void onClick(DialogInterface dialog, int choice)
		    	  		{
							switch (choice)
							{
								// BUTTON1 is the same value as BUTTON_POSITIVE. showRationale
								// gives the same listener to OK and Cancel, so this switch tells
								// them apart.
								case DialogInterface.BUTTON1:
									// The pending kind doubles as the request code, so
									// onRequestPermissionsResult can route the answer to the right
									// ringtone type.
									ActivityCompat.requestPermissions(Audio362441.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
		    	  					break;
								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
		    	  	new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					});
		       	return;
		    }
	    	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, r);
		    return;
	    }
		// Permission is already held: act now. Codes other than 1 to 3 do nothing, and the pending
		// state is still cleared.
		switch (r)
		{
			case 1:
				setRingtone(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(item, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing a maximum age in
	 * milliseconds. onCreate passes 0 when a track-info dialog is involved, and a day otherwise.
	 * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs)
	{
	    Intent actionIntent = new Intent("net.mivorio.dev710560.app829175.Audio362441.PlaylistManager.action.LOAD", null, this, Audio362441_PlaylistManager.class);
	    actionIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362441_playlist.json");
	    actionIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
	    startService(actionIntent);
	}

    @Override
    protected void onActivityResult(int r, int result, Intent data)
    {
    	switch (r)
    	{
    	    case 50: // returning from requesting system settings permission
		    	// The result code is ignored; the grant is checked again with canWriteSettings. If
		    	// granted and a flow is pending, the flow goes on to the storage-permission step;
		    	// if not, it is dropped.
		    	if (canWriteSettings())
		    	{
		    		if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
		    			checkWriteStoragePermission(pendingPermissionRequest, pendingTrackIndex);
	    			}
		    	}
		    	else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
		    	}
		 		break;
	   	}
    	super.onActivityResult(r, result, data);
    }


	/**
	 * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE, a device
	 * with no phone radio, returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
         
	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Play hands the local playlist to the service and starts at the playlist's current index,
		// or at 0 without a playlist, with player type 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
				intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When the service is on this playlist the service changes track. Otherwise only the
			// local selection moves and the list is redrawn, with no playback. Next works the same
			// way through advance with MANUAL.
			if (isCurrentPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the track index (see onItemContextMenu). -1 marks a menu item
		// that is not tied to a track.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
       		return super.onContextItemSelected(item);
       	}
		// Groups 1 to 4 and 6 come from onItemContextMenu; groups 11 to 19 are also handled here.
		// Cases that return directly skip the analytics calls at the end; only 11, 14 and 15 reach
		// them through break.
		switch (item.getGroupId())
		{
			case 1: // Set as ringtone
				if (ringtoneEnabled) {
		        	// Without write-settings access the flow first goes through
		        	// requestWriteSettingsPermission and onActivityResult, and only then reaches
		        	// the storage check. Groups 2 and 3 follow the same path with their own kind.
		        	if (canWriteSettings()) {
						checkWriteStoragePermission(RC_CHECK_PERMS_RINGTONE, trackIndex);
	    			}
	    			else {
						requestWriteSettingsPermission(RC_CHECK_PERMS_RINGTONE, trackIndex);
	    			}
				}
				return true;
			case 2: // Set as notification sound
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						checkWriteStoragePermission(RC_CHECK_PERMS_NOTIFICATION, trackIndex);
	    			}
	    			else {
						requestWriteSettingsPermission(RC_CHECK_PERMS_NOTIFICATION, trackIndex);
	    			}
				}
		       	return true;
			case 3: // Set as alarm sound
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						checkWriteStoragePermission(RC_CHECK_PERMS_ALARM, trackIndex);
	    			}
	    			else {
						requestWriteSettingsPermission(RC_CHECK_PERMS_ALARM, trackIndex);
	    			}
				}
		       	return true;
			case 4: // Share
				if (shareTrackEnabled) {
					Intent ishare = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.get(trackIndex);
						if (audioItem != null) {
							// The same title builder as the toolbar share. An empty result falls
							// back to a listening_to text naming the app.
							String extraText = buildTrackTitle(audioItem);
							if (extraText.length() == 0) {
								extraText = getString(R.string.listening_to, AppUtils.getAppName(this, shareTrackIndex));
							}
							ishare = new Intent(Intent.ACTION_SEND);
							ishare.setType("text/plain");
							ishare.putExtra(Intent.EXTRA_TEXT, extraText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (ishare != null) {
						startActivity(ishare);
					}
				}
		       	return true;
			case 14: // Play track
			case 15:
				playTrack(trackIndex);
				break;
			case 6: // Track info
				// Stores the item and shows the progress dialog. onPrepareDialog for
				// DIALOG_HTTP_GET then starts the fetch for pendingTrackInfoItem.
				if (playlist != null) {
					AudioItem audioItem = playlist.get(trackIndex);
					if (audioItem != null) {
						audioItem.source.isLive();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_HTTP_GET);
					}
				}
				return true;
			case 13: // cancel download
				// A missing playlist, cache service or item makes this a no-op that still counts
				// as handled.
				if (playlist == null) {
					return true;
				}
				if (cacheService == null) {
					return true;
				}
				AudioItem cancelItem = playlist.get(trackIndex);
				if (cancelItem == null) {
					return true;
				}
				cacheService.cancelDownload(cancelItem.uri);
				return true;
			case 11: // download and auto-play
				// Download, then auto-play: builds a PendingIntent that starts AudioService
				// playing this track and hands it to the cache service with the download request.
				// Items that cannot be cached, and live sources, are skipped.
				if (playlist == null) {
					return true;
				}
				AudioItem streamItem = playlist.get(trackIndex);
				if (streamItem == null) {
					return true;
				}
				if (!streamItem.isCacheable()) {
					return true;
				}
				// Live streams can't be downloaded
				if (streamItem.source.isLive()) {
					return true;
				}
				// A fresh request code per PendingIntent matters. getService with flags 0 returns
				// an existing PendingIntent whose intent matches and whose code is the same, so
				// two tracks that differ only in extras would otherwise share the first one's
				// extras.
				int requestCode = RequestCodes.next();
				String artistTitle = streamItem.title;
				Intent autoPlayIntent  = new Intent("net.mivorio.dev710560.app829175.audio.action.PLAY", null, this, AudioService.class);
				autoPlayIntent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", trackIndex);
				autoPlayIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
				if (playlist != null) {
					autoPlayIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_ID", playlist.id);
				}

	        	autoPlayIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_MANAGER_PREFIX", Audio362441_PlaylistManager.getPrefix());
				if (artistTitle != null && !artistTitle.isEmpty()) {
					autoPlayIntent.putExtra("net.mivorio.dev710560.app829175.extra.TITLE", artistTitle);
				}
			    Intent playlistLoadIntent = Audio362441_PlaylistManager.createLoadIntent(this, "Audio362441_playlist.json");
			    // The play intent also carries a second PendingIntent that asks the playlist
			    // manager to load the saved playlist file.
			    PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
				autoPlayIntent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

				PendingIntent wrappedIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
				if (wrappedIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				// With a connected cache service the call is direct. Otherwise the same request
				// goes out as a DOWNLOAD intent that starts the cache service, with the play
				// PendingIntent as an extra.
				if (cacheService != null) {
					cacheService.download(streamItem.uri, false, true, wrappedIntent);
				}
				else {
					Intent aintent = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					aintent.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", streamItem.uri);
					aintent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", true);
					aintent.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY_INTENT", wrappedIntent);
					startService(aintent);
				}
				break;
			case 12: // download
			{
				if (playlist == null) {
					return true;
				}
				AudioItem streamItem2 = playlist.get(trackIndex);
				if (streamItem2 == null) {
					return true;
				}
				if (!streamItem2.isCacheable()) {
					return true;
				}
				// Live streams can't be downloaded
				if (streamItem2.source.isLive()) {
					return true;
				}
				if (cacheService != null) {
					cacheService.startDownload(streamItem2.uri);
				}
				else {
					Intent aintent2 = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					aintent2.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", streamItem2.uri);
					aintent2.putExtra("net.mivorio.dev710560.app829175.extra.AUTOPLAY", false);
					startService(aintent2);
				}
				return true;
			}
			case 16: // pause (playing this track)
				// Only acts when the service is on this playlist and the row is playable. The
				// pause intent carries no index, so it pauses whatever the service is playing.
				// Group 17 does the same with stop.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setResume(false);
						startService(new Intent(audioService.getPauseAction(), null, Audio362441.this, audioService.getClass()));
					}
				}
				return true;
			case 17: // stop (playing this track)
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setResume(false);
						startService(new Intent(audioService.getStopAction(), null, Audio362441.this, audioService.getClass()));
					}
				}
				return true;
			case 18: // Reset bookmark
				// With the service on this playlist and the row playable, it seeks to 0 and clears
				// the stored progress when a cache service exists. Otherwise only the cached
				// progress is cleared. The list is redrawn only when something changed.
				if (audioService != null && playlist != null) {
					boolean forceUpdateView = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemPlayable(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.idAt(trackIndex), 0);
						}
						// Make sure view is updated
						forceUpdateView = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress2(playlist.idAt(trackIndex), 0);
						forceUpdateView = true;
					}
					if (forceUpdateView) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19: // delete download
				// Removes the item's cached file, directly or through a DELETE intent to the cache
				// service when it is not connected.
				if (playlist == null) {
					return true;
				}
				AudioItem deleteDownloadItem = playlist.get(trackIndex);
				if (deleteDownloadItem == null) {
					return true;
				}
				if (cacheService != null) {
					cacheService.deleteFromCache(deleteDownloadItem.uri);
				}
				else {
					Intent aintent3 = new Intent("net.mivorio.dev710560.app829175.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					aintent3.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", deleteDownloadItem.uri);
					startService(aintent3);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// Reached only by the cases that break: download-and-play (11) and play (14, 15).
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio362441_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Read from a string-array resource, not computed here.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
    	return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Empty body, so the superclass version of this hint does not run.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * First step of the ringtone flow on platforms that gate system settings. It records the
	 * pending kind and track, explains why, and on OK opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult handles. Cancel, the negative
	 * button or back clears the pending state.
	 */
	private void requestWriteSettingsPermission(int type, int cursorPosition)
	{
		this.pendingPermissionRequest = type;
		this.pendingTrackIndex = cursorPosition;
		String message = getString(R.string.write_settings_permission_request);
		showRationale(message,
					new DialogInterface.OnClickListener()
					{
						@Override
			    	  	public final void onClick(DialogInterface dialog, int choice)
			    	  	{
							switch (choice)
							{
								case DialogInterface.BUTTON1:
									Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									writeSettingsIntent.setData(Uri.parse("package:net.mivorio.dev710560.app829175"));
									startActivityForResult(writeSettingsIntent, 50);
			    	  				break;
								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
		    	  	new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					});
	}
	
	/**
	 * Handles the audio service's local broadcasts. Every action is ignored unless the service is
	 * on this activity's playlist, so news about another playlist leaves this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
        	if (!isCurrentPlaylist()) {
 	        	return;
        	}
            if ("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED".equals(action))
            {
            	String stateStr = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.STATE");
            	intent.getIntExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
            	// The STATE extra must be the exact name of a PlaybackState constant, because
            	// valueOf accepts nothing else.
            	AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(stateStr);
                switch (stateEnum)
                {
	                case Preparing:
	                	// A new track is being prepared: take its title from the service, show
	                	// pause and reset the progress to zero.
	                	if (audioService != null)
						{
							// "Now playing" text will change when this happens
							String trackTitle = audioService.getTitle();
	                		setTrackTitle(trackTitle);
	                	}
	                	setPlayPauseVisibility(true);
	                	stopBlinking();
	                	if (seekBar != null)
						{
	              			seekBar.setProgress(0);
	                  	}
						setCurrentTime("0:00");
	                	break;
	                case Stopped:
	                	// On stop the title is blanked, unless it already reads no_track.
	                	resetProgress();
	                	setPlayPauseVisibility(false);
	                	stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
                           	setTrackTitle("");
                        }
	                    break;
	                case Playing:
	                	isPlayingUpdateEnabled();
						updateControls();
	                	setPlayPauseVisibility(true);
	                	stopBlinking();
	                    break;
	                case Paused:
	                	// Paused shows the play button and starts the blinking current-time label;
	                	// Playing and Preparing stop it.
	                	setPlayPauseVisibility(false);
	                	startBlinking();
	                    break;
	                default:
	                    break;
                }
                // Every state change redraws the list, so the rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED".equals(action))
            {
            	if (seekBar != null)
	        	{
	            	// The service sends the position; the seek bar and the time label follow it.
	            	int pos = intent.getIntExtra("net.mivorio.dev710560.app829175.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(pos);
                	setCurrentTime(TimeFormatter.format(pos));
            	}
	            else {
					// We can get this because the receiver is registered in onStart()
					logNothing();
                }
            }
            else if ("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
				isNowPlayingUpdateEnabled();
				String trackTitle = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text that arrives while the service is
				// stopped is blanked, unless the title currently reads no_track, in which case the
				// new text is shown.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);
            }
            else if ("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev710560.app829175.broadcast.ERROR".equals(action)) {
            	String errmsg = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE");
            	// Service errors replace the title line; a null message leaves it unchanged.
            	if (errmsg != null) {
					setTrackTitle(errmsg);
            	}
            }
		}
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Local (in-process) broadcasts: the receivers registered in onStart use this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio362441_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking a new one.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Set up the playback controls
		// ---------------------------------------------------------------------------
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		playButton.setOnClickListener(this);
		}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
		}
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);
		}
    	ImageButton prev = (ImageButton)findViewById(R.id.prev);
    	if (prev != null) {
    		prev.setOnClickListener(this);
		}
    	ImageButton next = (ImageButton)findViewById(R.id.next);
    	if (next != null) {
    		next.setOnClickListener(this);
		}
        ImageButton indicator_shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
			indicator_shuffle.setOnClickListener(this);
		}
        ImageButton indicator_repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
			indicator_repeat.setOnClickListener(this);
		}

		// Set up the playlist recycler view
		// ---------------------------------------------------------------------------
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The adapter replaces the whole list on refresh, so item changes never resize the view
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean expandPlaylistDueToConfigChange = false;
        // Restoring after recreation. A track-info dialog that was showing, or a fetch that was
        // pending, makes the playlist load below use max age 0 instead of a day.
        if (icicle != null) {
			showingTrackInfo = icicle.getBoolean(ICICLE_SHOWING_TRACK_INFO);
			expandPlaylistDueToConfigChange = showingTrackInfo;
			lastBad7Html = icicle.getString(ICICLE_LAST_BAD_7_HTML);
			AudioItem audioItem = icicle.getParcelable(ICICLE_GETTING_TRACK_INFO);
			pendingTrackInfoItem = audioItem;
			if (audioItem != null) {
				expandPlaylistDueToConfigChange = true;
			}
			trackInfoTitle = icicle.getString(ICICLE_TRACK_TITLE);
			trackInfoAlbum = icicle.getString(ICICLE_ALBUM);
			trackInfoArtist = icicle.getString(ICICLE_ARTIST);
			trackInfoYear = icicle.getString(ICICLE_YEAR);
			trackInfoShoutcast = icicle.getString(ICICLE_SHOUTCAST);
			trackInfoDescription = icicle.getString(ICICLE_DESCRIPTION);
			trackInfoScrollY = icicle.getInt(ICICLE_TRACK_INFO_SCROLL_Y, 0);
			// The restored title is shown at once, before the service reconnects and
			// updateControls may replace it.
			statusText = icicle.getString(ICICLE_STATUS_TEXT);
			if (statusText != null) { 
		       setTrackTitle(statusText);
			}

			startProgressWhenActionReady = icicle.getBoolean(ICICLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = icicle.getBoolean(ICICLE_NEED_REFRESH_ACTION);
			playlistIsExpandable = icicle.getBoolean(ICICLE_PLAYLIST_IS_EXPANDABLE);
		}
		
		// Determine which track is selected
		Intent actionIntent = getIntent();
		if (actionIntent != null) {
            // A track index to start once the service and playlist are ready; -1 means none.
            autoPlayTrack = actionIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
		    actionIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
		
		autoPlayFirstTrack = false;
		
		// With no load in progress, this decides between loading the saved, expandable playlist
		// and building a fixed one from resources.
		if (!Audio362441_PlaylistManager.isLoading(this)) {
			// we assume that the playlists are manually or auto-expandable if there are filenames resources
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio362441_track_types, R.array.Audio362441_track_files);
			// Expandable lists get the refresh menu action. DAY_IN_MILLIS is 86,400,000 ms, the
			// usual max age; 0 is used when a track-info dialog is involved.
			if (playlistIsExpandable) {
				needRefreshAction = true;
	    		if (showingTrackInfo || expandPlaylistDueToConfigChange) {
			        startPlaylistLoad(0);
   	    		}
   	    		else {
			        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
	    		}
			}
			else {
	    	    // Default track list has to be populated from resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
			    builder.path = "Audio362441/playlist_829175_710560_362441";
				builder = builder.addTracks(this, R.array.Audio362441_track_files, R.array.Audio362441_track_titles, R.array.Audio362441_track_descriptions, R.array.Audio362441_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
			 	builder.shuffleMode = getShuffleMode();
			 	builder.repeatMode = getRepeatMode();
		        builder.id = getClass().getName();
			 	playlist = builder.build();
                updatePlaylistView();
			}
    	}
	    else {
			// A load is already running. Only a fresh start (no saved state) recomputes the flags;
			// a restored start keeps its saved flags, and the spinner is shown if the manager is
			// expanding.
			if (icicle == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio362441_track_types, R.array.Audio362441_track_files);
				needRefreshAction = playlistIsExpandable;
		    }
			if (Audio362441_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
   	    	}
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showIn(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means the control colour comes from the toolbar theme, until onToolbarSwatchReady
		// supplies one.
		applyControlColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// The dialog's view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields. OK or cancel clears showingTrackInfo, so a
			// recreation does not reopen it.
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			case DIALOG_HTTP_GET:
			{
				// Indeterminate progress while track info is fetched. Cancel stops the task and
				// removes the dialog so the next showDialog builds a new one; nothing happens when
				// no task is running.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di)
					{
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_HTTP_GET);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown as an action button with its icon; when sharing is off it is
		// removed.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
       	// The refresh item exists only for expandable playlists. If a spinner was requested before
       	// the menu existed, it starts now.
       	if (needRefreshAction) {
       		refreshItem = menu.findItem(R.id.refresh);
    		// Check for UI recreate, and start the refresh action if necessary
	  		if (startProgressWhenActionReady) {
	  			startRefreshProgress();
			}
		}
		else {
			refreshItem = null;
	       	menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showIn(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any track-info fetch and drops the service reference. The bound connection
		// itself is released in onStop.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	boolean handled = false;
		switch(item.getItemId())
		{
		    // Answers with a fixed "no current track" toast.
		    case R.id.goto_current_track:
		    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
		    	break;
		    case R.id.repeat_mode_off:
	    		// Repeat entries count as handled only when a playlist exists. Shuffle entries
	    		// leave handled false, so the superclass also sees those items after the mode is
	    		// set.
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
		    	break;
		    case R.id.repeat_mode_all:
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
		    	break;
		    case R.id.repeat_mode_single:
	    		if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
		    	break;
		    case R.id.shuffle_mode_off:
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		    	break;
		    case R.id.shuffle_mode_on:
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		    	break;
		    case R.id.refresh:
		    	// Saves the scroll position before a new expansion replaces the list.
		    	saveListState();
		    	expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
		    	handled = true;
		    	break;
			case R.id.share:
				Intent intent = null;
				String extraText = "";
				// Prefers the service's current track, leaving out the no_track placeholder; a
				// stream adds its URI after a space. Without a service track, the playlist's
				// current item is used, and the app name as a last resort.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						extraText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isStream()) {
						if (extraText.length() > 0) {
							extraText += " ";
						}
						extraText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.currentIndex() != -1) {
					extraText = buildTrackTitle(playlist.current());
				}
				if (extraText.length() == 0) {
					extraText = getString(R.string.listening_to, AppUtils.getAppName(this, shareTrackIndex));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, extraText);
				startActivity(intent);
		    	handled = true;
				break;
			// Stop counts as handled even without a service.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
		    	handled = true;
				break;
		}
		if (handled == false) {
    		return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
    	// Stores the first fully visible row and the playback state, so updatePlaylistView can
    	// scroll back.
    	saveListState();
    	retainingInstance = false;
	}

	/**
	 * Ids used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_HTTP_GET = 3;
	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String ICICLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String ICICLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String ICICLE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String ICICLE_TRACK_TITLE = "TrackInfoTitle";
	private static final String ICICLE_ALBUM = "TrackInfoAlbum";
	private static final String ICICLE_ARTIST = "TrackInfoArtist";
	private static final String ICICLE_YEAR = "TrackInfoYear";
	private static final String ICICLE_SHOUTCAST = "TrackInfoShoutcast";
	private static final String ICICLE_DESCRIPTION = "TrackInfoDescription";
	private static final String ICICLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String ICICLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String ICICLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String ICICLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String ICICLE_STATUS_TEXT = "StatusText";
	/**
	 * Used as both the pending kind and the permission request code, and equal to the context-menu
	 * groups 1 to 3, so one number follows the flow from menu to result.
	 */
	private static final int RC_CHECK_PERMS_RINGTONE = 1;
	private static final int RC_CHECK_PERMS_NOTIFICATION = 2;
	private static final int RC_CHECK_PERMS_ALARM = 3;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
    	super.onPrepareDialog(id, dialog);
    	switch (id)
    	{
			// This should just display a simple scrollable text display
			case DIALOG_TRACK_INFO:
				// Runs on every showDialog. Each section's heading, divider and text are shown
				// together when its field is non-empty and hidden together otherwise; the album,
				// year, server and description sections below follow the same pattern as artist.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						String trackTitle = trackInfoTitle;
						// A missing title shows the track_has_no_title string instead of a blank
						// line.
						if (trackTitle == null || trackTitle.length() == 0) {
							trackTitle = getString(R.string.track_has_no_title);
						}
						title.setText(trackTitle);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							String text = trackInfoArtist;
							artistText.setText(text);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							String text = trackInfoAlbum;
							albumText.setText(text);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							String text = trackInfoYear;
							yearText.setText(text);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							String text = trackInfoShoutcast;
							shoutcastText.setText(text);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							String text = trackInfoDescription;
							descriptionText.setText(text);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog's layout. Before
							// layout the scroll view has no content height and scrollTo would have
							// no effect.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
		        break;
			case DIALOG_HTTP_GET:
			{
				// Chooses the fetch by item kind. Live sources query the server unless their URI
				// matches lastBad7Html, assets are read through a file descriptor, and anything
				// else goes by URI. Every path ends by removing this dialog and showing
				// DIALOG_TRACK_INFO.
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						// A live URI equal to lastBad7Html skips the network request; the dialog
						// then shows only the item's own title and description.
						if (isNewTitle(audioItem.uri)) {
							pendingTrackInfoItem = audioItem;
							MetadataTask.PickerListener shoutcastCallback = new MetadataTask.PickerListener()
							{
								// Only codes -3 and -1 keep the uri as lastBad7Html.
								@Override
								public void onStatus(String html, int responseCode)
								{
									if (responseCode == -3 || responseCode == -1) {
										lastBad7Html = html;
									}
								}

								@Override
								public void onInfo(ShoutcastInfo metadata)
								{
									// showTrackInfo clears the pending state and posts the dialog
									// switch to the main handler.
									showTrackInfo(audioItem, metadata);
								}
							};
							MetadataTask shoutcastTask = new MetadataTask(shoutcastCallback);
							metadataTask = shoutcastTask;
							shoutcastTask.execute(new String[]{audioItem.uri});
							break;
						}
						showTrackInfo(audioItem, ShoutcastInfo.empty());
						break;
					}
					pendingTrackInfoItem = audioItem;
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							// No tags read leaves title, artist, album and year empty.
							final String title = trackInfo != null ? trackInfo.title : "";
							final String artist = trackInfo != null ? trackInfo.artist : "";
							final String album = trackInfo != null ? trackInfo.album : "";
							final String year = trackInfo != null ? trackInfo.year : "";
							// Cleared here so that onSaveInstanceState stops saving the item and a
							// recreation does not fetch it again.
							metadataTask = null;
							pendingTrackInfoItem = null;
							// Dialog and field updates are posted to handler, which was created on
							// the main thread together with the activity.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_HTTP_GET);
										// An empty tag title falls back to the playlist item's
										// title; artist, album and year stay as read, possibly
										// empty.
										trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						metadataTask = assetTask;
						try {
							String fileName = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset path: folder and file joined with "/" when the playlist has a
							// non-empty folder. For example folder "music" and URI "a.mp3" give
							// "music/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							// openFd throws IOException for a missing asset and for one stored
							// compressed, which leads to the catch below.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							break;
						}
						catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_HTTP_GET);
										fillTrackInfo(audioItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
							break;
						}
					}
					// Neither live nor asset: the tags are fetched from the item's URI.
					UrlTrackInfoTask uriTask = new UrlTrackInfoTask(callback);
					metadataTask = uriTask;
					uriTask.execute(new String[]{audioItem.uri});
				}
				else if (handler != null) {
					handler.post(new Runnable() {
						@Override
	    				public final void run()
						{
							removeDialog(DIALOG_HTTP_GET);
						}
	 				});
				}
				break;
			}
	    }
	}

	// True when the URL differs from the last one stored in lastBad7Html
	private boolean isNewTitle(String title)
	{
		// A null URI is never new, so a live item without a URI goes straight to showTrackInfo
		// with no server query.
		if (title == null) {
			return false;
		}
		return !title.equals(lastBad7Html);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes; any repeat mode other than
		// ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
    	if (item != null) {
    		SubMenu submenu = item.getSubMenu();
    		if (submenu != null) {
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			MenuItem subitem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			if (subitem != null) {
    				subitem.setChecked(true);
    			}
    		}
    	}
		item = menu.findItem(R.id.repeat_mode);
    	if (item != null) {
    		SubMenu submenu = item.getSubMenu();
    		if (submenu != null) {
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			int subitemId = R.id.repeat_mode_off;
    			switch (repeatMode)
    			{
    				case ONE_TRACK:
    					subitemId = R.id.repeat_mode_single;
    					break;
    				case ALL_TRACKS:
    					subitemId = R.id.repeat_mode_all;
    					break;
    				default:
    					break;
    			}
    			MenuItem subitem = submenu.findItem(subitemId);
    			if (subitem != null) {
    				subitem.setChecked(true);
    			}
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
	    {
	        case RC_CHECK_PERMS_RINGTONE:
				// grantResults can be empty when the request is interrupted, so the length is
				// checked before index 0.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// can continue with task using context
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
	        	break;
	        case RC_CHECK_PERMS_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// can continue with task using context
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
	        	break;
	        case RC_CHECK_PERMS_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// can continue with task using context
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
	        	break;
	        default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
		}
		// Pending state is cleared whatever the outcome, including for request codes handed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
    	// Only expandable playlists act here. An EXPANDED status triggers a new expansion and
    	// returns; SAVED reloads with a one-day max age; any other status does nothing.
    	if (playlistIsExpandable)
    	{
			AdManager.resume();
			PlaylistStatus expansionStatus = Audio362441_PlaylistManager.readStatus(this);
			if (expansionStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (expansionStatus == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is older than a day
		        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle icicle)
    {
        super.onSaveInstanceState(icicle);
        // A non-null pending item is saved so that onCreate can force a fresh playlist load for
        // the track-info dialog.
        if (pendingTrackInfoItem != null) {
            icicle.putParcelable(ICICLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        icicle.putString(ICICLE_LAST_BAD_7_HTML, lastBad7Html);
        icicle.putBoolean(ICICLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view. When no dialog is showing the key
        // is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt(ICICLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
        }
        icicle.putString(ICICLE_TRACK_TITLE, trackInfoTitle);
        icicle.putString(ICICLE_ALBUM, trackInfoAlbum);
        icicle.putString(ICICLE_ARTIST, trackInfoArtist);
        icicle.putString(ICICLE_YEAR, trackInfoYear);
        icicle.putString(ICICLE_SHOUTCAST, trackInfoShoutcast);
        icicle.putString(ICICLE_DESCRIPTION, trackInfoDescription);
		icicle.putBoolean(ICICLE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
		icicle.putBoolean(ICICLE_NEED_REFRESH_ACTION, needRefreshAction);
		icicle.putBoolean(ICICLE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        icicle.putString(ICICLE_STATUS_TEXT, statusText);
    }

	@Override
	protected void onStart()
	{
	    super.onStart();
		
	    // Player type read from preferences each time the activity starts.
	    playbackMode = PodcastPreferences.getPlayerType(this);
		
		// One bind per start. audioServiceBinding stops a second bindService while the first is
		// still pending.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("net.mivorio.dev710560.app829175.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev710560.app829175.extra.PLAYER_TYPE", 0);
	        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start and unregistered in onStop, which
		// sets the field back to null so the next start registers again.
		if (audioServiceReceiver == null) {
            IntentFilter statefilter = new IntentFilter("net.mivorio.dev710560.app829175.broadcast.STATE_CHANGED");
            statefilter.addAction("net.mivorio.dev710560.app829175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statefilter.addAction("net.mivorio.dev710560.app829175.broadcast.POSITION_CHANGED");
            statefilter.addAction("net.mivorio.dev710560.app829175.broadcast.TRACK_CHANGED");
            statefilter.addAction("net.mivorio.dev710560.app829175.broadcast.ERROR");
            statefilter.addCategory(Intent.CATEGORY_DEFAULT);
   			audioServiceReceiver = new AudioServiceReceiver();
   			if (audioServiceReceiver != null) {
		        // We register for various intents from the AudioService
				broadcastManager.registerReceiver(audioServiceReceiver, statefilter);
  			}
		}
		if (setRingtoneReceiver == null) {
	        IntentFilter setRingtoneFilter = new IntentFilter("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET");
	        setRingtoneFilter.addAction("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR");
	        setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
  			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("net.mivorio.dev710560.app829175.Audio362441.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("net.mivorio.dev710560.app829175.Audio362441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("net.mivorio.dev710560.app829175.Audio362441.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("net.mivorio.dev710560.app829175.Audio362441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("net.mivorio.dev710560.app829175.Audio362441.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		// Refreshes the controls at once, even before the service connects; onServiceConnected
		// refreshes them again.
		updateControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Expandable playlists are saved on stop unless the manager is already saving.
		if (playlistIsExpandable) {
		    if (!Audio362441_PlaylistManager.isSaving(this)) {
       			savePlaylist();
       		}
       	}
		// The cache sync is dropped on stop; its onPostExecute checks isCancelled before touching
		// the list.
		if (cacheSyncTask != null) {
			// If it is still running can just cancel it
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
      	if (audioServiceBound || audioServiceBinding)
        {
     		// Unbinds even when only a bind is pending, and resets both flags so onStart binds
     		// afresh.
     		unbindService(audioServiceConnection);
      		audioServiceBound = false;
   			audioServiceBinding = false;
        }
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
  		if (setRingtoneReceiver != null) {
  			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
  		if (playlistManagerReceiver != null) {
		  	broadcastManager.unregisterReceiver(playlistManagerReceiver);
		  	playlistManagerReceiver = null;
		}
		// Views are looked up again after a restart. progressUpdater and the position receiver
		// check seekBar for null after this.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int overlayColor)
	{
		// A background of -1 leaves the bar colour alone, but the overlay colour is still applied
		// to the controls.
		if (backgroundColor != -1) {
			toolbarBackgroundColor = backgroundColor;
        	LinearLayout title_bar = (LinearLayout)findViewById(R.id.music_controls);
			if (title_bar != null) {
				title_bar.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyControlColors(overlayColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    private void setCurrentTime(String timeStr)
    {
   		// The view is looked up once and cached; null views are skipped.
   		if (currentTimeView == null) {
   			currentTimeView = (TextView)findViewById(R.id.time_current);
   		}
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }
    
    private void setPlayPauseVisibility(boolean isPlaying)
    {
    	// Reduces to isPlaying and isCurrentPlaylist() together: pause is shown only while playing
    	// this playlist, and play otherwise. Exactly one of the two is visible when both views
    	// exist.
    	boolean showing = isPlaying;
   		if (showing && isCurrentPlaylist()) {
   			showing = true;
    	}
   		else {
   			showing = false;
   		}
	   	if (playButton == null) {
	   		playButton = (ImageButton)findViewById(R.id.play);
		}
	   	if (playButton != null) {
    	   	if (showing) {
    	       	playButton.setVisibility(View.GONE);
    	    }
    	   	else {
    	       	playButton.setVisibility(View.VISIBLE);
    	    }
    	}
	   	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
		}
	   	if (pauseButton != null) {
    	   	if (showing) {
    	       	pauseButton.setVisibility(View.VISIBLE);
			}
    	   	else {
    	       	pauseButton.setVisibility(View.GONE);
			}
		}
	}  

    private String getRingtoneTypeName(int type)
    {
    	int stringResID;
    	
    	// Only the three RingtoneManager types have names; anything else throws
    	// IllegalArgumentException.
    	switch (type)
    	{
    		case RingtoneManager.TYPE_RINGTONE:
    			stringResID = R.string.ringtone;
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			stringResID = R.string.notification_sound;
    			break;
    		case RingtoneManager.TYPE_ALARM:
    			stringResID = R.string.alarm_sound;
    			break;
    		default:
    			throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return getString(stringResID);
    }
    
    private boolean isCurrentPlaylist()
    {
    	// True only when a service is set, a playlist is loaded and the service holds an
    	// equivalent playlist.
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    private boolean canWriteSettings()
    {
		// API 23 and later need a runtime grant for system settings. Earlier levels rely on the
		// manifest alone, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	

    private void startRefreshProgress()
    {
    	// With a refresh item the spinner starts now. Without one the request is stored, and
    	// onCreateOptionsMenu starts it once the menu exists.
    	boolean b = true;
    	if (refreshItem != null) {
    		MenuItemCompat.expandActionView(refreshItem);
    		b = false;
    	}
    	startProgressWhenActionReady = b;
    }
    
    private void stopRefreshProgress()
    {
    	if (refreshItem != null) {
    		MenuItemCompat.collapseActionView(refreshItem);
    	}
    	startProgressWhenActionReady = false;
    }
  	 
    private void updateControls()
    { 
    	// Looked up afresh on every call, which restores seekBar after onStop cleared it.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service on this playlist, the controls show an idle state: disabled seek
			// bar, 0:00 times, no_track title and a redrawn list.
			if (audioService == null || !isCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
		 		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		 		if (adapter != null) {
		 			adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the current one only when no title view is
					// cached, or the status is null or no_track. playTrack clears trackTitleView
					// to force the replacement; otherwise error texts stay.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
               			setTrackTitle(audioService.getTitle());
               		}
       				int curPos = audioService.getPosition();
       				// A position of -1 means none is known and shows as 0:00; a duration of -1 is
       				// handled the same way below.
       				if (curPos != -1) {
       					seekBar.setProgress(curPos);
       					setCurrentTime(TimeFormatter.format(curPos));
       				}
       				else {
               			seekBar.setProgress(0);
               			setCurrentTime("0:00");
       				}
			 		int duration = audioService.getDuration();
		   			String curStr;
           			if (duration != -1) {
               			curStr = TimeFormatter.format(duration);
               		}
           			else {
               			curStr = "0:00";
               		}
		   			setTotalTime(curStr);
		   			// While playing, progressUpdater refreshes the position each second and
		   			// reschedules itself only while playing.
		   			if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
		   			}
				}
				else {
					seekBar.setProgress(0);
           		}
       			// Only drags by the user seek, and only when the service is on this playlist; the
       			// time label follows the drag either way.
       			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
			    	public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
			    		if (fromTouch && audioService != null) {
			    			if (isCurrentPlaylist()) {
				    			audioService.seekTo(progress);
			    			}
			    			setCurrentTime(TimeFormatter.format(progress));
				        }
				    }
				    @Override
				    public final void onStartTrackingTouch(SeekBar bar) {
				    }
				    @Override
				    public final void onStopTrackingTouch(SeekBar bar) {
				    }
				});
				setPlayPauseVisibility(audioService.isPlaying());
			}
		}
	}
    
    private void savePlaylist()
    {
	    Intent actionIntent = new Intent("net.mivorio.dev710560.app829175.Audio362441.PlaylistManager.action.SAVE", null, this, Audio362441_PlaylistManager.class);
	    actionIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362441_playlist.json");
		// The playlist is handed over through a static slot on the manager, set before
		// startService sends the SAVE intent.
		Audio362441_PlaylistManager.setLoadedPlaylist(playlist);
	    startService(actionIntent);
    }

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and save it
	 * afterwards. The playlist placed in the static slot holds only the path, modes and id, with
	 * no tracks. The result comes back as PLAYLIST_EXPANDED, or as an ERROR broadcast, both of
	 * which stop the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent actionIntent = new Intent("net.mivorio.dev710560.app829175.Audio362441.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio362441_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio362441/playlist_829175_710560_362441";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio362441_PlaylistManager.setLoadedPlaylist(builder.build());
		actionIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILES_RES_ID", R.array.Audio362441_track_files);
		actionIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio362441_track_titles);
		actionIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio362441_track_descriptions);
		actionIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio362441_track_types);
		actionIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.FILENAME", "Audio362441_playlist.json");
		actionIntent.putExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(actionIntent);
		startRefreshProgress();
	}

	// Attach the playlist to the list view and handle any pending auto-play
	private void updatePlaylistView()
	{
		if (recyclerView == null) {
			return;
		}
		// Creates the adapter on the first call and later only swaps its playlist, so the view
		// keeps one adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio362441));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scroll position written by saveListState; 0 when none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||: playback starts if the service is stopped, or paused
				// on a different playlist. A pause on this same playlist is kept so it can be
				// resumed. The request is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without an auto-play request this returns at once, leaving autoPlayFirstTrack
				// untouched.
				if (!autoPlayFirstTrack) {
					return;
				}
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirstTrack = false;
		}
	}

	private void saveListState()
	{
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisible);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.currentIndex());
					}
					// commit writes synchronously, so the state is on disk before onPause returns.
					edit.commit();
				}
			}
		}
	}
    
	private void stopBlinking()
	{
  		// Stopping also forces the label visible, since a blink may have left it INVISIBLE.
  		if (blinkTimer != null && currentTimeView != null) {
  			blinkTimer.stop();
  			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void applyModes()
	{
		setShuffleIndicator(getShuffleMode());
		setRepeatIndicator(getRepeatMode());
	}

	private boolean cachedFileExists(String path)
	{
		// False without a cache service or with an empty path; otherwise checks that the cache
		// service's file for that path exists on disk.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCacheFilePath(path)).exists();
	}

	// Carry the service's current track and state over to a newly loaded playlist
	private void applyTrackSelection(Playlist loaded)
	{
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetLoadState();
				// A service playlist equal to the current one needs no re-indexing. One that is
				// not even the same list as the loaded playlist makes the method return early,
				// leaving the service's playlist in place.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(loaded)) {
						return;
					}
					int index = servicePlaylist.currentIndex();
					// The service playlist's index is kept only if, in the loaded list, it points
					// at the item the service is actually playing. Otherwise that item is looked
					// up in the loaded list, first by item, then by URI. A final -1, or a null
					// current item, leaves the loaded index as it was.
					if (index == -1 || !AudioItem.sameTrack(loaded.get(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOfId(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The loaded list takes the service's playback state, so rows show the live state.
				loaded.playbackState = audioService.getPlaybackState();
			}
			// From here the service holds the loaded instance.
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	private void applyControlColors(int color)
	{
		// -1 means the colour is derived from the toolbar theme's text colour. If the theme cannot
		// be resolved, controlColor keeps its previous value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.textColorFor(ThemeUtils.themeFor(this, toolbarTheme));
				controlColor = color;
			}
		}
		else {
			controlColor = color;
		}
		// The secondary colour starts as the control colour and, when the toolbar theme resolves,
		// becomes the theme's tint of it.
		secondaryControlColor = controlColor;
		int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryControlColor = ThemeUtils.tintFor(ThemeUtils.themeFor(this, toolbarTheme), controlColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(controlColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(controlColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicator_shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null) {
			indicator_shuffle.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicator_repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null) {
			indicator_repeat.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(controlColor);
		}
	}
    
	private void setRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
        ImageView indicator_repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
        	int repeatColor;
    		// Both repeat modes end in controlColor because repeatColor is applied after the
    		// switch; OFF ends in the dim colour. ONE_TRACK has its own icon, while OFF and
    		// ALL_TRACKS share an icon and differ only by colour.
    		switch (repeatMode)
    		{
    			case OFF:
			        indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			        repeatColor = secondaryControlColor;
			        break;
    			case ONE_TRACK:
			        indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
       		        repeatColor = controlColor;
    				break;
    			case ALL_TRACKS:
			        indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    		        indicator_repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        		    repeatColor = controlColor;
    				break;
    			default:
			        indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			        indicator_repeat.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
    				return;
    		}
            indicator_repeat.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
	}  
    
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
		// Send request to the AudioService
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
    	setRepeatIndicator(repeatMode);
    	SharedPreferences prefs = getPrefs();
   		if (prefs != null) 
  		{
   			SharedPreferences.Editor edit = prefs.edit();
   			if (edit != null)
   			{
				edit.putString(PLAYLIST_REPEAT, repeatMode.name());
	   			edit.commit();
   			}		
   		}
   		if (message != null && message.length() > 0) {
        	showToast(message);
   		}   		
    }
    
 	private SeekBar seekBar;
 		
	private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
        ImageButton indicator_shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
     		// SHUFFLE keeps whatever drawable is set and only recolours it; the other cases reset
     		// the icon.
     		switch (shuffleMode)
    		{
    			case SEQUENTIAL:
			        indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			        indicator_shuffle.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
    				break;
    			case SHUFFLE:
			        indicator_shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    				break;
				default:
			        indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			        indicator_shuffle.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
    				break;
    		}
        }
	}
   
 	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
 		// Turning shuffle on reshuffles the local playlist; turning it off only changes the mode.
 		if (playlist != null) {
 			playlist.shuffleMode = shuffleMode;
 			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
 				playlist.shuffle();
 			}
 		}
 		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service playlist is reshuffled only when its order differs from the local one
			// according to isSameOrder. With no local playlist it is always reshuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
			 	&& (playlist != null ? !servicePlaylist.isSameOrder(playlist): true)) {
				servicePlaylist.shuffle();
			}
		}
		setShuffleIndicator(shuffleMode);
    	// Stored under PLAYLIST_MODE in getPrefs, where getShuffleMode reads it back.
    	SharedPreferences prefs = getPrefs();
   		if (prefs != null) 
  		{
   			SharedPreferences.Editor edit = prefs.edit();
   			if (edit != null)
   			{
				edit.putString(PLAYLIST_MODE, shuffleMode.name());
	   			edit.commit();
   			}		
   		}
   		if (message != null && message.length() > 0) {
        	showToast(message);
   		}   		
    }
    
	private void setRingtone(int position, int ringtoneType)
    {
		String state = Environment.getExternalStorageState();
		// External storage must be mounted; otherwise a toast names the ringtone type that could
		// not be set.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.get(position);
				}
				if (audioItem != null) {
					// Live sources cannot become a ringtone, and a ringtone (but not a
					// notification or alarm sound) needs telephony. Otherwise SetRingtoneService
					// gets the item, the playlist folder and the type.
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						// For ringtones, check for the wifi-only condition
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
		    				Intent intent = new Intent(this, SetRingtoneService.class);
		    				intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_ITEM", audioItem);
		    				intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    				intent.putExtra("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    					startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
    }
    
   	private TextView currentTimeView;
   	private TextView totalTimeView;
    
   	private void setTotalTime(String timeStr)
    {
   		if (totalTimeView == null) {
   			totalTimeView = (TextView)findViewById(R.id.time_total);
   		}
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

   	private void playTrack(int i)
    {
		if (playlist != null) {
			// The index is set on the playlist, but the item is read from the adapter. Both must
			// show the same list for the right track to play.
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(i) : null;
		if (audioItem != null){
			// Without a service nothing plays; only the selection changes.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev710560.app829175.extra.TRACK_INDEX", i);
				startService(intent);
				// Clearing the cached title view makes updateControls take the new track's title.
				trackTitleView = null;
				// If not yet bound, binding again with the play intent lets onServiceConnected
				// refresh the controls; otherwise they are refreshed now.
				if (!audioServiceBound) {
					audioServiceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateControls();
				}
			}
		}
    }
	
	private SharedPreferences getPrefs()
	{
		// A named preferences file, separate from getPreferences, which holds the list position.
		// Shuffle and repeat modes are stored here.
		return getSharedPreferences("net.mivorio.dev710560.app829175.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// The default name OFF applies when nothing is stored. valueOf throws for a stored name
		// that is not a RepeatMode. The fallback chain below runs only when prefs is null.
		Playlist.RepeatMode result = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT, Playlist.RepeatMode.OFF.name())) : null;
		if (result == null)
		{
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// Same pattern as getRepeatMode, with SEQUENTIAL as the default.
		Playlist.ShuffleMode result = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (result == null)
		{
			if (playlist != null) {
	    		result = playlist.shuffleMode;
	    	}
			else if (audioService != null) {
	    		result = audioService.getShuffleMode();
	    	}
	    	else {
	    		result = Playlist.ShuffleMode.SEQUENTIAL;
	    	}
	    }
	    return result;
    }
		
	private void showRationale(String message,	DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener watcher)
	{
		// The same listener serves OK and Cancel, so callers switch on the button value. Back or
		// an outside tap reaches the cancel watcher.
		new AlertDialog.Builder(this)
	  		.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
		  	.setOnCancelListener(watcher)
			.create()
			.show();
	}

	// Fill the track info dialog fields from the item and any stream server metadata
	private void fillTrackInfo(AudioItem item, ShoutcastInfo httpResponse)
	{
		// ShoutcastInfo.empty() is compared by reference, so only that exact instance counts as no
		// metadata. A stream name turns title "Item" into "Item", two line separators, then the
		// stream name.
		if (httpResponse != null && httpResponse != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			StringBuilder shoutcastBuilder = new StringBuilder();
			trackInfoTitle = httpResponse.getStreamName().length() > 0 ? item.title + separator + separator + httpResponse.getStreamName() : item.title;
			int currentListeners = httpResponse.currentListeners;
			int uniqueListeners = httpResponse.totalListeners;
			int peakListeners = httpResponse.peakListeners;
			int maxListeners = httpResponse.maxListeners;
			int bitrate = httpResponse.bitrate;
			// Any non-zero online value is reported as online; the listener and bitrate lines
			// follow, one per line separator.
			shoutcastBuilder.append(getString(httpResponse.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			shoutcastBuilder.append(separator).append(getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners));
			shoutcastBuilder.append(separator).append(getString(R.string.metadata_peak_listeners, peakListeners));
			shoutcastBuilder.append(separator).append(getString(R.string.metadata_max_listeners, maxListeners));
			shoutcastBuilder.append(separator).append(getString(R.string.metadata_bitrate, bitrate));
			trackInfoShoutcast = shoutcastBuilder.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Stream metadata has no tags, so artist, album and year are always cleared here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo httpResponse)
    {
		// The pending state is cleared at once. The dialog switch is posted, so it runs on the
		// main thread whatever thread delivered the result.
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(DIALOG_HTTP_GET);
					fillTrackInfo(item, httpResponse);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTitle(item.uri);
				}
			});

		}
	}
	
	/**
	 * Launch-intent extra keys read in onCreate.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Preference keys under getPrefs for the stored shuffle and repeat modes.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PLAYLIST_REPEAT = "REPEAT_MODE";

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Starts as STREAM; onStart replaces it with the stored player type.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
  	public class SetRingtoneReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev710560.app829175.SetRingtoneService.ERROR".equals(action))
            {
            }
		}
	}
  	
  	/**
  	 * Handles playlist-manager results. LOADED and EXPANDED adopt the manager's playlist with the
  	 * stored modes, carry over the service's selection and show it; NOT_LOADED starts an
  	 * expansion. EXPANDED and an ERROR_EXPANDING status stop the refresh spinner.
  	 */
  	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev710560.app829175.Audio362441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
            	// Worked out before playlist is replaced, because the comparison must use the old
            	// list. It is true when the service has no playlist or holds an equivalent of the
            	// old one.
            	boolean isCurrentPlayListSelected = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
          		Playlist statusHead = Audio362441_PlaylistManager.getLoadedPlaylist();
				if (statusHead != null) {
					playlist = statusHead;
                	playlist.repeatMode = repeatMode;
               		playlist.shuffleMode = shuffleMode;
					applyTrackSelection(playlist);
					updatePlaylistView();
					applyModes();
					// The loaded list is saved straight back through the manager.
					savePlaylist();
					if (isCurrentPlayListSelected) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isPlayingUpdateEnabled();
					updateControls();
					logNothing();
					// Same blink rule as onServiceConnected: paused on this playlist blinks.
					if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					formatNothing();
				}
            }
            else if ("net.mivorio.dev710560.app829175.Audio362441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
				expandPlaylist();
            }
            else if ("net.mivorio.dev710560.app829175.Audio362441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            	boolean isCurrentPlayListSelected = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
          		Playlist expandedHead = Audio362441_PlaylistManager.getLoadedPlaylist();
				if (expandedHead != null) {
					playlist = expandedHead;
					playlist.repeatMode = repeatMode;
              		playlist.shuffleMode = shuffleMode;
					applyTrackSelection(playlist);
					updatePlaylistView();
					applyModes();
					if (isCurrentPlayListSelected) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					formatNothing();
				}
				// Stops the spinner even when the manager supplied no playlist.
				stopRefreshProgress();
            }
            else if ("net.mivorio.dev710560.app829175.Audio362441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev710560.app829175.Audio362441.PlaylistManager.broadcast.ERROR".equals(action))
            {
            	String statusMsg = intent.getStringExtra("net.mivorio.dev710560.app829175.PlaylistManager.extra.STATUS");
		        if (statusMsg != null) {
		            // The STATUS extra must name a PlaylistStatus constant, because valueOf
		            // accepts nothing else.
		            PlaylistStatus expansionStatus = PlaylistStatus.valueOf(statusMsg);
		        	switch (expansionStatus)
		        	{
		        		case ERROR_SAVING:
		            		break;
		            	case ERROR_EXPANDING:
			        		stopRefreshProgress();
		            		break;
		            	case ERROR_LOADING:
		            		break;
		            	default:
		            		break;
		        	}
		        }
            }
		}
	}

  	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
			formatNothing();
		}
	}

    private TextView trackTitleView;
	
	private void setTrackTitle(String title)
	{
	   	// Recorded before the view check, so the text survives a missing view and is saved in
	   	// onSaveInstanceState.
	   	statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

  	/**
  	 * Inflated view of the track-info dialog; null until onCreateDialog builds it.
  	 */
  	private View trackInfoView;
	/**
	 * Contents of the track-info dialog, set before showDialog(DIALOG_TRACK_INFO), read in
	 * onPrepareDialog and saved across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. While non-null it is saved in the bundle, and onCreate
	 * then forces a fresh load.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch. The progress dialog's cancel and onDestroy cancel it; the result callbacks
	 * clear it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * volatile, so a write from any thread is seen by later reads in isNewTitle. Only results with
	 * codes -3 or -1 update it.
	 */
	volatile String lastBad7Html;
	boolean showingTrackInfo;
	/**
	 * True when the track resources allow expansion. It gates the refresh action, saving on stop
	 * and the checks in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Asks that the first track be played once the service and playlist are ready; onCreate resets
	 * it to false.
	 */
	private boolean autoPlayFirstTrack;
	private boolean retainingInstance;
	/**
	 * The refresh menu item, or null when the menu has none. startRefreshProgress and
	 * stopRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a spinner is requested before refreshItem exists; saved across recreation so the
	 * spinner comes back.
	 */
	private boolean startProgressWhenActionReady;
	private boolean needRefreshAction;
	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * Reconciles the cache service's entries with the playlist and, when a service exists, with
     * the player's current track. activity must be set before execute. The loops check isCancelled
     * so onStop can end them early, and a change redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
		Audio362441 activity;
		
    	@Override
    	protected final void onCancelled()
    	{
    	}
    	
    	@Override
		protected final Object doInBackground(Object[] unused)
		{
    		boolean dataSetChanged = false;
    		Playlist playlist = activity.playlist;
    		// sync the cached status
    		if (playlist != null && activity.cacheService != null) {
				AudioCacheService cacheService = activity.cacheService;
				// goodPrefs below is true only when caching is enabled and the cached file still
				// exists. A downloaded entry failing that check is marked not downloaded.
				boolean deleteAfterPlay = CachePreferences.isCacheEnabled();
				boolean downloadOnOpen = CachePreferences.isAutoDownload();
    			if (activity.audioService != null) {
					boolean isCorrectPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	    	   		AudioItem playerItem = isCorrectPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
    	    		for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
    		   			AudioItem audioItem = activity.playlist.get(i);
    		   			if (audioItem == null) {
    		   				continue;
    		   			}
        		   		String uri = audioItem.uri;
     		    		// Only an item on the service's own playlist can be current; otherwise
     		    		// playerItem is AudioItem.empty().
     		    		boolean isCurrent = audioItem.matches(playerItem) && isCorrectPlaylist;
        		   		if (cacheService.hasItem(uri)) {
        		   		    CacheItem cacheItem = cacheService.getItem(uri);
            				if (cacheItem.downloaded) {
            					// In the cache but the file is no longer there?
            					boolean goodPrefs = deleteAfterPlay && activity.cachedFileExists(cacheItem.filePath);
            					if (!goodPrefs) {
                       				cacheService.setDownloaded(uri, false);
           							dataSetChanged = true;
            					}
            				}
            				else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
            					boolean goodPrefs = deleteAfterPlay && activity.cachedFileExists(cacheItem.filePath);
      				    		if (goodPrefs) {
            						cacheService.setDownloaded(uri, true);
            					}
            					else {
                					cacheService.setState(uri, CacheItem.CacheState.NONE);
            					}
           				   		dataSetChanged = true;
            				}
            				// Start downloading queued tracks if set to download on open
        		    		CacheItem.CacheState state = cacheItem.state;
        		    	    // Queued items start downloading only with auto-download on, and only
        		    	    // if they can be cached and are not live.
        		    	    if (downloadOnOpen && state == CacheItem.CacheState.QUEUED) {
      		    			    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
      		    			        cacheService.startDownload(audioItem.uri);
      		    			    }
        				    }
        				    // Stop tracks marked as playing that are not the current one
        				    else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !isCurrent) {
                				cacheService.setState(uri, CacheItem.CacheState.STOPPED);
    	        		    	dataSetChanged = true;
            				}
    		   			}
    		   			// Mirror the player state on the current item
    		   			if (isCurrent) {
    		   				// Playing and streaming gives STREAMING, playing alone gives PLAYING,
    		   				// paused gives PAUSED, and anything else gives null and leaves the
    		   				// state as it is.
    		   				CacheItem.CacheState state = activity.audioService.isPlaying() ? activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING : activity.audioService.isPaused() ? CacheItem.CacheState.PAUSED : null;
    		   				if (state != null) {
    		   					cacheService.setState(uri, state);
            	    		    dataSetChanged = true;
    		   				}
    		   			}
    	    		}
    	    	}
    	    	else {
    	    		// Without an audio service only the downloaded flags are reconciled; playback
    	    		// states are left alone.
    	    		for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
    		   			AudioItem audioItem = activity.playlist.get(i);
    		   			if (audioItem == null) {
    		   				continue;
    		   			}
        		   		String uri = audioItem.uri;
         		   		if (cacheService.hasItem(uri)) {
       		   		    	CacheItem cacheItem = cacheService.getItem(uri);
            				if (cacheItem.downloaded) {
            					// In the cache but the file is no longer there?
            					boolean goodPrefs = deleteAfterPlay && activity.cachedFileExists(cacheItem.filePath);
            					if (goodPrefs) {
            					    continue;
            					}
                        		cacheService.setDownloaded(uri, false);
            				}
            				else {
            					if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
            						continue;
            					}
            					boolean goodPrefs = deleteAfterPlay && activity.cachedFileExists(cacheItem.filePath);
            		    		if (goodPrefs) {
            						cacheService.setDownloaded(uri, true);
            					}
            					else {
                					cacheService.setState(uri, CacheItem.CacheState.NONE);
            					}
            				}
            		    	dataSetChanged = true;
        		   		}
	    		   	}
	           	}
    		}
    		else if (activity.playlist != null) {
    			AudioCacheService cacheService = activity.cacheService;
    		}
        	return dataSetChanged ? true : false;
		}
    	
    	@Override
		protected final void onPostExecute(Object result)
    	{
    		// doInBackground returns a Boolean, so this cast holds; a cancelled task skips the
    		// redraw.
    		boolean dataSetChanged = (Boolean)result;
	    	if (!isCancelled()) {
        		if (dataSetChanged) {
        			if (activity.recyclerView != null) {
  		        		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
  		        		if (adapter != null) {
   		        			adapter.notifyDataSetChanged();
        			    }
        		    }
        		}
	    	}
    	}
    }
    
    private CacheSyncTask cacheSyncTask;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main looper.
     */
    private final Handler handler = new Handler();

	/**
	 * Polls the service position once a second while playing. A -1 position is clamped to 0 by the
	 * seek bar and shows as 0:00. It stops rescheduling once playback stops or seekBar is null.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
	    	if (audioService != null)
        	{
	        	if (seekBar != null)
        		{
		     		int pos = audioService.getPosition();
		     		if (pos != -1) {
			     		seekBar.setProgress(pos);
		     			setCurrentTime(TimeFormatter.format(pos));
		     		}
		     		else {
		     			seekBar.setProgress(pos);
		     			setCurrentTime("0:00");
		     		}
	               	if (audioService.isPlaying() == true)
	               	{
	               		seekBar.postDelayed(progressUpdater, 1000);
	               	}
	               	return;
	            }
	            // We can get this because the receiver is registered in onStart()
			    logNothing();
	        }
		}
	};
	
	/**
	 * Each tick flips the current-time label between VISIBLE and INVISIBLE; stopBlinking makes it
	 * visible again.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Feature switches: onItemContextMenu offers an entry only when its switch is on, and
	 * onContextItemSelected checks it again before acting. shareActionEnabled controls the toolbar
	 * share item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareTrackEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	private int displayRotationUnused;
}
