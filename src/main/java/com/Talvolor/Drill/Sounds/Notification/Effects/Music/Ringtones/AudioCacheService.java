/*
 * Keeps a map of audio entries keyed by source URI, starts downloads, deletions, loads and saves
 * for them, and reports each step as a local broadcast under the AudioCache actions.
 * onStartCommand and the AudioCacheApi methods act on currentCache, while FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater run as separate services and report back
 * through LocalBroadcastManager to the four inner receivers that onCreate registers. Maps are
 * shared by file name in the static caches registry, which startSaver fills before passing only a
 * name to AudioCacheSaver. savingFileName and loadingFileName hold back a repeat save or load of
 * the same name, and pendingDownloads with activeDownloads track downloads in flight; when the
 * count reaches zero the cache is saved if changed and the foreground notification is removed.
 * onCreate must run before any broadcast is sent, because it creates broadcastManager.
 */
package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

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

public class AudioCacheService extends Service implements AudioCacheApi {
   /**
    * Passed as the first constructor argument to each AudioCacheMap this service creates, and
    * returned by getDefaultCacheSize.
    */
   private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Name under which currentCache is registered and saved; empty until selectCache sets it.
     * FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME extra of each result with it to
     * decide whether the result belongs to the current cache.
     */
    String currentFileName = "";
   /**
    * Milliseconds from System.currentTimeMillis. Every status change and every applied load moves
    * this ahead, and hasUnsavedChanges compares it with lastSaveTime.
    */
   private long lastChangeTime;
   private long lastSaveTime;
   /**
    * Taken when a save is launched and copied into lastSaveTime only when that save reports SAVED.
    * A cancelled or failed save leaves lastSaveTime alone, so the cache still counts as changed.
    */
   private long saveStartTime;
    /**
     * Raised once per queued download by startForegroundNotification and lowered by
     * decrementActiveDownloads, which clamps it at 0 and leaves the foreground state at that
     * point.
     */
    private int activeDownloads;
   LocalBroadcastManager broadcastManager;
    /**
     * Static, so every instance and every caller of getCache and registerCache in the process sees
     * the same entries. It is created on the first registration with a non-empty name. A
     * ConcurrentHashMap rejects null keys and values, which is why registerCache removes the entry
     * instead of storing a null cache.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Built in the constructor and attached to each map that becomes current, so deletions
     * reported by AudioCacheMap turn into DELETED or ERROR broadcasts from this service.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener;
    /**
     * URIs whose download was queued or announced as DOWNLOADING and whose final result has not
     * yet been counted. The set is null whenever it is empty, because removePendingDownload drops
     * it, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty when none is running. startSaver skips a request for
     * this same name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Created lazily by getNotificationBuilder and reused, so each build keeps the title, icon and
     * flags and only the text and progress change.
     */
    private NotificationCompat.Builder notificationBuilder;   private NotificationManager notificationManager;
   /**
    * A load waiting behind a save. Each of the three saver outcomes loads a non-empty value here
    * and then resets it to empty.
    */
   private String pendingLoadFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the load in flight, or empty. loadCache ignores a second request for this name; a
     * LOADED result, or a cancel, missing file or error that matches it, clears it again.
     */
    private AudioCacheLoaderReceiver loaderReceiver;  private String loadingFileName;
    /**
     * The map that every item getter and setter works on. It is replaced by selectCache and
     * mergeCache and set to null in onDestroy, which is why the accessors test it for null.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;   AudioCacheMap currentCache;
    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheApi.StatusListener listener;

    static int getDefaultCacheSize(){return DEFAULT_CACHE_SIZE;}
    @Override
    public IBinder onBind(Intent arg0) {return new ServiceBinder<>(this);}
    /**
     * Returning true asks the system to call onRebind, rather than onBind, when a client binds
     * again after all clients had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {return true;}
    /**
     * A null or empty filename is ignored. A null cache removes the entry under that name, for
     * example registerCache("a", null) drops "a", while a non-null cache replaces any map already
     * stored under the name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {caches = new ConcurrentHashMap<>();}
            if (cache != null) {caches.put(filename, cache);}
            else {caches.remove(filename);}
        }
    }

    /**
     * Takes the text after the last '/', and looks for '\\' only when there is no '/'. For
     * "/data/files/song.mp3" this gives "song.mp3", for "a\\b.ogg" it gives "b.ogg", a path with
     * no separator is returned unchanged, and null gives "".
     */
    private static String getFileName(String path){
        if (path == null) {return "";}
        int pos = path.lastIndexOf('/');
        if (pos < 0) {pos = path.lastIndexOf('\\');}
        if (pos >= 0) {return path.substring(pos + 1);}
        return path;
    }

