/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the step by the intent action under getActionPrefix(). Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so the static
 * getStatus helpers can report progress to other components without a service instance. Results go
 * out as local broadcasts: loaded, not loaded, expanded, saved or error. The loaded or expanded
 * playlist is kept in a static field, which EXPAND uses as its seed and SAVE writes out. CANCEL is
 * handled in onStartCommand on the main thread, where it sets flags that the worker checks after
 * loading or expanding.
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

import com.bellarix.laguselfi.Playlist.PlaylistExpander;
import com.bellarix.laguselfi.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio611882_PlaylistManager extends IntentService {

    /**
     * Used by both the worker thread and the main thread (onStartCommand, onDestroy), hence
     * volatile. Each load and each save replaces it, so cancellation reaches whichever loader ran
     * last.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the current playlist outlives any one service instance while the process lives.
     * LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist playlist;

    /**
     * Set by a CANCEL intent on the main thread and read by the worker. Once set, it stays true
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Last status set in this instance. setStatus also copies it into shared preferences, which is
     * where getStatus reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio611882_PlaylistManager() {
        super("Audio611882_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {

        // The action carries the getActionPrefix() prefix, while the extra keys use their own
        // fixed prefix. onHandleIntent reads the extras back with the same literal keys.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio611882_PlaylistManager.class);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", filename);

        // 0 means a saved playlist of any age is accepted
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;

    }

    /**
     * Opens the saved file, checks its age against maxAgeMillis and only then reads it. Returns
     * null when the file is stale, missing, unreadable or cancelled, and the status it leaves says
     * which. Example: with maxAgeMillis 86,400,000 (one day) and a file stamped 172,800,000 ms
     * ago, the age exceeds the limit, so the status becomes STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        loader = new PlaylistLoader();

        Playlist playlist = null;

        if (loader != null) {
            try {
                // The clock is read before open, so the age is measured from when loading started.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMilliseconds = currentTimeMillis - loader.timestamp;
                    // A non-positive limit accepts any age. Otherwise a timestamp later than now,
                    // which gives a negative age, is also treated as stale.
                    if (maxAgeMillis <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before onHandleIntent makes
                        // it current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }

    /**
     * Reads the stored status rather than the instance field, so it works from any ContextWrapper,
     * and returns UNKNOWN when nothing was ever stored. The stored string must be a PlaylistStatus
     * name, as setStatus writes, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.laguselfi.Audio611882.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistManagerStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistManagerStatus;

    }

    public static String getActionPrefix() {
        return "com.example.laguselfi.Audio611882.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * These checks read preferences afresh on each call, so they reflect the last status the
     * worker committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so that it exists before any intent reaches onHandleIntent, where the
        // load, expand and save paths all broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, so CANCEL must act
     * here, or it would wait in the queue behind the running request. The cancel intent is still
     * passed to super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a loader that is still reading or
        // writing is told to cancel.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                // A null or empty filename leads straight to ERROR_LOADING below.
                String filename = intent.getStringExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME");
                // This is used only when the intent has no max-age extra.
                final long defaultPlaylistMaxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // createLoadIntent always puts 0 here, so its intents accept a file of any age.
                // Only intents built without this extra get the one-day default.
                long maxAgeMillis =
                        intent.getLongExtra("com.example.laguselfi.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultPlaylistMaxAgeMillis);

                Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because a CANCEL can arrive on the main thread at any
                    // point during it. A cancelled load reports CANCELLED_LOADING even if a
                    // playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {

                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The loaded playlist becomes the current playlist
                        setCurrentPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.example.laguselfi.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    // The status extra tells receivers why nothing was loaded, for example STALE
                    // or NOT_FOUND.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.example.laguselfi.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist that is already current, for example from an earlier
                // LOAD.
                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured before expansion so that error broadcasts can name the seed playlist.
                String playlistId = currentPlaylist.id;
                // The four ids must name string arrays. Resources.getStringArray throws
                // NotFoundException for an id it cannot find, and 0 is not a valid resource id.
                int filesResId = intent.getIntExtra("com.example.laguselfi.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.example.laguselfi.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descrResId = intent.getIntExtra("com.example.laguselfi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.example.laguselfi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME");
                // Saving is off for an empty filename. A null filename still reads the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding =
                        "".equals(filename) ? false : intent.getBooleanExtra("com.example.laguselfi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;

                // Only a cancel that arrived before this point is seen here. One that arrives
                // during expansion is caught by expander.isCancelled below.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;

                } else if (currentPlaylist != null) {

                    Resources res = getResources();
                    if (res != null) {
                        // The expander is seeded with the current playlist's id and title.
                        if ((expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title)) != null) {

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descrResId);
                            String[] types = res.getStringArray(typesResId);

                            // The seed's source, owner, modes and folder are carried into the
                            // expanded playlist.
                            expander.source = currentPlaylist.source;
                            expander.ownerClassName = currentPlaylist.ownerClassName;
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;
                            expander.folder = currentPlaylist.folder;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();

                        }
                    }

                }

                // The expander itself is checked, because a cancel from onStartCommand or
                // onDestroy marks the expander whether or not a result was built.
                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else {

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // As on the load path, AudioService hears of the playlist before it
                        // becomes current and is broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.example.laguselfi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);

                        }

                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then either SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }

                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

                // Set before savePlaylist is called, so onDestroy leaves the loader alone from the
                // start of the request.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current. If that is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME"));

                return;

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

                // Nothing to do. Handled in onStartCommand.

            }

        }

    }

    /**
     * Writes the playlist through a new loader, which replaces the loader field so that
     * cancellation and onDestroy act on this save. Success broadcasts PLAYLIST_SAVED and returns.
     * A null playlist, a null or empty filename, or an IOException each fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Always carries the current status name, so receivers can tell which step failed. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.laguselfi.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.example.laguselfi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * commit() writes synchronously, so the stored status is in place before the worker moves on
     * and getStatus callers can see it.
     */
    private void setStatus(PlaylistStatus playlistManagerStatus) {

        status = playlistManagerStatus;

        final SharedPreferences sharedPreferences = getSharedPreferences("com.example.laguselfi.Audio611882.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistManagerStatus.name());
                editor.commit();
            }
        }

    }

}
