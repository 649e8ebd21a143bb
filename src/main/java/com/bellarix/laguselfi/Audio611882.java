/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, a seek bar and time labels. Playback goes through a bound
 * AudioService and download state through a bound AudioCacheService. The screen follows them,
 * SetRingtoneService and the Audio611882_PlaylistManager service (which loads, expands and saves
 * the playlist as JSON) through local broadcasts. The playlist is either built at once from
 * resource arrays or arrives later in a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, and most
 * UI updates only happen while the service holds the same playlist as the screen. Shuffle and
 * repeat modes live in a named SharedPreferences file, the list position in the activity's own
 * preferences and dialog state in the instance bundle; onStart binds both services and registers
 * the receivers, and onStop saves the playlist, cancels the cache sync, unbinds and unregisters in
 * turn.
 */
package com.bellarix.laguselfi;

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

public class Audio611882 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
	/**
	 * Keeps the cache service for the context menu entries and for CacheSyncTask. selectFile and
	 * loadAndMerge run before startCacheSync, so the first sync works on whatever those two calls
	 * set up.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio611882.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			// cacheBound stops onStart from binding a second time and tells onStop to unbind.
			Audio611882.this.cacheBound = true;
			Audio611882.this.audioCacheService.selectFile("audio_cache.dat");
			Audio611882.this.audioCacheService.loadAndMerge("Audio611882_cache.dat");
			Audio611882.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Losing the cache connection also drops the cache API.
			Audio611882.this.cacheBound = false;
			Audio611882.this.cacheApi = null;
		}
	};
	// toggles the current time label on and off while playback is paused
	private BlinkRunner blinker = new BlinkRunner(new Runnable() {
		@Override
		public final void run() {
			if (Audio611882.this.currentTimeView != null) {
				// blinkState is read before it flips, so starting from false the runs go
				// INVISIBLE, VISIBLE, INVISIBLE and so on; stopBlink restores VISIBLE afterwards.
				if (Audio611882.this.blinkState) {
					Audio611882.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio611882.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio611882.this.blinkState = !Audio611882.this.blinkState;
			}
		}
	});
	/**
	 * Created with the activity, so its posts run on the main thread; the metadata callbacks post
	 * through it before they touch dialogs.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; once both the
	 * service and the playlist are there, onServiceConnected or updateAdapter consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio611882.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio611882.this.serviceBound = true;
			Audio611882.this.refreshPlayerUi();
			// Resumes the blinking time label when the player was already paused on this screen's
			// playlist.
			if (Audio611882.this.audioService != null && Audio611882.this.isPlayingPlaylist()
					&& Audio611882.this.audioService.getState() == AudioService.PlayerState.Paused) {
				Audio611882.this.startBlink();
			}
			if (Audio611882.this.playlist != null && Audio611882.this.audioService != null) {
				Playlist servicePlaylist = Audio611882.this.audioService.getPlaylist();
				// Three cases follow. If the service holds a non-empty playlist equal to ours, its
				// instance replaces ours so index and player state match. If it holds a non-empty
				// but different playlist, nothing is swapped. If it holds none or an empty one,
				// ours is handed over with auto-play turned off.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio611882.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio611882.this.playlist = servicePlaylist;
						Audio611882.this.audioService.playlistStartIndex = 0;
						Audio611882.this.audioService.setAutoPlay(false);
						// The adapter is pointed at the adopted instance so the rows read the same
						// object the service moves through.
						TrackListAdapter adapter = (TrackListAdapter) Audio611882.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio611882.this.audioService.setPlaylist(Audio611882.this.playlist);
					Audio611882.this.audioService.playlistStartIndex = 0;
					Audio611882.this.audioService.setAutoPlay(false);
				}
				// An explicit AutoPlayTrack index wins over autoPlayFirst; both are cleared so a
				// later reconnect does not start the track again.
				if (Audio611882.this.autoPlayTrack >= 0) {
					Audio611882.this.playTrack(Audio611882.this.autoPlayTrack);
					Audio611882.this.autoPlayTrack = -1;
					Audio611882.this.autoPlayFirst = false;
				} else if (Audio611882.this.autoPlayFirst) {
					Audio611882.this.playTrack(0);
					Audio611882.this.autoPlayFirst = false;
				}
			}
			Audio611882.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference, so
			// isPlayingPlaylist can still return true until onDestroy nulls it.
			Audio611882.this.serviceBound = false;
		}
	};
	/**
	 * Polls the service once a second and moves the seek bar and the current time label. It
	 * reposts itself on the seek bar only while the service reports playing, so a pause or stop
	 * ends the loop and refreshPlayerUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (Audio611882.this.audioService != null) {
				if (Audio611882.this.seekBar != null) {
					int position = Audio611882.this.audioService.getCurrentPosition();
					// -1 means the service has no position; the label then shows 0:00 instead of a
					// formatted time.
					if (position != -1) {
						Audio611882.this.seekBar.setProgress(position);
						Audio611882.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio611882.this.seekBar.setProgress(position);
						Audio611882.this.setCurrentTimeText("0:00");
					}
					if (Audio611882.this.audioService.isPlaying()) {
						Audio611882.this.seekBar.postDelayed(Audio611882.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Vibrant swatch colour from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset and texts of the track info dialog. They are written before showDialog, read
	 * in onPrepareDialog and kept in the instance bundle, so a recreated activity fills the same
	 * dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is up. It is parcelled
	 * on save so onCreate and onPrepareDialog can start the fetch again.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata task, kept so a cancelled progress dialog or onDestroy can cancel it; it is
	 * set back to null once a result is handled.
	 */
	MetadataTask trackInfoTask;
	/**
	 * URL whose stream metadata failed with code -1 or -3; a live stream with this URL skips the
	 * lookup and shows empty stream info. It is volatile because the stream task's error listener
	 * writes it.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the track resources need expanding through the playlist manager; it decides
	 * between loading and building in onCreate, saving in onStop and the work in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once service and playlist are both ready; an AutoPlayTrack index
	 * takes precedence.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean progressStartPending;
	/**
	 * Keeps the refresh item in the options menu; it is true for an expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be filled; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The screen's playlist. It may be the very instance the service plays or a separate object
	 * that only matches it through isSamePlaylist.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the controls and the shuffle and repeat indicators; these starting values hold
	 * until applyToolbarTheme runs at the end of onCreate.
	 */
	private int normalColor = -536870913;
	private int highlightColor = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is called, before a connection arrives, so
	 * onStart does not bind twice and onStop still unbinds a binding in progress.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the context menu entries and the share action; each is checked both when the
	 * menu is built and when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkState = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle; comparisons with the no_track string decide whether a new
	 * title may replace it, and it is restored from the bundle.
	 */
	private String statusText;
	/**
	 * -1 means not resolved yet; onCreate then fills it with the app's label resource.
	 */
	int appNameResId = -1;

	//request code variables
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, carries the context menu group (1 ringtone, 2
	 * notification, 3 alarm) and the track index across the rationale dialog, the system settings
	 * screen and the permission result; -1 in both means nothing is pending.
	 */
	private int pendingItemId = -1;

	//dialog identifiers
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	//shuffle/repeat mode preferences
	private static final String ACTIVITY_PREFERENCES = "com.example.laguselfi.AudioActivity";
	/**
	 * Keys in the named preferences file; each holds an enum name that is parsed back with
	 * valueOf.
	 */
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

	//used for key/value data store to remember various values like scroll position, playlist state, current track, etc.
	private static final String KEY_LIST_INDEX = "listIndex";
	/**
	 * Keys written by saveListState into getPreferences; updateAdapter reads the list index back.
	 */
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	/**
	 * Static, so every instance shares it; isParentReachable asks it.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Builds the share line for one track. With a title, any artist, album and year go in brackets
	 * after it, comma-separated in that order: title "Song", artist "A" and year "1999" give "Song
	 * (A, 1999)", and album "B" alone gives "Song (B)". A remote item adds one space and its URI;
	 * with no title only the URI is used. The result is wrapped in the listening_to string.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Last step before SetRingtoneService. Without WRITE_EXTERNAL_STORAGE it either shows a
	 * rationale dialog, whose OK button requests the permission, or requests it at once;
	 * onRequestPermissionsResult then finishes with the pending fields. With the permission
	 * granted it starts the service now.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int itemId) {
		this.pendingRequestCode = requestCode;
		this.pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio611882.this.pendingRequestCode = -1;
								Audio611882.this.pendingItemId = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the pending code as it stands at click time, so the result
								// comes back under the same group number.
								ActivityCompat.requestPermissions(Audio611882.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio611882.this.pendingRequestCode);
								return;
							default:
								Audio611882.this.pendingRequestCode = -1;
								Audio611882.this.pendingItemId = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio611882.this.pendingRequestCode = -1;
						Audio611882.this.pendingItemId = -1;
					}
				});
				return;
			}
			// The pending fields stay set here; onRequestPermissionsResult reads pendingItemId and
			// then clears both.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Request codes 1, 2 and 3 match the context menu groups for ringtone, notification and
		// alarm and turn into the matching RingtoneManager types.
		switch (requestCode) {
			case 1:
				startSetRingtoneService(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared after a direct start so a later result or return from settings does not repeat
		// it.
		this.pendingRequestCode = -1;
		this.pendingItemId = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter starts expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.example.laguselfi.Audio611882.PlaylistManager.action.LOAD", null, this,
				Audio611882_PlaylistManager.class);
		intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", "Audio611882_playlist.json");
		intent.putExtra("com.example.laguselfi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a stream. With metadata, the song title goes two line separators
	 * below the item title, for example "Radio", a blank line, then "Tune", and the stream section
	 * lists status, current and unique listeners, peak, maximum and bitrate. Artist, album and
	 * year are emptied so values from an earlier track do not show.
	 */
	private void fillStreamTrackInfo(AudioItem item, StreamInfo metadata) {
		String shoutcastText;
		// A value identical to StreamInfo.empty() is handled like null: item title only and no
		// stream section.
		if (metadata != null && metadata != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
			// A non-zero status reads as online; every part but the bitrate ends in a line
			// separator, giving five lines.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item at once, so a dialog cancel or an instance save no longer
	 * sees a fetch, then posts the dialog swap to uiHandler, where it runs on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog drops the progress dialog so the next lookup creates it afresh.
					Audio611882.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					Audio611882.this.fillStreamTrackInfo(item, metadata);
					Audio611882.this.trackInfoScrollY = 0;
					Audio611882.this.showingTrackInfo = true;
					Audio611882.this.showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Shows the shuffle state: SEQUENTIAL sets the shuffle icon in highlightColor, SHUFFLE tints
	 * the current icon in normalColor, and any other value is drawn like SEQUENTIAL.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = highlightColor;
					break;
				case SHUFFLE:
					color = normalColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the screen's playlist and to the service's, redraws the rows,
	 * stores the mode name with a synchronous commit and shows the optional toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service playlist is shuffled only when it is not the instance already shuffled
			// above. Example: after onServiceConnected adopted the service's instance, one shuffle
			// serves both; with no screen playlist the service's is shuffled on its own.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// The rows show the new order, so a tap plays the track it names.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored by enum name; getShuffleMode parses it back with valueOf.
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows the repeat state: OFF uses the repeat icon in highlightColor, ONE_TRACK the repeat-one
	 * icon in normalColor, and ALL_TRACKS ends with the repeat icon in normalColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = highlightColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = normalColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = normalColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sends the repeat mode to the service and the screen's playlist, updates the indicator and
	 * stores the mode name the same way setPlaylistMode does.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One click listener serves OK and Cancel and tells them apart by its which argument; the
	 * cancel listener covers back or an outside tap. In both callers these paths either go on or
	 * clear the pending fields.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playing and the service holds this screen's playlist;
	 * otherwise play shows, so playback of a different playlist leaves the play button here. Both
	 * buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False without a bound cache service or with an empty name; otherwise asks the cache service
	 * for the file's path and checks that it exists. CacheSyncTask calls it from its background
	 * thread.
	 */
	private boolean isCachedFilePresent(String file) {
		return audioCacheService != null && file != null && file.length() > 0 && new File(audioCacheService.getFilePath(file)).exists();
	}

	/**
	 * A null URL counts as failed, so a live stream without a URI goes straight to empty stream
	 * info.
	 */
	private boolean isNotLastFailedUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Only called when canWriteSettings is false, which needs API level M or above. OK opens the
	 * system screen where the user can let this package modify system settings; Cancel or back
	 * clears the pending fields.
	 */
	private void requestWriteSettings(int requestCode, int itemId) {
		this.pendingRequestCode = requestCode;
		this.pendingItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio611882.this.pendingRequestCode = -1;
						Audio611882.this.pendingItemId = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package: URI opens the screen for this app rather than a list of
						// apps.
						intent.setData(Uri.parse("package:" + Audio611882.this.getPackageName()));
						// result is handled in onActivityResult with request code 50
						Audio611882.this.startActivityForResult(intent, 50);
						return;
					}
					default:
						Audio611882.this.pendingRequestCode = -1;
						Audio611882.this.pendingItemId = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio611882.this.pendingRequestCode = -1;
				Audio611882.this.pendingItemId = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service. When the service holds a
	 * different instance of the same playlist, its current track is carried over: its own index if
	 * that still points at the item it plays, otherwise the item found by equality or by URI. A
	 * service on a different playlist is left alone, and a service with none just receives the new
	 * one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Both callers assign the new playlist to the field first, so isSameInstance holds
				// when the service already plays that exact object; the index lookup is then
				// skipped.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service's index points at a different item than it plays, and
					// that item sits at 2 in the new list; indexOf gives 2, and only a valid index
					// is applied.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's player state onto the new playlist; saveListState later
				// writes it out.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistStartIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queueing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets normalColor and highlightColor and tints the controls. A colour of -1 means the primary
	 * colour of the toolbar theme; if that theme attribute is missing, normalColor keeps its
	 * earlier value. highlightColor is the theme's secondary colour for normalColor, or
	 * normalColor itself. Play, pause, previous, next and time labels get normalColor; both mode
	 * indicators get highlightColor until updateModeIndicators retints them.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				this.normalColor = color;
			}
		} else {
			this.normalColor = color;
		}
		highlightColor = this.normalColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			highlightColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.normalColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.normalColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.normalColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.normalColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index names an
	 * item, the item is no live stream and, for a ringtone, that the device has telephony; each
	 * failure shows a long toast. Then it starts SetRingtoneService with the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void startSetRingtoneService(int itemId, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.example.laguselfi.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.example.laguselfi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.example.laguselfi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Finds the total time label on first use and caches it.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes trackIndex current on the screen's playlist and, when the adapter has an item there
	 * and a service is bound, gives the service the playlist and sends a play intent with the
	 * index. Without a service only the index changes.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (trackListAdapter != null) {
			audioItem = (AudioItem) trackListAdapter.getItem(trackIndex);
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playlistStartIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.laguselfi.extra.TRACK_INDEX", trackIndex);
			// startService keeps the player running beyond the binding; when unbound, binding with
			// the same intent lets onServiceConnected refresh the UI, otherwise it is refreshed
			// now.
			startService(intent);
			// Dropping the cached title view makes refreshPlayerUi replace the title with the new
			// now-playing text, since it checks for a null view.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * statusText changes even when the view is missing, so later checks and the saved bundle see
	 * the newest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Registers a playlist built with only id, source, modes and owner as the manager's current
	 * one, then asks the manager to fill it from the four resource arrays and save it as JSON. A
	 * PLAYLIST_EXPANDED or ERROR broadcast ends the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.example.laguselfi.Audio611882.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio611882_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same id as the playlist onCreate builds from resources.
		builder.id = "Audio611882/" + "playlist_1054083_910703_611882";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio611882_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio611882_track_files);
		intent.putExtra("com.example.laguselfi.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio611882_track_titles);
		intent.putExtra("com.example.laguselfi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio611882_track_descriptions);
		intent.putExtra("com.example.laguselfi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio611882_track_types);
		intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", "Audio611882_playlist.json");
		intent.putExtra("com.example.laguselfi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the track adapter on first use and afterwards only swaps in the current playlist,
	 * then scrolls to the list index saved by saveListState. A pending auto-play starts only when
	 * the service is stopped, or paused on a different playlist: a paused session of this playlist
	 * is left paused, while a paused session of another one is replaced.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio611882));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play waits for both the playlist and the service; with either missing, the requests
		// stay for onServiceConnected or a later call.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped, or paused and on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The index is consumed even when nothing was started, so a running session is not
				// interrupted later.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, OFF when none is stored; valueOf throws
	 * IllegalArgumentException for a stored name that is no RepeatMode constant. The playlist,
	 * service and OFF fallbacks apply only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getActivityPreferences();
		Playlist.RepeatMode mode;
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme for shuffle, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getActivityPreferences();
		Playlist.ShuffleMode mode;
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Writes the first fully visible row, or 0 when none is fully visible, and with a playlist
	 * also its player state name and current index. It runs in onPause and before a refresh so
	 * updateAdapter can scroll back.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, firstVisible);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gate for most UI updates: true only with a service reference, a screen playlist, and the
	 * service's playlist matching it through isSamePlaylist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API level M there is no runtime check for writing system settings, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * An unavailable service is treated as having telephony.
	 */
	private boolean hasTelephony() {
		// "phone" is the TELEPHONY_SERVICE name; PHONE_TYPE_NONE marks a device without a voice
		// radio, where the ringtone entry is not offered.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Replaces the refresh item's action view with a progress layout; before the item exists it
	 * only marks the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
			pending = false;
		} else {
			pending = true;
		}
		progressStartPending = pending;
	}

	/**
	 * Finds the seek bar if needed, zeroes it and shows 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Also clears the pending flag so a recreated menu does not start the animation again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressStartPending = false;
	}

	/**
	 * Brings the player views in line with the service. The seek bar is looked up each time
	 * because onStop drops it. When the service plays this playlist, the bar is enabled and set
	 * from duration and position, the title filled if missing, the progress loop started while
	 * playing and a seek listener attached; otherwise everything goes back to the no-track state
	 * and the rows are redrawn.
	 */
	private void refreshPlayerUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					this.seekBar.setMax(audioService.getDuration());
					// The title is only replaced when no view is cached, no text exists or it
					// still shows no_track, so a title set by a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String currentTime;
					if (position != -1) {
						this.seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					// A duration of -1 shows as 0:00.
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// fromUser filters out setProgress calls from the loop and from
						// broadcasts, so only a drag seeks; the label follows the drag even when
						// another playlist is playing.
						if (fromUser && Audio611882.this.audioService != null) {
							if (Audio611882.this.isPlayingPlaylist()) {
								Audio611882.this.audioService.seekTo(progress);
							}
							Audio611882.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registers the screen's playlist as the manager's current one, then asks the manager to write
	 * it to the JSON file; its PLAYLIST_SAVED broadcast needs no action here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.laguselfi.Audio611882.PlaylistManager.action.SAVE", null, this,
				Audio611882_PlaylistManager.class);
		intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", "Audio611882_playlist.json");
		Audio611882_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Needs the time view; after stopping, the label is forced visible so it is not left hidden
	 * mid-blink.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Retints both indicators from the stored modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	/**
	 * The group id says which action an entry stands for and the item id carries the row position;
	 * onContextItemSelected decodes both. Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info flow and is offered only for a real item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in
			// startSetRingtoneService.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Groups 11 to 19 of onContextItemSelected, for the items each applies to.
			TrackListAdapter.addTrackEntries(menu, position, item, audioCacheService, audioService,
					isPlayingPlaylist() && playlist.isCurrentIndex(position));
		}
	}

	/** Brings the rows' cache states in line with the player and the files on disk. */
	private void startCacheSync() {
		// Only one sync runs at a time; the old one is cancelled with interruption, and its loop
		// checks isCancelled between items.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask(this);
		cacheSyncTask.execute();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio611882_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen; the permission is read again
	 * rather than taken from resultCode.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both pending fields must still be set; a dialog that cleared them leaves nothing
				// to resume.
				if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
					requestStoragePermissionThenSet(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. With a service, play hands over the screen's playlist and starts it
	 * at the playlist's current index, or 0 without a playlist. Previous and next go to the
	 * service only while it plays this playlist; otherwise they just move the playlist's current
	 * index and redraw, without playing. Shuffle toggles SEQUENTIAL and SHUFFLE; repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playlistStartIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.example.laguselfi.extra.TRACK_INDEX", trackIndex);
					// onStart and the download-and-play entry send the same PLAYER_TYPE 0.
					intent.putExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else {
				if (id == R.id.pause) {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				} else {
					if (id == R.id.stop) {
						if (audioService != null) {
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					} else {
						if (id == R.id.prev) {
							if (isPlayingPlaylist()) {
								startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
							} else {
								if (playlist != null) {
									playlist.previous();
									RecyclerView.Adapter trackListAdapter = recyclerView.getAdapter();
									if (trackListAdapter != null) {
										trackListAdapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (id == R.id.next) {
								if (isPlayingPlaylist()) {
									startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
								} else {
									if (playlist != null) {
										playlist.advance(Playlist.TrackAdvance.MANUAL);
										RecyclerView.Adapter trackListAdapter = recyclerView.getAdapter();
										if (trackListAdapter != null) {
											trackListAdapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							} else {
								if (id == R.id.indicator_shuffle) {
									Playlist.ShuffleMode shuffleMode = getShuffleMode();
									if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
										setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									} else {
										setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								} else {
									if (id == R.id.indicator_repeat) {
										Playlist.RepeatMode repeatMode = getRepeatMode();
										switch (repeatMode) {
											case OFF:
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
												break;
											case ONE_TRACK:
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
												break;
											case ALL_TRACKS:
												setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
												break;
											default:
												break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Dispatches context menu entries by group: 1 to 3 set a ringtone, notification or alarm sound
	 * after the write-settings and storage permissions, 4 shares, 6 fetches track info, and 11 to
	 * 19 are the cache and playback entries. Apart from an item id of -1 and unknown groups, which
	 * go to super, every entry returns true even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						if (ringtoneEnabled) {
							// Without the write-settings permission the settings screen comes
							// first and onActivityResult resumes the flow; with it, the storage
							// step runs at once.
							if (canWriteSettings()) {
								requestStoragePermissionThenSet(1, itemId);
							} else {
								requestWriteSettings(1, itemId);
							}
							return true;
						}
						break;
					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								requestStoragePermissionThenSet(2, itemId);
							} else {
								requestWriteSettings(2, itemId);
							}
							return true;
						}
						break;
					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								requestStoragePermissionThenSet(3, itemId);
							} else {
								requestWriteSettings(3, itemId);
							}
							return true;
						}
						break;
					case 4:
						if (shareEnabled) {
							Intent intent = null;
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(itemId);
								if (audioItem != null) {
									String shareText = buildShareText(audioItem);
									if (shareText.length() == 0) {
										shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
									}
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default:
						switch (groupId) {
							// Download and then play: the play intent carries the track index,
							// playlist id, manager prefix, title and a PendingIntent that asks the
							// manager to load the saved playlist. It is wrapped in a PendingIntent
							// and given to the cache service with autoplay, directly when bound or
							// through a DOWNLOAD intent otherwise.
							case 11:
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(itemId);
									if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
										// Each PendingIntent gets a fresh request code from
										// IdGenerator, since PendingIntents whose intents differ
										// only in extras and share a request code count as the
										// same one.
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = playlist;
										String title = audioItem.title;
										Intent intent = new Intent("com.example.laguselfi.audio.action.PLAY", null, this, AudioService.class);
										intent.putExtra("com.example.laguselfi.extra.TRACK_INDEX", itemId);
										intent.putExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											intent.putExtra("com.example.laguselfi.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										intent.putExtra("com.example.laguselfi.extra.PLAYLIST_MANAGER_PREFIX", Audio611882_PlaylistManager.getActionPrefix());
										if ((title != null) && (!title.isEmpty())) {
											intent.putExtra("com.example.laguselfi.extra.TITLE", title);
										}
										Intent loadIntent = Audio611882_PlaylistManager.createLoadIntent(this, "Audio611882_playlist.json");
										intent.putExtra("com.example.laguselfi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
										if (playIntent == null) {
											Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
											return true;
										}
										if (audioCacheService != null) {
											audioCacheService.download(audioItem.uri, false, true, playIntent);
										} else {
											Intent downloadIntent = new Intent("com.example.laguselfi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.example.laguselfi.extra.FROM_URI", audioItem.uri);
											downloadIntent.putExtra("com.example.laguselfi.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.example.laguselfi.extra.AUTOPLAY_INTENT", playIntent);
											startService(downloadIntent);
										}
										return true;
									}
								}
								return true;
							// Download only, without autoplay, by the same two routes.
							case 12:
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(itemId);
									if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.downloadFile(audioItem.uri);
										} else {
											Intent downloadIntent = new Intent("com.example.laguselfi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.example.laguselfi.extra.FROM_URI", audioItem.uri);
											downloadIntent.putExtra("com.example.laguselfi.extra.AUTOPLAY", false);
											startService(downloadIntent);
										}
										return true;
									}
								}
								return true;
							// Cancelling needs the bound cache service; there is no intent route.
							case 13:
								if ((playlist != null) && (audioCacheService != null)) {
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null) {
										audioCacheService.cancelDownload(audioItem.uri);
										return true;
									}
								}
								return true;
							// Both entries play the row's track.
							case 14:
							case 15:
								playTrack(itemId);
								return true;
							// Pause and stop act only when the row is the current track of the
							// playlist the service holds; playlistStartIndex and auto-play are
							// reset first.
							case 16:
								if ((audioService != null) && (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(itemId))) {
									audioService.playlistStartIndex = 0;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
									return true;
								}
								return true;
							case 17:
								if ((audioService != null) && (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(itemId))) {
									audioService.playlistStartIndex = 0;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
									return true;
								}
								return true;
							// Restart from the beginning: for the track playing here the player
							// seeks to 0 and the cache service's progress for its URI is set to 0;
							// for another track only that progress is reset, which needs the cache
							// service. Rows are redrawn when something changed.
							case 18:
								if ((audioService != null) && (playlist != null)) {
									boolean changed = false;
									if ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(itemId)) {
										audioService.playlistStartIndex = 0;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);
										if (audioCacheService != null) {
											audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
										}
										changed = true;
									} else if (audioCacheService != null) {
										audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
										changed = true;
									}
									if (changed) {
										RecyclerView.Adapter trackListAdapter = recyclerView.getAdapter();
										if (trackListAdapter != null) {
											trackListAdapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								return true;
							// Deletes the cached file through the bound service or, without it,
							// through a DELETE intent.
							case 19:
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(itemId);
									if (audioItem != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteCached(audioItem.uri);
										} else {
											Intent deleteIntent = new Intent("com.example.laguselfi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
											deleteIntent.putExtra("com.example.laguselfi.extra.FROM_URI", audioItem.uri);
											startService(deleteIntent);
										}
										return true;
									}
								}
								return true;
							default:
								return super.onContextItemSelected(item);
						}
				}
			} else {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Both kinds of item go through the same progress dialog; the stream or tag
						// lookup is chosen in onPrepareDialog.
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the views, then restores dialog and title state from the bundle and reads
	 * AutoPlayTrack. If the playlist manager is idle, an expandable playlist is loaded from JSON
	 * and arrives later by broadcast, while a fixed one is built from resource arrays and shown at
	 * once. If the manager is busy, its broadcast delivers the playlist and only the refresh flags
	 * and animation are set up here.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio611882_activity_title);
		ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) this.findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}
		boolean restoringTrackInfo = false;
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastFailedUrl = bundle.getString("LastBad7Html");
			this.gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
			// A saved pending item counts as restoring track info, which sets the load's maximum
			// age to 0 below.
			if (this.gettingTrackInfo != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				// The title shows at once, before the service connects.
				this.setTrackTitle(this.statusText);
			}
			this.progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		this.autoPlayFirst = false;
		// When a load or expansion is already running, for example across a rotation, no new
		// request is made; the receiver registered in onStart picks up its result.
		if (!Audio611882_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio611882_track_types, R.array.Audio611882_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A cached playlist up to one day old is accepted; when track info
				// is being shown or restored, the maximum age is 0.
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio611882/" + "playlist_1054083_910703_611882";
				builder = builder.addTracks(this, R.array.Audio611882_track_files, R.array.Audio611882_track_titles, R.array.Audio611882_track_descriptions, R.array.Audio611882_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();
				this.updateAdapter();
			}
		} else {
			// Only a fresh start recomputes the flags; after recreation the restored values stand.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio611882_track_types, R.array.Audio611882_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio611882_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// The hardware volume keys then control the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// "window" is the WINDOW_SERVICE name.
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		this.applyToolbarTheme(-1);
	}

	/**
	 * The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState. Cancelling the progress dialog cancels a running task and removes the
	 * dialog so the next lookup builds a new one; without a task the dialog is only cancelled.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						Audio611882.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						Audio611882.this.showingTrackInfo = false;
					}
				}).create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (Audio611882.this.trackInfoTask != null) {
							Audio611882.this.trackInfoTask.cancel(true);
							Audio611882.this.trackInfoTask = null;
							Audio611882.this.gettingTrackInfo = null;
							Audio611882.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is forced into the toolbar when enabled, and the refresh item is kept only
	 * for an expandable playlist; a refresh requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressStartPending) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata task and drops the pending item and the service reference before
	 * the activity goes.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Scrolls the current track to the top of the list, or shows a toast when there is
			// none.
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() >= 0) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first so updateAdapter scrolls back once the
				// refreshed playlist arrives.
				saveListState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				// With a loaded track, the text is listening_to around the now-playing text,
				// unless that reads no_track, plus a remote item's URI after a space; otherwise
				// the playlist's current item goes through buildShareText, and an empty result
				// falls back to the app name.
				String shareText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(playlist.getCurrentItem());
				}
				String text = shareText.length() == 0
						? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : shareText;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				handled = true;
				break;
			}
			// These return false, so super.onOptionsItemSelected also sees the shuffle items after
			// the mode is set.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		// Keeps the scroll position for the next updateAdapter.
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * The track info dialog shows each of the artist, album, year, stream and description
	 * sections, heading, divider and text, only when its text is non-empty, and the title falls
	 * back to track_has_no_title. The progress dialog starts the lookup for gettingTrackInfo, or
	 * removes itself when nothing is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog is laid out;
							// trackInfoScrollY is 0 for a new dialog and the saved offset after
							// recreation.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio611882.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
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
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = this.gettingTrackInfo;
			if (item != null) {
				// Live streams use the stream metadata task unless their URL failed before; every
				// other item reads tags, from an asset file descriptor or from the URL.
				if (item.type.isLiveStream()) {
					if (isNotLastFailedUrl(item.uri)) {
						this.gettingTrackInfo = item;
						StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
							@Override
							public void onStreamInfoLoaded(StreamInfo metadata) {
								Audio611882.this.showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int code) {
								// Only -1 and -3 remember the URL as bad; other codes are tried again.
								if (code == -1 || code == -3) {
									Audio611882.this.lastFailedUrl = url;
								}
							}
						};
						StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					// A URL that failed before skips the network and shows the item with an empty
					// stream section.
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				this.gettingTrackInfo = item;
				TrackInfoListener tagListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo metadata) {
						// The listener clears the task and pending item at once, then posts the
						// dialog swap to the main thread.
						Audio611882.this.trackInfoTask = null;
						Audio611882.this.gettingTrackInfo = null;
						Audio611882.this.uiHandler.post(new Runnable() {
							@Override
							public final void run() {
								Audio611882.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
								// A non-empty tag title wins over the item's title; null metadata
								// leaves artist, album and year null, which hides their sections.
								Audio611882.this.trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : item.title;
								Audio611882.this.trackInfoAlbum = metadata != null ? metadata.album : null;
								Audio611882.this.trackInfoArtist = metadata != null ? metadata.artist : null;
								Audio611882.this.trackInfoYear = metadata != null ? metadata.year : null;
								Audio611882.this.trackInfoShoutcast = "";
								Audio611882.this.trackInfoDescription = item.description;
								Audio611882.this.trackInfoScrollY = 0;
								Audio611882.this.showingTrackInfo = true;
								Audio611882.this.showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the dialog still shows, with the item's
						// title and description.
						e.printStackTrace();
						trackInfoTask = null;
						this.gettingTrackInfo = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									Audio611882.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
									Audio611882.this.fillStreamTrackInfo(item, null);
									Audio611882.this.trackInfoScrollY = 0;
									Audio611882.this.showingTrackInfo = true;
									Audio611882.this.showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				UrlMetadataTask remoteTask = new UrlMetadataTask(tagListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no item pending, the progress dialog is removed instead of waiting.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						Audio611882.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = this.getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubMenu.findItem(id);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(id);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from requestStoragePermissionThenSet and finish its pending action with
	 * pendingItemId; the pending fields are cleared after every result, including codes passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array means the request was interrupted and nothing is started.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is handled: an EXPANDED status expands again and a SAVED
		// status reloads the JSON if it is at most a day old.
		if (this.playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Audio611882_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause clears it again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads. While the track info dialog shows, the scroll offset is read
	 * live from its scroll view.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.gettingTrackInfo != null) {
			bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
		}
		bundle.putString("LastBad7Html", this.lastFailedUrl);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds AudioService with the START action and AudioCacheService, each at most once thanks to
	 * the flags, and registers the three local receivers, whose null checks make repeated calls
	 * harmless. refreshPlayerUi at the end shows the disabled no-track state until the service
	 * connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		Intent serviceIntent;
		if ((!this.serviceBound) && (!this.serviceBinding)) {
			this.serviceBinding = true;
			serviceIntent = new Intent("com.example.laguselfi.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
			this.bindService(serviceIntent, this.serviceConnection, BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.example.laguselfi.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.example.laguselfi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.example.laguselfi.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.example.laguselfi.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.example.laguselfi.broadcast.ERROR");
			serviceFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.example.laguselfi.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.example.laguselfi.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.example.laguselfi.Audio611882.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.example.laguselfi.Audio611882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.example.laguselfi.Audio611882.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.example.laguselfi.Audio611882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.example.laguselfi.Audio611882.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}
		this.refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding.
		if ((this.playlistExpandable) && (!Audio611882_PlaylistManager.isSavingOrExpanding(this))) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// serviceBinding also leads to an unbind, since bindService was called even if no
		// connection arrived.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Drops the cached views so the next refresh finds them again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * A vibrant colour other than -1 paints the controls' background; the dark vibrant one goes to
	 * applyToolbarTheme, where -1 means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(final int vibrantColor, final int darkVibrantColor) {
		if (vibrantColor != -1) {
			this.toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(darkVibrantColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.laguselfi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.example.laguselfi.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results. On LOADED and EXPANDED the manager's current playlist
	 * replaces the screen's, takes the stored modes and is synced into the service, adapter,
	 * indicators and cache sync. LOADED also saves it back and refreshes the player; NOT_LOADED
	 * starts an expansion, and an ERROR with ERROR_EXPANDING stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.example.laguselfi.Audio611882.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			// Becomes false when no service is bound or the service plays a playlist other than
			// the screen's previous one; the check runs before the field is replaced, so a service
			// on another list keeps that list.
			boolean updateService = true;
			if (loaded) {
				if (Audio611882.this.audioService == null
						|| Audio611882.this.audioService.getPlaylist() != null && !Audio611882.this.audioService.getPlaylist().isSamePlaylist(Audio611882.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio611882.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio611882.this.getShuffleMode();
				Playlist loadedPlaylist = Audio611882_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio611882.this.playlist = loadedPlaylist;
					Audio611882.this.playlist.repeatMode = repeatMode;
					Audio611882.this.playlist.shuffleMode = shuffleMode;
					Audio611882.this.syncServicePlaylist(Audio611882.this.playlist);
					Audio611882.this.updateAdapter();
					Audio611882.this.updateModeIndicators();
					Audio611882.this.startCacheSync();
					Audio611882.this.savePlaylist();
					if (updateService) {
						// Reached only with updateService true, which implies a service reference.
						Audio611882.this.audioService.setPlaylist(Audio611882.this.playlist);
						Audio611882.this.audioService.playlistStartIndex = 0;
					}
					Audio611882.this.refreshPlayerUi();
					if (Audio611882.this.audioService != null && Audio611882.this.isPlayingPlaylist()
							&& Audio611882.this.audioService.getState() == AudioService.PlayerState.Paused) {
						Audio611882.this.startBlink();
					}
				}
				return;
			}
			if ("com.example.laguselfi.Audio611882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio611882.this.expandPlaylist();
				return;
			}
			if ("com.example.laguselfi.Audio611882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio611882.this.audioService == null
						|| Audio611882.this.audioService.getPlaylist() != null && !Audio611882.this.audioService.getPlaylist().isSamePlaylist(Audio611882.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio611882.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio611882.this.getShuffleMode();
				Playlist expandedPlaylist = Audio611882_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio611882.this.playlist = expandedPlaylist;
					Audio611882.this.playlist.repeatMode = repeatMode;
					Audio611882.this.playlist.shuffleMode = shuffleMode;
					Audio611882.this.syncServicePlaylist(Audio611882.this.playlist);
					Audio611882.this.updateAdapter();
					Audio611882.this.updateModeIndicators();
					Audio611882.this.startCacheSync();
					if (updateService) {
						Audio611882.this.audioService.setPlaylist(Audio611882.this.playlist);
						Audio611882.this.audioService.playlistStartIndex = 0;
					}
				}
				Audio611882.this.stopRefreshAnimation();
				return;
			}
			// Only an ERROR broadcast reaches the status switch; PLAYLIST_SAVED needs no action.
			if (!"com.example.laguselfi.Audio611882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.example.laguselfi.Audio611882.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.example.laguselfi.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status that is no
					// PlaylistStatus name.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio611882.this.stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors player broadcasts into the controls, but only while the service plays this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.example.laguselfi.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.example.laguselfi.extra.STATE");
				// Preparing shows the new title and the pause button with a zeroed bar; Stopped
				// resets the bar, shows play and blanks the title unless it reads no_track;
				// Playing refreshes everything, restarting the progress loop; Paused shows play
				// and starts blinking.
				switch (AudioService.PlayerState.valueOf(playerState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(Audio611882.this.audioService.getNowPlayingText());
						}
						Audio611882.this.updatePlayPauseButtons(true);
						Audio611882.this.stopBlink();
						if (Audio611882.this.seekBar != null) {
							Audio611882.this.seekBar.setProgress(0);
						}
						Audio611882.this.setCurrentTimeText("0:00");
						break;
					case Stopped:
						Audio611882.this.resetProgress();
						Audio611882.this.updatePlayPauseButtons(false);
						Audio611882.this.stopBlink();
						if (Audio611882.this.statusText != null && !Audio611882.this.statusText.equals(Audio611882.this.getString(R.string.no_track))) {
							Audio611882.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio611882.this.refreshPlayerUi();
						Audio611882.this.updatePlayPauseButtons(true);
						Audio611882.this.stopBlink();
						break;
					case Paused:
						Audio611882.this.updatePlayPauseButtons(false);
						Audio611882.this.startBlink();
						break;
					default:
						break;
				}
				// The rows are redrawn after any state change.
				RecyclerView.Adapter adapter = Audio611882.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.example.laguselfi.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio611882.this.seekBar != null) {
					int position = intent.getIntExtra("com.example.laguselfi.extra.SEEK_POSITION", 0);
					Audio611882.this.seekBar.setProgress(position);
					Audio611882.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			// An empty text shows no_track; while stopped, a title other than no_track is replaced
			// by an empty string instead of the new text.
			if ("com.example.laguselfi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.example.laguselfi.extra.NOW_PLAYING_TEXT");
				if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
					if (audioService != null) {
						if ((audioService.getState() == AudioService.PlayerState.Stopped) && (Audio611882.this.statusText != null) && (!Audio611882.this.statusText.equals(Audio611882.this.getString(R.string.no_track)))) {
							nowPlaying = "";
						}
					}
				} else {
					nowPlaying = Audio611882.this.getString(R.string.no_track);
				}
				Audio611882.this.setTrackTitle(nowPlaying);
				return;
			}
			// The error message, when present, becomes the title.
			if (!"com.example.laguselfi.broadcast.TRACK_CHANGED".equals(action)
					&& "com.example.laguselfi.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.example.laguselfi.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio611882.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// brings the cache states of the playlist items in line with the player and the files on disk
	final class CacheSyncTask extends AsyncTask {
		Audio611882 activity;

		protected CacheSyncTask(final Audio611882 activity) {
			this.activity = activity;
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;
			if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
				boolean wifi = NetworkState.isWifi();
				boolean online = NetworkState.isConnected();
				if (this.activity.audioService != null) {
					boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// With another playlist playing, the current item is AudioItem.empty(), which
					// isSameTrack compares against.
					AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					// isCancelled is checked per item so startCacheSync or onStop can end a run
					// early.
					for (int index = 0; index < size && !this.isCancelled(); index++) {
						AudioItem audioItem = this.activity.playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						boolean isCurrent = audioItem.isSameTrack(currentItem);
						if (this.activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								// Example: a downloaded item while not on Wi-Fi has its flag
								// cleared even if the file is on disk.
								if (!(wifi && this.activity.isCachedFilePresent(cacheItem.fileName))) {
									this.activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
									this.activity.audioCacheService.setDownloaded(uri, true);
								} else {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (online && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									this.activity.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
								this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						if (samePlaylist && isCurrent) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (this.activity.audioService.isPaused()) {
								this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					int size = this.activity.playlist.size();
					for (int index = 0; index < size && !this.isCancelled(); index++) {
						AudioItem audioItem = this.activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (this.activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (wifi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; the rows are redrawn only for an uncancelled run that changed
		 * something.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			Boolean changed = (Boolean) result;
			if ((!this.isCancelled()) && (changed) && (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
