/*
 * Runs an audio player screen. It shows a playlist of tracks in a RecyclerView and forwards play,
 * pause, seek, next and previous to a bound AudioService, then updates the seek bar, times and
 * title from that service's local broadcasts. onStart binds the audio and cache services and
 * registers three local receivers, and onStop unbinds and unregisters them, so service callbacks
 * and broadcasts only reach the screen between those two calls. Playlists are either built
 * directly from resource arrays or requested from Audio611945_PlaylistManager through LOAD, EXPAND
 * and SAVE intents. Their results come back as broadcasts and are pushed into the service and
 * reconciled with the cache by CacheSyncTask. Shuffle and repeat modes persist in shared
 * preferences, and track context menus set system sounds, share, manage downloads or show metadata
 * dialogs.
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Serves as the click listener for the transport buttons and as the adapter's track-click and
 * context-menu callback. Each adapter row position is used directly as a playlist index.
 */
public class Audio611945 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Resolved once in onCreate when still -1. It names the app in share text when no track text
     * is available.
     */
    int appNameResId = -1;
    /**
     * Records which system-sound action (1 ringtone, 2 notification, 3 alarm) is waiting for a
     * permission grant; -1 means nothing is pending. The value is also used as the permission
     * request code, so onRequestPermissionsResult can route on it.
     */
    private int pendingPermissionType = -1;
    /**
     * The playlist row waiting for permission, kept across the settings screen and the permission
     * prompt. It is reset to -1 together with pendingPermissionType.
     */
    private int pendingPermissionItem = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
     * either by onServiceConnected or by refreshList, and then reset to -1 so the track is not
     * started twice.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the refresh spinner is requested before the options menu exists.
     * onCreateOptionsMenu applies it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is set for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * The last text passed to setTrackTitle. Other code compares it with the no_track string to
     * tell whether a real title is currently shown.
     */
    private String statusText;
    /**
     * The screen's playlist. After onServiceConnected finds the same playlist in the service, this
     * field points at the service's own instance, so index changes are shared.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors in onCreate and onToolbarSwatchReady. This color tints play,
     * pause, previous, next, the title and the times, and marks an active shuffle or repeat mode.
     */
    private int accentThemeColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyThemeColors derives it from the
     * toolbar theme's secondary color, or copies accentThemeColor when the theme does not resolve.
     */
    private int tintColor = -536870913;
    /**
     * True after onServiceConnected; serviceBinding is set before bindService is called. onStart
     * skips binding while either flag is set, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * When true and no autoPlayTrack is set, the first track (index 0) is played once the service
     * and playlist are both present, then the flag is cleared.
     */
    private boolean autoPlayPending;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * The four menu flags below start true and are read by onCreateTrackContextMenu and
     * onContextItemSelected to offer and accept each action.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * Pins the share item to the toolbar in onCreateOptionsMenu; when false the item is removed.
     */
    private boolean showShareAction = true;
    /**
     * Toggled on each blink tick so the elapsed-time view alternates between hidden and shown.
     */
    private boolean blinkVisible = false;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy. It is null before
     * the first connection, so every use is guarded.
     */
    private AudioService audioService;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread. Metadata results post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int displayRotation = -1;
    /**
     * Toolbar background color, copied onto the music controls panel when the swatch arrives.
     */
    private int toolbarSwatch;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service's state, position, now-playing text, track and error broadcasts.
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlayerState playerState;
            boolean enableButtons;
            RecyclerView.Adapter adapter;
            // Broadcasts about another screen's playlist must not overwrite this screen's
            // controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.example.laguselfi.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.example.laguselfi.extra.STATE");
                    // Enum valueOf throws on a missing or unknown state name, so the service must
                    // always send one of the PlayerState names.
                    playerState = AudioService.PlayerState.valueOf(stateName);
                    switch (playerState) {
                        // While preparing, the pause button is shown (the argument true), the
                        // blink stops and the position resets to 0:00. This lets the user cancel
                        // before audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so a Stopped broadcast arriving before
                            // refreshPlaybackUi runs again looks the view up here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(com.bellarix.laguselfi.R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            enableButtons = false;
                            updatePlayPauseButtons(enableButtons);
                            stopBlink();
                            // A stale track title is cleared, but a no_track message is kept. For
                            // example, statusText "Song" becomes "", while the no_track text
                            // stays.
                            if (statusText != null && !statusText.equals(getString(com.bellarix.laguselfi.R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // refreshPlaybackUi reloads the duration and position and restarts the
                            // one-second progress poll.
                            refreshPlaybackUi();
                            enableButtons = true;
                            updatePlayPauseButtons(enableButtons);
                            stopBlink();
                            break;
                        case Paused:
                            enableButtons = false;
                            updatePlayPauseButtons(enableButtons);
                            // Pausing starts the elapsed-time blink; any other state stops it
                            // through stopBlink.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the playing marker follows the
                    // service. This relies on recyclerView being set in onCreate.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.example.laguselfi.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The extra defaults to 0. The same value drives the bar and the label: a
                        // position of 65000 shows whatever TimeFormatter.format(65000) returns.
                        int position = intent.getIntExtra("com.example.laguselfi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                        return;
                    }
                    return;
                } else if ("com.example.laguselfi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.example.laguselfi.extra.NOW_PLAYING_TEXT");
                    // Empty text falls back to no_track. Text that arrives while the service is
                    // stopped blanks the title only when a real title was on screen.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(com.bellarix.laguselfi.R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        boolean showsTitle = statusText != null && !statusText.equals(getString(com.bellarix.laguselfi.R.string.no_track));
                        if (showsTitle) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                    return;
                } else if (!"com.example.laguselfi.broadcast.TRACK_CHANGED".equals(action)) {
                    // TRACK_CHANGED needs no handling here. An ERROR broadcast puts its message in
                    // the title line, and a missing message is ignored.
                    if ("com.example.laguselfi.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.example.laguselfi.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                            return;
                        }
                        return;
                    }
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * On connection this adopts the service, redraws, and reconciles the service's playlist with
     * this one. It also consumes any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference from the binder can be null, so the code below checks audioService
            // before every use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // When the screen rebinds to a service that is already paused on this playlist, the
            // blink resumes.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds no tracks, this screen's playlist is handed over without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistStartIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playlistStartIndex = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launching intent takes priority over the generic autoplay
                // of track 0. Both requests are cleared so refreshList will not replay them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are read from preferences, which hold the user's last choice, rather
            // than from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * True while the track-info dialog (id 2) is open. It is cleared by the dialog's OK button or
     * by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog. It is saved only while the dialog is shown and
     * reapplied after the description is filled in.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below hold what dialog 2 renders. An empty or null value hides that
     * field's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched while the progress dialog (id 3) shows. It is saved
     * as GettingTrackInfo so a recreated screen knows a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch. Cancelling dialog 3 or destroying the screen cancels it.
     */
    MetadataTask metadataTask;
    /**
     * A live-stream URL equal to this value skips the metadata fetch. It is volatile so a write
     * from any thread is seen by the main-thread check in isNotLastFailedUrl.
     */
    volatile String lastFailedUrl;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * At most one cache sync is tracked; startCacheSync cancels the previous task before starting
     * another.
     */
    private CacheSyncTask cacheTask;

    /**
     * Once the cache service connects, it selects its data file, merges this screen's saved cache
     * file into it, and then reconciles the playlist against the cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is assigned before the sync starts because CacheSyncTask skips all
            // work while owner.audioCacheService is null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio611945_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache connection also drops cacheApi.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * True when Playlist.isExpandable reports that the track arrays need expansion by the playlist
     * manager. It selects the load, expand and save paths in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in every onPause.
     */
    private boolean changingConfigurations;

    // Makes the elapsed time blink while playback is paused
    private BlinkRunner blinkTimer = new BlinkRunner(new Runnable() {
        @Override
        public final void run() {
            // blinkVisible is tested before it is flipped, so the first tick after a pause hides
            // the time, the second shows it, and so on.
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and redraws the bar and elapsed time. It
     * reposts itself through seekBar.postDelayed only while isPlaying is true, so a pause or stop
     * ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none. The label then reads 0:00 instead
                // of formatting -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Binds the audio service (if it is neither bound nor binding) and the cache service,
     * registers the three local receivers, then draws the controls from whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent bindIntent;
        IntentFilter audioFilter;
        IntentFilter ringtoneFilter;
        IntentFilter playlistFilter;
        // Refreshed from preferences on each start.
        playerMode = PodcastPreferences.getPlayerType(this);
        boolean shouldBind = true;
        if (serviceBound || serviceBinding) {
            shouldBind = false;
        }
        if (shouldBind) {
            serviceBinding = true;
            // The bind intent carries the service's START action and player type 0.
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindIntent = new Intent("com.example.laguselfi.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Receivers are created only while null. onStop unregisters them and sets them to null, so
        // each onStart registers a fresh set.
        if (audioServiceReceiver == null) {
            audioFilter = new IntentFilter("com.example.laguselfi.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.example.laguselfi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.example.laguselfi.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.example.laguselfi.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.example.laguselfi.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            ringtoneFilter = new IntentFilter("com.example.laguselfi.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.example.laguselfi.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            playlistFilter = new IntentFilter("com.example.laguselfi.Audio611945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.example.laguselfi.Audio611945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.example.laguselfi.Audio611945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.example.laguselfi.Audio611945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.example.laguselfi.Audio611945.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Before the service connects, audioService is null on a first start, so this draws the
        // idle no_track state. onServiceConnected redraws later.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers and drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager reports that it is already saving or expanding.
        if (playlistExpandable && !Audio611945_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The cache connection's onServiceDisconnected is not called on a deliberate unbind, so
        // the flag is cleared here.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Also covers a bind still in progress, so a connection requested in onStart or
        // playTrackAt is released.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropping these references makes setTrackTitle and the STOPPED handler look the views up
        // again after a restart.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a new menu will not show a stale spinner.
        stopRefreshProgress();
    }

    /**
     * Looks up the elapsed-time view once and caches it. The call does nothing if the layout lacks
     * the view.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.bellarix.laguselfi.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.bellarix.laguselfi.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, because other code compares
        // statusText against no_track.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.bellarix.laguselfi.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the pause blink and forces the time visible so it is not left hidden mid-cycle. The
     * call does nothing until the time view has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the whole control panel. It shows the idle state when there is no service or the
     * service plays another playlist; otherwise it loads the duration, position, title and button
     * state, starts polling while playing, and installs the seek listener.
     */
    private void refreshPlaybackUi() {
        RecyclerView.Adapter adapter;
        int duration;
        String elapsed;
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(com.bellarix.laguselfi.R.id.seekbar);
        if (seekBar != null) {
            // Idle state: the bar is disabled, both times read 0:00, the title shows no_track and
            // the play button is visible.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.bellarix.laguselfi.R.string.no_track));
                stopBlink();
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            // With no track loaded yet the bar stays at 0 and the times are left unchanged.
            if (audioService.isTrackLoaded()) {
                // The bar's range is the track duration, so progress values are service positions
                // in the same unit.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when none is shown yet, so an error message or newer
                // stream text already in the title survives a redraw.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(com.bellarix.laguselfi.R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    elapsed = TimeFormatter.format(currentTime);
                } else {
                    seekBar.setProgress(0);
                    elapsed = "0:00";
                }
                setCurrentTime(elapsed);
                duration = audioService.getDuration();
                // A duration of -1 means unknown, and the total time reads 0:00.
                if (duration != -1) {
                    elapsed = TimeFormatter.format(duration);
                } else {
                    elapsed = "0:00";
                }
                setTotalTime(elapsed);
                // Starts the poll loop; progressUpdater keeps rescheduling itself while playback
                // continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the previous one on every redraw.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    // Only user drags seek, and only on this screen's playlist. Progress set by
                    // code also triggers this callback but is ignored.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar sb) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when the service plays and it is playing this screen's
        // playlist. For example, playback of another playlist leaves the play button visible here.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.bellarix.laguselfi.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.bellarix.laguselfi.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(com.bellarix.laguselfi.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only recolors the current icon with the accent color; other modes reset both
            // the icon and the neutral tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.bellarix.laguselfi.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.bellarix.laguselfi.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(com.bellarix.laguselfi.R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat
            // icon, with the accent color for ALL_TRACKS and the neutral tint for OFF.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.bellarix.laguselfi.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.bellarix.laguselfi.R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.bellarix.laguselfi.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, com.bellarix.laguselfi.R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.bellarix.laguselfi.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The private preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.example.laguselfi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws,
     * saves the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Each playlist is reshuffled when shuffle is turned on. Switching back to
                // SEQUENTIAL only sets the mode here.
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When both references point to one instance, it has already been shuffled above
                // and must not be shuffled a second time.
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The rows show the new order, so a tap plays the track it names.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }
        // A null or empty message skips the toast; the options-menu paths pass null.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service and on this screen's playlist, redraws the indicator and
     * saves REPEAT_MODE. A toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The saved preference wins. Because getString falls back to SEQUENTIAL, the playlist and
     * service fallbacks are reached only when no preferences object is returned. valueOf throws if
     * the stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode navMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            navMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (navMode != null) {
            return navMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default. An unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode navMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            navMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (navMode != null) {
            return navMode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.example.laguselfi.Audio611945.PlaylistManager.action.LOAD", null, this, Audio611945_PlaylistManager.class);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", "Audio611945_playlist.json");
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (or 0 when none is fully visible), plus the playlist's
     * player state and current index. refreshList scrolls back to the stored row.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            SharedPreferences prefs;
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Registers a playlist with this id, the current modes and this class as owner, but without
     * tracks, as the manager's current playlist. It then asks the manager to build the tracks from
     * the four resource arrays and save the result. PLAYLIST_EXPANDED carries the outcome, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.laguselfi.Audio611945.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio611945_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio611945/playlist_1054083_910703_611945";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio611945_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILES_RES_ID", com.bellarix.laguselfi.R.array.Audio611945_track_files);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.TITLES_RES_ID", com.bellarix.laguselfi.R.array.Audio611945_track_titles);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.bellarix.laguselfi.R.array.Audio611945_track_descriptions);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.bellarix.laguselfi.R.array.Audio611945_track_types);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", "Audio611945_playlist.json");
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the spinner in the refresh item if the menu exists; otherwise it records the request
     * so onCreateOptionsMenu can apply it.
     */
    private void startRefreshProgress() {
        boolean startPending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, com.bellarix.laguselfi.R.layout.audio_refresh_progress);
            startPending = false;
        }
        startProgressWhenReady = startPending;
    }

    /**
     * Removes the spinner and cancels any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the saved scroll row, then
     * consumes a pending autoplay request.
     */
    private void refreshList() {
        RecyclerView.Adapter adapter;
        SharedPreferences prefs;
        Playlist servicePlaylist;
        boolean samePlaylist;
        if (recyclerView != null) {
            adapter = recyclerView.getAdapter();
            if (adapter == null) {
                // The adapter receives this screen three times: as context, as track-click
                // listener and as context-menu listener.
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, com.bellarix.laguselfi.R.layout.audio_list_row_audio611945));
            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((TrackListAdapter) adapter).setPlaylist(playlist);
                }
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null && audioService != null) {
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. Ongoing playback of this playlist is not interrupted, and the request
                // is cleared either way.
                if (autoPlayTrack >= 0) {
                    servicePlaylist = audioService.getPlaylist();
                    samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped()) {
                        playTrackAt(autoPlayTrack);
                    } else if (audioService.isPaused() && !samePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    servicePlaylist = audioService.getPlaylist();
                    samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped()) {
                        playTrackAt(0);
                    } else if (audioService.isPaused() && !samePlaylist) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Hands this playlist to the manager as its current playlist before sending the SAVE request
     * for the JSON file.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.example.laguselfi.Audio611945.PlaylistManager.action.SAVE", null, this, Audio611945_PlaylistManager.class);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", "Audio611945_playlist.json");
        Audio611945_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs a newly loaded playlist in the service while keeping the track the service is on.
     * It does nothing when there is no service or no new playlist. It returns early when the
     * service holds a different playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already uses this screen's instance, no index mapping is
                // needed. Only the player state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Keep the track the service is playing selected in the new playlist
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The playing item is matched by identity first, then by URI. For
                            // example, if the service's index 3 no longer names its current item,
                            // and that item sits at row 5 of the new playlist, index becomes 5.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so the rows show playing or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both when the service had no playlist and after reconciliation. Playback
            // continues from the service's current state rather than restarting.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistStartIndex = 0;
        }
    }

    /**
     * False when there is no cache service or the path is null or empty. Otherwise the service
     * maps the cache name to a file path, which is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /** Reconciles the rows' cache states, once the playlist and the cache service are there. */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // Each task keeps a reference to this screen and reads its fields when it runs.
        cacheTask = new CacheSyncTask(this);
        cacheTask.execute();
    }

    /**
     * Sets up the controls and the list, restores saved state, reads the autoplay request, then
     * either waits for a playlist manager job already running, asks it to load, or builds the
     * playlist in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean handleTrackInfo;
        Intent startIntent;
        Display display;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.bellarix.laguselfi.R.string.Audio611945_activity_title);
        // The controls layout is inflated into the stub. NO_ID lets the inflated root keep the id
        // from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(com.bellarix.laguselfi.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(com.bellarix.laguselfi.R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.bellarix.laguselfi.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.bellarix.laguselfi.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.bellarix.laguselfi.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.bellarix.laguselfi.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleBtn = (ImageButton) findViewById(com.bellarix.laguselfi.R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = (ImageButton) findViewById(com.bellarix.laguselfi.R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }
        // The layout must contain this RecyclerView: many methods call recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(com.bellarix.laguselfi.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            // handleTrackInfo becomes true if the info dialog was open or a metadata fetch was in
            // progress. In that case the saved playlist is loaded with an age of 0 below.
            handleTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = handleTrackInfo;
            // The key pairs with onSaveInstanceState and must match it exactly.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                handleTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown immediately, before any service connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            handleTrackInfo = false;
        }
        startIntent = getIntent();
        if (startIntent != null) {
            // A missing extra gives -1, meaning no autoplay.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // If a manager job is already running, no new one is started; its broadcast reaches the
        // receiver registered in onStart. Expandability is computed only on a fresh start, because
        // a restore carries PlaylistIsExpandable.
        if (Audio611945_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.bellarix.laguselfi.R.array.Audio611945_track_types, com.bellarix.laguselfi.R.array.Audio611945_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio611945_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, com.bellarix.laguselfi.R.array.Audio611945_track_types, com.bellarix.laguselfi.R.array.Audio611945_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is reused unless track info is being restored
                loadPlaylist(!showingTrackInfo && !handleTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable tracks are built straight from the four resource arrays and shown
                // at once. This id matches the one expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio611945/playlist_1054083_910703_611945";
                builder = builder.addTracks(this, com.bellarix.laguselfi.R.array.Audio611945_track_files, com.bellarix.laguselfi.R.array.Audio611945_track_titles, com.bellarix.laguselfi.R.array.Audio611945_track_descriptions, com.bellarix.laguselfi.R.array.Audio611945_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        // The volume keys adjust playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The same loader call repeats in onDelayedAdLoad.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(com.bellarix.laguselfi.R.id.contentAdLayout));
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is read once at creation.
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshList can scroll back after
        // recreation or a new playlist.
        saveListIndex();
        changingConfigurations = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels any metadata fetch and drops the pending item and the service reference, so
     * callbacks arriving later find nothing to act on.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. EXPANDED triggers a new expansion,
        // SAVED reloads a copy up to one day old, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus = Audio611945_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. Each key string must stay identical on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only during a fetch, so its presence in onCreate means a fetch was
        // interrupted.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing. Otherwise the
        // scroll offset is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.bellarix.laguselfi.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        changingConfigurations = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED adopt the manager's playlist,
     * keeping the user's modes. NOT_LOADED starts an expansion. ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            Playlist.RepeatMode oldRepeatMode;
            Playlist.ShuffleMode oldShuffleMode;
            if ("com.example.laguselfi.Audio611945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. The service has no playlist, or holds
                // this screen's old one, so the new playlist must be pushed into it below.
                boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are read before the playlist is replaced, so the loaded file's
                // own modes do not override the user's choice.
                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();
                newPlaylist = Audio611945_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // The cache is reconciled against the new track list.
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back at once. The EXPANDED branch below skips
                    // this because expandPlaylist asks the manager to save after expanding.
                    savePlaylistState();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistStartIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Resumes the blink if the service is already paused on the adopted playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.example.laguselfi.Audio611945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.example.laguselfi.Audio611945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();
                newPlaylist = Audio611945_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistStartIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist arrived.
                stopRefreshProgress();
            } else if (!"com.example.laguselfi.Audio611945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.example.laguselfi.Audio611945.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored. An unknown name makes PlaylistStatus.valueOf throw.
                // Only ERROR_EXPANDING has a visible effect.
                String statusString = intent.getStringExtra("com.example.laguselfi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Every view lookup in this class expects the audio_main layout.
        setContentView(com.bellarix.laguselfi.R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Reports that this screen does not handle a custom window color.
        return false;
    }

    /**
     * Sets the accent and neutral colors and tints the controls. A color of -1 takes the accent
     * from the toolbar theme's primary color; if no theme resolves, the previous accent is kept.
     */
    private void applyThemeColors(int color) {
        ImageView play;
        ImageView pause;
        TextView trackTitle;
        TextView currentTime;
        ImageView prev;
        ImageView next;
        TextView totalTime;
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, com.bellarix.laguselfi.R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentThemeColor = color;
            }
        } else {
            this.accentThemeColor = color;
        }
        // The neutral tint starts as the accent and is replaced by the theme's secondary color
        // when a toolbar theme exists.
        this.tintColor = this.accentThemeColor;
        int themeId = ThemeUtils.resolveResourceId(this, com.bellarix.laguselfi.R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.accentThemeColor);
        }
        play = (ImageView) findViewById(com.bellarix.laguselfi.R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentThemeColor, PorterDuff.Mode.SRC_IN);
        }
        pause = (ImageView) findViewById(com.bellarix.laguselfi.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentThemeColor, PorterDuff.Mode.SRC_IN);
        }
        trackTitle = (TextView) findViewById(com.bellarix.laguselfi.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentThemeColor);
        }
        currentTime = (TextView) findViewById(com.bellarix.laguselfi.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentThemeColor);
        }
        prev = (ImageView) findViewById(com.bellarix.laguselfi.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentThemeColor, PorterDuff.Mode.SRC_IN);
        }
        next = (ImageView) findViewById(com.bellarix.laguselfi.R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentThemeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat receive the neutral tint here. updateShuffleIndicator and
        // updateRepeatIndicator retint them by mode later.
        ImageView shuffle = (ImageView) findViewById(com.bellarix.laguselfi.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(com.bellarix.laguselfi.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        totalTime = (TextView) findViewById(com.bellarix.laguselfi.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentThemeColor);
        }
    }

    /**
     * Inflates the list menu, pins share to the toolbar if enabled, and keeps the refresh item
     * only when a refresh is possible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.bellarix.laguselfi.R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(com.bellarix.laguselfi.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(com.bellarix.laguselfi.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.bellarix.laguselfi.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.bellarix.laguselfi.R.id.refresh);
            // A spinner requested before the menu existed is shown now that refreshMenuItem is
            // set.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.bellarix.laguselfi.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(com.bellarix.laguselfi.R.id.contentAdLayout));
    }

    /**
     * Handles stop, refresh, the mode submenus, jump-to-current and share. Items marked unhandled
     * fall through to the base class, including the shuffle items after their mode is applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        String trackTitle;
        AudioItem audioItem;
        switch (menuItem.getItemId()) {
            case com.bellarix.laguselfi.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            case com.bellarix.laguselfi.R.id.refresh:
                // The scroll row is saved first, so refreshList returns to it when the expanded
                // playlist arrives.
                saveListIndex();
                expandPlaylist();
                break;
            case com.bellarix.laguselfi.R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case com.bellarix.laguselfi.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case com.bellarix.laguselfi.R.id.repeat_mode_off:
                // Without a playlist the repeat items are left to the base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case com.bellarix.laguselfi.R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case com.bellarix.laguselfi.R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case com.bellarix.laguselfi.R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() >= 0) {
                    // Scrolls the current track to the top of the list.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    break;
                }
                Toast.makeText(this, com.bellarix.laguselfi.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.bellarix.laguselfi.R.id.share:
                String trackText = "";
                // For a loaded track the text is listening_to with the now-playing title, followed
                // by the URI for remote items. For example, title T with remote URI U gives
                // listening_to(T) + " U".
                if (audioService != null && audioService.isTrackLoaded()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(com.bellarix.laguselfi.R.string.no_track))) {
                        trackText = getString(com.bellarix.laguselfi.R.string.listening_to,
                                trackTitle);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = describeTrackForShare(playlist.getCurrentItem());
                }
                // If nothing was found, the app name is shared in the listening_to text.
                if (trackText.length() == 0) {
                    trackText = getString(com.bellarix.laguselfi.R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackText);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds listening_to text for one item. Non-empty artist, album and year are added in
     * brackets after the title; for example, title T, artist R and album L give "T (R, L)". A
     * remote item has its URI appended. An item without a title uses only its URI, and a null item
     * gives listening_to with empty text.
     */
    private String describeTrackForShare(AudioItem audioItem) {
        String trackTitle;
        String trackText = "";
        if (audioItem != null) {
            trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    String appendMe = trackTitle + " (";
                    if (hasArtist) {
                        appendMe = appendMe + artist;
                        if (hasAlbum) {
                            appendMe = appendMe + ", " + album;
                        }
                        if (hasYear) {
                            appendMe = appendMe + ", " + year;
                        }
                    } else if (hasAlbum) {
                        appendMe = appendMe + album;
                        if (hasYear) {
                            appendMe = appendMe + ", " + year;
                        }
                    } else if (hasYear) {
                        appendMe = appendMe + year;
                    }
                    trackTitle = appendMe + ")";
                }
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackText = trackTitle + audioItem.uri;
                } else {
                    trackText = trackTitle;
                }
            } else {
                String audioUrl = audioItem.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        return getString(com.bellarix.laguselfi.R.string.listening_to, trackText);
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as a detached row's, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    /**
     * Builds the context menu for one row. The group id names the action and the item id is the
     * row index, which onContextItemSelected reads back. Invalid rows get no menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track-info dialog.
                contextMenu.add(6, itemId, 0, com.bellarix.laguselfi.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.bellarix.laguselfi.R.string.audio_context_menu_title);
            }
            // The ringtone item is offered only with telephony, matching the check in
            // setTrackAsSound.
            if (showRingtoneMenu && hasTelephony()) {
                contextMenu.add(1, itemId, 0, com.bellarix.laguselfi.R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                contextMenu.add(2, itemId, 0, com.bellarix.laguselfi.R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                contextMenu.add(3, itemId, 0, com.bellarix.laguselfi.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                contextMenu.add(4, itemId, 0, com.bellarix.laguselfi.R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 of onContextItemSelected, for the items each applies to.
            TrackListAdapter.addTrackEntries(contextMenu, itemId, audioItem, audioCacheService, audioService,
                    isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemId));
        }
    }

    /**
     * Dispatches context actions by group: 6 track info; 1 to 3 system sounds; 4 share; 11 to 19
     * downloads and playback. An item id of -1, or an unknown group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int which = menuItem.getItemId();
        if (which != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int changed = 0;
                groups:
                switch (groupId) {
                    case 1:
                        if (showRingtoneMenu) {
                            // The system-setting grant is checked first; the storage permission is
                            // requested only after it, directly here or from onActivityResult.
                            if (canWriteSettings()) {
                                requestStoragePermission(1, which);
                                return true;
                            }
                            requestWriteSettingsPermission(1, which);
                            return true;
                        }
                        // A disabled action breaks out of the switch and still reports the item as
                        // handled.
                        break;
                    case 2:
                        if (showNotificationMenu) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, which);
                                return true;
                            }
                            requestWriteSettingsPermission(2, which);
                            return true;
                        }
                        break;
                    case 3:
                        if (showAlarmMenu) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, which);
                                return true;
                            }
                            requestWriteSettingsPermission(3, which);
                            return true;
                        }
                        break;
                    case 4:
                        if (showShareMenu) {
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(which);
                                if (item != null) {
                                    String description = describeTrackForShare(item);
                                    // An empty description is replaced with listening_to and the
                                    // app name.
                                    String shareText = description.length() == 0
                                            ? getString(com.bellarix.laguselfi.R.string.listening_to, AppUtils.getAppName(this, appNameResId))
                                            : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, com.bellarix.laguselfi.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.bellarix.laguselfi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(which);
                                    // Download-and-play applies only to downloadable items that
                                    // are not live streams.
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Two separate IdGenerator request codes keep the play and
                                        // load PendingIntents distinct, since equal request codes
                                        // with matching intents would reuse one PendingIntent.
                                        int pendingIntentId = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String trackTitle = item.title;
                                        Intent playIntent = new Intent("com.example.laguselfi.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.example.laguselfi.extra.TRACK_INDEX", which);
                                        playIntent.putExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.example.laguselfi.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.example.laguselfi.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio611945_PlaylistManager.getActionPrefix());
                                        if (trackTitle != null && !trackTitle.isEmpty()) {
                                            playIntent.putExtra("com.example.laguselfi.extra.TITLE", trackTitle);
                                        }
                                        // A PendingIntent that reloads this screen's saved
                                        // playlist is attached to the play request.
                                        Intent loadPlaylistIntent = Audio611945_PlaylistManager.createLoadIntent(this,
                                                "Audio611945_playlist.json");
                                        playIntent.putExtra("com.example.laguselfi.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // When the cache service is bound, it is called
                                            // directly. Otherwise a DOWNLOAD intent starts it with
                                            // the autoplay request attached.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(item.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent cacheIntent = new Intent("com.example.laguselfi.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.example.laguselfi.extra.FROM_URI", item.uri);
                                            cacheIntent.putExtra("com.example.laguselfi.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.example.laguselfi.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(cacheIntent);
                                            break;
                                        }
                                        Toast.makeText(this,
                                                com.bellarix.laguselfi.R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(which);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(item.uri);
                                            return true;
                                        }
                                        Intent cacheIntent = new Intent("com.example.laguselfi.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.example.laguselfi.extra.FROM_URI", item.uri);
                                        // A plain download: AUTOPLAY false and no play intent.
                                        cacheIntent.putExtra("com.example.laguselfi.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem item = playlist.getItem(which);
                                    if (item != null) {
                                        audioCacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                // Both groups simply play the row.
                                playTrackAt(which);
                                break;
                            case 16:
                                // Pause and stop act only when the row is the service's current
                                // track in this same playlist; otherwise the item is just marked
                                // handled.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                                    audioService.playlistStartIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                                    audioService.playlistStartIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Restart from the beginning. The current track also seeks to 0;
                                // any other row only has its cached progress reset, and only when
                                // the cache service is bound. Rows are redrawn when anything
                                // changed.
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                                        audioService.playlistStartIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getTrackUri(which), 0);
                                        }
                                        changed = 1;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getTrackUri(which), 0);
                                        changed = 1;
                                    }
                                    if (changed != 0) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(which);
                                    if (item != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCached(item.uri);
                                            return true;
                                        }
                                        // Without a bound cache service, deletion is requested
                                        // through a DELETE intent.
                                        Intent cacheIntent = new Intent("com.example.laguselfi.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.example.laguselfi.extra.FROM_URI", item.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        return true;
                }
            } else if (playlist != null) {
                // The item is parked in pendingTrackInfoItem before showDialog(3), because
                // onPrepareDialog starts the fetch from that field.
                AudioItem track = playlist.getItem(which);
                if (track != null) {
                    pendingTrackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Selects a row, installs this playlist in the service and sends a play request for that
     * index. Nothing is sent when the adapter has no item at that index or the service is not
     * connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The item is read through the adapter, so it reflects the list the user sees.
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistStartIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.example.laguselfi.extra.TRACK_INDEX", index);
            startService(playIntent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If not yet bound, the play intent also serves as the bind intent, and
            // onServiceConnected redraws later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Records the pending action, then either asks for storage permission (with an explanation
     * when Android suggests one) or, when it is already granted, sets the sound immediately and
     * clears the pending state.
     */
    private void requestStoragePermission(int type, int itemId) {
        pendingPermissionType = type;
        pendingPermissionItem = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(com.bellarix.laguselfi.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending action type, and
                                // onRequestPermissionsResult routes on it.
                                ActivityCompat.requestPermissions(Audio611945.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
                return;
            }
        }
        // Permission is already held: the action type maps to its RingtoneManager type.
        switch (type) {
            case 1:
                setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Explains why the system-setting permission is needed. OK opens the system page for this
     * package with request code 50, handled in onActivityResult; cancel or dismiss clears the
     * pending action.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingPermissionType = type;
        pendingPermissionItem = itemId;
        showPermissionDialog(getString(com.bellarix.laguselfi.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sends the item, the playlist folder and the sound type to SetRingtoneService. It refuses and
     * shows a toast when external storage is not mounted, there is no playlist, the row is
     * invalid, the track is a live stream, or a ringtone is requested without telephony.
     */
    private void setTrackAsSound(int itemId, int ringtoneType) {
        Intent serviceIntent;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.bellarix.laguselfi.R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.example.laguselfi.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.example.laguselfi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.example.laguselfi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, com.bellarix.laguselfi.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.bellarix.laguselfi.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.bellarix.laguselfi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.bellarix.laguselfi.R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android 6.0 the permission is granted at install, so the check always passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        boolean telephonyPresent = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null) {
            telephonyPresent = true;
        } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            telephonyPresent = true;
        }
        return telephonyPresent;
    }

    /**
     * Only the three RingtoneManager types have labels. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.bellarix.laguselfi.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.bellarix.laguselfi.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.bellarix.laguselfi.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Inflated by onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState.
     */
    private android.view.View trackInfoView;

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the metadata fetch for
     * pendingTrackInfoItem: stream, asset or URL. Its result ends in showTrackInfo, which replaces
     * the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View descriptionHeading;
        View descriptionLine;
        TextView textView;
        TextView titleText;
        if (id == 2) {
            // The fields are filled only while the info dialog is meant to be showing and its view
            // exists.
            if (this.showingTrackInfo && trackInfoView != null) {
                titleText = (TextView) trackInfoView.findViewById(com.bellarix.laguselfi.R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(com.bellarix.laguselfi.R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                artistHeading = trackInfoView.findViewById(com.bellarix.laguselfi.R.id.artist_heading);
                artistLine = trackInfoView.findViewById(com.bellarix.laguselfi.R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(com.bellarix.laguselfi.R.id.artist_text);
                // Each optional field shows its heading, divider and text together, or hides all
                // three when the value is null or empty.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                albumHeading = trackInfoView.findViewById(com.bellarix.laguselfi.R.id.album_heading);
                albumLine = trackInfoView.findViewById(com.bellarix.laguselfi.R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(com.bellarix.laguselfi.R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                yearHeading = trackInfoView.findViewById(com.bellarix.laguselfi.R.id.year_heading);
                yearLine = trackInfoView.findViewById(com.bellarix.laguselfi.R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(com.bellarix.laguselfi.R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                shoutcastHeading = trackInfoView.findViewById(com.bellarix.laguselfi.R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(com.bellarix.laguselfi.R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(com.bellarix.laguselfi.R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                descriptionHeading = trackInfoView.findViewById(com.bellarix.laguselfi.R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(com.bellarix.laguselfi.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(com.bellarix.laguselfi.R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        // With no description the method returns here, so the saved scroll offset
                        // is reapplied only when a description is shown.
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.bellarix.laguselfi.R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out;
                        // scrolling before layout would have nothing to scroll.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL equal to lastFailedUrl skips the fetch and shows empty stream info.
                    if (isNotLastFailedUrl(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        // The callback receives the item so the result can be shown for the right
                        // track.
                        StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoCallback(this, item));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                TrackInfoListener metadataListener = new TrackInfoLoadedListener(this, item);
                // Asset tracks are read from a file descriptor; all other non-stream tracks are
                // fetched by URL.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder prefixes the file name; for example, folder
                        // "audio" and name "a.mp3" give "audio/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                UrlMetadataTask fetchTask = new UrlMetadataTask(metadataListener);
                metadataTask = fetchTask;
                fetchTask.execute(new String[]{item.uri});
                return;
            }
            // No item to describe, so TrackInfoErrorRunnable is posted.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Ends a metadata fetch with stream details. Work on the dialogs is posted to the main-thread
     * handler, which replaces the progress dialog with the filled info dialog. Artist, album and
     * year are blanked, the description comes from the item and the scroll resets.
     */
    void showTrackInfo(final AudioItem audioTrack, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // StreamInfo.empty() is compared by identity, so only that exact object counts
                    // as no stream data.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title goes two line breaks under the track title; for
                        // example, track "Radio" and song "Tune" give "Radio", a blank line, then
                        // "Tune".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioTrack.title + lineSep + lineSep + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioTrack.title;
                        }
                        // Stream details: a status other than 0 reads as online, followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastInfo = new StringBuilder()
                                .append(getString(streamInfo.status != 0 ? com.bellarix.laguselfi.R.string.metadata_status_online : com.bellarix.laguselfi.R.string.metadata_status_offline)).append(lineSep)
                                .append(getString(com.bellarix.laguselfi.R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSep)
                                .append(getString(com.bellarix.laguselfi.R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(lineSep)
                                .append(getString(com.bellarix.laguselfi.R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(lineSep)
                                .append(getString(com.bellarix.laguselfi.R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
                    } else {
                        trackInfoTitle = audioTrack.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * A null URL counts as failed, so no fetch is attempted for it.
     */
    private boolean isNotLastFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text rather than queue several
     * toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.bellarix.laguselfi.R.layout.audio_track_info, null);
                // The info dialog keeps showingTrackInfo true until OK or cancel, so
                // onSaveInstanceState knows to save its scroll offset.
                return new AlertDialog.Builder(this).setTitle(com.bellarix.laguselfi.R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(com.bellarix.laguselfi.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and removes the dialog, so the
                // next showDialog(3) creates it again and onPrepareDialog starts a new fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem menuItem = menu.findItem(com.bellarix.laguselfi.R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Ticks the submenu entry for the saved shuffle mode; any mode other than
                // SEQUENTIAL ticks "on".
                shuffleMode = getShuffleMode();
                int id = com.bellarix.laguselfi.R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = com.bellarix.laguselfi.R.id.shuffle_mode_off;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(com.bellarix.laguselfi.R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                // The repeat submenu ticks OFF unless the saved mode is ONE_TRACK or ALL_TRACKS.
                int id = com.bellarix.laguselfi.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = com.bellarix.laguselfi.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.bellarix.laguselfi.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes the transport and indicator buttons. Play, pause and stop need a connected service.
     * Previous and next use the service only while it plays this playlist; otherwise they just
     * move this playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            RecyclerView.Adapter adapter;
            Intent playIntent;
            if (id == com.bellarix.laguselfi.R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist and plays its current index, or 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playlistStartIndex = 0;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.example.laguselfi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == com.bellarix.laguselfi.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.bellarix.laguselfi.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.bellarix.laguselfi.R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.bellarix.laguselfi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.bellarix.laguselfi.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.bellarix.laguselfi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.bellarix.laguselfi.R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms with a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.bellarix.laguselfi.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.bellarix.laguselfi.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.bellarix.laguselfi.R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.bellarix.laguselfi.R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.bellarix.laguselfi.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.bellarix.laguselfi.R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system-setting page: if the grant now exists and an action is
        // pending, the flow continues to the storage permission; otherwise the pending action is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingPermissionType == -1 || pendingPermissionItem == -1)) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the action types passed as request codes. An empty grantResults, as
        // from an interrupted request, counts as a denial.
        switch (requestCode) {
            case 1:
                // The pending fields are cleared whatever the outcome.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.bellarix.laguselfi.R.string.Audio611945_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the parent check to the shared helper with the "material" argument.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent classes come from a string-array resource.
        return getResources().getStringArray(com.bellarix.laguselfi.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 leaves the controls panel unchanged. The foreground is passed on, where
     * -1 again means the accent is resolved from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        LinearLayout musicControls;
        if (backgroundColor != -1) {
            toolbarSwatch = backgroundColor;
            musicControls = (LinearLayout) findViewById(com.bellarix.laguselfi.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Gate for every playback-related update: the service exists and holds a playlist that
     * isSamePlaylist matches with this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that reconciles cache entries with files on disk and with
     * the service's playback state. It returns whether anything changed, so onPostExecute redraws
     * the rows only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio611945 owner;

        CacheSyncTask(Audio611945 owner) {
            this.owner = owner;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The task reads the owner's fields directly from the background thread, and each loop
            // checks isCancelled so a cancel from onStop or startCacheSync ends it early.
            Playlist ownerPlaylist = owner.playlist;
            boolean dirty = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // A cached file counts only on Wi-Fi, so away from Wi-Fi every entry flagged as
                // downloaded is marked not downloaded. A connection of any kind is enough to
                // resume queued downloads.
                boolean cacheUsable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, each track is compared against
                    // AudioItem.empty() instead of a playing item.
                    AudioItem currentAudioItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = owner.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSameAudio = audioItem.isSameTrack(currentAudioItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // The downloaded flag and the DOWNLOADED state are brought into
                                // line. A flagged entry without a usable file loses the flag. An
                                // entry in DOWNLOADED state gains the flag if its file is usable,
                                // and otherwise falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheUsable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart when online, unless the item is a live
                                // stream or not downloadable.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isSameAudio)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED. When
                            // the service is stopped, the entry is left as it is.
                            if (samePlaylist && isSameAudio) {
                                CacheItem.CacheState playbackState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(uri, playbackState);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled. Entries that
                    // already agree are skipped and do not count as a change.
                    int numItems = owner.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheUsable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // A cancelled task, or a pass that changed nothing, leaves the rows as they are.
            if (!isCancelled() && dirty && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
