/*
 * Shows one audio playlist as a scrolling track list with a control bar, and drives playback
 * through a bound AudioService and download caching through a bound AudioCacheService. On start
 * the activity builds the playlist from resource arrays or asks Audio611943_PlaylistManager to
 * load or expand it. The manager's broadcasts then install the result in the playlist field, sync
 * it into the service, refresh the list and start a CacheSyncTask. Broadcasts from the service
 * about state, position, now-playing text and errors update the seek bar, time labels, title and
 * play/pause buttons, but only while the service is on this playlist. Ringtone, notification and
 * alarm actions pass through the write-settings check, then the storage permission check, before
 * SetRingtoneService is started. onStart binds both services and registers the three receivers,
 * and onStop undoes all of it, so the service fields and receivers are live only between those two
 * calls.
 */
package com.bellarix.laguselfi;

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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Activity that hosts the player screen. It is the click listener for the control bar buttons, and
 * the adapter calls back into it for track taps and for building each row's context menu.
 */
public class Audio611943 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.OnTrackContextMenuListener {

    /**
     * Tint for the play, pause, previous and next icons, the title and both time labels, and for a
     * shuffle or repeat indicator that is switched on. The starting value is replaced once
     * applyThemeColor runs, which onCreate does before the screen is shown.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyThemeColor sets it
     * to activeColor first and then to the theme's secondary colour when the toolbar theme
     * attribute resolves.
     */
    private int inactiveColor = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt reads it to
     * decide between binding again and refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, and not cleared on connect. It stops onStart from
     * binding twice while a connection is pending, and it makes onStop unbind a connection that
     * never completed.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It is kept after
     * onServiceDisconnected, so most callers null-check it rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Cache service from cacheConnection. CacheSyncTask and the download, cancel and delete menu
     * actions go through it directly, and fall back to intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * In-process broadcast manager used to register and unregister the three receivers in onStart
     * and onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Feature switches that gate the alarm, notification, ringtone and share context menu entries
     * and their handlers. All four start out true.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
     * (reset to -1) by whichever runs first with both a playlist and a service: onServiceConnected
     * or refreshList.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Track index that waits with pendingRequestCode while a permission dialog or the
     * write-settings screen is open. Both are reset to -1 when the request finishes or is
     * declined.
     */
    private int pendingTrackIndex = -1;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false, it removes
     * the item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the next blink tick applies to the current-time label. It is flipped after
     * each tick.
     */
    private boolean blinkVisible = false;
    private static boolean defaultFlag = true;

    /**
     * Item whose track info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog, and saved as "GettingTrackInfo" so a recreated activity knows a fetch was
     * under way.
     */
    AudioItem pendingItem;
    /**
     * Metadata task for pendingItem. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask pendingTask;

    /**
     * Remembers that the refresh spinner should show once the options menu exists, because
     * showRefreshAction can run before refreshMenuItem is set.
     */
    private boolean startProgressWhenReady;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True when the resource track list needs expansion by the playlist manager rather than being
     * built directly. It decides between loadPlaylist and the direct builder in onCreate, and it
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item, held so the spinner action view can be set and cleared later. It is null
     * when the menu was built without the refresh item.
     */
    private MenuItem refreshMenuItem;

    private boolean retainedOnConfigChange;
    private boolean playFirstTrackPending;

    /**
     * The playlist this screen shows. The manager's broadcasts replace it, and onServiceConnected
     * may swap in the service's own instance when both describe the same list.
     */
    private Playlist playlist;

    /**
     * The running cache reconcile task, if any. startCacheSync cancels the previous one before
     * starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Views that are looked up lazily and cached. onStop clears titleView and seekBar, and
     * playTrackAt clears titleView, so the next use finds them again in the current layout.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Last text passed to setTitleText. Comparing it with the no_track string tells the receivers
     * and updatePlayerUi whether the title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Inflated body of the track info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View infoView;
    /**
     * True while the track info dialog should be on screen. It is cleared by the dialog's OK and
     * cancel handlers and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. It is saved while the dialog shows and reapplied after
     * the description is filled in.
     */
    int infoScrollY;
    /**
     * Contents of the track info dialog as filled in by showTrackInfo. They are saved and restored
     * under the "TrackInfo..." keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * A live stream whose uri equals this value skips the metadata fetch and gets empty stream
     * info. It is saved and restored under the key "LastBad7Html", and it is volatile so a write
     * on one thread is seen by others.
     */
    volatile String lastFailedUrl;

