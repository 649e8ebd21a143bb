/*
 * Serves load, expand and save requests taken from a queue of intents, choosing the branch in
 * onHandleIntent by the intent's action. Each step records a PlaylistStatus through persistStatus,
 * which updates both a field and shared preferences, so the static status helpers can answer from
 * any context. Results go out as local broadcasts that carry filename, playlist ID or status
 * extras. A loaded or expanded playlist is handed to AudioService and kept in the static
 * currentPlaylist, which later expand and save requests read. Cancel requests are handled in
 * onStartCommand on the main thread. There they set a volatile flag and cancel the active loader
 * or expander, and the worker checks for this after each step.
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

// Runs the playlist load, expand and save requests one at a time on the IntentService worker thread.
// Since the service only lives for as long as a request takes, the current status is kept in shared
// preferences, where a newly created activity can check it.
public class Audio611945_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every result and error broadcast goes through it, so they are delivered
     * only within this app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * All four actions are built from this prefix, so intents made with these constants, such as
     * the one from createLoadIntent, match the checks in onHandleIntent.
     */
    public static String getActionPrefix(){ return "com.example.laguselfi.Audio611945.PlaylistManager."; }

    private final static String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    private final static String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    private final static String ACTION_CANCEL_PLAYLIST_MANAGER = getActionPrefix() + "action.CANCEL";
    private final static String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";

    private final static String SHARED_PREFERENCES_NAME = "com.example.laguselfi.Audio611945.PlaylistManager";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save, and read from the main thread by onStartCommand and onDestroy
     * so they can cancel a read or write in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to persistStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so the status must be persisted before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance; load and expand set it, and expand and save
     * read it.
     */
    private static Playlist currentPlaylist;

    public Audio611945_PlaylistManager() {
        super("Audio611945_PlaylistManager");
    }

    /**
     * Returns a playlist only when the file opens without failing and its age is within the limit.
     * Otherwise it returns null after storing NOT_FOUND, ERROR_LOADING or STALE. A cancelled open
     * returns null and stores nothing, leaving LOADING for onHandleIntent to turn into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try {
            long now = System.currentTimeMillis();

            loader.open(this, filename);
            if (loader.isCancelled())
                return playlist;
            if (loader.hasFailed()){
                persistStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            long fileModified = loader.timestamp;
            // A timestamp in the future gives a negative age, for example -1000 for a file stamped
            // one second ahead, which fails the fileAge >= 0 test and is marked STALE unless the
            // age check is skipped.
            long fileAge = now - fileModified;

            // With the default of 86400000 ms, a file modified 25 hours ago is marked STALE and
            // not loaded. createLoadIntent passes 0, which skips the age check.
            if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)){
                playlist = loader.readPlaylist(this);
                persistStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent stores it in
                // currentPlaylist and sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }

            persistStatus(PlaylistStatus.STALE);
            return playlist;
        }
        catch (FileNotFoundException fnfx){
            // A missing file gets its own status, so receivers can tell it apart from a read
            // error.
            persistStatus(PlaylistStatus.NOT_FOUND);
        } 
        catch (IOException ioex){
            ioex.printStackTrace();
            persistStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Rejects a null playlist or an empty filename, then writes through a loader wrapping the
     * playlist. It replaces the loader field, so a cancel or onDestroy sees the save's loader. On
     * success it stores SAVED and broadcasts the filename; otherwise it stores ERROR_SAVING and
     * broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist == null || filename == null || "".equals(filename)){
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        persistStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            persistStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.laguselfi.Audio611945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException ex){
            ex.printStackTrace();
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The ERROR broadcast carries the current status name, so a receiver can tell which step
     * failed; filename and playlist ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.laguselfi.Audio611945.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.laguselfi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.example.laguselfi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void persistStatus(PlaylistStatus status){
        this.status = status;
        // commit() writes synchronously, so getStatus in any component sees the new value as soon
        // as this method returns.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the stored status, not the field, so an activity can call them without a
     * running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Falls back to UNKNOWN when no status has ever been stored.
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled on destroy only while it reads or writes and the status is not
        // SAVING, so an ongoing save is left to finish; an expander is cancelled if it is pending
        // or expanding.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isExpanding()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {

            // Stored first so that isLoadingOrExpanding reports true for the whole time the file
            // is read.
            persistStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent; createLoadIntent always sets it to 0.
            final long maxAge = intent.getLongExtra("com.example.laguselfi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)){
                persistStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after the load returns. A cancel through the flag, the loader or any
            // expander still held from an expand request overrides the result and is reported as
            // CANCELLED_LOADING.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()){
                persistStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null){
                if (playlist != null){
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.laguselfi.Audio611945.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast goes out, so a receiver calling
                    // getCurrentPlaylist already gets the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.example.laguselfi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }

            // Reached with no cancel and a null playlist; the status extra tells which case it
            // was, for example STALE, NOT_FOUND or ERROR_LOADING, as stored by loadPlaylist.
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.laguselfi.Audio611945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.laguselfi.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);

            return;
        }

        if (ACTION_EXPAND_PLAYLIST.equals(action)){

            persistStatus(PlaylistStatus.EXPANDING);

            Playlist playlist;
            // Read once into a local, so the expansion keeps working on the same base even if
            // currentPlaylist is replaced meanwhile.
            Playlist basePlaylist = currentPlaylist;

            if (basePlaylist == null){
                persistStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = basePlaylist.id;

            // The four IDs name the string arrays for files, titles, descriptions and track types;
            // each defaults to 0 when the extra is absent.
            int filesResourceId = intent.getIntExtra("com.example.laguselfi.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResourceId = intent.getIntExtra("com.example.laguselfi.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResourceId = intent.getIntExtra("com.example.laguselfi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceId = intent.getIntExtra("com.example.laguselfi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String saveAsFilename = intent.getStringExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME");
            // A missing filename extra gives null, which passes the empty-string test;
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean save = !"".equals(saveAsFilename) && intent.getBooleanExtra("com.example.laguselfi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // A cancel that arrived before the expansion started ends the request here, with the
            // base playlist's ID in the error broadcast.
            if (cancelled){
                persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                playlist = null;
                return;
            } else if (basePlaylist == null) {
                playlist = null;
            } else {
                Resources resources = getResources();
                if (resources == null){
                    playlist = null;
                } else {

                    // Stored in the field before addTracks runs, so a cancel handled on the main
                    // thread can reach it.
                    expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                    if (expander != null){

                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                        // The base playlist's source, owner, modes and folder are carried over
                        // onto the expanded playlist.
                        expander.source = basePlaylist.source;
                        expander.ownerClassName = basePlaylist.ownerClassName;
                        expander.shuffleMode = basePlaylist.shuffleMode;
                        expander.repeatMode = basePlaylist.repeatMode;
                        expander.folder = basePlaylist.folder;

                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                }
            }

            // A cancel that lands during the expansion wins over a result, so a cancelled expansion
            // never replaces currentPlaylist.
            if (expander != null && expander.isCancelled()){
                persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // AudioService is told before currentPlaylist is replaced and before PLAYLIST_EXPANDED
            // is sent.
            if (playlist != null){
                persistStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
            } else {
                persistStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null){
                Intent broadcast = new Intent();
                broadcast.setAction("com.example.laguselfi.Audio611945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcast.putExtra("com.example.laguselfi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

            // The save runs after the EXPANDED broadcast, so the stored status then moves on from
            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
            if (save)
                savePlaylist(playlist, saveAsFilename);

            return;
        }

        if (ACTION_SAVE_PLAYLIST.equals(action)){
            // Saves whatever currentPlaylist holds; when it is null, savePlaylist stores
            // ERROR_SAVING and broadcasts an error.
            persistStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
            return;

        }

        if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
            // cancelling is done in onStartCommand, before the request gets queued here
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 turns off the staleness check, so a load started with this intent reads any
     * file that exists.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio611945_PlaylistManager.class);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.laguselfi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

}