    /**
     * The flag lives under "notfound_" plus the name in the private preferences file
     * "AudioCacheService". filename must not be null, since its length is read directly; an empty
     * name returns false without reading preferences.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean not_found = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (prefs != null) {not_found = prefs.getBoolean("notfound_" + filename,false);}
        }
        return not_found;
    }

    /**
     * Called once for each FileDownloader started, whose DOWNLOADED, CANCELLED or ERROR result
     * lowers activeDownloads again through decrementActiveDownloads. Reusing the same notification id
     * replaces the current foreground notification instead of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        // The same id is used for the progress notifications that FileDownloaderReceiver posts, so
        // those progress updates change this foreground notification in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Does nothing for an empty key, a null cache, or a key that is already being saved. The
     * intent carries only the name, so the cache is registered under that name first, where
     * getCache can look it up.
     */
    private void startSaver(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cache != null) {
                if (!key.equals(savingFileName)) {
                    Intent in = new Intent(this, AudioCacheSaver.class);
                    registerCache(key, cache);
                    in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",key);
                    savingFileName = key;
                    // Recorded before the saver starts, so any change after this moment leaves
                    // lastChangeTime later than the lastSaveTime that the SAVED result sets.
                    saveStartTime = System.currentTimeMillis();
                    // ContextCompat uses startForegroundService on Android 8.0 and later and plain
                    // startService on older releases.
                    ContextCompat.startForegroundService(this, in);
                }
            }
        }
    }

   /**
    * Returns null for a null or empty name, and before anything has been registered, because
    * caches is still null at that point.
    */
   public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * Sets the flag that isMarkedNotFound reads. apply() writes the change to disk in the
     * background, but the in-memory preferences show the new value at once. A null or empty name
     * is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename,true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Runs before onCreate, while broadcastManager is still null. The initial map gets
     * statusBroadcaster only in onCreate, because onStatusChanged sends through broadcastManager.
     */
    public AudioCacheService() {
        // Translates the outcome of a deletion inside AudioCacheMap: success becomes a DELETED
        // broadcast with id and path, and failure becomes an ERROR carrying the formatted
        // unable_to_delete_file message.
        deleteListener = new AudioCacheMap.CacheDeleteListener() {
            @Override
            public final void onFileDeleted(String id, String path, boolean deleted) {
                if (deleted) {broadcastDeleted(id, path);}
                else {broadcastErrorFor(id, getString(R.string.unable_to_delete_file, path));}
            }
        };
        currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE,deleteListener);
        // Each status change first moves lastChangeTime ahead, which makes hasUnsavedChanges true
        // and causes the next saveIfChanged to write the cache. It then broadcasts the status,
        // with the enum sent as its name string, and finally notifies listener.
        statusBroadcaster = new AudioCacheApi.StatusListener() {
            @Override
            public final void onStatusChanged(String id, CacheItem.Status status) {
                lastChangeTime = System.currentTimeMillis();
                Intent in = new Intent();
                in.setAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
                in.addCategory(Intent.CATEGORY_DEFAULT);
                in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS",status.name());
                in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILE",id);
                broadcastManager.sendBroadcast(in);
                if (listener != null) {listener.onStatusChanged(id, status);}
            }
        };
    }

    // Merges a loaded cache file into the current cache, then deletes the file and marks it as gone.
    private boolean mergeCache(String filename) {
        // A name equal to currentFileName is refused. Merging the active file would delete its
        // stored file and remove its registration.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap cache = getCache(filename);
            if (cache != null) {
                // The loaded map is rewired to this service's listeners before it becomes current,
                // so its later deletions and status changes are broadcast.
                cache.deleteListener = deleteListener;
                cache.statusListener = statusBroadcaster;
                // The loaded map absorbs the entries of the map in use, and then replaces it.
                // Skipping the merge when both are the same object avoids merging a map into
                // itself.
                if (cache != currentCache && currentCache != null) {cache.mergeFrom(currentCache);}
                currentCache = cache;
                // The merged map is registered under currentFileName, not under the loaded name,
                // so the next save of the current file writes the merged data.
                registerCache(currentFileName, currentCache);
                // getFileStreamPath resolves the name inside the app's private files folder. The
                // file is deleted on a background task, and the callback ignores the outcome.
                File f = getFileStreamPath(filename);
                String path = f.getAbsolutePath();
                if (f.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean deleted) {
                        }
                    })).execute(new String[] {path});
                }
                // The loaded name is flagged as not found and dropped from the registry, so later
                // lookups by that name return null.
                markNotFound(this, filename);
                if (caches != null) {caches.remove(filename);}
                // A true result makes the loader receiver move lastChangeTime and broadcast
                // LOADED.
                return true;
            }
        }
        return false;
    }

   @Override
   public void onCreate() {
        super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
       notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
       // Notification channels exist from Android 8.0 on. "audio_cache" must match the channel id
       // used by getNotificationBuilder, and IMPORTANCE_LOW with lights and vibration off keeps
       // download progress quiet.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           NotificationChannel channel = new NotificationChannel("audio_cache", this.getString
             (R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
           channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
           channel.setShowBadge(false);
           channel.enableLights(false);
           channel.enableVibration(false);
           notificationManager.createNotificationChannel(channel);
       }
      // FileDownloaderReceiver calls currentCache without a null check, so a real map must exist
      // before that receiver is registered below.
      if (currentCache == null
        || currentCache == AudioCacheMap.EMPTY
        ) {currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE,deleteListener);}
      // Attached here rather than in the constructor because statusBroadcaster sends through
      // broadcastManager, which now exists.
      currentCache.statusListener = statusBroadcaster;
      IntentFilter filter;
      // LocalBroadcastManager delivers only within this process. Each filter lists
      // CATEGORY_DEFAULT because the helpers' intents may carry it, and an intent matches only if
      // all of its categories appear in the filter.
      if (downloaderReceiver == null) {
         filter = new IntentFilter("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
       if (saverReceiver == null) {
           filter = new IntentFilter("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
           filter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
           filter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);
           saverReceiver = new AudioCacheSaverReceiver();
           broadcastManager.registerReceiver(saverReceiver, filter);
           // Starts the instance with no save in flight, so the first startSaver for any name goes
           // ahead.
           savingFileName = "";
       }
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Handles only results whose FILENAME equals savingFileName, so a stale result from an earlier
     * save is ignored. Each of the three outcomes clears savingFileName and then starts any load
     * that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            Intent in;
            if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Changes made while the save ran are after its start, so they stay unsaved.
                    lastSaveTime = saveStartTime;
                    in = new Intent();
                    in.setAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(in);
                    savingFileName = "";
                    // The explicit reset below covers the case where loadCache skips the request
                    // because that name is already loading. Otherwise loadCache clears
                    // pendingLoadFileName itself.
                    if (pendingLoadFileName != null
                            && pendingLoadFileName.length() > 0
                    ) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime is not moved, so the changes still count as unsaved and the
                    // next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null
                            && pendingLoadFileName.length() > 0
                    ) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Sends the generic ERROR with an empty FILE extra. lastSaveTime stays as it
                    // was, so the data is still treated as unsaved.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null
                            && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Saves currentCache under key, which may differ from currentFileName. startSaver also
     * registers currentCache under that key, so getCache(key) afterwards returns the current map.
     */
    final void saveCache(String key) {startSaver(key, currentCache);}

    /**
     * The MERGE_AND_DELETE extra of each result separates merge loads, which fold a file into the
     * current cache, from ordinary loads of the current file. Failed merge loads raise no error
     * broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",false);
                    // A successful merge counts as a change, so a later saveIfChanged writes the
                    // merged data.
                    if (merge) {if (mergeCache(filename)) {lastChangeTime = System.currentTimeMillis();broadcastLoaded(filename);}}
                    else if (filename.equals(currentFileName)) {
                        selectCache(filename, true);
                        if (filename.equals(pendingLoadFileName)) {pendingLoadFileName = "";}
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                  }
                    // Cleared for any LOADED of the loading name, even if neither branch applied
                    // it, so a later loadCache of that name starts a new load.
                    if (filename.equals(loadingFileName)) {loadingFileName = "";}
                }
            }
            else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",false);
                // For a merge, a missing file is only recorded, so isMarkedNotFound reports it.
                // For a plain load, an error is broadcast only when the name matches the load in
                // flight.
                if (merge) {markNotFound(AudioCacheService.this, filename);}
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",false);
                // Errors from merge loads are dropped without a broadcast. Only the plain load in
                // flight is reported and cleared.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Every setter below does nothing once onDestroy has set currentCache to null.
     */
    public final void setItemSize(String key, int size) {
        if (currentCache != null) {currentCache.setSize(key, size);
        }
    }

    /**
     * If no map is registered under key, a fresh empty map becomes current at once, is registered
     * under key, and a load is started. When its LOADED result arrives, this method runs again
     * with retainData true and merges into the registered map whatever was set in the meantime. If
     * a map exists, it is rewired and made current; with retainData false, the current map's
     * entries stay only in that previous map.
     */
    final void selectCache(String key, boolean retainData) {
        AudioCacheMap cache = getCache(key);
        if (cache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusListener = statusBroadcaster;
            registerCache(key, currentCache);
            loadCache(key);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusBroadcaster;
            if (retainData) {
                if (currentCache != null) {
                    if (cache != currentCache) {cache.mergeFrom(currentCache);}
                }
            }
            currentCache = cache;
        }
      // Set in both branches. The loader receiver compares later results against this name, so a
      // load for a file no longer selected is not applied.
      currentFileName = key;
    }

   public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
      if (currentCache != null) {currentCache.setSizeAndStatus(key, size, status);}
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {currentCache.setStatus(key, status);}
    }
    public final void setItemFlag(String key, boolean flag) {
        // Sets the downloaded flag, the same flag that setStored sets.
        if (currentCache != null) {currentCache.setDownloaded(key,flag);}
    }

    /**
     * Ongoing and alert-once, so a progress notification updated many times stays pinned and does
     * not sound again. With IMPORTANCE_LOW on the channel it makes no sound at all.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * False for a null id and whenever the set is null, which is the case when no download is
     * pending.
     */
    final boolean isPending(String id) {
        return pendingDownloads != null
                && id != null
                && pendingDownloads.contains(id);
    }

    /**
     * Sets the set back to null once it empties, so isPending and the next addPendingDownload see
     * the same state as at startup.
     */
    private void removePendingDownload(String id) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(id);
            if (pendingDownloads.isEmpty()) {pendingDownloads = null;}
        }
    }
    /**
     * Adding is idempotent: a URI added by download and again on DOWNLOADING appears once, and one
     * removal clears it.
     */
    private void addPendingDownload(String id) {
        if (pendingDownloads == null) {pendingDownloads = new ArraySet<>();}
        pendingDownloads.add(id);
    }

    /**
     * Two queued downloads raise the count to 2: the first final result lowers it to 1 and the
     * notification stays, and the second brings it to 0, which starts a save if anything changed
     * and removes the foreground notification. Clamping at 0 keeps an extra result from driving
     * the count negative.
     */
    private void decrementActiveDownloads() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * A plain download that reuses a cached file whose file still exists, with no autoplay.
     */
    public final boolean downloadIfMissing(String from_uri) {
        return download(from_uri,false,false,null);
    }

    /**
     * Records a download that finished for a cache file other than the current one. The original
     * result's extras are copied first and the three explicit extras are written afterwards, so
     * those values replace any of the same keys. Nothing is started if any argument is null or
     * empty.
     */
    private void startUpdater(String key, String from_uri, String to_path, Intent in) {
        if (key != null && !key.isEmpty()
                && from_uri != null && !from_uri.isEmpty() && to_path != null && !to_path.isEmpty()) {
            Intent intent = new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
            if (in != null) {intent.putExtras(in.getExtras());}
            intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", key);
            intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", from_uri);
            intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", to_path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into non-current files, matched by
     * the downloaded URI in KEY. Only a URI still pending lowers activeDownloads, so a download
     * already counted when FileDownloader reported it is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String to_path;
            if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    to_path = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplay_intent = (PendingIntent) intent.getParcelableExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        // A cancelled PendingIntent throws CanceledException; it is ignored, so
                        // nothing plays and the download is still reported.
                        if (autoplay_intent != null) {try {autoplay_intent.send();} catch (PendingIntent.CanceledException ignore) {}}
                    }
                    // The DOWNLOADED broadcast goes out in both branches; only the pending
                    // bookkeeping differs.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, to_path);
                        decrementActiveDownloads();
                    }
                    else {broadcastDownloaded(key, to_path);}
                }
            }
            else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results give no broadcast here; they only release a pending URI
                // and its count.
                key = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        decrementActiveDownloads();
                    }
                }
            }
            else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    final void broadcastLoaded(String key) {
        Intent in = new Intent();
        in.setAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",key);
        broadcastManager.sendBroadcast(in);
    }
    final void broadcastCancelled(String key) {
        Intent in = new Intent();
        in.setAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",key);
        broadcastManager.sendBroadcast(in);
    }
    /**
     * DOWNLOADED, DELETED and ALREADY_IN_CACHE all carry the same two extras, FROM_URI and
     * TO_PATH.
     */
    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent i = new Intent();
        i.setAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",from_uri);
        i.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH",to_path);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String from_uri, String to_path) {
        Intent i = new Intent();
        i.setAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",from_uri);
        i.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH",to_path);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(String from_uri, String to_path) {
        Intent i = new Intent();
        i.setAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",from_uri);
        i.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH",to_path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Uses the same ERROR action as broadcastErrorFor but with an empty FILE and no ERROR_MESSAGE,
     * which is how a generic failure differs from one tied to a URI.
     */
    final void broadcastError() {
        Intent in = new Intent();
        in.setAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILE","");
      broadcastManager.sendBroadcast(in);
    }

    final void broadcastErrorFor(String uri, String reason) {
        Intent i = new Intent();
        i.setAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE",reason);
        i.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILE",uri);
      broadcastManager.sendBroadcast(i);
    }

    /**
     * AUDIO_CACHE_FILENAME names the file that was current when the download was queued. A result
     * for another file still updates currentCache if that map holds the URI; otherwise it only
     * triggers startUpdater or pending bookkeeping.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String msg;
            String filename = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFileName);
            String from_uri;
            if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                from_uri = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (from_uri != null
                  && from_uri.length() > 0
                  && (isCurrent || currentCache.contains(from_uri))
                  ) {
                   String to_path = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    // The status change also moves lastChangeTime through statusBroadcaster.
                    currentCache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                   addPendingDownload(from_uri);
                   Intent in = new Intent();
                   in.setAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                   in.addCategory(Intent.CATEGORY_DEFAULT);
                   in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", from_uri);
                   in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", to_path);
                   broadcastManager.sendBroadcast(in);
               }
            }
            // The flag is set before the status, so any listener told of DOWNLOADED already sees
            // the item as downloaded.
            if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                from_uri = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCurrent || currentCache.contains(from_uri)) {
                         String to_path = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                         currentCache.setDownloaded(from_uri, true);
                         currentCache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                        if (autoplay) {
                             PendingIntent autoplay_intent = (PendingIntent) intent.getParcelableExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null) {
                                try {autoplay_intent.send();} catch (PendingIntent.CanceledException ignore) {}
                            }
                        }
                         // Computed before removePendingDownload, because the removal would make
                         // isPending false. A result for the current file counts even if it was
                         // never pending.
                         boolean updater_called = isCurrent || isPending(from_uri);
                        removePendingDownload(from_uri);
                        broadcastDownloaded(from_uri, to_path);
                        if (updater_called) {decrementActiveDownloads();}
                    }
                    // A download queued for another file is also written into that file by
                    // AudioCacheUpdater, whose SAVED result then broadcasts DOWNLOADED once more.
                    if (!isCurrent) {
                       String path = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        startUpdater(filename, from_uri, path, intent);
                    }
                }
            }
            else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                from_uri = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0
                  && (isCurrent || currentCache.contains(from_uri))
                ) {
                   long bytes_downloaded = intent.getLongExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0L);
                   long bytes_total = intent.getLongExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0L);
                   String to_path = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                   // Progress is posted under the foreground notification's id, so the pinned
                   // notification shows the target file name and a bar. For 512000 of 1024000
                   // bytes the bar is half full; with a total of 0 the bar is removed.
                   String to_filename = to_path != null ? getFileName(to_path) : "";
                   Notification notification = getNotificationBuilder()
                     .setContentText(to_filename)
                     .setProgress((int)bytes_total, (int)bytes_downloaded, false)
                     .build();
                   notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                from_uri = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    // The status is set when the map knows the URI. The count is released when the
                    // result is for the current file or the URI is pending, two checks that can
                    // differ.
                    if (isCurrent || currentCache.contains(from_uri)) {
                        currentCache.setStatus(from_uri, CacheItem.Status.CANCELLED);
                    }
                    if (isCurrent || isPending(from_uri)) {
                        removePendingDownload(from_uri);
                        decrementActiveDownloads();
                    }
                }
            }
            else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                from_uri = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCurrent || currentCache.contains(from_uri)) {
                        currentCache.setStatus(from_uri, CacheItem.Status.ERROR);
                         msg = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded with the URI; otherwise the generic
                        // error without a file is sent.
                        if (msg != null && msg.length() > 0) {
                            Intent in = new Intent();
                            in.setAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", msg);
                            in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", from_uri);
                            broadcastManager.sendBroadcast(in);
                        } else {broadcastError();}
                    }
                    if (isCurrent || isPending(from_uri)) {
                        removePendingDownload(from_uri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Saves under currentFileName. When that name is empty, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName,currentCache);
        }
    }
    /**
     * Returns "" when there is no current map, for example after onDestroy.
     */
    public final String getItemPath(String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }

    public final String getItemName(String key) {
        return currentCache != null ? currentCache.getName(key) : "";
    }

    /**
     * Receivers are unregistered first, so no result changes state during teardown. Clearing
     * savingFileName means the final save below is not skipped as a duplicate of one still
     * running.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
       }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map under currentFileName, so it stays reachable through
        // getCache after currentCache is set to null below.
        saveIfChanged();
        if (currentCache != null) {
            // Detached so that later deletions or status changes on the map, which outlives this
            // instance in the registry, no longer broadcast through this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
      currentCache = null;
        super.onDestroy();
    }

    /**
     * Saves the cache registered under name to its file before the screen selects another one.
     * It stays registered, so AudioCacheSaver finds it and a later selectCache needs no load.
     */
    final void closeCache(String name) {startSaver(name, getCache(name));}
    /**
     * The path of a CacheItem's fileName inside the cache folder.
     */
    final String getCachePath(String fileName) {return new File(getCacheDirectory(), fileName).getPath();}
    /**
     * Sets the same downloaded flag as setItemFlag.
     */
    public final void setStored(String key, boolean stored) {setItemFlag(key, stored);}
    public final void setState(String key, CacheItem.State state) {if (currentCache != null) {currentCache.setState(key, state);}}

    public final boolean hasItem(String id) {
        return currentCache != null ? currentCache.contains(id) : false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getItem(String key) {
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    public final boolean isCached(String key) {
        return currentCache != null ? currentCache.isCached(key) : false;
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Both times start at 0, so a fresh instance has no unsaved changes until a status change or a
     * load moves lastChangeTime ahead. A SAVED result for the file being saved sets lastSaveTime
     * to the time that save started.
     */
    private boolean hasUnsavedChanges() {return (lastChangeTime > lastSaveTime);}

    /**
     * Built in the constructor and attached to each map that becomes current; onDestroy detaches
     * it.
     */
    private StatusListener statusBroadcaster;
    /**
     * Returns true when the key is already pending, already cached with its file present, or newly
     * queued with FileDownloader. Returns false for an empty key, no network, or no current cache.
     * Only a newly queued download raises the foreground count, so a pending or cached key, or
     * one that cannot be queued, leaves the notification as it is.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        // A URI already in flight returns at once, so a repeated request neither raises
        // activeDownloads nor starts FileDownloader again.
        if (isPending(key)) {return true;}
        boolean ready = false;
        Intent in;
        if (currentCache != null && key != null && key.length() > 0) {
            if (!overwrite && currentCache.isCached(key)) {
                String path = currentCache.getPath(key);
                // A cached entry whose file has gone falls through to a new download instead of
                // reporting ALREADY_IN_CACHE.
                if (new File(path).exists()) {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    ready = true;
                }
            }
            if (!ready) {
                // Without a network nothing is queued, the status is left as it was, and the
                // method returns false.
                if (NetworkChecker.isAvailable()) {
                    // Setting QUEUED broadcasts the status and marks the cache as changed before
                    // the download begins.
                    currentCache.setStatus(key, CacheItem.Status.QUEUED);
                    String path = currentCache.getDirectory();
                    new File(path).mkdirs();
                    // A new path is generated and stored in the entry, and TO_PATH is then read
                    // back from the entry.
                    path = currentCache.generatePath(key);
                    currentCache.setPath(key, path);
                    in = new Intent(this, FileDownloader.class);
                    in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
                    in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", currentCache.getPath(key));
                    in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                    in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
                    // Ties the result to the file current at request time; if another file is
                    // selected before it arrives, FileDownloaderReceiver treats the result as
                    // non-current.
                    in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",currentFileName);
                    in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",System.currentTimeMillis());
                    if (autoplay_intent != null) {
                        in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplay_intent);
                    }
                    // FileDownloader receives OVERWRITE false in every case; the overwrite
                    // argument only decides whether the cached check above is skipped.
                    in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    in.putStringArrayListExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    // The foreground count is raised before the downloader starts, so its results
                    // always find a count to lower.
                    startForegroundNotification(getNotificationBuilder()
                       .setContentText("").build());
                  startService(in);
                    addPendingDownload(key);
                    ready = true;
                }
            }
        }
        return ready;
    }
   /**
    * Requires a non-empty key and a cached entry; no network is needed. Returns true as
    * soon as the request is accepted, before the file is gone, and the outcome arrives later as a
    * DELETED or ERROR broadcast. A file that is already missing just resets the entry, without a
    * broadcast.
    */
   public final boolean deleteItem(String key) {
        if (currentCache != null && key != null && key.length() > 0
                && currentCache.isCached(key)) {
            String path = currentCache.getPath(key);
            // A cached entry with an empty path still returns true, with nothing deleted or reset.
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback runs after the task finishes, maybe after onDestroy has cleared
                    // currentCache, so it updates the cache the item was deleted from.
                    AudioCacheMap cache = currentCache;
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean deleted) {
                            if (deleted) {
                                cache.setDownloaded(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(new String[]{path});
                } else {
                    // A missing file is reset at once on the calling thread, with no background
                    // task.
                    currentCache.setDownloaded(key, false);
                    currentCache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action are read without null checks. START_NOT_STICKY keeps the system
        // from recreating the service with a null intent after killing it.
        String action = intent.getAction();
        String filename;
        // START only gets the service created and running; onCreate does the setup.
        if (action.equals("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {}
        else if (action.equals("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // A missing FILENAME falls back to currentFileName. If both are empty, startSaver
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {filename = currentFileName;}
            }
            boolean save_changes_only = intent.getBooleanExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED",false);
            // With ONLY_IF_CHANGED the save runs only when a change came after the last completed
            // save.
            if (!save_changes_only || hasUnsavedChanges()) {saveCache(filename);}
        }
        else if (action.equals("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {filename = currentFileName;}
            }
            loadCache(filename);
        }
        // SET_ITEM needs no work here
        else if (!action.equals("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
            String id;
            if (action.equals("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
                id = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                PendingIntent autoplay_intent = (PendingIntent)intent.getParcelableExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                // The result is not used; callers learn the outcome from the DOWNLOADING,
                // ALREADY_IN_CACHE, DOWNLOADED or ERROR broadcasts.
                this.download(id, overwrite, autoplay, autoplay_intent);
            } else if (action.equals("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
                id = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                this.deleteItem(id);
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * A request for the name already loading is ignored. Otherwise AudioCacheLoader is started
     * with just the name and no MERGE_AND_DELETE extra, the name is recorded as loading, and a
     * matching waiting load is cleared because it is now running.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent in = new Intent(this,AudioCacheLoader.class);
                in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",filename);
                loadingFileName = filename;
                startService(in);
                if (filename.equals(pendingLoadFileName)) {pendingLoadFileName = "";}
            }
        }
    }
}
