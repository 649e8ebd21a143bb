/*
 * Runs an audio playlist screen: a track list with play, pause, seek, shuffle and repeat controls,
 * backed by a bound playback service (AudioService) and a bound cache service (AudioCacheService).
 * The playlist is either built at once from resource arrays or loaded and expanded by a playlist
 * manager service. That manager answers with local broadcasts, and PlaylistManagerReceiver then
 * swaps in the new playlist, hands it to the playback service and rebuilds the list adapter.
 * Playback changes come back through AudioServiceReceiver broadcasts and a one-second polling
 * runnable, which update the seek bar, time labels, status title and play/pause buttons. onStart
 * binds both services and registers the receivers, and onStop unbinds and unregisters them. The
 * track context menu sets sounds, shares, shows track info or drives the cache, with
 * pendingRequestCode and pendingTrackIndex carrying a sound request through the permission
 * dialogs.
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

/**
 * The activity itself is the track click listener, the context menu listener for rows and the
 * click listener for every playback control button, so all user input passes through the methods
 * of this one class.
 */
public class Audio611946 extends AndromoActivity implements TrackListAdapter.TrackClickListener, View.OnClickListener, TrackListAdapter.OnTrackContextMenuListener {

    private static boolean defaultFlag = true;

    /**
     * Shared helper used only by isParentReachable to decide whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Keys under which onSaveInstanceState stores the track-info dialog state, the refresh flags
     * and the status text; onCreate reads the same keys back when the activity is recreated.
     */
    private static final String BUNDLE_IsShowingTrackInfo = "ShowingTrackInfo";
    private static final String BUNDLE_LastFailedUrl = "LastBad7Html";
    private static final String BUNDLE_TrackInfoAudioItem = "GettingTrackInfo";
    private static final String BUNDLE_TrackInfoScrollY = "TrackInfoScrollY";

    private static final String BUNDLE_TrackInfoTitle = "TrackInfoTitle";
    private static final String BUNDLE_TrackInfoAlbum = "TrackInfoAlbum";
    private static final String BUNDLE_TrackInfoArtist = "TrackInfoArtist";
    private static final String BUNDLE_TrackInfoYear = "TrackInfoYear";
    private static final String BUNDLE_TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String BUNDLE_TrackInfoDescription = "TrackInfoDescription";
    private static final String BUNDLE_StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String BUNDLE_NeedRefreshAction = "NeedRefreshAction";
    private static final String BUNDLE_PlaylistIsExpandable = "PlaylistIsExpandable";

    private static final String BUNDLE_StatusText = "StatusText";


    /**
     * Managed dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog: one is the progress dialog shown while metadata loads, the other the
     * finished track-info dialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from codes 1 to 3, which are used for the storage permission request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context menu groups:
     * 1 = ringtone;
     * 2 = notification sound;
     * 3 = alarm sound;
     * 4 = share;
     * 6 = track info;
     * 11-19 = cache actions.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    // The permission request codes match the context menu groups.
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;

    /**
     * Maximum age passed to loadPlaylist on create and restart, so a saved playlist older than one
     * day is not reused without being expanded again.
     */
    private static final long CACHE_TIMEOUT_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * File the playlist manager saves to and loads from, and the id given to every playlist this
     * class builds; playlists built with this id are compared against the service's playlist with
     * isSamePlaylist.
     */
    private static final String PLAYLIST_FILENAME = "Audio611946_playlist.json";
    private static final String PLAYLIST_ID = "Audio611946/playlist_1054083_910703_611946";

    /**
     * Set in onCreate; most methods call recyclerView.getAdapter() without a null check, so it
     * must be assigned before any playback or menu handling runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily and cached by updatePlayPauseButtons and onCreate; exactly one of the two
     * is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;

    /**
     * Background color for the music controls bar, taken from the toolbar swatch once it is ready.
     */
    private int toolbarSwatchColor;

    /**
     * Last text written to the title view; kept even while the view is missing, saved across
     * recreation, and compared with the no_track string to decide whether the service's
     * now-playing text may replace it.
     */
    private String statusText;


    /**
     * The activity's playlist; after the player service connects it may be the very instance the
     * service holds, so changes to its index or order also reach the service.
     */
    private Playlist playlist;
    /**
     * True when the track resources need expanding by the playlist manager; it decides whether
     * onCreate loads through the manager, whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh menu item, null until the options menu is built or when refresh is not offered;
     * startProgressWhenReady remembers a refresh animation asked for before the item existed, and
     * needRefresh decides whether the item stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefresh;

    /**
     * At most one cache sync runs at a time; startCacheSync cancels the previous task and onStop
     * cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Receivers registered with the local broadcast manager in onStart; each is null while
     * unregistered, which is how onStart and onStop know whether to act.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    /**
     * When true, track 0 is played the first time both a playlist and a service are present;
     * onCreate sets it false and it is cleared after use.
     */
    private boolean resumeFromStart;


    private LocalBroadcastManager localBroadcastManager;