    /**
     * Resource id of the app name used in the fallback share text. It is looked up once in
     * onCreate while still -1.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * True from cache connection until disconnect or onStop, and keeps onStart from binding the
     * cache service twice.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheApi;

    /**
     * One toast reused by showToast, so quick repeated mode changes replace its text instead of
     * stacking toasts.
     */
    private Toast toast = null;

    /**
     * Which context action waits for permission: 1 ringtone, 2 notification sound, 3 alarm, or -1
     * for none. The same codes serve as the permission request codes.
     */
    private int pendingRequestCode = -1;
    /**
     * Display rotation recorded during onCreate.
     */
    private int displayRotation = -1;

    /**
     * Static helper shared by every instance. isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Handler created with the activity, so the runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to AudioService. On connect it decides whether this screen adopts the service's
     * playlist or hands its own to the service, then plays any pending autoplay track.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef points at the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshing first lets the seek bar, times and buttons match the service before
            // playlist reconciliation runs.
            updatePlayerUi();

            // A paused track on this playlist is shown by blinking the current-time label.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that isSamePlaylist matches, this
                // screen takes the service's instance so both share the current index and order.
                // If the service holds a different non-empty list, neither branch runs and the
                // service keeps it.
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playlistStartIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it gets this screen's playlist
                    // without auto-play.
                    audioService.setPlaylist(playlist);
                    audioService.playlistStartIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch-requested track is played once the service exists, and the request is
                // then consumed so a later connect does not replay it.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    playTrackAt(0);
                    playFirstTrackPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences, which can differ from what the
            // adopted playlist carried.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once connected, the cache file is selected and merged, and
     * a reconcile pass runs now that the service is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected and then merged with this screen's own file,
            // before any sync reads cache entries.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio611943_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheApi is cleared alongside the flag so no stale handle remains.
            cacheApi = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible. startBlinking and
     * stopBlinking drive it while a track is paused.
     */
    private BlinkRunner blinkRunner = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and the time label, then reposts itself
     * every 1000 ms for as long as the service reports playing. Once playback stops,
     * updatePlayerUi has to post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none to report, so the label shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles local broadcasts from AudioService. Every action is dropped while the service is on
     * some other playlist, so another screen's playback cannot change this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            // A state change carries the PlayerState constant name as an extra and updates the
            // controls to match.
            if ("com.example.laguselfi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.laguselfi.extra.STATE");
                // The extra must hold an exact PlayerState constant name, because valueOf accepts
                // nothing else.
                AudioService.PlayerState playerState =
                        AudioService.PlayerState.valueOf(stateName);

