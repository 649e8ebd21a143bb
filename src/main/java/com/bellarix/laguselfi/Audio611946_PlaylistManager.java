/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build intents with the action and
 * extra constants. onHandleIntent dispatches on the action: loadPlaylist and savePlaylist work
 * through a Playlist.PlaylistLoader, and expansion builds a new playlist with a
 * Playlist.PlaylistExpander from string-array resources. Each status change goes through
 * setStatus, which also writes the status to shared preferences so the static getStatus and is…
 * helpers can read it without a service instance. The static currentPlaylist holds the result of
 * the last successful load or expansion and is the input for EXPAND and SAVE. A CANCEL intent is
 * acted on in onStartCommand by flagging the loader and expander that the worker thread is using.
 */
package com.bellarix.laguselfi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and handles them in order on one background thread, so LOAD, EXPAND
 * and SAVE never overlap within an instance. Only onStartCommand and onDestroy run alongside them.
 */
public class Audio611946_PlaylistManager extends IntentService {
    /**
     * These action names are built from getActionPrefix() at class init, so getActionPrefix() must stay a
     * constant-returning static method.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys use their own fixed prefix, separate from getActionPrefix(), so changing the
     * action prefix leaves them unchanged.
     */
    private static final String EXTRA_FILENAME = "com.example.laguselfi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.laguselfi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.laguselfi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.laguselfi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.laguselfi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.laguselfi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.laguselfi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.example.laguselfi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.laguselfi.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Outcome broadcasts go through LocalBroadcastManager, so they reach only receivers registered
     * in this process. Each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Maximum playlist age that LOAD uses only when the intent has no max-age extra.
     * createLoadIntent always sets 0, which turns the age check off.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    // TAG
    private static final String TAG = Audio611946_PlaylistManager.class.getSimpleName();

    // STATUS
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread by onHandleIntent. cancelled is set only by a CANCEL intent and is not
     * cleared for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    // SHARED PREFERENCES to persist playlist status
    private static final String PREF_NAME = "com.example.laguselfi.Audio611946.PlaylistManager";

    // BROADCAST MANAGER
    private LocalBroadcastManager broadcastManager;

    // PLAYLIST
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a service instance and is shared by all of them. It is replaced only
     * after a successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio611946_PlaylistManager() {
        // TAG becomes the name of the IntentService worker thread.
        super(TAG);

    }

    public static String getActionPrefix() {
        return "com.example.laguselfi.Audio611946.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent for this service. Max age 0 makes loadPlaylist skip the
     * staleness check, so any readable saved playlist is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio611946_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable; status is set in each
     * case except a cancel reported by the loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;

        PlaylistStatus errorStatus;
        try {
            // now is captured before open, so time spent opening the file does not count toward
            // the playlist's age.
            final long now = System.currentTimeMillis();

            loader.open(this, filename);

            // A cancel leaves status at LOADING; onHandleIntent then tells cancellation apart by
            // checking the loader again.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return playlist;  // cancelled or failed

            // diff is the age of the file's stored timestamp. A negative value means the timestamp
            // lies in the future, and that is rejected as stale too.
            final long diff = now - loader.timestamp;

            // reject playlists older than the maximum age
            if (maxAgeMilliseconds > 0L && (diff < 0L || diff > maxAgeMilliseconds)) {
                // Example with the default limit of 86,400,000 ms: a timestamp two days old gives
                // diff 172,800,000, which exceeds the limit, so the playlist is marked STALE and
                // never read.
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The playlist goes to AudioService here, before onHandleIntent makes it current and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;

        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass. This
            // order reports a missing file as NOT_FOUND rather than ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;

        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }


    /**
     * Returns the status last written by setStatus from any instance, or UNKNOWN when none is
     * stored. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a new loader that wraps the playlist. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and an error broadcast. Success sets SAVED
     * and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            // SAVING is set before the loader starts, so onDestroy leaves a save in progress
            // uncancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves this instance and broadcastError, and the preference copy lets static
     * callers see the status. commit writes before returning, so the stored value is in place when
     * this method ends.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error cause is the current status field, so callers must call setStatus first. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they reflect the last state written by any
     * instance, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, because each handler path broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still reading or writing is marked cancelled unless status is SAVING,
        // so stopping the service does not interrupt a playlist file being saved.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOAD
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max-age extra falls back to one day, and an explicit 0 disables the check.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

            // Checked after loading because a cancel from onStartCommand can arrive mid-load. An
            // expander left cancelled by an earlier EXPAND in this instance also counts. Any of
            // these overrides the status loadPlaylist set.
            if (cancelled || (loader != null && loader.isCancelled() ) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                // ERROR WITH PLAYLIST
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status left by loadPlaylist, such as STALE or NOT_FOUND, tells receivers why
                // nothing was loaded.
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
            else if (playlist != null) {
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced only on success, so a failed load keeps the previous playlist available
                // to EXPAND and SAVE.
                currentPlaylist = playlist;
                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(playlistLoadedIntent);
            }


        } else if (ACTION_EXPAND.equals(action)) {
            // EXPAND
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the static current playlist, so a LOAD must have succeeded or
            // setCurrentPlaylist must have been called. Without a current playlist the result is
            // ERROR_EXPANDING with no id.
            Playlist playlist = currentPlaylist;
            Playlist expanded = null;
            String playlistId = null;

            if (playlist != null) {
                // get current playlist id
                playlistId = playlist.id;
                // get resources ids and filename
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so a save can still be requested.
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (playlist != null && resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            // The four arrays are handed side by side to addTracks. Their resource
                            // ids come from the intent extras and default to 0 when absent.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copies source, owner, shuffle, repeat and folder from the current
                            // playlist so the built playlist keeps those settings.
                            expander.source = playlist.source;
                            expander.ownerClassName = playlist.ownerClassName;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.folder = playlist.folder;

                            expanded = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel from onStartCommand during addTracks or build is detected here and
                // takes priority over any built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes current before the broadcast is sent, so
                    // receivers calling getCurrentPlaylist see it.
                    currentPlaylist = expanded;
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                    if (saveAfterExpanding) {
                        // Saving runs after the expanded broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING, each with its own broadcast.
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the superclass queues it. This
        // lets a CANCEL reach work already running on the worker thread instead of waiting behind
        // it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which again cancels any loader or expander
            // still active.
            stopSelf();
        }

        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
