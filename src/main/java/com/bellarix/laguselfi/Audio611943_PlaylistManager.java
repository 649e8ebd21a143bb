/*
 * Runs playlist work for the app as an IntentService, handling LOAD, EXPAND and SAVE intents one
 * at a time on its worker thread, while CANCEL is caught earlier in onStartCommand so it can
 * interrupt the job that is running. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, and the static getStatus helpers read it back from any context.
 * Outcomes go out as local broadcasts that carry the filename, the playlist id or the status name.
 * The static currentPlaylist carries the result of a successful load to later EXPAND and SAVE
 * intents, even after the service instance has stopped.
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

public class Audio611943_PlaylistManager extends IntentService {

    /**
     * Prefix shared by the preference file name and the action and broadcast names; the extra keys
     * below leave out the ".Audio611943" segment, so senders and receivers must use these
     * constants rather than build the keys themselves.
     */
    private static final String KEY_PREFIX = "com.example.laguselfi";
    private static final String SHARED_PREFS_NAME =
            KEY_PREFIX + ".Audio611943.PlaylistManager";
    /**
     * Key under which setStatus stores the status as its enum constant name.
     */
    private static final String PREFS_STATUS_KEY = "STATUS";
    public static final String LOAD_ACTION =
            KEY_PREFIX + ".Audio611943.PlaylistManager.action.LOAD";
    public static final String EXPAND_ACTION =
            KEY_PREFIX + ".Audio611943.PlaylistManager.action.EXPAND";
    public static final String SAVE_ACTION =
            KEY_PREFIX + ".Audio611943.PlaylistManager.action.SAVE";
    public static final String CANCEL_ACTION =
            KEY_PREFIX + ".Audio611943.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_ERROR =
            KEY_PREFIX + ".Audio611943.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            KEY_PREFIX + ".Audio611943.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            KEY_PREFIX + ".Audio611943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            KEY_PREFIX + ".Audio611943.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            KEY_PREFIX + ".Audio611943.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String FILENAME_EXTRA = KEY_PREFIX +
            ".PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MILLISECS_EXTRA = KEY_PREFIX +
            ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID_EXTRA = KEY_PREFIX +
            ".PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = KEY_PREFIX +
            ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = KEY_PREFIX +
            ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = KEY_PREFIX +
            ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_ID_EXTRA = KEY_PREFIX +
            ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = KEY_PREFIX +
            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS_EXTRA = KEY_PREFIX +
            ".PlaylistManager.extra.STATUS";
    /**
     * One day. Used only when a LOAD intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Volatile because the worker thread writes these fields in onHandleIntent, while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so a playlist loaded by one service instance is still there for EXPAND or SAVE
     * intents handled after the service has stopped and been started again.
     */
    private static Playlist currentPlaylist;

    public Audio611943_PlaylistManager() {
        super("Audio611943_PlaylistManager");
    }

    /**
     * Max age 0 turns off the age check in loadPlaylist, so a playlist loaded through this intent
     * is never reported STALE, however old its file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(LOAD_ACTION, null, context, Audio611943_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file opens and is fresh enough; every other path returns
     * null with the reason left in status. Example: maxAgeMillis 86400000 and a timestamp two days
     * old give an age of 172800000, which is over the limit, so the status becomes STALE. A
     * timestamp in the future gives a negative age and is treated the same way.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist playlist = null;
            try {
                // The time is taken before open, so the time spent opening is not added to the
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled loader returns null without setting a status; onHandleIntent checks
                // for cancellation afterwards and records CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                long age = (now - loader.timestamp);
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in currentPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return null;
    }

    /**
     * Reads the last status persisted by any instance and returns UNKNOWN when none has been
     * stored yet; Enum.valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the action and broadcast constants, not the extra keys.
     */
    public static String getActionPrefix() {
        return KEY_PREFIX + ".Audio611943.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new loader that is kept in the loader field, so onStartCommand can
     * still reach it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write starts, because onDestroy reads this status to decide
        // whether it leaves the loader running.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so a receiver that calls getStatus after one of the
     * broadcasts that follow sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status is read from the field, so every caller sets it first; null arguments are left
     * out of the intent rather than sent as nulls.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before
        // onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // An active read or write is marked cancelled unless the status is SAVING, in which case
        // the loader is left alone; an expander that is pending or expanding is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isExpanding()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is recorded before the filename is checked, so a missing filename still
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The one-day default applies only when the extra is absent; an explicit 0, as
                // createLoadIntent sends, turns the check off.
                long maxAgeMillis = intent.getLongExtra(
                        MAX_AGE_MILLISECS_EXTRA,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked even when a playlist came back. The expander field
                    // may still hold one left from an earlier EXPAND handled by this instance, and
                    // its cancelled state counts here too.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                        return;
                    } else {
                        // The status carried here is whatever loadPlaylist left, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (EXPAND_ACTION.equals(action)) {
                // EXPAND works on the playlist stored by an earlier successful load; without one
                // it ends in ERROR_EXPANDING with no filename or id in the error broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    // All four resource ids are needed: with the default 0, the getStringArray
                    // calls below throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test, since "" does not equal null, so with the
                    // flag set it still reaches savePlaylist, which then records ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    // The original id is kept for the error broadcasts below.
                    String originalPlaylistId = originalPlaylist.id;
                    playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new expander takes the original playlist's id, title,
                                // source, owner, shuffle and repeat modes and folder, then appends
                                // the four parallel resource arrays as tracks.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                                if (expander != null) {
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                    expander.source = originalPlaylist.source;
                                    expander.ownerClassName = originalPlaylist.ownerClassName;
                                    expander.shuffleMode = originalPlaylist.shuffleMode;
                                    expander.repeatMode = originalPlaylist.repeatMode;
                                    expander.folder = originalPlaylist.folder;
                                    playlist = expander.addTracks(filenames, titles, descriptions, trackTypeStrings).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancel that arrives through
                    // onStartCommand during addTracks wins even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    } else if (playlist != null) {
                        // EXPANDED is recorded and AudioService is told before currentPlaylist is
                        // replaced and the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the expanded broadcast, so
                        // the status moves on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (SAVE_ACTION.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist or a
                // missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * onStartCommand runs on the main thread for every start before the intent is queued, so a
     * CANCEL can reach the loader and expander while the worker is still busy with them. The
     * cancelled flag is never cleared, so any later LOAD or EXPAND handled by this instance is
     * reported as cancelled.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also runs onDestroy, which applies the same cancellation to the
            // loader and expander.
            stopSelf();
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