                switch (playerState) {
                    // While preparing, the new track's text is shown, the pause button replaces
                    // play, and the progress restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the progress is reset, and the title is blanked unless it already
                    // shows the no-track message.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // On playing, updatePlayerUi reloads the duration and position and starts the
                    // progress updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // On pause the play button comes back and the time label starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so the adapter can mark the current track with its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.laguselfi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.laguselfi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.example.laguselfi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.laguselfi.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track message. If the service has stopped and the title
                // is not the no-track message, the text is blanked, matching the title the Stopped
                // case leaves behind.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTitleText(text);
            } else if ("com.example.laguselfi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.laguselfi.broadcast.ERROR".equals(action)) {
                String reason = intent.getStringExtra("com.example.laguselfi.extra.ERROR_MESSAGE");
                if (reason != null) {
                    setTitleText(reason);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.laguselfi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.laguselfi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from Audio611943_PlaylistManager. A loaded or expanded playlist is installed
     * as the screen's playlist; a missing saved playlist triggers expansion; an expansion error
     * hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;

            if ("com.example.laguselfi.Audio611943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the field is replaced: the service should follow the new list
                // when it holds no list or holds the one being replaced.
                boolean sameAsPlayer = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from preferences before the swap, so the user's stored choice
                // overrides whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio611943_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the list is rebuilt, so the adapter and the
                    // service see the same current index.
                    syncServicePlaylist(playlist);
                    refreshList();
                    startCacheSync();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the stored modes, is written back through
                    // the manager.
                    savePlaylist();

                    // A service that was following the old list gets the new instance, restarting
                    // from index 0 of its start position.
                    if (sameAsPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistStartIndex = 0;
                    }

                    // Controls are refreshed for the new list, and the time label blinks again if
                    // this list's track is paused.
                    updatePlayerUi();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.example.laguselfi.Audio611943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, or it was too old for the requested max age, so the list is
                // expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.example.laguselfi.Audio611943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as the loaded case, without the explicit save: the EXPAND
                // intent already asks the manager to save after expanding.
                boolean sameAsPlayer = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio611943_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    startCacheSync();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameAsPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistStartIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.example.laguselfi.Audio611943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.laguselfi.Audio611943.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING has a
                // handler here, and it hides the spinner.
                status = intent.getStringExtra("com.example.laguselfi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Title reported to the base activity's analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio611943_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Class names for parent navigation, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether the parent activity can be reached, decided by the shared helper with the "material"
     * style.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Installs the audio_main layout, whose control bar stub onCreate inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the text in statusText even when the title view is missing, so later comparisons and
     * saved state still see it.
     */
    private void setTitleText(String text) {
        TextView textView;

        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        textView = titleView;
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Tints the controls for the toolbar's foreground. A value of -1 means the colour comes from
     * the toolbar theme's primary colour; if that theme attribute does not resolve either,
     * activeColor keeps its previous value.
     */
    @SuppressWarnings("deprecation")
    private void applyThemeColor(int textColor) {
        int colorRef;

        if (textColor == -1) {
            colorRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (colorRef != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, colorRef));
            }
        } else {
            activeColor = textColor;
        }

        // Without a resolvable toolbar theme the inactive tint equals the active one, so the
        // indicators cannot show on or off by colour.
        inactiveColor = activeColor;
        colorRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorRef != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, colorRef), activeColor);
        }

        // Play, pause, previous, next and both time labels and the title get the active tint;
        // SRC_IN replaces the icon's colour while keeping its shape.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator recolour them once the modes are known.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Plays the track at a list position. The playlist's current index moves first, even when the
     * adapter has no item there. A play intent is then sent only if both the adapter item and the
     * service exist. Example: tapping row 3 with a bound service sets index 3, hands the playlist
     * over and starts the play action with TRACK_INDEX 3.
     */
    private void playTrackAt(int position) {
        TrackListAdapter adapter;
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        adapter = (TrackListAdapter) recyclerView.getAdapter();
        item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistStartIndex = 0;
                audioService.setAutoPlay(false);
                // startService sends the play command to the service, and the service is started
                // rather than only bound.
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                playIntent.putExtra("com.example.laguselfi.extra.TRACK_INDEX", position);
                startService(playIntent);

                // The cached title view is dropped so the next setTitleText looks it up again.
                titleView = null;

                // If the service is not bound yet, binding delivers onServiceConnected, which
                // refreshes the UI; otherwise the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Any other value throws.
     */
    private String getTypeLabel(int ringtoneType) {
        // Maps the three RingtoneManager types that setRingtoneForTrack receives to the label used
        // in its error toasts.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Finds the current-time label on first use; missing views make this a no-op.
     */
    private void setCurrentTimeText(String text) {
        TextView textView;

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        textView = currentTimeView;
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Puts the seek bar back to 0 and the label to 0:00. It also looks the bar up when onStop has
     * cleared it.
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
     * Checks run in order: external storage mounted, playlist present, index valid, item present,
     * not a live stream, and telephony present for the ringtone type only. The first failed check
     * shows its toast. Example: position 5 in a three-track list gets the
     * could-not-get-selected-item toast. When all checks pass, SetRingtoneService does the work
     * and reports back by broadcast.
     */
    private void setRingtoneForTrack(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist's folder and the ringtone type
                        // as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.laguselfi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.laguselfi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.laguselfi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the total-time label on first use; missing views make this a no-op.
     */
    private void setTotalTimeText(String text) {
        TextView textView;

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        textView = totalTimeView;
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Builds share text for a track. The title is followed by album, artist and year in brackets,
     * leaving out empty parts, and a remote item's uri is appended. Example: title "Song", no
     * album, artist "A", year "1999" gives "Song (A, 1999)". An item with no title uses its uri
     * alone. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        String title;
        String album;
        String artist;
        String year;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;

        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                album = item.album;
                artist = item.artist;
                year = item.year;

                hasAlbum = (album != null) && (album.length() > 0);
                hasArtist = (artist != null) && (artist.length() > 0);
                hasYear = (year != null) && (year.length() > 0);

                // Separators are added only between the parts that are present, so no leading or
                // doubled comma appears.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                msg = title;

                // Remote items add their uri after a space, so the recipient gets a link.
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                // With no title, the uri stands alone and no bracketed details are added.
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Hands this playlist to the manager as its current one, then asks the manager to save it to
     * Audio611943_playlist.json. setCurrentPlaylist must run first, because the manager saves its
     * current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.laguselfi.Audio611943.PlaylistManager.action.SAVE",
                null, this, Audio611943_PlaylistManager.class);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME",
                "Audio611943_playlist.json");
        Audio611943_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands the newly loaded playlist to the service, keeping the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service whose playlist isSamePlaylist
        // does not match the new list is left alone. When the service has no playlist, it simply
        // receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // The index needs mapping only when the service holds a different instance from
                // the screen's playlist field.
                if (!current.isSameInstance(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when it points at the item the service is
                    // actually playing; otherwise that item is searched for in the new list.
                    int index = current.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // The new list is searched by item first, then by uri. Example: the
                            // service plays uri X, which sits at index 4 in its list and index 6
                            // in the new list, so the new list's current index becomes 6.
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so the saved state and the
                // adapter show what is really happening.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistStartIndex = 0;
        }
    }

    /**
     * A cached file counts only when the cache service exists, the name is non-empty and the
     * resolved path exists on disk.
     */
    private boolean isCachedFileExisting(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    /** Reconciles this playlist's cache states, once the playlist and the cache service are there. */
    private void startCacheSync() {
        // At most one reconcile runs at a time. It is started after the cache connects and after
        // each playlist load or expansion, and it does nothing until both the playlist and the
        // cache service are there.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask(this);
        cacheSyncTask.execute();
    }

    /**
     * Runs a ringtone action once the storage write permission is granted. The request is kept in
     * the pending fields so onRequestPermissionsResult can finish it. If permission is already
     * held, the action runs now and the pending fields are cleared.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the platform wants a rationale, the user confirms first; the system request then
            // reuses the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio611943.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes match the context menu groups: 1 ringtone, 2 notification sound, 3
            // alarm.
            switch (requestCode) {
                case 1:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to grant system settings write access, which setting a ringtone needs. The
     * request is stored, and onActivityResult picks it up again under request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this package only, via a
                                // package: uri.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows an OK/Cancel dialog. One listener serves both buttons and tells them apart by the
     * which argument; the cancel listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * After the write-settings screen, access is checked again rather than trusting the result
     * code. If access is granted and a request is pending, it continues to the storage check;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                        (pendingTrackIndex != -1)) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. An empty playlist carrying the id, modes and owner class is made the manager's
     * current one first, so the expansion fills it in. The result comes back as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.example.laguselfi.Audio611943.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio611943_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio611943/playlist_1054083_910703_611943";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio611943_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio611943_track_files);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio611943_track_titles);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio611943_track_descriptions);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio611943_track_types);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME",
                "Audio611943_playlist.json");
        // Saving after expansion means a later loadPlaylist can reuse the result for up to its max
        // age.
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner shows until the expansion result or an error arrives.
        showRefreshAction();
    }

    /**
     * Removes the spinner action view and cancels any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's player state and
     * current index, in this activity's own preferences. refreshList scrolls back to the stored
     * row. commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePosition() {
        int index;
        SharedPreferences sharedPreferences;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor ed = sharedPreferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Starts the pause blink on the current-time label.
     */
    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Stops the blink and leaves the label visible. Nothing happens until the label has been
     * looked up, since the blink has no target before then.
     */
    private void stopBlinking() {
        if ((blinkRunner != null) && (currentTimeView != null)) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 no runtime check exists for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * -1 for the background colour leaves the control bar background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the control bar colour unchanged; otherwise the bar takes the
        // toolbar's swatch colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlBackground =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlBackground != null) {
                controlBackground.setBackgroundColor(toolbarColor);
            }
        }
        // A foreground of -1 makes applyThemeColor fall back to the toolbar theme colour.
        applyThemeColor(foregroundColor);
    }

    /**
     * Reports whether the device has a phone radio. A missing TelephonyManager counts as present,
     * so the ringtone entry is shown.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Empty or null messages are ignored. A single toast is created lazily and reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Binds the playlist to the list, restores the saved scroll row, and then runs any pending
     * autoplay request. The adapter is created once with this activity as its click and context
     * menu listener; later calls only swap in the playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter =
                    new TrackListAdapter(this,
                            this, this, playlist, R.layout.audio_list_row_audio611943);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row that savePosition stored, or row 0 when none was saved.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // The autoplay request is consumed whether or not it fires. It only plays if the
            // service is stopped, or is paused on another playlist, so a track already playing
            // here is not restarted.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                playFirstTrackPending = false;
            } else if (playFirstTrackPending) {
                // A request to play the first track follows the same rule as autoplay: it plays
                // only if the service is stopped, or is paused on another playlist.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                playFirstTrackPending = false;
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, apart from the per-activity
     * file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.laguselfi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. The fallback to the playlist, then the
     * service, then OFF is reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (sharedPreferences != null) {
            String repeatModeStr =
                    sharedPreferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            // The stored string must be an exact RepeatMode constant name for valueOf.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode from the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL, with
     * the same fallback chain as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (sharedPreferences != null) {
            String shuffleModeStr =
                    sharedPreferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Draws the repeat indicator: OFF shows the plain repeat icon in the inactive tint, ONE_TRACK
     * the repeat-one icon in the active tint, and ALL_TRACKS the plain icon in the active tint.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int repeatColor;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, redraws the indicator, stores the
     * mode and shows the optional message. Storing it is what makes getRepeatMode and the menu
     * checkmarks return the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Draws the shuffle indicator. SHUFFLE keeps the current drawable and only takes the active
     * tint; SEQUENTIAL resets the icon and uses the inactive tint.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int shuffleColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    break;
                case SHUFFLE:
                    shuffleColor = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, redraws, and
     * stores the mode. Turning shuffle on reorders the lists; turning it off only records the
     * mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service shares the screen's playlist instance, that list was already
                // shuffled above, so it is not shuffled a second time.
                if ((playlist == null) || !servicePlaylist.isSameInstance(playlist)) {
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

        // Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. With the service
     * on this playlist the bar is live; otherwise every control is reset to the no-track state.
     * The seek bar is looked up fresh on every call, because onStop clears it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service is on this playlist; seeking another
            // screen's playback from here is not allowed.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title is showing yet, or it is the
                    // no-track message, so error text or stream titles from broadcasts stay
                    // visible.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The progress updater is started only while playing, and it reposts itself
                    // from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every refresh. Only moves made by the user
                // seek, and only on this playlist; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play/pause buttons follow the service's current playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or another playlist playing, the bar is disabled and reset to
                // zero, and the title shows the no-track message.
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service exists, this screen has a playlist, and isSamePlaylist matches it
     * with the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows pause when the service is playing this playlist, and play otherwise. Exactly one of
     * the two buttons is visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean nowPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (nowPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (nowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate progress shown while info
     * is fetched. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                // The inflated view is kept in infoView, since onPrepareDialog fills it each time
                // the dialog is shown.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes dialog 3, so the
                // next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2, copies the stored track fields into the info view; each section (artist,
     * album, year, stream details, description) shows heading, divider and text only when its
     * value is non-empty. For dialog 3, starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled in unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && (infoView != null)) {
                TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout, via post, once the
                        // description text has its height.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                        // Description is the last section, so returning here skips nothing that
                        // follows.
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
            }
        } else if (id == 3) {
            // Chooses the fetcher by item kind: live streams use StreamMetadataTask, assets use
            // AssetMetadataTask on an opened file descriptor, and everything else uses
            // UrlMetadataTask on the uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri last failed is not fetched again; its dialog opens
                    // straight away with empty stream info.
                    if (isNotLastFailedUrl(item.uri)) {
                        pendingItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new Audio611943_TrackInfoCallback(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoListener listener = new Audio611943_TrackInfoLoadedListener(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when there is one.
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty
                        // folder opens "a.mp3".
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and the info
                        // is shown from the item alone, posted to the main thread.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio611943_ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                UrlMetadataTask task = new UrlMetadataTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for instance after a recreation lost it, an error runnable is
            // posted instead.
            if (handler != null) {
                handler.post(new Audio611943_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Receives fetched stream info, or empty info, and opens the info dialog. The work is posted
     * to the handler so the dialogs change on the main thread. Pending fetch state is cleared at
     * once so another request can start.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    String shoutcast;

                    // The empty sentinel is compared by identity, so any other info object counts
                    // as real data.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String nl = System.getProperty("line.separator");

                        // The stream's current song is added under the title after a blank line
                        // when present.
                        trackTitle = info.getSongTitle().length() > 0 ?
                                item.title + nl + nl + info.getSongTitle() : item.title;

                        // The stream details block lists online or offline status, listeners
                        // (current and unique), peak listeners, maximum listeners and bitrate, one
                        // per line. A non-zero status counts as online.
                        shoutcast =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + nl +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }

                    trackShoutcast = shoutcast;
                    // Stream items carry no artist, album or year here, so those sections are
                    // hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    infoScrollY = 0;

                    // Setting the flag before showDialog lets onPrepareDialog fill the fields.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * False for a null uri, so a stream without a uri is never fetched.
     */
    private boolean isNotLastFailedUrl(final String url) {
        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * Sets up the controls and the list, restores the info dialog state, and obtains the playlist.
     * If the manager is already busy, the playlist arrives by broadcast; an expandable list is
     * loaded from the saved file; otherwise it is built straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        ViewStub stub;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio611943_activity_title);
        // The control bar is a ViewStub. NO_ID keeps the inflated layout's own ids, which the
        // later findViewById calls rely on.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button sends its clicks to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Rows have fixed size, and the layout manager is kept for savePosition and for scrolling
        // to the current track.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Set when a track info request was in progress before recreation. It then holds back the
        // one-day playlist reuse below.
        boolean fetchingTrackInfo = false;
        // The info dialog contents, the pending fetch item, the title text and the refresh flags
        // all come back from the saved state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            fetchingTrackInfo = pendingItem != null;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The autoplay index is read again on every create, including recreation.
        intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstTrackPending = false;

        // A load or expansion started before this instance existed will broadcast its result, so
        // no new request is made here. The expandability flags are computed only on a first
        // create; otherwise they were restored.
        if (Audio611943_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio611943_track_types, R.array.Audio611943_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion still under way keeps the refresh spinner visible.
            if (Audio611943_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // An expandable list enables the refresh item and is loaded from the saved file; the
            // result arrives via PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio611943_track_types, R.array.Audio611943_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // While the track info dialog is shown or track info is being fetched, the max age
                // is 0. Otherwise a stored playlist up to one day old is accepted.
                boolean autoExpand = !showingTrackInfo && !fetchingTrackInfo;
                loadPlaylist(autoExpand ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is complete in the resource arrays, so it is built and
                // shown synchronously with the stored modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio611943/playlist_1054083_910703_611943";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio611943_track_files,
                        R.array.Audio611943_track_titles,
                        R.array.Audio611943_track_descriptions,
                        R.array.Audio611943_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The theme colours are applied now; onToolbarSwatchReady may recolour later.
        applyThemeColor(-1);
    }

    /**
     * Shows the spinner on the refresh item if the menu exists; otherwise startProgressWhenReady
     * makes onCreateOptionsMenu show it.
     */
    private void showRefreshAction() {
        boolean menuNotReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            menuNotReady = false;
        }

        startProgressWhenReady = menuNotReady;
    }

    /**
     * Asks the manager to load the saved playlist file, passing a max age in milliseconds.
     * Example: DAY_IN_MILLIS accepts a file saved up to a day ago, while 0 is the max age used in
     * onCreate while track info is involved.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.example.laguselfi.Audio611943.PlaylistManager.action.LOAD", null,
                this, Audio611943_PlaylistManager.class);

        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME",
                "Audio611943_playlist.json");
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Reloads the content ad once the base activity signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the service reference before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the info dialog contents, the pending fetch item, the last failed stream uri, the
     * title text and the refresh flags. onCreate reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows; otherwise the last stored
        // value is written.
        if (showingTrackInfo && (infoView != null)) {
            scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Binds the playback and cache services and registers the three receivers, each guarded so a
     * repeated start does not duplicate them, then refreshes the controls. onStop undoes every
     * step.
     */
    @Override
    protected void onStart() {
        IntentFilter filter;

        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0. serviceBinding is set first
        // so a second onStart before the connection arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent =
                    new Intent("com.example.laguselfi.audio.action.START",
                            null, this, AudioService.class);
            playIntent.putExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent; onStop unregisters and nulls them, so each start
        // registers exactly one of each.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.example.laguselfi.broadcast.STATE_CHANGED");
            filter.addAction("com.example.laguselfi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.laguselfi.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.laguselfi.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.laguselfi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.example.laguselfi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.laguselfi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.example.laguselfi.Audio611943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.laguselfi.Audio611943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.laguselfi.Audio611943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.laguselfi.Audio611943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.laguselfi.Audio611943.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * On return from the background, an expandable list is refreshed based on the manager's last
     * status: an expanded list is expanded again, and a saved one is reloaded if under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status =
                    Audio611943_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll row and playback position are saved every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainedOnConfigChange = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services, unregisters the receivers and clears cached views.
     * The next onStart rebinds and re-registers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio611943_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled here because it reads the cache service, which is unbound
        // next.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // A connection still pending at stop is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedOnConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu submenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int itemId;
                // An unknown repeat mode falls back to the off entry.
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the options menu: the share item is pinned or removed according to shareMenuEnabled,
     * and the refresh item is kept only when needRefresh is set, showing a deferred spinner if one
     * was requested.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's overload receives the inflater and false, in place of the plain super
        // call.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs the action for a track row's context menu entry. The item id is the track position and
     * the group id selects the action, matching what onCreateTrackContextMenu added. An item id of
     * -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;

        int itemId = menuItem.getItemId();
        int position = itemId;
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Group 6 asks for track info: the item is stored, and showing dialog 3 makes
            // onPrepareDialog start the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;

            // Groups 1, 2 and 3 set the ringtone, notification and alarm sound. Write-settings
            // access is checked first, and its result screen leads on to the storage permission
            // check.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;

            // Group 4 shares the track's description as plain text through a chooser-less
            // ACTION_SEND.
            case 4:
                if (shareEnabled) {
                    int msgResId;
                    AudioItem item;
                    String msg;

                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            msg = describeItem(item);

                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            msgResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        msgResId = R.string.error_no_playlist;
                        Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Group 11 downloads a track and plays it when finished. A PendingIntent for the play
            // action, carrying the playlist id, the manager prefix, the title and a nested load
            // intent, is handed to the cache service, which fires it after downloading.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // PendingIntents that differ only in extras are matched by the system and
                        // reused. Each one here takes its request code from IdGenerator.next.
                        int requestCode = IdGenerator.next();
                        String nowPlayingText = item.title;
                        Intent playIntent = new Intent("com.example.laguselfi.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.example.laguselfi.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.example.laguselfi.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.example.laguselfi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio611943_PlaylistManager.getActionPrefix());
                        if ((nowPlayingText != null) && !nowPlayingText.isEmpty()) {
                            playIntent.putExtra("com.example.laguselfi.extra.TITLE",
                                    nowPlayingText);
                        }
                        Intent loadIntent = Audio611943_PlaylistManager.createLoadIntent(
                                this, "Audio611943_playlist.json");
                        playIntent.putExtra("com.example.laguselfi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent,
                                        0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is started directly;
                        // otherwise a DOWNLOAD intent carries the uri and the autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri,
                                    false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.example.laguselfi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.example.laguselfi.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra("com.example.laguselfi.extra.AUTOPLAY",
                                    true);
                            intent.putExtra("com.example.laguselfi.extra.AUTOPLAY_INTENT",
                                    pendingIntent);

                            startService(intent);
                        }
                        // The break leads to the final return true, the same result as the other
                        // cases.
                        break;
                    }
                }
                return true;

            // Group 12 downloads without playing, for downloadable non-stream items.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            intent = new Intent("com.example.laguselfi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.example.laguselfi.extra.FROM_URI", item.uri);
                            intent.putExtra("com.example.laguselfi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Group 13 cancels a download, but only with a bound cache service.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15:
                playTrackAt(position);
                break;

            // Group 16 pauses, and only when the row is the current track of the service's
            // playlist.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playlistStartIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playlistStartIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Group 18 restarts a track. For the current track the service seeks to 0; the stored
            // cache progress is reset to 0 in either case, and the rows are redrawn.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean needsUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playlistStartIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        }
                        needsUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        needsUpdate = true;
                    }

                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        } else {
                            intent = new Intent("com.example.laguselfi.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.laguselfi.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Handles options menu items. Items that are unhandled, or whose handled flag is cleared, are
     * passed to the base class, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        int itemId = menuItem.getItemId();
        switch (itemId) {
            // Scrolls the current track to the top, or explains that there is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() >= 0) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll row is saved before expanding, so the rebuilt list returns to it.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // Shares what is playing: the service's now-playing text and a remote uri when a track
            // is loaded, else the current playlist item, else the app name.
            case R.id.share: {
                String msg = "";
                String text;
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0) &&
                            !text.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, text);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item = playlist.getCurrentItem();

                    msg = describeItem(item);
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
            }
            // The shuffle mode is applied, then handled is cleared so the item also reaches the
            // base class.
            case R.id.shuffle_mode_off:
                handled = false;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Handles the control bar buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the screen's playlist to the service and plays its current index, or 0
        // without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistStartIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.example.laguselfi.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist, previous goes to the service. Otherwise only this
            // list's current index moves and the rows redraw, without playing anything.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next follows the same rule as previous, advancing the list with MANUAL when the
            // service is not on it.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle and shows which is now on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with
            // a toast for each.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as an unbound row, are ignored; any other tap plays that track.
     */
    @Override
    public void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position and its group id names
     * the action that onContextItemSelected runs. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as its feature switch.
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
                    isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Finishes a ringtone action after the storage permission dialog, using the stored track
     * index. Denied or empty results do nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reconciles the cache service's entries for this playlist on a worker thread, reading the
     * activity's playlist and services, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio611943 activity;

        CacheSyncTask(Audio611943 activity) {
            this.activity = activity;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Nothing is done without both a playlist and a cache service; the result is then
            // false.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Downloads count as usable only on Wi-Fi, and queued downloads resume only while
                // connected.
                boolean downloadAllowed = NetworkState.isWifi();
                boolean networkOnline = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in so no row
                    // matches the current track.
                    AudioItem nowPlayingItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameTrack(nowPlayingItem);

                            // Only tracks that already have a cache entry are reconciled; others
                            // are skipped.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A downloaded flag is cleared unless Wi-Fi is up and the file
                                // exists. A DOWNLOADED state without the flag is confirmed or
                                // reset to NONE by the same test.
                                if (cacheItem.downloaded) {
                                    if (!(downloadAllowed && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadAllowed && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading while online. Playing or
                                // streaming entries that are no longer the service's current track
                                // become STOPPED.
                                if (networkOnline && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isSamePlaylist || !currentTrack)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (isSamePlaylist && currentTrack) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // entry as it is.
                                    continue;
                                }
                                activity.audioCacheService.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled; the play states
                    // are left alone.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (downloadAllowed && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (downloadAllowed && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is true when any entry was changed, which tells onPostExecute to redraw.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task does not touch the list, because a newer task or onStop replaced
            // it.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
