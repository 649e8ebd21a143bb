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
 * Activity that plays the Audio611942 playlist.
 */
public class Audio611942 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    /**
     * Ids for onCreateDialog and onPrepareDialog. The context menu shows DIALOG_GETTING_TRACK_INFO
     * first, its prepare step starts a metadata task, and showTrackInfoDialog later removes that
     * spinner and shows DIALOG_TRACK_INFO with the fetched fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending ringtone, notification or alarm action.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;
    /**
     * Keys in this activity's own getPreferences file, written by savePlaybackState;
     * refreshPlaylistView reads back only STATE_LIST_INDEX, to restore the list's scroll position.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved under "StartProgressWhenActionReady" so a
     * recreated screen replays it too.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only for expandable
     * playlists, and saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    /**
     * The track-info fields below hold the dialog's content and scroll offset; onSaveInstanceState
     * writes them and onCreate reads them back, so an open dialog shows the same text after the
     * activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    int appTitleResId = -1;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; non-null while DIALOG_GETTING_TRACK_INFO is in
     * progress, saved as a parcelable, and cleared by showTrackInfoDialog, the spinner's cancel
     * listener and onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * Compared by isNotLastFailedUrl to skip a stream query; being volatile, a write made on any
     * thread is visible to reads on the UI thread.
     */
    volatile String lastFailedUrl;
    /**
     * Mirror of the text last given to setTrackTitle; several branches compare it with the
     * no_track string to decide whether a new text may replace it.
     */
    private String statusText;
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are present;
     * playerConnection and refreshPlaylistView each clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * permission dialogs and the settings screen; -1 means nothing pending, and onActivityResult
     * only resumes when both differ from -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private int toolbarColor;
    /**
     * Both are recomputed by applyToolbarColors: the active colour tints the transport buttons,
     * the time texts and indicators that are on, the inactive colour tints indicators that are
     * off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is true once playerConnection has connected; serviceBinding marks a bindService
     * call already made, so onStart does not bind twice before the callback. onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * Holds bindService's return value from onStart and is set again by cacheConnection; onStop
     * unbinds the cache service only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;

    /**
     * Flipped on each blink tick so the current-time label alternates between shown and hidden
     * while paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * playerConnection or refreshPlaylistView first sees both the playlist and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;


    /**
     * Remembers the code and index first so the dialog and permission callbacks can pick them up.
     * With WRITE_EXTERNAL_STORAGE already granted it acts at once; otherwise it either explains
     * the request in a confirm dialog whose OK asks for the permission, or asks directly, and the
     * outcome arrives in onRequestPermissionsResult under the same code.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog attaches this one listener to both buttons, so which tells
                // them apart; the negative and any other choice clear the pending values so a
                // later callback cannot act on a stale track index.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field set at the top of the method, the same
                                // code onRequestPermissionsResult then switches on.
                                ActivityCompat.requestPermissions(Audio611942.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio611942.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held, so the request code picks the ringtone type directly: code
            // 2 with itemIndex 5, for example, sets track 5 as the notification sound.
            switch (requestCode) {
                case 1:
                    performSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    performSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    performSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared here because no permission callback will follow on this path.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for TYPE_RINGTONE that the device has a phone radio; each
     * failed check shows a long toast and stops. On success the track, the playlist's folder and
     * the type go to SetRingtoneService, which reports back through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void performSetRingtone(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null, so the could-not-get-selected-item toast is
                // shown instead of an exception.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSetRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone case needs a phone; notification and alarm sounds are
                    // still set on devices without one.
                    if (!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The track travels as a parcelable extra, the same form onSaveInstanceState
                    // uses for pendingTrackInfoItem.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.laguselfi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.laguselfi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.laguselfi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the three RingtoneManager types into the display words used in the toasts above; any
     * other value throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSetRingtoneTypeName(int ringtoneType) {
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        } else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        } else {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Registered in onStart on the local broadcast manager for the RINGTONE_SET and ERROR actions
     * of SetRingtoneService, and unregistered in onStop.
     */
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
     * Codes 1 to 3 are the ones requestStoragePermissionThenSet and its rationale dialog pass; a
     * grant runs performSetRingtone on pendingItemIndex, while a denial or an empty result array,
     * as for an interrupted request, does nothing. Any other code is left to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The ringtone type comes from the request code.
                    performSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performSetRingtone(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes handed to the superclass, so each permission
        // round starts clean.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Sets up views and listeners, restores saved state, reads the launching intent, then builds
     * the playlist or asks the manager for it; binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio611942_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID as the inflated id the new
        // view keeps whatever id its layout gives it, and onToolbarSwatchReady later looks the
        // control bar up by R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up only when not cached; updatePlayPauseButtons repeats the same lookup in case
        // this one found nothing.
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

        // The layout must contain R.id.recycler: unlike the buttons, the list is used without a
        // null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 means not resolved yet; the share actions use this resource id for their fallback
        // text.
        if (appTitleResId == -1) {
            appTitleResId = AppUtils.getAppNameResId(this);
        }

        boolean wasShowingTrackInfo = false;
        // Keys here mirror the ones onSaveInstanceState writes.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a metadata fetch was under way when state was saved,
            // so it counts as showing track info and forces the fresh load chosen below.
            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once, before the service reconnects and the broadcasts
            // update it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Default -1 means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is already loading or expanding, its next broadcast delivers the
        // playlist, so no new request is made here.
        if (!Audio611942_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio611942_track_types, R.array.Audio611942_track_files
            );

            // Expandable lists are fetched through the manager service; if no saved copy can be
            // loaded, its PLAYLIST_NOT_LOADED broadcast makes PlaylistManagerReceiver call
            // expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // A saved playlist younger than a day is reused, but 0
                // forces a fresh load when track info was open or being fetched.
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four parallel resource
                // arrays. The path and ownerClassName must match expandPlaylist so
                // isSamePlaylist sees them as the same list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio611942/playlist_1054083_910703_611942";

                builder = builder.addTracks(this, R.array.Audio611942_track_files,
                        R.array.Audio611942_track_titles,
                        R.array.Audio611942_track_descriptions,
                        R.array.Audio611942_track_types);

                // The stored shuffle and repeat modes are copied in so a rebuilt list keeps the
                // user's last choices.
                builder.source = (Playlist.PlaylistSource.AUTOMATIC);
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // In a fresh onCreate audioService is still null because binding starts in
                // onStart, so the auto-play part of refreshPlaylistView does not fire here;
                // playerConnection handles a pending autoPlayTrack once connected.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are worked out here; after recreation they already came
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio611942_track_types, R.array.Audio611942_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the refresh spinner; a plain load does not.
            if (Audio611942_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys will control the stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this call into the same layout.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A bgColor of -1 leaves the control bar's background as it is; fgColor is passed on, where -1
     * again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(fgColor);
    }

    /**
     * The parameter shadows the field, so the field is written through this. With -1 the theme's
     * primary colour is used; if R.attr.toolbar_theme resolves to nothing, activeColor keeps its
     * previous value. The inactive colour is the theme's secondary colour derived from the active
     * one, or the active colour itself when there is no theme.
     */
    private void applyToolbarColors(int activeColor) {
        if (activeColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.activeColor = activeColor;
        }
        // Without a toolbar theme the indicators get the same colour as the other controls.
        inactiveColor = this.activeColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                    this.activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            // Shuffle and repeat start with the inactive tint here; updateShuffleIcon and
            // updateRepeatIcon re-tint them once the modes are known.
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoring is done in onCreate from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key written here must match the one onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollContainer != null) {
                trackInfoScrollY = scrollContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Asks the playlist manager service to read Audio611942_playlist.json, passing maxAgeMsecs as
     * the age limit; the answer comes back as a broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMsecs) {
        Intent intent = new Intent(
                "com.example.laguselfi.Audio611942.PlaylistManager.action.LOAD",
                null, this, Audio611942_PlaylistManager.class);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", "Audio611942_playlist.json");
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    /**
     * On connect it refreshes the controls, restarts the blink for a paused player, reconciles the
     * two playlists and then runs any pending auto-play. An empty service gets this screen's list;
     * a service already on the same playlist is kept and its instance adopted; a service playing
     * another playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder hands the service back through serviceRef; the code below checks
            // audioService for null before each use.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // On a first launch the service has no list, so this screen's list is
                    // installed without auto-play and nothing plays until the user starts it.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistStartIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playlistStartIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter =
                                (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }

                    // autoPlayTrack wins over pendingAutoPlay; both are cleared so the auto-play
                    // happens only once.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // Re-tints the shuffle and repeat indicators from the stored modes now that the
            // service is known.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here.
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file, merges in this playlist's own cache file, and then starts a
     * sync, which needs both the playlist and this service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio611942_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the flag so onStop does not unbind again.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each tick shows the current-time label when blinkVisible is true and hides it otherwise,
     * then flips the flag, so ticks alternate; started on pause and ended by stopBlink.
     */
    private BlinkRunner blinkTimer = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * With the menu item present the progress layout is shown in its place; otherwise only the
     * flag is set. Example: an expansion found in onCreate sets the flag, and onCreateOptionsMenu
     * later calls this again with the item present, which clears it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the flag even without a menu item, so a pending replay in onCreateOptionsMenu is
     * cancelled as well.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears the cached one. When the
     * service plays this screen's playlist the bar, times and title follow the service; otherwise
     * everything is reset to zero and the no_track text.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Positions and durations of -1 are treated as unknown: a position of -1 puts the
                // bar at 0 and the label at "0:00".
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached or it shows the no_track
                    // text, so a status or error text set by the broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentText;
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);

                    String totalText;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTimeText(totalText);

                    // Starts the one-second progress loop, which re-posts itself only while the
                    // service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call; it seeks only for user drags and only
                // when the service is on this playlist, but moves the time label whenever a
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is absent or playing another list: the bar is disabled and the rows
                // are redrawn from this screen's state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of the two buttons. playing is forced false unless the service is on this
     * playlist, so another playlist playing leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play installs this screen's list in the service and starts it at the list's current index (0
     * without a list); pause and stop go straight to the service. Previous and next go through the
     * service when it plays this list, otherwise they only move the list's own cursor. Shuffle
     * toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistStartIndex = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: a playlist whose current index is 3 makes play start at track 3.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.example.laguselfi.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The service is not on this list, so only the selection moves and no audio
                    // starts; the rows are redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Example: from ONE_TRACK a tap selects ALL_TRACKS and shows the
                // repeating-all-songs toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    /**
     * Builds "title (album, artist, year)" using only the parts that are present, appends the uri
     * after a space for remote tracks, falls back to the uri alone when there is no title, and
     * wraps the result in the listening_to string. Example: title "Song", no album, artist "A",
     * year "1999" gives "Song (A, 1999)" inside that string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String year = item.year;

                boolean haveAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean haveArtist = (artistName != null && artistName.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                s = trackTitle;

                if (haveAlbum || haveArtist || haveYear) {
                    s += " (";
                    if (haveAlbum) {
                        s += albumTitle;
                        if (haveArtist) {
                            s += ", ";
                            s += artistName;
                        }
                        if (haveYear) {
                            s += ", ";
                            s += year;
                        }
                    } else if (haveArtist) {
                        s += artistName;
                        if (haveYear) {
                            s += ", ";
                            s += year;
                        }
                    } else if (haveYear) {
                        s += year;
                    }
                    s += ")";
                }

                // Remote tracks also carry their address, so the shared text points to the stream
                // or file.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws IllegalArgumentException for
     * a stored name outside the enum. The fallbacks to the playlist, then the service, then
     * SEQUENTIAL are used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and takes the active tint; every other mode sets the
     * shuffle drawable and the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as getPlaylistMode, with REPEAT_MODE and a default of OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * ONE_TRACK has its own repeat-one drawable, while OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only in tint; the final setColorFilter decides the colour shown, so
     * ALL_TRACKS ends with activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffle and repeat modes live in this fixed-name file, so they are shared with any code that
     * opens the same name.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.example.laguselfi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Writes to this activity's own preferences file, separate from getAudioPrefs: the first fully
     * visible row (0 when none is), plus the playlist's player state and current index. commit
     * writes synchronously; called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(STATE_LIST_INDEX, idx);
                    if (playlist != null) {
                        ed.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        ed.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons see the text
     * meant to be shown.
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

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Runs each second while the service plays: a position of -1 goes to setProgress as is, which
     * the widget clamps to its minimum, while the label reads "0:00". It stops once the service or
     * the cached seek bar is gone, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int progress = audioService.getCurrentPosition();
            String progressText;
            if (progress != -1) {
                seekBar.setProgress(progress);
                progressText = TimeFormatter.format(progress);
                setCurrentTimeText(progressText);
            } else {
                seekBar.setProgress(progress);
                progressText = "0:00";
                setCurrentTimeText(progressText);
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's playlist, so another
     * playlist's playback never moves these controls. It handles state changes, position changes,
     * new now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.example.laguselfi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.laguselfi.extra.STATE");
                intent.getIntExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button is shown and the position reset, as if
                        // playback had begun.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Example: after stopping, a "listening to" title is blanked, while the
                        // no_track text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change so they match the new player
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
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
                // An empty text becomes the no_track string; a non-empty text arriving while the
                // service is stopped blanks the title instead, unless it already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.example.laguselfi.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.example.laguselfi.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.example.laguselfi.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    // The service's error text replaces the title and stays until another text
                    // arrives.
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * True only when both sides exist and isSamePlaylist matches the service's playlist.
     */
    private boolean isPlayingPlaylist() {
        // Gates the broadcast receiver, the seek bar, the play and pause buttons and the cache
        // sync's playing-state step.
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(currentPlaylist)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Ends the blink and shows the label again, since the blink may have stopped on a hidden
     * phase; it does nothing until the label has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackClicked(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    /**
     * Moves the list's current index even without a service, takes the row's item from the
     * adapter, and only with both an item and a service installs the list and sends a play action
     * with the index. If not yet bound, it binds with the same intent; otherwise it refreshes the
     * controls at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistStartIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.example.laguselfi.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached title view makes updatePlaybackUi's title check pass, so the new
            // now-playing text replaces whatever was shown; setTrackTitle finds the view again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style name.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio611942_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Reads the player type, binds the audio service with its START action unless already bound or
     * binding, binds the cache service, and registers the three receivers. Each receiver is
     * created only when its field is null, and onStop nulls them, so repeated starts never
     * register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.laguselfi.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
            // later in playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returning true means the bind request was accepted; the connection
            // itself arrives later in cacheConnection.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.example.laguselfi.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.example.laguselfi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.example.laguselfi.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.example.laguselfi.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.example.laguselfi.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.example.laguselfi.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.example.laguselfi.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.example.laguselfi.Audio611942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.example.laguselfi.Audio611942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.example.laguselfi.Audio611942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.example.laguselfi.Audio611942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.example.laguselfi.Audio611942.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // On a first start audioService is still null here, so this shows the idle state until the
        // connection callback runs.
        updatePlaybackUi();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only acts when the service already holds a list. If that list is another object and not
        // the same playlist as the new one, the method returns and the service keeps what it
        // plays. For the same playlist it finds the service's track in the new list, copies the
        // player state and installs the new list; a service with no list gets the new list
        // directly.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // Callers assign playlist = newPlaylist just before calling, so this check is
                // false only when the service already holds that very object.
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's current index is trusted only when its item matches the item
                    // the service is playing; otherwise the item is looked up in the new list by
                    // identity, then by uri. Example: if neither lookup finds it, the index is -1,
                    // isValidIndex fails, and the new list keeps its own index.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistStartIndex = 0;
        }
    }

    /**
     * A successful load adopts, syncs, shows and saves the list; a failed load starts an
     * expansion; an expansion adopts, syncs and stops the spinner; an expansion error also stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // playingPlaylist is worked out before playlist is replaced, because after replacement
            // isSamePlaylist would compare against the new list.
            if ("com.example.laguselfi.Audio611942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Also true when the service has no list at all, so a fresh service receives the
                // new list too.
                boolean playingPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored modes overwrite whatever the delivered list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio611942_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back through the manager with the modes just applied.
                    savePlaylist();

                    // The service gets the list once more and restarts at index 0 when it was on
                    // this playlist before the swap.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistStartIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.example.laguselfi.Audio611942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy: the list is expanded from the resource arrays, and the
                // manager answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.example.laguselfi.Audio611942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio611942_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistStartIndex = 0;
                    }
                }

                // The spinner stops even when the manager delivered no playlist.
                stopRefreshAnimation();
            } else if ("com.example.laguselfi.Audio611942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.example.laguselfi.Audio611942.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.laguselfi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter once, with this activity as click and context-menu listener and the row
     * layout, and afterwards only swaps its playlist. It then scrolls to the saved row, runs a
     * pending auto-play if the service is there, and starts a cache sync.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio611942));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int trackIndex = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A stopped service starts the requested track; a paused one does so only when paused
            // on another playlist; a playing service is left alone. Example: with autoPlayTrack 2
            // and the service paused on this list nothing plays, and the index is still cleared so
            // it cannot fire later.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!playingPlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!playingPlaylist) {
                        playTrackAt(0);
                    }
                }

                pendingAutoPlay = false;
            }
        }

        startCacheSync();
    }

    /**
     * The intent carries only the file name, so the list is handed over through the manager's
     * static current playlist, set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.example.laguselfi.Audio611942.PlaylistManager.action.SAVE",
                null, this, Audio611942_PlaylistManager.class);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", "Audio611942_playlist.json");
        Audio611942_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty list carrying the id, source, modes and owner class, then
     * passes the four resource array ids and asks for a save after expanding. The intent is built
     * on the application context, and the spinner starts here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.example.laguselfi.Audio611942.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio611942_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio611942/playlist_1054083_910703_611942";
        builder.source = (Playlist.PlaylistSource.AUTOMATIC);
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio611942_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio611942_track_files);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio611942_track_titles);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio611942_track_descriptions);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio611942_track_types);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", "Audio611942_playlist.json");
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Returning to the screen re-expands, or reloads a saved copy up to 24 hours
     * old, so the list picks up changes made while hidden.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed. A status of EXPANDED expands again, SAVED
        // reloads with a one-day limit, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio611942_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onStop() {
        // Saves the list unless the manager is already saving or expanding, cancels the cache
        // sync, unbinds both services, unregisters and nulls the receivers, drops cached views and
        // stops the spinner, in that order.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio611942_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not yet connected is also unbound, since bindService was already called
        // for it.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and player state each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops any metadata fetch and drops the pending track and the service reference before
        // the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is kept as an always-visible action with its icon only when showShareAction
     * is set. The refresh item is kept only when needRefreshAction is set; its reference is stored
     * so the spinner can be shown on it, and a spinner requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Example: an expansion found in onCreate, before the menu existed, starts its spinner
            // here.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu item matching the stored shuffle and repeat modes
        // is checked.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int id;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets handled when it dealt with the item; otherwise the superclass decides. Repeat
     * items count as handled only with a playlist, share builds text from the service or the list,
     * refresh saves the scroll position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // handled stays false, so the superclass also sees this item and its answer
                // decides whether false is returned.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track: {
                if (playlist != null && playlist.getCurrentIndex() >= 0) {
                    // An offset of 0 puts the current track's row at the top of the list.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    handled = true;
                    break;
                }
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String audioServiceText = audioService.getNowPlayingText();
                    if (audioServiceText != null && audioServiceText.length() > 0) {
                        // The no_track placeholder is never shared as a track name.
                        if (!audioServiceText.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, audioServiceText);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    // With no track loaded in the service, the text comes from the list's current
                    // item instead.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Nothing to name: the share text falls back to the app's name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to, AppUtils.getAppName(this, appTitleResId));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(i);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            default:
                break;
        }

        // An unhandled item returns false only when the superclass also declines it.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets the mode on this screen's list and shuffles it, then does the same for the service's
     * list, shuffling that only when it is a different object so a shared instance is not shuffled
     * twice. The rows are redrawn, the mode is saved, and the toast shows when text is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shufflePlaylist;
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                    shufflePlaylist = true;
                } else {
                    shufflePlaylist = false;
                }
                if (shufflePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        // The rows show the new order, so a tap plays the track it names.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The service gets the mode through its setter and this screen's list through the field; the
     * icon and the stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * One Toast instance is reused, so quick toggles replace its text instead of queueing several
     * toasts.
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
     * DIALOG_TRACK_INFO inflates its content into trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads; both OK and cancel clear showingTrackInfo.
     * DIALOG_GETTING_TRACK_INFO is an indeterminate spinner whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btnId) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // The builder returned by setTitle() is used; its methods set the view, the button
                // listener and the cancel listener.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this).setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, listener);
                builder.setOnCancelListener(cancelListener);

                return builder.create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Removing the dialog discards the cached instance, so the next
                            // request creates a fresh one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);

                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * True for a non-null url that differs from the last one that failed, so a known-dead
     * stream is not fetched again.
     */
    private boolean isNotLastFailedUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * DIALOG_TRACK_INFO is filled from the track-info fields each time it shows;
     * DIALOG_GETTING_TRACK_INFO starts the metadata task suited to the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    // A missing title shows the track_has_no_title text instead.
                    TextView trackInfoTxt = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTxt != null) {
                        String title = trackInfoTitle;

                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        trackInfoTxt.setText(title);
                    }

                    // The same three locals are reused for each section in turn; here they hold
                    // the artist heading, rule and text. Each section shows all three only when
                    // its text is non-empty and hides all three otherwise.
                    View albumHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View albumRuleView = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoTxt = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTxt != null) {
                            trackInfoTxt.setText(trackInfoArtist);
                            trackInfoTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.GONE);
                        }
                        if (trackInfoTxt != null) {
                            trackInfoTxt.setVisibility(View.GONE);
                        }
                    }

                    albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    albumRuleView = trackInfoView.findViewById(R.id.album_line);
                    trackInfoTxt = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoTxt != null) {
                            trackInfoTxt.setText(trackInfoAlbum);
                            trackInfoTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.GONE);
                        }
                        if (trackInfoTxt != null) {
                            trackInfoTxt.setVisibility(View.GONE);
                        }
                    }

                    albumHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    albumRuleView = trackInfoView.findViewById(R.id.year_line);
                    trackInfoTxt = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTxt != null) {
                            trackInfoTxt.setText(trackInfoYear);
                            trackInfoTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.GONE);
                        }
                        if (trackInfoTxt != null) {
                            trackInfoTxt.setVisibility(View.GONE);
                        }
                    }

                    albumHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    albumRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoTxt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTxt != null) {
                            trackInfoTxt.setText(trackInfoShoutcast);
                            trackInfoTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.GONE);
                        }
                        if (trackInfoTxt != null) {
                            trackInfoTxt.setVisibility(View.GONE);
                        }
                    }

                    albumHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    albumRuleView = trackInfoView.findViewById(R.id.description_line);
                    trackInfoTxt = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTxt != null) {
                            trackInfoTxt.setText(trackInfoDescription);
                            trackInfoTxt.setVisibility(View.VISIBLE);

                            final ScrollView infoScrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (infoScrollView != null) {
                                // Posting waits until the dialog is laid out, so the scroll offset
                                // applies once the text has height; the offset comes from the
                                // bundle or is 0 after showTrackInfoDialog.
                                infoScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        infoScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumRuleView != null) {
                            albumRuleView.setVisibility(View.GONE);
                        }
                        if (trackInfoTxt != null) {
                            trackInfoTxt.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // A live stream gets a stream status query, an asset is read through an asset file
                // descriptor, and anything else is read from its uri; each task is stored in
                // trackInfoTask so the spinner's cancel can stop it.
                final AudioItem track = pendingTrackInfoItem;

                if (track != null) {
                    // Live streams query stream status. A url that last failed (code -1 or -3)
                    // skips the network and shows only the basic info.
                    if (track.type.isLiveStream()) {
                        if (isNotLastFailedUrl(track.uri)) {
                            pendingTrackInfoItem = track;
                            StreamMetadataTask task =
                                    new StreamMetadataTask(new Audio611942_TrackInfoCallback(this, track));
                            trackInfoTask = task;
                            task.execute(track.uri);
                        } else {
                            // The url failed last time, so the dialog is built at once from empty
                            // stream info.
                            showTrackInfoDialog(track, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = track;

                        TrackInfoListener listener = new Audio611942_TrackInfoLoadedListener(this, track);

                        if (track.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String url = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give the asset path
                                // "music/a.mp3"; a null or empty folder uses the uri alone.
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(afd);
                            } catch (IOException ex) {
                                // openFd throws IOException, for example for a missing asset; the
                                // state is cleared and the basic track info is posted to the main
                                // thread instead.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio611942_ShowTrackInfoRunnable(this, track));
                                }
                            }
                        } else {
                            UrlMetadataTask task = new UrlMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // Reached on restore with no pending item; the spinner is removed.
                    if (handler != null) {
                        handler.post(new Audio611942_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which; back or touching outside goes
     * to the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The item id carries the track index and the group id carries the action: 6 track info, 1 to
     * 3 ringtone, notification and alarm, 4 share, and 11 to 19 the download, cache and playback
     * entries added by TrackListAdapter. An id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int idx = item.getItemId();

        if (idx != -1) {
            int groupId = item.getGroupId();

            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without write-settings permission the confirm dialog leads to the system
                        // settings screen, and onActivityResult resumes with the storage
                        // permission step.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, idx);
                        } else {
                            requestWriteSettingsPermission(1, idx);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, idx);
                        } else {
                            requestWriteSettingsPermission(2, idx);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, idx);
                        } else {
                            requestWriteSettingsPermission(3, idx);
                        }
                    }
                    break;

                case 4: {
                    if (shareEnabled) {
                        String nowPlayingText = "";
                        Intent i = null;

                        if (playlist != null) {
                            // An invalid index can give a null item, which shows the
                            // could-not-get-selected-item toast.
                            AudioItem audioItem = playlist.getItem(idx);
                            if (audioItem != null) {
                                nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appTitleResId));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }
                    }

                    break;
                }

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            // Download-then-play applies only to downloadable tracks that are not
                            // live streams; other tracks are ignored silently.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // PendingIntent matching ignores extras, so a fresh request code
                                // keeps this play intent, with its own index and title, from being
                                // merged with an earlier one.
                                int requestCode = IdGenerator.next();
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.example.laguselfi.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.example.laguselfi.extra.TRACK_INDEX", idx);
                                playIntent.putExtra("com.example.laguselfi.extra.PLAYER_TYPE", 0);
                                playIntent.putExtra("com.example.laguselfi.extra.PLAYLIST_ID", playlist.id);
                                playIntent.putExtra("com.example.laguselfi.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio611942_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.example.laguselfi.extra.TITLE", title);
                                }
                                // The manager's load intent rides along as its own PendingIntent,
                                // again with a fresh request code.
                                Intent loadIntent = Audio611942_PlaylistManager.createLoadIntent(this,
                                        "Audio611942_playlist.json");
                                playIntent.putExtra("com.example.laguselfi.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pi != null) {
                                    if (cacheService != null) {
                                        // A bound cache service is called directly; otherwise a
                                        // DOWNLOAD intent with the same uri and autoplay
                                        // PendingIntent starts the service.
                                        cacheService.download(audioItem.uri, false, true, pi);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.example.laguselfi.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.example.laguselfi.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.example.laguselfi.extra.AUTOPLAY", true);
                                        intent.putExtra("com.example.laguselfi.extra.AUTOPLAY_INTENT", pi);
                                        startService(intent);
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Same download without autoplay, directly or through a DOWNLOAD
                                // intent when the cache service is not bound.
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.example.laguselfi.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.laguselfi.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.example.laguselfi.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Both groups simply play the chosen track.
                    playTrackAt(idx);
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean match = false;

                        // Pause and stop act only when the service plays this list and the chosen
                        // row is its current track.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(idx)) {
                                match = true;
                            }
                        }

                        if (match) {
                            audioService.playlistStartIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean match = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(idx)) {
                                match = true;
                            }
                        }

                        if (match) {
                            audioService.playlistStartIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean match = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(idx)) {
                                match = true;
                            }
                        }

                        boolean reposition = false;
                        if (match) {
                            // The playing track is rewound in the service and its cached resume
                            // position reset to 0.
                            audioService.playlistStartIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(idx), 0);
                            }
                            reposition = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(idx), 0);
                            reposition = true;
                        }

                        if (reposition) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            // Deletes the cached copy directly, or through a DELETE intent when
                            // the cache service is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.example.laguselfi.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.laguselfi.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int idx) {
        // Every entry uses the track index as its item id and its action as its group id, which
        // onContextItemSelected decodes. Nothing is added for an invalid index; track info needs a
        // non-null item, and the ringtone entry needs a phone.
        if (playlist != null) {
            if (playlist.isValidIndex(idx)) {
                AudioItem item = playlist.getItem(idx);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (isPhoneAvailable()) {
                        menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationEnabled) {
                    menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, idx, 0, R.string.audio_context_menu_share);
                }

                // Groups 11 to 19 of onContextItemSelected, for the items each applies to.
                TrackListAdapter.addTrackEntries(menu, idx, item, cacheService, audioService,
                        isPlayingPlaylist() && playlist.isCurrentIndex(idx));
            }
        }
    }

    /**
     * True unless TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager counts as a
     * phone.
     */
    private boolean isPhoneAvailable() {
        boolean result = true;

        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Stores the pending action, then asks in a confirm dialog; OK opens the system write-settings
     * screen for this package, and its return is handled in onActivityResult under
     * REQUEST_MODIFY_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                        break;
                    }

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; the permission is checked again with canWriteSettings,
        // and when granted the chain moves on to the storage permission step.
        if (requestCode == REQUEST_MODIFY_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M there is no runtime check for this permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * False for an unbound cache service or a null or empty name; otherwise checks the path the
     * cache service gives for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Holds the latest sync so a new sync or onStop can cancel the previous one.
     */
    private CacheSyncTask cacheSyncTask;

    // Runs once both the playlist and the cache service are there.
    private void startCacheSync() {
        // Called from cacheConnection and refreshPlaylistView, so it runs once both the playlist
        // and the cache service exist, whichever arrives last. cancel(true) only asks the old task
        // to stop; its loop checks isCancelled on each track.
        if (playlist != null && cacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask(this);
            cacheSyncTask.execute();
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reads and writes the activity's fields from the background thread.
         */
        Audio611942 activity;

        CacheSyncTask(Audio611942 activity) {
            this.activity = activity;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any cache entry changed, which makes onPostExecute redraw the
            // rows.
            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean connected = NetworkState.isConnected();
                boolean wifiConnected = NetworkState.isWifi();

                if (activity.audioService != null) {
                    // When the service plays another playlist, serviceItem is AudioItem.empty(),
                    // and the playing-state step below is skipped because playingPlaylist is
                    // false.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (playingPlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    int maxItems = activity.playlist.size();
                    for (int i = 0; i < maxItems; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.isSameTrack(serviceItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Off Wi-Fi counts as missing, so a downloaded flag is dropped
                                    // when not on Wi-Fi.
                                    boolean fileExists = wifiConnected
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wifiConnected
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start whenever the device is online.
                                if (connected && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    boolean resetState = false;
                                    if (!playingPlaylist) {
                                        resetState = true;
                                    } else {
                                        if (!currentItem) {
                                            resetState = true;
                                        }
                                    }
                                    if (resetState) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise. This
                            // runs even when the cache has no entry for the track.
                            if (playingPlaylist && currentItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, playState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flag and state are checked; no
                    // playing state is reset.
                    int maxItems = activity.playlist.size();
                    for (int i = 0; i < maxItems; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = wifiConnected
                                            && activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        continue;
                                    }

                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileExists = wifiConnected
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached for each cached entry not skipped by a continue above.
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the rows are redrawn only when the task was not cancelled and
            // something changed.
            Boolean boolResult = (Boolean) result;
            if (!isCancelled()) {
                if (boolResult) {
                    if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the task and pending item at once, then on the main thread removes the spinner, fills
     * the track-info fields and shows DIALOG_TRACK_INFO. Artist, album and year are set empty so
     * onPrepareDialog hides them; the description comes from the track and the scroll offset
     * starts at 0.
     */
    void showTrackInfoDialog(final AudioItem track, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Null info, or the very object StreamInfo.empty() returns, shows only the
                    // track title with an empty status section.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        String trackName;
                        // Example: track "Radio X" and song "Tune" give "Radio X", a blank line,
                        // then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackName = track.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackName = track.title;
                        }
                        trackInfoTitle = trackName;

                        // A non-zero status reads as online; listeners, peak, maximum and bitrate
                        // follow, one per line.
                        String status = getString((info.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        status += lineSeparator;
                        status += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        status += lineSeparator;
                        status += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status += lineSeparator;
                        status += getString(R.string.metadata_max_listeners, info.maxListeners);
                        status += lineSeparator;
                        status += getString(R.string.metadata_bitrate, info.bitrate);

                        shoutcast = status;
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }
}
