/*
 * An IntentService that loads, expands and saves playlists on its worker thread according to the
 * intent's action, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so static helpers
 * such as getStatus and isLoadingOrExpanding can read progress from any context. The static
 * currentPlaylist is the shared hand-off: a successful load or expand stores its result there,
 * expand takes its seed from it, and save writes it out. A CANCEL intent is handled in
 * onStartCommand, which flags the active loader and expander and stops the service; onHandleIntent
 * then turns those flags into a CANCELLED status.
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

public class Audio611942_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names; getActionPrefix returns it so receivers can build the
     * same names.
     */
    private static final String PREFIX =
            "com.example.laguselfi.Audio611942.PlaylistManager.";
    /**
     * Name of the preferences file that holds the last status under PREF_STATUS, written by
     * setStatus and read by getStatus.
     */
    private static final String PREFS =
            "com.example.laguselfi.Audio611942.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED =
        PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
        PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
        PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =
        PREFIX + "broadcast.ERROR";

    // Extras use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_PREFIX =
            "com.example.laguselfi.PlaylistManager.";

    // Default maximum playlist age: 24 hours.
    private static final long DEFAULT_STALE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it is shared with static callers: set by a successful load or expand and by
     * setCurrentPlaylist, read as the seed for expand and as the playlist written by save.
     */
    private static Playlist currentPlaylist;

    private static final String EXTRA_FILENAME =
                          EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
                          EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
                          EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
                          EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
                          EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
                          EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
                          EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
                          EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
                          EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * In-memory copy of the persisted status, sent as EXTRA_STATUS in error and not-loaded
     * broadcasts; volatile because onDestroy reads it on the main thread while onHandleIntent
     * writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in a field so onStartCommand and onDestroy on the main thread can cancel a load or save
     * that is in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate, before any intent is handled; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio611942_PlaylistManager() {
        super("Audio611942_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0L, which turns off the staleness check in
     * loadPlaylist; a LOAD intent without this extra would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audio611942_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only if it was read; it returns null on cancellation, loader failure,
     * staleness, a missing file or an IO error, and the status tells which. Example: with maxAge
     * 86400000 (one day) and a timestamp 25 hours old, age is 90000000, which exceeds maxAge, so
     * the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        try {
            // Taken before open, so the time spent opening the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();

            loader.open(this, filename);

            // A failure sets ERROR_LOADING; a cancellation leaves the status at LOADING, and
            // onHandleIntent replaces it with CANCELLED_LOADING.
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            // A maximum age of 0 means "ignore playlist age". Otherwise a
            // playlist older than the maximum age is stale; within the limit
            // it is considered fresh.

            long age = now - loader.timestamp;

            // A negative age (timestamp in the future) also counts as stale, but only when maxAge
            // is positive; with maxAge 0 any age is read.
            if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist here on the worker thread, before
                // onHandleIntent publishes it and sends the LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        }

        catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass; otherwise a missing file would be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }

        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context even when no service instance is
     * running; a missing key gives UNKNOWN. A stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if ((settings != null) && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
                                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename leads straight to ERROR_SAVING and an error
     * broadcast, and nothing is written. Otherwise the status moves to SAVING, the playlist is
     * written through a new loader, and success gives SAVED plus a PLAYLIST_SAVED broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field, but onDestroy skips cancelling it while the status is
        // SAVING, so a save is left to finish.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        }

        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes the preference before it returns, so the status is already stored when the
     * caller sends its next broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers always call setStatus just before this, so EXTRA_STATUS carries the reason for the
     * failure.
     */
    private void broadcastError(String filename, String playlistID) {

        // Tell listeners that a load, expand or save operation failed,
        // along with the current status. It's up to the listener to decide
        // what, if anything, to do about it.

        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three queries read the persisted status through getStatus, not the instance field,
     * which is why they can be static.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return ((s == PlaylistStatus.LOADING) ||
                (s == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return ((s == PlaylistStatus.SAVING) ||
                (s == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
   }

    @Override
    public void onDestroy() {
        // When the service is destroyed, a load that is still reading or writing is marked
        // cancelled unless the status is SAVING; a pending or running expansion is cancelled too.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isReading() || loader.isWriting())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set first, so isLoadingOrExpanding reports true even if the filename
            // check below fails.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_STALE_MILLISECS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked after the load returns and wins even over a playlist that
            // was read: the result is discarded and currentPlaylist keeps its old value. An
            // expander left over from an earlier expand that was cancelled also counts here.
            if ((cancelled) ||
                    (((loader != null) && loader.isCancelled())) ||
                    ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    Audio611942_PlaylistManager.currentPlaylist = loadedPlaylist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status lets a receiver tell STALE, NOT_FOUND and ERROR_LOADING apart.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            boolean saveAfterExpanding = false;
            // The seed is read once into a local, so a later setCurrentPlaylist does not change
            // this run.
            Playlist seedPlaylist = Audio611942_PlaylistManager.currentPlaylist;

            if (seedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistID = seedPlaylist.id;
            // A missing extra leaves the ID at 0, which getStringArray rejects with
            // Resources.NotFoundException.
            int filesResId =
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename =
                intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expanding is honoured only when the filename is not the empty string; a
            // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
            if (("".equals(filename)) == false) {
                saveAfterExpanding =
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, seedPlaylist.id);
                return;
            } else if (seedPlaylist != null) {
                Resources resources = this.getResources();

                if (resources != null) {
                    // The expander is stored in the field before tracks are added, so a CANCEL
                    // arriving during addTracks or build can reach it.
                    this.expander = new Playlist.PlaylistExpander(seedPlaylist.id,
                                                         seedPlaylist.title);
                    if (this.expander != null) {
                        String[] files =
                            resources.getStringArray(filesResId);
                        String[] titles =
                            resources.getStringArray(titlesResId);
                        String[] descriptions =
                            resources.getStringArray(descriptionsResId);
                        String[] trackTypes =
                            resources.getStringArray(trackTypesResId);

                        // The seed's source, owner, shuffle, repeat and folder are copied, so the
                        // expanded playlist keeps those settings.
                        this.expander.source = seedPlaylist.source;
                        this.expander.ownerClassName = seedPlaylist.ownerClassName;
                        this.expander.shuffleMode = seedPlaylist.shuffleMode;
                        this.expander.repeatMode = seedPlaylist.repeatMode;
                        this.expander.folder = seedPlaylist.folder;
                        playlist = this.expander.addTracks(files, titles, descriptions,
                                                   trackTypes).build();

                    }
                }
            }

            // A cancelled expansion discards the built playlist and currentPlaylist stays
            // unchanged.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            if (playlist != null) {

                // Order: EXPANDED is recorded, AudioService is told, currentPlaylist is replaced
                // and broadcast, and only then does the optional save move the status on to SAVING
                // and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                // Publish the expanded playlist and tell listeners about it.

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio611942_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename =
                intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever currentPlaylist holds when this intent is handled; a null playlist
            // ends in ERROR_SAVING.
            savePlaylist(Audio611942_PlaylistManager.currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so a CANCEL takes effect while an earlier
     * intent is still being handled on the worker thread. The CANCEL intent is still passed to
     * super and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