    /**
     * Sound request and track index carried across the permission dialogs and the settings screen;
     * -1 in both means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;



    /**
     * Content view of the track-info dialog, created in onCreateDialog and filled in
     * onPrepareDialog; its scroll view position is saved as trackInfoScrollY.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * True while the track-info dialog is on screen; the dialog's OK button and cancel both clear
     * it, and onSaveInstanceState only reads the scroll position while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Texts shown in the track-info dialog sections; an empty or null value hides that section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * Item whose track info is being fetched; saved to the bundle so a fetch in progress is known
     * again after recreation, and cleared once results are shown or the fetch is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Metadata fetch currently running for the progress dialog; it is cancelled when that dialog
     * is cancelled or the activity is destroyed.
     */
    MetadataTask currentTask;

    /**
     * Stream URI that onPrepareDialog will not fetch metadata for; volatile so a value written on
     * another thread is seen by the UI thread's reads.
     */
    volatile String lastFailedUrl;

    /**
     * Resource id of the app name, -1 until onCreate resolves it; used to build a share text when
     * no track text exists.
     */
    int appNameResId = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single toast reused by showToast, which replaces its text before showing it again.
     */
    private Toast toast = null;

    /**
     * Both start as the same color and are replaced by applyToolbarColors: highlightColor tints
     * the play, pause, skip and time controls, dimColor tints the shuffle and repeat indicators
     * when off.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;

    /**
     * bindPending is set once a bind to the player service has been asked for and stays set until
     * onStop, which unbinds when either flag is set; this avoids a second bind from onStart or
     * playTrack.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Playback service taken from the binder; it is not cleared on unbind and is only set to null
     * in onDestroy, so callers test it for null rather than the bound flag.
     */
    private AudioService service;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;

    /**
     * Feature switches for the context menu entries and the share action in the toolbar; each
     * entry is both added and handled only when its switch is on.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationSoundEnabled = true;

    private boolean alarmSoundEnabled = true;

    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    /**
     * Flipped on every blink tick; true means the next tick shows the current time, false hides
     * it.
     */
    private boolean blinkState = false;

    /**
     * Created with the activity, so posted runnables such as the dialog updates in showTrackInfo
     * run on the UI thread even when posted from a background callback.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; it is played once, when both
     * service and playlist are ready, and then reset to -1.
     */
    private int autoPlayTrack = -1;


