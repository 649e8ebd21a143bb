/*
 * Keeps a map of cached audio items for one named cache file at a time and drives the separate
 * downloader, loader, saver and updater services through intents. Their local broadcasts come back
 * to the four inner receivers, which update item states in the current map and re-broadcast the
 * results as AudioCache events. A static registry keyed by cache filename hands maps to the saver
 * and loader and outlives any one service instance within the process. Each started download
 * raises a counter and puts the service in the foreground with a progress notification. When the
 * counter drops back to zero, the map is saved if it changed and the notification is removed.
 */
package com.bellarix.laguselfi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands clients a ServiceBinder wrapping this instance, so bound clients call the public
 * final methods below directly on the main thread, the same thread that delivers the local
 * broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Keyed by cache filename and created lazily by registerCacheMap. ConcurrentHashMap rejects
	 * null keys and values, which is why a null map removes the entry instead of storing it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps; // save across service death
	
	LocalBroadcastManager localBroadcastManager;
	
	/**
	 * URIs whose downloads were started here or reported as downloading. A finish event decrements
	 * activeDownloads only while its URI is still in this set or belongs to the current file. The
	 * set is reset to null whenever it empties.
	 */
	private Set<String> queuedUrls;
	/**
	 * Name of the cache file that cacheMap belongs to. An empty value means none has been chosen
	 * yet, and selectFile then adopts the new file without saving anything first.
	 */
	private String currentFile = "";
	/**
	 * Names of the files whose save or load is in flight. They block a second start for the same
	 * name, and they are reset to an empty string when a matching result broadcast arrives. Both
	 * stay null until onCreate sets them.
	 */
	private String savingFile;
	private String loadingFile;
	private String nextFile = ""; // filename for next cache item to load after saving
	/**
	 * hasChanged compares these two. For example, a change at 5000 ms and a save at 4000 ms means
	 * there are unsaved changes.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Number of downloads holding the foreground notification. It goes up once per started
	 * download and down on each counted finish, cancel or error, and is clamped at zero.
	 */
	private int activeDownloads;
	
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * When non-null, receives every item status change after the broadcast for it has been sent.
	 */
	private AudioCacheListener statusListener;
	
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so progress updates rewrite the same ongoing notification instead of
	 * creating a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;
	


	/**
	 * An empty or null filename is ignored. A null map removes the entry, so registerCacheMap("a",
	 * null) drops a previous map for "a".
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0)
		{	
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			
			if (cacheMaps != null)
			{
				if (cacheMap != null)
					cacheMaps.put(filename, cacheMap);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	
	/**
	 * Returns null when the registry was never created, the name is empty, or nothing is
	 * registered under it.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap cacheMap = null;
		
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			cacheMap = cacheMaps.get(filename);
			
		return cacheMap;
	}
	
	
	/**
	 * Turns the outcome of a delete started by the map into a DELETED broadcast or an ERROR
	 * broadcast carrying the localized message and the path.
	 */
	private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener()
		{
			@Override
			public void onDeleteResult(String uri, String path, boolean success)
			{
				if (success)
					sendDeleted(uri, path);
				else
					sendErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		};
	
	
	/**
	 * The initializer runs when the instance is constructed, before onCreate, so a map exists from
	 * the start. onCreate only attaches the item listener to it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	
	
	/**
	 * Stamps lastChangeTime on every state change, so hasChanged reports the map as unsaved until
	 * a later SAVED broadcast arrives. It then re-broadcasts the change and forwards it.
	 */
	private AudioCacheListener itemListener = new AudioCacheListener()
		{
			@Override
			public void onStatusChanged(String uri, CacheItem.CacheState state)
			{
				lastChangeTime = System.currentTimeMillis();
				sendStatusChange(uri, state);
				
				if (statusListener != null)
					statusListener.onStatusChanged(uri, state);
			}
		};
		
		
	/**
	 * The state is sent as its enum name string, for example READY, rather than as the enum
	 * itself.
	 */
	private void sendStatusChange(String uri, CacheItem.CacheState state)
	{
		Intent intent = new Intent();

		intent.setAction("com.example.laguselfi.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.laguselfi.extra.STATUS", state.name());
		intent.putExtra("com.example.laguselfi.extra.FILE", uri);

		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	final void sendDownloaded(String uri, String path)
	{
		Intent intent = new Intent();

		intent.setAction("com.example.laguselfi.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.laguselfi.extra.FROM_URI", uri);
		intent.putExtra("com.example.laguselfi.extra.TO_PATH", path);

		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	final void sendDeleted(String uri, String path)
	{
		Intent intent = new Intent();

		intent.setAction("com.example.laguselfi.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra("com.example.laguselfi.extra.FROM_URI", uri);
		intent.putExtra("com.example.laguselfi.extra.TO_PATH", path);
		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	final void sendErrorMessage(String uri, String message)
	{
		Intent intent = new Intent();

		intent.setAction("com.example.laguselfi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra("com.example.laguselfi.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.laguselfi.extra.FILE", uri);

		localBroadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * Uses the same ERROR action as sendErrorMessage but without a message and with an empty FILE
	 * extra, so receivers cannot tie it to a particular item.
	 */
	final void sendError()
	{
		Intent intent = new Intent();

		intent.setAction("com.example.laguselfi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.laguselfi.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);
	}

	
	final void sendCancelled(String file)
	{
		Intent intent = new Intent();

		intent.setAction("com.example.laguselfi.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.laguselfi.extra.FILENAME", file);

		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	final void sendLoaded(String file)
	{
		Intent intent = new Intent();

		intent.setAction("com.example.laguselfi.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.laguselfi.extra.FILENAME", file);

		localBroadcastManager.sendBroadcast(intent);
	}
	

	/**
	 * Saves only the current file's map, and only when something changed after the last confirmed
	 * save.
	 */
	private  void saveIfChanged()
	{
		if (hasChanged())
		{
			startSaver(currentFile, cacheMap);
		}
	}


	/**
	 * Stores the flag under "notfound_" plus the name in the private "AudioCacheService"
	 * preferences, the same key loadAndMerge reads. For example, "b.cache" gives the key
	 * "notfound_b.cache". apply() writes it asynchronously.
	 */
	private static void markNotFound(Context context, String file)
	{
		if (file != null && file.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + file, true);
					editor.apply();
				}
			}
		}
	}

	
	/**
	 * Does nothing for an empty name, a null map, or a file whose save is still pending.
	 * ContextCompat calls startForegroundService on API 26 and above and startService on older
	 * versions.
	 */
	private void startSaver(String file, AudioCacheMap cacheMap)
	{
		if (file != null && file.length() > 0 && cacheMap != null)
		{
			if (!file.equals(savingFile))
			{
				Intent saverIntent =
						new Intent(this, AudioCacheSaver.class);

				// the saver picks the map up from the registry
				registerCacheMap(file, cacheMap);
				
				saverIntent.putExtra("com.example.laguselfi.extra.FILENAME", file);

				savingFile = file;

				ContextCompat.startForegroundService(this, saverIntent);
			}
		}
	}
	
	
	/**
	 * With no registered map for the file, a fresh empty map is registered and a load is started.
	 * When the loader's LOADED broadcast later calls this again, the registry entry is found, and
	 * mergeFrom runs only if that entry is a different object from the current map.
	 */
	private void switchFile(String file, boolean keepPreviousItems)
	{
		AudioCacheMap newMap = getCacheMap(file);
		
		if (newMap == null)
		{
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.listener = itemListener;
			
			registerCacheMap(file, cacheMap);
			loadFile(file);
		}
		else
		{
			// A map taken from the registry may have had its listeners cleared by an earlier
			// onDestroy, so both listeners are attached again before it becomes current.
			newMap.deleteListener = mapListener;
			newMap.listener = itemListener;
			
			if (keepPreviousItems && cacheMap != null && newMap != cacheMap)
				newMap.mergeFrom(cacheMap);
			
			cacheMap = newMap;
		}
		
		currentFile = file;
	}
	

	/**
	 * The comparison is strict, so a change and a save stamped in the same millisecond count as
	 * saved.
	 */
	private boolean hasChanged()
	{
		return lastChangeTime > lastSaveTime;
	}
	
	
	/**
	 * Uses the "audio_cache" channel that onCreate creates on API 26 and above. The alert-once
	 * setting keeps repeated progress updates from sounding again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			
			notificationBuilder.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("") // disable ticker
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		
		return notificationBuilder;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}


	/**
	 * Returning true makes the system call onRebind, rather than onBind, when clients bind again
	 * later.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set first because every broadcast sender and receiver registration below depends on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkState.init(this);
		AudioCacheMap.init(this);
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// Notification channels exist only from API 26. The low-importance, silent channel is
		// hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{	
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			
			notificationManager.createNotificationChannel(channel);
		}
		
		// Replaces a missing or shared DEFAULT map, so item changes made here never go into
		// AudioCacheMap.DEFAULT.
		if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT)
			cacheMap = new AudioCacheMap(mapListener);
		
		cacheMap.listener = itemListener;
		
		// Each receiver is registered only while its field is null. onDestroy unregisters it and
		// nulls the field, so every registration is paired with exactly one unregistration.
		if (downloaderReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.example.laguselfi.FileDownloader.broadcast.DOWNLOADED");
			
			filter.addAction("com.example.laguselfi.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.laguselfi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.laguselfi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.laguselfi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver,
						filter);
		}
		
		if (saverReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.example.laguselfi.AudioCacheSaver.broadcast.SAVED");
			
			filter.addAction("com.example.laguselfi.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.laguselfi.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver,
						filter);
				// Starts with an empty string so that the first save for any non-empty name is not
				// blocked.
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.example.laguselfi.AudioCacheLoader.broadcast.LOADED");
			
			filter.addAction("com.example.laguselfi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.laguselfi.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.laguselfi.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver,
						filter);
				loadingFile = "";
			}
		}
		
		if (updaterReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.example.laguselfi.AudioCacheUpdater.broadcast.SAVED");
			
			filter.addAction("com.example.laguselfi.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.laguselfi.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver,
						filter);
		}
	}


	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}


	/**
	 * Dispatches on the action. START and SET_ITEM do nothing here. START_NOT_STICKY means the
	 * system does not recreate the service after killing it unless new start intents are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		if (action.equals("com.example.laguselfi.AudioCache.action.START"))
		{
			
		}
		else if (action.equals("com.example.laguselfi.AudioCache.action.SAVE_CACHE"))
		{
			String file = intent.getStringExtra("com.example.laguselfi.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file. If both are empty,
			// startSaver later ignores the request.
			if ((file == null || file.length() == 0) &&
					currentFile != null && currentFile.length() > 0)
				file = currentFile;
			
			boolean onlyIfChanged = 
					intent.getBooleanExtra("com.example.laguselfi.extra.ONLY_IF_CHANGED", false);
			
			// When ONLY_IF_CHANGED is false, the save runs even with no changes since the last
			// save.
			if (!onlyIfChanged || hasChanged())
				saveCacheFor(file);
		}
		else if (action.equals("com.example.laguselfi.AudioCache.action.LOAD_CACHE"))
		{
			String file = intent.getStringExtra("com.example.laguselfi.extra.FILENAME");
			if ((file == null || file.length() == 0) &&
					currentFile != null && currentFile.length() > 0)
				file = currentFile;
			
			loadFile(file);
		}
		else if (action.equals("com.example.laguselfi.AudioCache.action.SET_ITEM"))
		{
			
		}
		else if (action.equals("com.example.laguselfi.AudioCache.action.DOWNLOAD"))
		{
			// The boolean result of download is dropped. Callers that start the service this way
			// learn the outcome only through broadcasts.
			download(intent.getStringExtra("com.example.laguselfi.extra.FROM_URI"),
					intent.getBooleanExtra("com.example.laguselfi.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.example.laguselfi.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.example.laguselfi.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.example.laguselfi.AudioCache.action.DELETE"))
		{
			deleteCached(intent.getStringExtra("com.example.laguselfi.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}
	

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);

	}


	/**
	 * The receivers are unregistered first, so no downloader, loader or saver results reach the
	 * service while it shuts down. saveIfChanged still starts the saver, which gets the map from
	 * the static registry.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfChanged();
		
		// The registered map can outlive this instance in the static registry, so its listeners
		// are cleared to stop it from calling back into a destroyed service.
		if (cacheMap != null)
		{
			cacheMap.listener = null;
			cacheMap.deleteListener = null;
		}
		
		cacheMap = null;

		super.onDestroy();
	}
	
	
	private void saveCacheFor(String file)
	{
		startSaver(file, cacheMap);
	}
	
	
	/**
	 * The set ignores duplicates, so queuing the same URI twice leaves one entry.
	 */
	private void addQueued(String uri)
	{
		if (queuedUrls == null)
			queuedUrls = new ArraySet<String>();
		
		queuedUrls.add(uri);
	}


	/**
	 * Skips an empty name or a file that is already loading. The loader is started with
	 * startService, not as a foreground service.
	 */
	final void loadFile(String file)
	{
		if (file != null && file.length() > 0 &&
				!file.equals(loadingFile))
		{
			Intent loaderIntent =
					new Intent(this, AudioCacheLoader.class);

			loaderIntent.putExtra("com.example.laguselfi.extra.FILENAME", file);
			
			loadingFile = file;
			startService(loaderIntent);
			
			// Clears a matching nextFile so the save-result handlers do not start the same load a
			// second time.
			if (file.equals(nextFile))
				nextFile = "";
		}
	}


	/**
	 * The file must be non-null, and an empty name is ignored. Selecting the current file does
	 * nothing. With no current file, the new file is adopted and the items gathered so far are
	 * kept. Otherwise the old file's map is registered and saved, and the switch happens without
	 * merging. For example, going from "a" to "b" saves "a", then loads or reuses "b".
	 */
	public final void selectFile(String file)
	{
		if (file.length() > 0)
		{
			if (cacheMap != null)
			{
				if (file.equals(currentFile))
					return;
				else
				if (currentFile == null || currentFile.length() <= 0)
				{
					switchFile(file, true);
					return;
				}
				
				registerCacheMap(currentFile, cacheMap);
				saveCacheFor(currentFile);
			}
				
			switchFile(file, false);
		}
	}


	public final void setProgress(String uri, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(uri, progress);
	}


	/**
	 * Returns true when the URI is already queued, already present on disk, or newly started.
	 * Returns false when there is no map, the URI is empty, or there is no network. A URI marked
	 * cached whose file is missing falls through and is downloaded again.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		if (isQueued(uri))
			return true;
		
		if (cacheMap != null && uri != null && uri.length() > 0)
		{
			// use the cached file unless overwrite is set
			boolean cached = !overwrite && cacheMap.isCached(uri);
			if (cached)
			{
				String path = cacheMap.getFilePath(uri);
				if (new File(path).exists())
				{
					// A cached item found on disk is reset to READY and announced with
					// ALREADY_IN_CACHE. The counter is not raised and the service does not enter
					// the foreground.
					cacheMap.setState(uri, CacheItem.CacheState.READY);
					
					Intent intent = new Intent();

					intent.setAction("com.example.laguselfi.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.laguselfi.extra.FROM_URI", uri);
					intent.putExtra("com.example.laguselfi.extra.TO_PATH", path);

					localBroadcastManager.sendBroadcast(intent);
					
					return true;
				}
			}
			
			if (NetworkState.isConnected())
			{
				cacheMap.setState(uri, CacheItem.CacheState.QUEUED);

				// The result of mkdirs is ignored. A directory that already exists is fine.
				File cacheDir = new File(cacheMap.getDirectory());
				cacheDir.mkdirs();
				
				// The generated path is stored in the map before the TO_PATH extra reads it back
				// with getFilePath.
				String path = cacheMap.generatePath(uri);
				cacheMap.setPath(uri, path);

				Intent downloaderIntent =
					new Intent(this, FileDownloader.class);

				downloaderIntent.putExtra("com.example.laguselfi.extra.FROM_URI",
						uri);
				downloaderIntent.putExtra("com.example.laguselfi.extra.TO_PATH",
						cacheMap.getFilePath(uri));			
				downloaderIntent.putExtra("com.example.laguselfi.extra.ACCEPT_HEADER",
						"audio/*");
				downloaderIntent.putExtra("com.example.laguselfi.extra.AUTOPLAY", autoPlay);
				
				// Tags the download with the file that was current when it started. Broadcasts
				// that arrive after a switch can then be told apart from downloads for the new
				// file.
				downloaderIntent.putExtra("com.example.laguselfi.extra.AUDIO_CACHE_FILENAME",
						currentFile);
				downloaderIntent.putExtra("com.example.laguselfi.extra.TIMESTAMP", 
						System.currentTimeMillis());

				
				if (autoPlayIntent != null)
					downloaderIntent.putExtra("com.example.laguselfi.extra.AUTOPLAY_INTENT", 
							autoPlayIntent);

				downloaderIntent.putExtra("com.example.laguselfi.extra.OVERWRITE", false);

				ArrayList<String> unacceptables = new ArrayList<String>();
				unacceptables.add("text/html");

				downloaderIntent.putStringArrayListExtra(
						"com.example.laguselfi.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

				// All downloads share one notification id, so several concurrent downloads show a
				// single notification. The counter is raised before startForeground so every start
				// is matched by one later decrement.
				Notification notification = getNotificationBuilder().setContentText("").build();
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				
				startService(downloaderIntent);
				// Queued only after the start, and the isQueued check at the top of this method
				// then stops a second start for the same URI.
				addQueued(uri);
				return true;
			}
			else return false;
		}
		else return false;
	}
	
	
	final boolean isQueued(String uri)
	{
		return (queuedUrls != null && uri != null && queuedUrls.contains(uri));
	}


	public final boolean downloadFile(String uri)
	{
		return download(uri, false, false, null);
	}


	/**
	 * Acts only while the item is QUEUED or DOWNLOADING. The state changes and the counter drop
	 * come later, from the downloader's CANCELLED broadcast.
	 */
	public final void cancelDownload(String uri)
	{
		if (cacheMap != null && uri != null && uri.length() > 0)
		{
			CacheItem.CacheState state = cacheMap.getState(uri);
			if (state == CacheItem.CacheState.QUEUED ||
					state == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent(
					"com.example.laguselfi.FileDownloader.action.CANCEL",
					null,
					getApplicationContext(),
					FileDownloader.class
				);
				
				intent.putExtra("com.example.laguselfi.extra.FROM_URI", uri);
				intent.putExtra("com.example.laguselfi.extra.TIMESTAMP",
					System.currentTimeMillis());
				intent.putExtra("com.example.laguselfi.extra.AUDIO_CACHE_FILENAME",
					currentFile);
				
				startService(intent);
			}
		}
	}
	

	/**
	 * Returns false when there is no map, the URI is empty, the network is down, or the item is
	 * not cached. Otherwise it returns true, whether the delete runs in the background, the file
	 * was already gone, or the stored path is empty.
	 */
	public final boolean deleteCached(String uri)
	{
		if (cacheMap != null && uri != null && uri.length() > 0)
		{
			if (NetworkState.isConnected())
			{
				if (cacheMap.isCached(uri))
				{
					final String path = cacheMap.getFilePath(uri);
					// The callback keeps this map, as onDestroy drops the field before a delete ends.
					final AudioCacheMap map = cacheMap;
					
					if (path != null && path.length() > 0)
					{
						File fileToDelete = new File(path);
						if (fileToDelete.exists())
						{
							// FileDeleter runs the delete in the background and reports the result
							// through the callback.
							FileDeleter deleter = new FileDeleter(
								new FileDeleter.DeleteResultCallback() {
									@Override
									public void onResult(boolean deleted)
									{
										if (deleted)
										{
											map.setDownloaded(uri, false);
											map.setState(uri, CacheItem.CacheState.READY);
											sendDeleted(uri, path);
										}
										else
											sendErrorMessage(uri,
												getString(R.string.unable_to_delete_file, path));
									}
								} );
							deleter.execute(new String[] {path});
							
							return true;
						}
						else
						{
							// The file is already missing, so the entry is reset at once and no
							// DELETED broadcast is sent.
							cacheMap.setDownloaded(uri, false);
							cacheMap.setState(uri, CacheItem.CacheState.READY);
						}
					}
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Applies downloader broadcasts to the current map when they were tagged with the current file
	 * or concern an item the map already holds. Each branch returns, so only one branch runs per
	 * broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String cacheFile = intent.getStringExtra("com.example.laguselfi.extra.AUDIO_CACHE_FILENAME");

			// For example, a download started under "a" that finishes after a switch to "b" is
			// applied to b's map only if that map has the URI.
			boolean forCurrentFile = (cacheFile != null && cacheFile.equals(currentFile));

			if ("com.example.laguselfi.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.example.laguselfi.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (forCurrentFile || cacheMap.hasItem(uri))
					{
						String path = intent.getStringExtra("com.example.laguselfi.extra.TO_PATH");
						
						cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
						// Adds the URI back to the queue set so that the later finish, cancel or
						// error for it is counted.
						addQueued(uri);
						
						Intent broadcast = new Intent();

						broadcast.setAction("com.example.laguselfi.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra("com.example.laguselfi.extra.FROM_URI",
								uri);
						broadcast.putExtra("com.example.laguselfi.extra.TO_PATH",
								path);

						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
				return;
			}
			
			if ("com.example.laguselfi.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.example.laguselfi.extra.FROM_URI");
				
				if (uri != null && uri.length() > 0)
				{
					if (forCurrentFile || cacheMap.hasItem(uri))
					{
						String path = intent.getStringExtra("com.example.laguselfi.extra.TO_PATH");
						
						cacheMap.setDownloaded(uri, true);
						cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
						
						boolean autoPlay =
								intent.getBooleanExtra("com.example.laguselfi.extra.AUTOPLAY", false);
						
						if (autoPlay)
						{
							PendingIntent pendingIntent = intent.getParcelableExtra(
									"com.example.laguselfi.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send(); // auto play
								}
								catch (PendingIntent.CanceledException e)
								{ }
							}
						}
						
						// Read before the URI is removed from the queue set, because isQueued
						// would return false after the removal.
						boolean isCounted =
								(forCurrentFile || isQueued(uri));
						
						if (queuedUrls != null)
						{
							queuedUrls.remove(uri);
							if (queuedUrls.isEmpty())
								queuedUrls = null;
						}

						sendDownloaded(uri, path);
						
						if (isCounted)
						{
							activeDownloads--;
							// When the last counted download ends, the map is saved if changed and
							// the foreground notification is removed. The clamp at zero covers
							// finishes that were never counted up.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true); // remove the notification
							}
						}
					}
					
					// A download tagged with another cache file is handed to AudioCacheUpdater,
					// with all the original extras plus the file, key and path.
					// AudioCacheUpdaterReceiver then finishes the counting and sends the
					// DOWNLOADED broadcast for it.
					if (!forCurrentFile)
					{
						// let the updater record url and path in the other cache file

						String path = intent.getStringExtra("com.example.laguselfi.extra.TO_PATH");
						if (cacheFile != null && !cacheFile.isEmpty() &&
							uri != null && !uri.isEmpty() &&
							path != null && !path.isEmpty())
						{
							Intent updaterIntent =
								new Intent(
									"com.example.laguselfi.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, 
									getApplicationContext(),
									AudioCacheUpdater.class
								);

							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							
							updaterIntent.putExtra("com.example.laguselfi.extra.AUDIO_CACHE_FILENAME", cacheFile);
							updaterIntent.putExtra("com.example.laguselfi.extra.KEY", uri);
							updaterIntent.putExtra("com.example.laguselfi.extra.PATH", path);
							
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
				
				return;
			}

			// Only updates the notification. The map's progress is not touched here.
			if ("com.example.laguselfi.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.example.laguselfi.extra.FROM_URI");
				
				if (uri != null && uri.length() > 0)
				{
					if (forCurrentFile || cacheMap.hasItem(uri))
					{
						long progress =
								intent.getLongExtra("com.example.laguselfi.extra.PROGRESS_BYTES", 0);

						long maxBytes =
								intent.getLongExtra("com.example.laguselfi.extra.TOTAL_BYTES", 0);
						
						String path = intent.getStringExtra("com.example.laguselfi.extra.TO_PATH");
						String name = "";
						if (path != null)
						{
							// Takes the part after the last '/', or after the last '\\' if there
							// is no '/'. For example, "/data/music/song.mp3" becomes "song.mp3",
							// and a path with neither separator is used whole.
							int slashPos = path.lastIndexOf('/');
							if (slashPos < 0)
								slashPos = path.lastIndexOf('\\');
							if (slashPos >= 0)
								name = path.substring(slashPos + 1);
							else
								name = path;
						}
						
						Notification notification = getNotificationBuilder()
								.setContentText(name)
								.setProgress((int)maxBytes, (int)progress, false)
								.build();
						// Posting under the startForeground id replaces the foreground
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				
				return;
			}

			if ("com.example.laguselfi.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.example.laguselfi.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (forCurrentFile || cacheMap.hasItem(uri))
					{
						cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
						
						// Unlike the DOWNLOADED branch, the URI is removed from the queue set only
						// when the event is counted.
						boolean isCounted = (forCurrentFile || isQueued(uri));
						if (isCounted)
						{
							if (queuedUrls != null)
							{
								queuedUrls.remove(uri);
								if (queuedUrls.isEmpty())
									queuedUrls = null;
							}
							
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true); // remove the notification
							}
						}
					}
				}
				return;
			}

			if ("com.example.laguselfi.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.example.laguselfi.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (forCurrentFile || cacheMap.hasItem(uri))
					{
						cacheMap.setState(uri, CacheItem.CacheState.ERROR);
						
						String message =
								intent.getStringExtra("com.example.laguselfi.extra.ERROR_MESSAGE");
						// A downloader message is re-broadcast without a FILE extra. Without a
						// message, the generic sendError is used instead.
						if (message != null && message.length() > 0)
						{
							Intent broadcast = new Intent();

							broadcast.setAction("com.example.laguselfi.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.example.laguselfi.extra.ERROR_MESSAGE", message);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						else
							sendError();
						
						boolean isCounted = (forCurrentFile || isQueued(uri));
						if (isCounted)
						{
							if (queuedUrls != null)
							{
								queuedUrls.remove(uri);
								if (queuedUrls.isEmpty())
									queuedUrls = null;
							}
							
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true); // remove the notification
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Handles both ordinary loads, which are tracked by loadingFile, and merge loads started by
	 * loadAndMerge, which set MERGE_AND_DELETE and never touch loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.laguselfi.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String file = intent.getStringExtra("com.example.laguselfi.extra.FILENAME");
				if (file != null && file.length() > 0)
				{
					boolean mergeAndDelete = 
						intent.getBooleanExtra("com.example.laguselfi.extra.MERGE_AND_DELETE", false);
						
					boolean success = false;
					
					// The other file's map absorbs the current items, becomes the current map and
					// is registered under the current name. Its file is deleted, flagged as not
					// found and dropped from the registry. For example, with current "a" and
					// merged "b", map b takes a's items and is from then on saved as "a".
					if (mergeAndDelete)
					{	
						// merge the current map into the loaded file's map,
						// then delete that file
						if (file.length() > 0 && !file.equals(currentFile))
						{
							AudioCacheMap otherCacheMap = getCacheMap(file);
							if (otherCacheMap != null)
							{
								otherCacheMap.deleteListener = mapListener;
								otherCacheMap.listener = itemListener;

								if (otherCacheMap != cacheMap)
								{
									if (cacheMap != null)
										otherCacheMap.mergeFrom(cacheMap);
								}

								cacheMap = otherCacheMap;
								registerCacheMap(currentFile, cacheMap);
								
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File cacheFile = getFileStreamPath(file);
								String path = cacheFile.getAbsolutePath();

								if (cacheFile.exists())
								{
									FileDeleter deleter = new FileDeleter(
										new FileDeleter.DeleteResultCallback() {
											@Override
											public void onResult(boolean deleted)
											{
												// just delete without notifying view
											}
										}
									);
									deleter.execute(new String[] {path});
								}
								
								markNotFound(AudioCacheService.this, file);
								
								if (cacheMaps != null)
									cacheMaps.remove(file);
								
								success = true;
							}
						}
						
						if (success)
						{
							// Marking a change makes the next save write the merged map under the
							// current file name.
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(file);
						}
							
						// Returns without touching loadingFile, because merge loads never set it.
						return;
					}
					else if (file.equals(currentFile))
					{	
						switchFile(file, true);
						
						if (file.equals(nextFile))
							nextFile = "";
						
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(file);
						// Cleared last so the same file can be loaded again.
						loadingFile = "";
					} 
				}
				
				return;
			}
			
			String file = intent.getStringExtra("com.example.laguselfi.extra.FILENAME");
			
			if ("com.example.laguselfi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{	
				// Results are reported only for the load currently in flight. Stale results are
				// dropped.
				if (file != null && file.equals(loadingFile))
				{
					sendCancelled(file);
					loadingFile = "";
				}
				return;
			}

			if ("com.example.laguselfi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				boolean mergeAndDelete = 
					intent.getBooleanExtra("com.example.laguselfi.extra.MERGE_AND_DELETE", false);
					
				// In merge mode, a missing file is flagged so loadAndMerge skips it from then on.
				// A regular load reports a generic error instead.
				if (mergeAndDelete)
				{	
					markNotFound(AudioCacheService.this, file);
				}
				else
				{
					if (file != null && file.equals(loadingFile))
					{
						sendError();
						loadingFile = "";
					}
				}
				return;
			}

			if ("com.example.laguselfi.AudioCacheLoader.broadcast.ERROR".equals(action))
			{	
				boolean mergeAndDelete = 
					intent.getBooleanExtra("com.example.laguselfi.extra.MERGE_AND_DELETE", false);
					
				// Merge-mode errors are silent and set no flag, so a later loadAndMerge call tries
				// the same file again.
				if (!mergeAndDelete)
				{
					if (file != null && file.equals(loadingFile))
					{
						sendError();
						loadingFile = "";
					}
				}
			}
		}
	}
	
	
	/**
	 * Saver results are accepted only for the file named in savingFile. Each result clears
	 * savingFile, then starts any load waiting in nextFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.laguselfi.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String file = intent.getStringExtra("com.example.laguselfi.extra.FILENAME");
				if (file != null && file.equals(savingFile))
				{
					// Any change stamped before this moment, including one made while the saver
					// was running, now counts as saved for hasChanged.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcast = new Intent();

					broadcast.setAction("com.example.laguselfi.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.example.laguselfi.extra.FILENAME", file);
					localBroadcastManager.sendBroadcast(broadcast);

					savingFile = "";

					if (nextFile != null && nextFile.length() > 0)
					{
						loadFile(nextFile);
						nextFile = "";
					}
				}
				return;
			}
			
			if ("com.example.laguselfi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{	
				String file = intent.getStringExtra("com.example.laguselfi.extra.FILENAME");
				if (file != null && file.equals(savingFile))
				{
					sendCancelled(file);
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0)
					{
						loadFile(nextFile);
						nextFile = "";
					}
				}
				return;
			}

			if ("com.example.laguselfi.AudioCacheSaver.broadcast.ERROR".equals(action))
			{	
				String file = intent.getStringExtra("com.example.laguselfi.extra.FILENAME");
				if (file != null && file.equals(savingFile))
				{
					sendError();
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0)
					{
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}
	
	
	/**
	 * Finishes downloads that were handed to AudioCacheUpdater for another cache file. Only URIs
	 * still in the queue set lower the counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.laguselfi.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.example.laguselfi.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.example.laguselfi.extra.PATH");
					boolean autoPlay =
							intent.getBooleanExtra("com.example.laguselfi.extra.AUTOPLAY", false);
					
					if (autoPlay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra(
								"com.example.laguselfi.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send(); // auto play
							}
							catch (PendingIntent.CanceledException e)
							{ }
						}
					}
					
					// An uncounted key still gets its DOWNLOADED broadcast, but it does not lower
					// the counter.
					boolean isCounted = isQueued(key);
					
					if (isCounted)
					{
						if (queuedUrls != null)
						{
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
								queuedUrls = null;
						}

						sendDownloaded(key, path);
						
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true); // remove the notification
						}
					}
					else
						sendDownloaded(key, path);
				}
				return;
			}
			
			if ("com.example.laguselfi.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{	
				String key = intent.getStringExtra("com.example.laguselfi.extra.KEY");
				if (key != null && key.length() > 0)
				{
					boolean isCounted = isQueued(key);
					
					if (isCounted)
					{
						if (queuedUrls != null)
						{
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
								queuedUrls = null;
						}
						
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true); // remove the notification
						}
					}
				}
				return;
			}

			if ("com.example.laguselfi.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{	
				String key = intent.getStringExtra("com.example.laguselfi.extra.KEY");
				if (key != null && key.length() > 0)
				{
					boolean isCounted = isQueued(key);
					
					if (isCounted)
					{
						if (queuedUrls != null)
						{
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
								queuedUrls = null;
						}
						
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true); // remove the notification
						}
					}
				}
				return;
			}
		}
	}
	
	public final void setDownloaded(String uri, boolean downloaded)
	{
		if (cacheMap != null)
			cacheMap.setDownloaded(uri, downloaded);
	}


	public final void setStatus(String uri, CacheItem.CacheState state)
	{
		if (cacheMap != null)
			cacheMap.setState(uri, state);
	}


	public final boolean hasItem(String uri)
	{
		return (cacheMap != null && cacheMap.hasItem(uri));
	}


	public final boolean isCached(String uri)
	{
		return (cacheMap != null && cacheMap.isCached(uri));
	}


	/**
	 * Without a map, returns an empty string rather than null.
	 */
	public final String getFilePath(String uri)
	{
		if (cacheMap != null)
			return cacheMap.getFilePath(uri);
		else
			return "";
	}
	

	/**
	 * Without a map, returns CacheItem.empty() rather than null.
	 */
	public final CacheItem getItem(String uri)
	{
		return (cacheMap != null) ? cacheMap.getItem(uri) : CacheItem.empty();
	}


	/**
	 * The file must be non-null. The loader is started in merge mode without setting loadingFile,
	 * so it neither blocks nor is blocked by a regular load of another file.
	 */
	@Override
	public final void loadAndMerge(String file)
	{
		if (file.length() > 0)
		{
			boolean skip = false;
			
			// check against the list of cache files marked not found
			// (files already merged and deleted, or missing)
			
			if (file.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
					skip = prefs.getBoolean("notfound_" + file, false);
			}
			
			// skip if file is already loaded
			// or if it was previously marked not found
			if (!skip && !file.equals(currentFile))
			{
				Intent loaderIntent =
					new Intent(this, AudioCacheLoader.class);

				// setting MERGE_AND_DELETE will prevent
				// AudioCacheService cache file switch
				loaderIntent.putExtra("com.example.laguselfi.extra.FILENAME", file);
				// Makes the LOADED handler merge and delete this file instead of switching to it.
				loaderIntent.putExtra("com.example.laguselfi.extra.MERGE_AND_DELETE", true);
				
				startService(loaderIntent);
			}	
		}
	}
}