    /**
     * Connection to the playback service; on connect it adopts or hands over the playlist, applies
     * any pending autoplay and syncs the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        @SuppressWarnings("rawtypes")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service read from its reference; service
            // can still be null after this, which every later step here checks.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first so the seek bar and buttons reflect whatever the service
            // is already doing before any playlist hand-over.
            refreshPlaybackUi();

            if (service != null) {
                // If this playlist is paused in the service, the current time starts blinking just
                // as it would after a Paused broadcast.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlayerState state = service.getState();
                    if (state == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // When the service holds a non-empty playlist that is the same playlist, the activity
            // adopts the service's instance so both share index and order; when the service has
            // none or an empty one, it is given ours; a different non-empty service playlist is
            // left alone.
            if (playlist != null && service != null) {
                Playlist svcPlaylist = service.getPlaylist();

                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {

                        playlist = svcPlaylist;
                        // The start index and autoplay are reset on every hand-over in this class,
                        // so the service does not start playing on its own.
                        service.playlistStartIndex = 0;
                        service.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);
                    service.playlistStartIndex = 0;
                    service.setAutoPlay(false);
                }


                // An autoplay request from the intent wins over resumeFromStart; both are cleared
                // so the playback starts only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;

                } else if (resumeFromStart) {
                    playTrack(0);
                    resumeFromStart = false;
                }

            }

            // Indicators come from the saved preferences, which both shuffle and repeat setters
            // write.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        @SuppressWarnings("rawtypes")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is told which data file to use, merges this screen's cache file
            // into it, and then a sync against the current playlist is started so row states match
            // the cache.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");

            cacheService.loadAndMerge("Audio611946_cache.dat");

            startCacheSync();
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself is kept, so code that tests cacheService for null can still call
            // it after a disconnect.
            cacheBound = false;
            cacheApi = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkRunner blinkTimer = new BlinkRunner(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run flips the time label between visible and invisible, producing a blink
                // while playback is paused; resetProgressBlink stops it and leaves the label
                // visible.
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }

    });

    /**
     * Polls the service once a second while it plays: the runnable reschedules itself through the
     * seek bar only when isPlaying is true, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getCurrentPosition();

                    // A position of -1 means the service has no position; the label then shows
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }


                    boolean isPlaying = service.isPlaying();

                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Runs a sound request once storage writing is allowed: with the permission granted it calls
     * setAsSound at once and clears the pending values; otherwise it asks for the permission,
     * showing an explanation first if the platform says one is due, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestSetAsSound(int requestCode, int trackIndex) {
        // Stored before any dialog so onRequestPermissionsResult can read the track index; the
        // request code equals the context menu group, 1 to 3.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionWriteExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is used as the permission request code,
                                // which onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio611946.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the explanation drops the request, so a
                                // later permission result cannot act on a stale track index.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; any other code does nothing but
            // still clears the pending values.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // do nothing
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis The maximum age of a cached playlist in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Sends a LOAD request to the playlist manager service; the answer arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver
        // expand the playlist from resources instead.
        Intent intent = new Intent("com.example.laguselfi.Audio611946.PlaylistManager.action.LOAD", null, this, Audio611946_PlaylistManager.class);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }



    /**
     * Builds share text as "title (album, artist, year)" with empty parts left out, followed by
     * the URI for remote items; for example title Song, no album, artist Ann, year 1999 gives
     * "Song (Ann, 1999)". With no title the URI is used, and a null item gives an empty text; the
     * result is placed into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String newText = "";

        if (currentItem != null) {

            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String dateString = currentItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (dateString != null && dateString.length() > 0);

                newText = title;

                // The parenthesis is only added when at least one of album, artist or year is
                // non-empty; with all three empty the text is just the title.
                if (hasAlbum || hasArtist || hasYear) {
                    newText = title + " (";

                    if (hasAlbum) {
                        newText = newText + album;

                        if (hasArtist) {
                            newText = newText + ", " + artist;
                        }

                        if (hasYear) {
                            newText = newText + ", " + dateString;
                        }
                    } else if (hasArtist) {

                        newText = newText + artist;

                        if (hasYear) {
                            newText = newText + ", " + dateString;
                        }
                    } else if (hasYear) {

                        newText = newText + dateString;
                    }

                    newText = newText + ")";
                }

                // Remote items get their URI appended after a space so the shared text carries a
                // link to the stream or file.
                if (currentItem.isRemote()) {
                    if (newText.length() > 0) {
                        newText += " ";
                    }
                    newText += currentItem.uri;
                }

            } else {
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0) {
                    newText = currentItem.uri;
                }
            }

        }

        return getString(R.string.listening_to, newText);
    }


    /**
     * Fills the track-info texts from the item and optional stream details and shows the info
     * dialog; the fetch fields are cleared first so the progress dialog's cancel handler and
     * onSaveInstanceState no longer treat a fetch as running.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler so it runs on the UI thread whatever thread
            // calls this method.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds a new one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String streamDetails = "";
                    // StreamInfo.empty() is compared by reference and means no stream details;
                    // then only the title and description are shown.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // A non-empty song title from the stream is added below the item title
                        // after a blank line, for example "Radio One", blank line, "Current Song".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + sep + sep + streamInfo.getSongTitle() : item.title;

                        // A non-zero status shows the online text, zero the offline text; the
                        // listener, peak, maximum and bitrate lines follow, one per line.
                        streamDetails = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = streamDetails;
                    // Artist, album and year are blanked so sections left over from an earlier
                    // item are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Scroll position is reset to the top because the dialog now holds new
                    // content.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }

            });
        }
    }

    /**
     * Applies the shuffle mode to both the activity's and the service's playlist, saves it, and
     * shows toastText as a toast if non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist gets the same mode; it is shuffled only when it is a different
        // instance, because the shared instance was already shuffled above and shuffling it twice
        // would reorder it again.
        Playlist svcPlaylist = service != null ? service.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                boolean svcPlaylistIsCurrent = false;

                if (playlist != null) {
                    svcPlaylistIsCurrent = svcPlaylist.isSameInstance(playlist);
                }

                if (!svcPlaylistIsCurrent) {
                    svcPlaylist.shuffle();
                }
            }
        }

        // The indicator is updated even when no playlist exists, so the button reflects the saved
        // mode.
        updateShuffleIndicator(mode);

        // The rows show the new order, so a tap plays the track it names.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Saved under PLAYLIST_MODE, which getShuffleMode reads back; commit writes synchronously
        // before the toast is shown.
        SharedPreferences settings = getAudioPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in the dim color; SHUFFLE keeps the current icon and
     * tints it with the highlight color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;

                case SHUFFLE:
                    color = highlightColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon highlighted, and ALL_TRACKS
     * the repeat icon highlighted.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;

            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, updates the
     * indicator, saves it under REPEAT_MODE for getRepeatMode and shows the toast text if
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (service != null) {
            service.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getAudioPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service plays and the playlist it plays is this one;
     * otherwise the play button is shown, so a track of another screen does not show as playing
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showAsPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showAsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showAsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the file name is non-empty and the path the cache
     * service gives for it exists on disk; CacheSyncTask uses it to check downloaded entries.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any URI other than the last one remembered in lastFailedUrl; null is never counted as
     * new.
     */
    private boolean isNotLastFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);

    }

    /**
     * Asks the user to allow changing system settings and, on OK, opens the platform screen for
     * this package; the result comes back to onActivityResult, which continues through
     * requestSetAsSound if the permission is now granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or cancelling drops the pending request so no sound is set
                        // later.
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

    // Keeps the service's playlist in step with a newly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is our own instance, only the player state is copied; when
        // it is a different instance of another playlist, nothing is handed over so the service
        // keeps playing that one.
        if (service != null && newPlaylist != null) {
            Playlist svcPlaylist = service.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                if (!svcPlaylist.isSameInstance(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if the item there matches the
                    // service's current item; otherwise the current item is looked up in the new
                    // playlist by item and then by URI, and -1 when none is playing.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index is applied only when valid, so a track missing from the new
                    // playlist leaves the new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's state so later saves record whether it was
                // playing or paused.
                newPlaylist.playerState = service.getState();
            }
            // Reached also when the service had no playlist, in which case the new one is handed
            // over without index matching.
            service.setPlaylist(newPlaylist);
            service.playlistStartIndex = 0;
        }
    }

    /**
     * Null or empty text is ignored; the single toast is created on first use and reused after
     * that.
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


    /**
     * Picks the highlight and dim colors and tints the controls with them; a color of -1 means
     * derive the highlight from the toolbar theme's primary color, and if the theme cannot be
     * resolved the previous highlight is kept.
     */
    private void applyToolbarColors(int color) {

        if (color == -1) {
            int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarResId));
                highlightColor = color;
            }
        } else {
            highlightColor = color;
        }
        // The dim color starts equal to the highlight and is replaced by the theme's secondary
        // color when the toolbar theme resolves, so without a theme both indicators look as bright
        // as the other controls.
        dimColor = highlightColor;

        int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarResId), highlightColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(highlightColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(highlightColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(highlightColor);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and for ringtones that the device has phone service;
     * each failed check shows its own toast. Then the item, folder and type go to
     * SetRingtoneService, which reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String extStoreState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStoreState)) {

            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {

                        // Notification and alarm sounds are allowed on any device; only the
                        // ringtone needs phone service, as reported by hasCellularService.
                        if (hasCellularService() || soundType != RingtoneManager.TYPE_RINGTONE) {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.laguselfi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.laguselfi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.example.laguselfi.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is cached after the first lookup; onStop does not clear it, unlike the title view
     * and seek bar.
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
     * Sets the playlist cursor, then asks the service to play the track at that index, reading the
     * item from the adapter, whose rows follow playlist indexes. Nothing is sent when there is no
     * item or no service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.playlistStartIndex = 0;
            service.setAutoPlay(false);

            // The play request goes through startService so the service keeps running after the
            // activity unbinds; TRACK_INDEX tells it which track to play.
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.example.laguselfi.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next refreshPlaybackUi take the service's
            // now-playing text instead of the old status.
            titleView = null;

            // If the service is not bound yet, it is bound with the same intent and the UI is
            // refreshed by onServiceConnected instead of here.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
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
     * Returns the readable name used in the error toasts; only the three RingtoneManager types
     * used by setAsSound are accepted, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Records the text before looking up the view, so statusText is kept for saving even when the
     * view is not found.
     */
    private void setStatusText(String text) {

        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts expanding the resource track lists into a playlist: an empty playlist carrying the
     * id, saved modes and owner class is handed to the manager first, then the EXPAND request
     * names the resource arrays and asks the manager to save the result. The answer comes as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.laguselfi.Audio611946.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio611946_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio611946_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio611946_track_files);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio611946_track_titles);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio611946_track_descriptions);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio611946_track_types);

        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and swapping the
     * playlist into it afterwards, restores the scroll position saved by savePlaybackState,
     * applies any pending autoplay and then resyncs cache states.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio611946);

            recyclerView.setAdapter(adapter);

        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // listIndex is the first fully visible row saved by savePlaybackState, 0 when nothing
            // was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && service != null) {

            if (autoPlayTrack >= 0) {
                Playlist svcPlaylist = service.getPlaylist();

                boolean playlistsAreTheSame = playlist.isSamePlaylist(svcPlaylist);

                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so a paused track of this same playlist is left to resume where it
                // was.
                if (service.isStopped() || (service.isPaused() && !playlistsAreTheSame)) {
                    playTrack(autoPlayTrack);
                }

                // Autoplay requests are cleared whether or not playback started, so the request
                // applies once.
                autoPlayTrack = -1;
                resumeFromStart = false;
            } else if (resumeFromStart) {
                Playlist svcPlaylist = service.getPlaylist();

                boolean playlistsAreTheSame = playlist.isSamePlaylist(svcPlaylist);

                if (service.isStopped() || (service.isPaused() && !playlistsAreTheSame)) {
                    playTrack(0);
                }

                resumeFromStart = false;
            }

        }

        startCacheSync();
    }

    /** Brings the rows' cache states in line with the player and the files on disk. */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask(this);
        cacheSyncTask.execute();
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE, read by getShuffleMode and
     * getRepeatMode and written by their setters.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.example.laguselfi.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Reads the saved repeat mode, OFF when none was saved; the playlist, the service and finally
     * OFF are used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getAudioPrefs();

        Playlist.RepeatMode mode = null;

        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (service != null) {
                mode = service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL when none was saved; the other fallbacks apply only
     * when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getAudioPrefs();

        Playlist.ShuffleMode mode = null;

        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (service != null) {
                mode = service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and when a playlist
     * exists its player state name and current index, in this activity's own preferences;
     * refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int n = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == RecyclerView.NO_POSITION) {
                n = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", n);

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
     * True only when both service and playlist exist and the service holds the same playlist; most
     * UI updates and controls are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (service != null && playlist != null) {
            return playlist.isSamePlaylist(service.getPlaylist());
        }
        return false;
    }


    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as having phone service; only a reported phone type of
     * none returns false.
     */
    private boolean hasCellularService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item's view with a progress layout; when the menu is not built yet the
     * request is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {

            MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar and redraws the playback area: with a service playing this playlist it
     * enables seeking and shows position, duration and status; otherwise it resets everything to
     * the idle no-track state and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (service != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (service.isTrackLoaded()) {
                    // The seek bar's maximum is the track duration, so positions from the service
                    // and from user drags share one unit.
                    seekBar.setMax(service.getDuration());

                    // The service's now-playing text replaces the status only when the title view
                    // has not been found yet, no status exists or the status is the no-track text,
                    // so an error message already shown stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(service.getNowPlayingText());
                    }

                    int position = service.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = service.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Polling starts only while playing; progressUpdater then reschedules itself
                    // each second until playback stops.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code, such as the polling
                        // runnable, has fromUser false and does not move playback.
                        if (fromUser && service != null) {
                            if (isPlayingCurrentPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                });

                updatePlayPauseButtons(service.isPlaying());
                return;
            }

            // Idle state: seeking disabled, both times at 0:00, play button shown, no-track status
            // and no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            resetProgressBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager before sending the SAVE request, so the request
     * saves this playlist under PLAYLIST_FILENAME; the manager answers with PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.laguselfi.Audio611946.PlaylistManager.action.SAVE", null, this, Audio611946_PlaylistManager.class);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio611946_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and leaves the time visible, so a stop during the hidden phase does not
     * leave the label blank.
     */
    private void resetProgressBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackClicked(int position) {

        // Negative positions, such as a row without a valid adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

    }


    /**
     * Builds the row's context menu; every entry uses the track position as its item id so
     * onContextItemSelected can read the track index back with getItemId.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {

                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    // Track info is offered only when the row has an item; its title becomes the
                    // menu header.
                    menu.setHeaderTitle(item.title);

                    menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs both the feature switch and phone service, matching the
                // check setAsSound makes later.
                if (ringtoneEnabled && hasCellularService()) {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }

                // Groups 11 to 19 of onContextItemSelected, for the items each applies to.
                TrackListAdapter.addTrackEntries(menu, position, item, cacheService, service,
                        isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position));
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio611946_activity_title);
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
        // Parent reachability is decided by the shared helper for the material style.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // Returning from the write-settings screen resumes the stored request only when the
            // permission is now granted and both pending values are set; otherwise the request is
            // dropped.
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                    }

                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons; play, pause and stop go to the service as start commands,
     * skip buttons go to the service only when it plays this playlist, and shuffle and repeat
     * cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (service != null) {
                // Play hands this playlist to the service and starts its current index, 0 when
                // there is no playlist, with player type 0.
                service.setPlaylist(playlist);
                service.playlistStartIndex = 0;
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.example.laguselfi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays another playlist or none, previous and next only move this
            // playlist's cursor and redraw the list, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between sequential and shuffle, based on the saved mode rather than
            // the button's look.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved and
            // announced by a toast.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        } else if (viewId == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Handles the track context menu: the item id is the track index set in
     * onCreateTrackContextMenu and the group picks the action; an id of -1 or an unknown group
     * goes to the superclass, and handled groups return true even when their feature switch is
     * off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    // When the app may not change system settings, the write-settings screen is
                    // asked for first; requestSetAsSound then checks storage permission before
                    // setting the sound.
                    if (canWriteSettings()) {
                        requestSetAsSound(RINGTONE_REQUEST_CODE, id);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, id);
                    }
                }
                break;
            }


            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(NOTIFICATION_SOUND_REQUEST_CODE, id);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, id);
                    }
                }
                break;
            }


            case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(ALARM_SOUND_REQUEST_CODE, id);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, id);
                    }
                }
                break;
            }


            case CONTEXT_MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);

                        if (item != null) {
                            String subject = buildNowPlayingText(item);
                            // A subject of length zero is replaced by the listening_to text with
                            // the app name.
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }


            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }


            // download the track and play it when done
            case 11: {
                // Downloads a non-live, downloadable track and plays it when the download ends: a
                // pending play intent carries the index, playlist id, manager prefix, title and a
                // pending load intent so the service can reload the playlist by itself.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                        // Each pending intent gets a fresh request code from IdGenerator, because
                        // intents differing only in extras would otherwise match an existing
                        // PendingIntent and reuse its old extras.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.example.laguselfi.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.laguselfi.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.example.laguselfi.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.example.laguselfi.extra.PLAYLIST_MANAGER_PREFIX", Audio611946_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.laguselfi.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio611946_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.example.laguselfi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (pendingPlayIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise the cache service is started with a DOWNLOAD request that
                            // carries the same play intent and autoplay flag.
                            if (cacheService != null) {
                                String fromUri = item.uri;
                                boolean addToFront = false;
                                boolean download = true;
                                cacheService.download(fromUri, addToFront, download, pendingPlayIntent);
                            } else {
                                Intent intent = new Intent("com.example.laguselfi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.laguselfi.extra.FROM_URI", item.uri);
                                intent.putExtra("com.example.laguselfi.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.laguselfi.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // download the track without playing it
            case 12: {
                // Downloads a non-live, downloadable track without playing it, directly when the
                // cache service is bound and otherwise through a DOWNLOAD start request with
                // autoplay off.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.example.laguselfi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.laguselfi.extra.FROM_URI", item.uri);
                            intent.putExtra("com.example.laguselfi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling a download needs a bound cache service; without one the entry does
                // nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            // Both groups start playback of the track from its row.
            case 14:
            case 15: {
                playTrack(id);
                break;
            }

            // pause the track if it is the current one
            case 16: {
                // Pause and stop act only when the service plays this playlist and this row is its
                // current track, so a stale menu cannot pause another screen's audio.
                if (service != null && playlist != null) {
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        service.playlistStartIndex = 0;
                        service.setAutoPlay(false);

                        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // stop the track if it is the current one
            case 17: {
                if (service != null && playlist != null) {
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        service.playlistStartIndex = 0;
                        service.setAutoPlay(false);

                        Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // rewind the track to the start
            case 18: {
                // Rewinding the current track seeks the service to 0 and resets its stored cache
                // progress; for any other track only the cache progress is reset, which needs a
                // bound cache service.
                if (service != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        service.playlistStartIndex = 0;
                        service.setAutoPlay(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(id), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(id), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }


            // delete the cached file
            case 19: {
                // Deletes the cached copy, directly when the cache service is bound and otherwise
                // through a DELETE start request to the cache service.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.uri);
                        } else {
                            Intent intent = new Intent("com.example.laguselfi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.laguselfi.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up controls and the list, restores saved dialog and refresh state, reads an autoplay
     * request, then gets a playlist: when the manager is idle, an expandable playlist is loaded
     * through it and a plain one is built from resources at once; when the manager is busy its
     * pending result is awaited.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);


        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio611946_activity_title);

        // The music controls are inflated into the stub so the control views exist before their
        // click listeners are set below.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }

        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean showTrackInfo = false;

        // A saved pending item means a track-info fetch was under way, so the playlist load below
        // is told to skip its age check.
        if (bundle != null) {
            showTrackInfo = bundle.getBoolean(BUNDLE_IsShowingTrackInfo);
            showingTrackInfo = showTrackInfo;
            lastFailedUrl = bundle.getString(BUNDLE_LastFailedUrl);
            pendingItem = bundle.getParcelable(BUNDLE_TrackInfoAudioItem);
            if (pendingItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = bundle.getString(BUNDLE_TrackInfoTitle);
            trackInfoAlbum = bundle.getString(BUNDLE_TrackInfoAlbum);
            trackInfoArtist = bundle.getString(BUNDLE_TrackInfoArtist);
            trackInfoYear = bundle.getString(BUNDLE_TrackInfoYear);
            trackInfoShoutcast = bundle.getString(BUNDLE_TrackInfoShoutcast);
            trackInfoDescription = bundle.getString(BUNDLE_TrackInfoDescription);
            trackInfoScrollY = bundle.getInt(BUNDLE_TrackInfoScrollY, 0);

            statusText = bundle.getString(BUNDLE_StatusText);
            if (statusText != null) {
                // The restored status text is written back to the title view so it shows before
                // the service connects.
                setStatusText(statusText);
            }

            startProgressWhenReady = bundle.getBoolean(BUNDLE_StartProgressWhenActionReady);
            needRefresh = bundle.getBoolean(BUNDLE_NeedRefreshAction);
            playlistExpandable = bundle.getBoolean(BUNDLE_PlaylistIsExpandable);

        }

        Intent intent = getIntent();
        if (intent != null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        resumeFromStart = false;


        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist once onStart has registered the receiver.
        if (!Audio611946_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio611946_track_types, R.array.Audio611946_track_files);

            if (playlistExpandable) {

                needRefresh = true;

                // While track info is shown or pending, maxAge 0 turns the age check off; otherwise a
                // saved playlist up to one day old is used.
                long maxAge = !showingTrackInfo && !showTrackInfo ? CACHE_TIMEOUT_MILLISECS : 0L;

                loadPlaylist(maxAge);

            } else {
                // Non-expandable tracks are built straight from the resource arrays with the saved
                // modes and shown immediately; no manager round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = PLAYLIST_ID;

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio611946_track_files, R.array.Audio611946_track_titles,
                        R.array.Audio611946_track_descriptions, R.array.Audio611946_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }

        } else {

            // After recreation the saved flags are kept; only a fresh start recomputes
            // expandability while the manager is busy.
            if (bundle == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio611946_track_types, R.array.Audio611946_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion already running keeps the refresh animation going until
            // PLAYLIST_EXPANDED or an expansion error arrives.
            if (Audio611946_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }


        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial colors come from the toolbar theme; onToolbarSwatchReady may apply others later.
        applyToolbarColors(-1);

    }

    /**
     * Builds the managed dialogs once per id: the track-info dialog around an inflated view, and
     * an indeterminate progress dialog whose cancel stops the metadata fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int n) {
                                // OK and cancel both clear showingTrackInfo so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;

                            }

                        }).create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // Cancelling drops the fetch and removes the dialog so the next request
                        // builds and prepares a new one; when no fetch is running the dialog is
                        // only dismissed.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }

                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;


        }

        return dialog;
    }

    /**
     * Inflates the options menu: share is shown as an always-visible action or removed, and
     * refresh is kept only when needRefresh is set, replaying a refresh animation requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the base class tears
     * the activity down.
     */
    @Override
    protected void onDestroy() {

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        service = null;

        super.onDestroy();
    }


    /**
     * Handles the options menu; items not handled here, and the shuffle items after they apply
     * their mode, are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        switch (menuItem.getItemId()) {

            case R.id.goto_current_track:
                // Scrolls so the current track is the first row, or shows a toast when the
                // playlist has no current index.
                if (playlist != null && playlist.getCurrentIndex() >= 0) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh: {
                // The scroll position is saved first so refreshPlaylistAdapter can restore it when
                // the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                break;
            }

            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String subject = "";

                // With a loaded track the subject is the service's now-playing text, unless it is
                // the no-track text, followed by the URI for remote items; without one the
                // playlist's current item is used; an empty subject becomes the app name text.
                if (service != null && service.isTrackLoaded()) {
                    String trackTitle = service.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            subject = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem audioItem = service.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);

                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items set handled false after applying the mode, so the superclass
                // also sees them.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                break;


            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on pause keeps the list position and player state for the next start of this
        // screen.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before each display: the track-info dialog gets its texts, and the
     * progress dialog starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    TextView tv;
                    View divider;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    divider = trackInfoView.findViewById(R.id.artist_heading);
                    View view = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section has a heading, a divider line and a text; all three are shown
                    // when the text is non-empty and hidden otherwise, so empty fields take no
                    // space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }


                    divider = trackInfoView.findViewById(R.id.album_heading);
                    view = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.year_heading);
                    view = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.description_heading);
                    view = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The restore is posted so it runs after the dialog is laid out;
                                // scrolling before layout would have no content height to scroll
                                // within.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            final AudioItem item = pendingItem;


            if (item != null) {
                // Live streams get listener and bitrate details from a stream metadata fetch,
                // whose callback shows the dialog.
                if (item.type.isLiveStream()) {


                    // A stream URI equal to lastFailedUrl skips the network fetch and shows the
                    // dialog without stream details.
                    if (isNotLastFailedUrl(item.uri)) {

                        pendingItem = item;

                        StreamMetadataTask fetchTask = new StreamMetadataTask(new Audio611946_TrackInfoCallback(this, item));
                        currentTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});

                    } else {

                        // The skipped stream still shows its dialog, with empty stream details.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {

                    // Non-stream items are read for tags, from an asset file descriptor for assets
                    // or from the URI otherwise.
                    pendingItem = item;


                    // For files the tags are read, and a result shows them with title and
                    // description, never stream details.
                    TrackInfoListener trackInfoListener = new Audio611946_TrackInfoLoadedListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
                        currentTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;

                            // Asset URIs are relative to the playlist folder when one is set, for
                            // example folder music and uri a.mp3 give music/a.mp3.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio611946_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {

                        UrlMetadataTask urlTask = new UrlMetadataTask(trackInfoListener);
                        currentTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, an error runnable is posted so the user gets a response.
                if (handler != null) {
                    handler.post(new Audio611946_TrackInfoErrorRunnable(this));
                }

            }
        }
    }

    /**
     * Checks the submenu items that match the saved shuffle and repeat modes before the menu is
     * shown; any other repeat value checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                shuffleMenuItem = subMenu.findItem(checkedId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;

                switch (repeatMode) {
                    default:
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }

                repeatMenuItem = subMenu.findItem(checkedId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted code sets the matching sound for the stored track index; a denial does
        // nothing, and the pending values are cleared for every code, including ones passed to the
        // superclass.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * On returning to a stopped screen with an expandable playlist, a manager that holds an
     * expanded result expands again and one with a saved file reloads it within the one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Audio611946_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CACHE_TIMEOUT_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info texts, the fetch in progress and the refresh flags; the dialog's scroll
     * position is read only while it is showing, otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable(BUNDLE_TrackInfoAudioItem, pendingItem);
        }

        bundle.putString(BUNDLE_LastFailedUrl, lastFailedUrl);

        bundle.putBoolean(BUNDLE_IsShowingTrackInfo, showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();

                    bundle.putInt(BUNDLE_TrackInfoScrollY, trackInfoScrollY);
                }
            }
        }

        bundle.putString(BUNDLE_TrackInfoTitle, trackInfoTitle);
        bundle.putString(BUNDLE_TrackInfoAlbum, trackInfoAlbum);
        bundle.putString(BUNDLE_TrackInfoArtist, trackInfoArtist);
        bundle.putString(BUNDLE_TrackInfoYear, trackInfoYear);
        bundle.putString(BUNDLE_TrackInfoShoutcast, trackInfoShoutcast);
        bundle.putString(BUNDLE_TrackInfoDescription, trackInfoDescription);

        bundle.putBoolean(BUNDLE_StartProgressWhenActionReady, startProgressWhenReady);
        bundle.putBoolean(BUNDLE_NeedRefreshAction, needRefresh);
        bundle.putBoolean(BUNDLE_PlaylistIsExpandable, playlistExpandable);

        bundle.putString(BUNDLE_StatusText, statusText);

    }

    /**
     * Reads the player type, binds the player and cache services unless already bound or pending,
     * registers the three broadcast receivers, and redraws the playback area from whatever the
     * service state is.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                // The START request binds with player type 0; BIND_AUTO_CREATE creates the service
                // if it is not running, and onServiceConnected finishes the setup.
                Intent intent = new Intent("com.example.laguselfi.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts cover state, now-playing text, position, track and error changes,
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguselfi.broadcast.STATE_CHANGED");
            filter.addAction("com.example.laguselfi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.laguselfi.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.laguselfi.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.laguselfi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguselfi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.laguselfi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager broadcasts report load, save and expansion results and errors, handled
        // by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguselfi.Audio611946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.laguselfi.Audio611946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.laguselfi.Audio611946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.laguselfi.Audio611946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.laguselfi.Audio611946.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }


        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is still busy with it, cancels the cache
     * sync, unbinds both services, unregisters every receiver, drops cached views that the next
     * start looks up again, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();


        if (playlistExpandable) {
            if (!Audio611946_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending is included because a bind may have been asked for without a connection yet;
        // unbinding clears both flags so onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }



    /**
     * A primary color of -1 means no swatch, leaving the controls bar background as it is; the
     * secondary text color then becomes the highlight, or the theme color when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryTextColor) {

        if (primaryColor != -1) {

            toolbarSwatchColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(secondaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Applies playback broadcasts to the UI; every broadcast is ignored while the service plays
     * another playlist or none, so this screen does not show another screen's track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.laguselfi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.laguselfi.extra.STATE");

                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new track's text, the pause button and a zeroed time
                    // while loading.
                    case Preparing: {

                        if (service != null) {
                            setStatusText(service.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        resetProgressBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Playing: {

                        // Playing redraws the full playback area, which also restarts the
                        // one-second polling.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        resetProgressBlink();

                        break;
                    }

                    case Paused: {

                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }


                    case Stopped: {

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        resetProgressBlink();

                        // A stopped track clears the status unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }


                        break;
                    }

                    default:
                        // do nothing
                        break;
                }

                // Every state change redraws the list so row play states follow the service.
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
                String nowPlayingText = intent.getStringExtra("com.example.laguselfi.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text becomes the no-track text; a non-empty one is replaced
                // by an empty status while the service is stopped and something other than
                // no-track is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {

                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (service != null) {

                        if (service.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setStatusText(nowPlayingText);

            } else if ("com.example.laguselfi.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.example.laguselfi.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.laguselfi.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);

                }
            }
        }

    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
     * missing saved playlist starts an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.laguselfi.Audio611946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: the new playlist goes to the service
                // only when one exists and it holds no playlist or the same playlist as before.
                boolean startTrack = true;
                if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist)) {
                    startTrack = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio611946_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist takes the saved modes, since the stored file may hold
                    // older ones.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again right away, under PLAYLIST_FILENAME.
                    savePlaylist();

                    if (startTrack) {
                        service.setPlaylist(playlist);
                        service.playlistStartIndex = 0;
                    }

                    refreshPlaybackUi();

                    // If this playlist is paused in the service, the time starts blinking as on a
                    // Paused broadcast.
                    if (service != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlayerState state = service.getState();
                            if (state == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.example.laguselfi.Audio611946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.example.laguselfi.Audio611946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Expansion follows the same steps as a load, without the immediate save and UI
                // refresh, and then ends the refresh animation.
                boolean startTrack = true;
                if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist)) {
                    startTrack = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio611946_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (startTrack) {
                        service.setPlaylist(playlist);
                        service.playlistStartIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.example.laguselfi.Audio611946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {


            } else if ("com.example.laguselfi.Audio611946.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.laguselfi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error needs handling here, because it is the one with a
                    // running animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }

            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Background pass that brings cache entries of this playlist's tracks in line with files on
     * disk and the player's state, then redraws the list in onPostExecute when anything changed;
     * it reads the owner's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio611946 owner;

        CacheSyncTask(Audio611946 owner) {
            this.owner = owner;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean refreshNeeded = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (owner.playlist != null && owner.cacheService != null) {

                boolean onWifi = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isConnected();

                if (owner.service != null) {

                    boolean isPlayingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.service.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current item.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? owner.service.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // The loop stops early once the task is cancelled, for example by a newer sync
                    // or by onStop.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        if (owner.cacheService.hasItem(uri)) {

                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            // A downloaded entry keeps its flag only while on Wi-Fi with the file
                            // present; an entry in the DOWNLOADED state without the flag gains it
                            // under the same test and is reset to NONE otherwise.
                            if (cacheItem.downloaded) {
                                if (!(onWifi && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    refreshNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.cacheService.setDownloaded(uri, true);
                                } else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refreshNeeded = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued entries of downloadable, non-live tracks start downloading
                            // when the network is connected.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.downloadFile(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }
                        }

                        if (isPlayingCurrentPlaylist) {
                            if (isCurrentItem) {
                                CacheItem.CacheState newState = null;

                                // The current track's entry is set to STREAMING or PLAYING while
                                // the service plays, and to PAUSED while it is paused; any other
                                // state leaves it as it is.
                                if (owner.service.isPlaying()) {
                                    if (owner.service.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.service.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                if (newState != null) {
                                    owner.cacheService.setStatus(uri, newState);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a service only the download flags and DOWNLOADED states are checked,
                    // using the same rules as above.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (owner.cacheService.hasItem(uri)) {

                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(onWifi && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    refreshNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.cacheService.setDownloaded(uri, true);
                                } else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refreshNeeded = true;
                            }
                        }

                    }

                }

            }

            // Returns whether any entry changed, so the list is redrawn only when needed.
            return Boolean.valueOf(refreshNeeded);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshNeeded = (Boolean) result;

            // A cancelled task does not touch the list, even though it may have changed entries
            // before stopping.
            if (!isCancelled() && refreshNeeded && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
