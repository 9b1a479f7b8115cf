/*
 * Runs as an Android service that keeps one in-memory AudioCacheMap, the current cache, bound to a
 * file name held in currentFile. Work is handed to other services through intents: FileDownloader
 * fetches audio, AudioCacheSaver and AudioCacheLoader write and read cache files, and
 * AudioCacheUpdater records downloads for a file that is no longer current. Their results come
 * back as local broadcasts to four inner receivers, which update the map and re-broadcast
 * AudioCache events. Shared fields track the save and load in flight, the pending download keys
 * and the active download count. When the count falls to zero, or the service is destroyed, the
 * map is saved if anything changed since the last save started.
 */
package com.briritra.hanishakir;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it either by binding, which returns a ServiceBinder wrapping this instance, or by
 * start intents handled in onStartCommand; all receivers run through LocalBroadcastManager, so
 * their handlers run on the main thread alongside the API calls.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Name of the cache file the current map belongs to; empty until a file is selected, and
	 * compared with each download's AUDIO_CACHE_FILENAME extra to decide whether that result
	 * concerns the current file.
	 */
	private String currentFile = "";
	/**
	 * Load to start once the save in flight ends; the saver receiver reads it, and loadFile and
	 * the loader receiver clear it.
	 */
	private String queuedFile = "";
	/**
	 * File whose save is in flight; startSave drops a second save of the same name, saver results
	 * for any other name are ignored, and every result resets it to empty.
	 */
	private String savingFile;
	/**
	 * File whose load is in flight; loadFile skips a repeat request for it, and loader CANCELLED,
	 * FILE_NOT_FOUND and ERROR results count only when they match it.
	 */
	private String loadingFile;
	/**
	 * Time of the latest status change or merge, compared with lastSaveTime by hasChanges.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Start time of the save in flight, copied to lastSaveTime only on SAVED. Example: change at
	 * 100, save starts at 200, change at 250, SAVED arrives: lastSaveTime becomes 200, so 250 >
	 * 200 and the later change still counts.
	 */
	private long savingTime;
	/**
	 * Keys of downloads this service is waiting on; set back to null whenever its last key is
	 * removed, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads started by download() that have not yet ended; decremented by the end handlers and
	 * clamped at zero, and reaching zero triggers a save and leaves the foreground.
	 */
	private int activeCount;
	/**
	 * Turns the map's delete results into a DELETED broadcast or an ERROR broadcast with a
	 * localized message.
	 */
	private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(final String key, final String path, final boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Current map; package-private, replaced by applyFile and the merge path, and null after
	 * onDestroy. It is declared after cacheListener because field initializers run in textual
	 * order, so the listener is already set when this constructor receives it.
	 */
	AudioCacheMap cache = new AudioCacheMap(cacheListener);
	/**
	 * Each status change stamps lastChangeTime, so hasChanges sees it, then broadcasts
	 * STATUS_CHANGE and forwards to externalListener. The map built in the initializer above gets
	 * this listener only in onCreate, since it is declared later.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(final String key, final CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Optional second receiver of status changes, called after the broadcast when non-null.
	 */
	private AudioCacheApi.StatusListener externalListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Set in onCreate; every broadcast method sends through it, so nothing may broadcast before
	 * onCreate has run.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so progress updates change one notification
	 * rather than adding new ones.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Process-wide registry of maps by file name; a null map removes the entry and a null or empty
	 * name is ignored. startSave registers its map here because the saver intent carries only the
	 * file name.
	 */
	public static void putCache(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			// The registry is created on first use.
			if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<>();
			if (audioCacheMaps != null) {
				if (map != null) {
					audioCacheMaps.put(filename, map);
				} else {
					audioCacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before anything is registered, or when the name has
	 * no entry.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
			return audioCacheMaps.get(filename);
		}
		return null;
	}

	// Cache maps keyed by their file name
	private static Map<String, AudioCacheMap> audioCacheMaps;

	// Save if needed
	private void saveCurrent() {
		// startSave ignores an empty currentFile, so nothing is saved before a file is selected.
		if (hasChanges()) {
			startSave(currentFile, cache);
		}
	}

	/**
	 * Stores a per-file flag, keyed "notfound_" plus the name, in the private preferences
	 * "AudioCacheService"; mergeAndDeleteFile reads it to skip files already merged or found
	 * missing, and it persists across restarts.
	 */
	private static void markNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * False for a null or empty name or when no flag was ever stored.
	 */
	private static boolean isFileNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * Registers the map under the name first, then records savingFile and savingTime, then starts
	 * AudioCacheSaver as a foreground service with only FILENAME. Starting a save of another name
	 * while one runs replaces savingFile, so the earlier save's result is then ignored.
	 */
	private void startSave(final String filename, final AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, map);
			intent.putExtra("com.briritra.hanishakir.extra.FILENAME", filename);
			savingFile = filename;
			savingTime = System.currentTimeMillis();
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no registered map, a fresh empty map becomes current at once and is filled later by the
	 * async load. With a registered map, it is reused with this service's listeners. save_current
	 * merges the outgoing map's entries into either.
	 */
	private void applyFile(final String filename, final boolean save_current) {
		AudioCacheMap map = getCache(filename);
		if (map == null) {
			AudioCacheMap outgoing = cache;
			// With no registered map, a new empty map takes over at once and gets the status
			// listener the constructor does not set.
			cache = new AudioCacheMap(cacheListener);
			cache.statusListener = statusListener;
			if (save_current && outgoing != null) {
				cache.mergeFrom(outgoing);
			}
			// Registered before the load starts, so the LOADED handler's applyFile finds this same
			// map through getCache.
			putCache(filename, cache);
			loadFile(filename);
		} else {
			// A map taken from the registry may still carry another owner's listeners; reattaching
			// them makes its changes stamp lastChangeTime and reach broadcasts.
			map.deleteListener = cacheListener;
			map.statusListener = statusListener;
			if (save_current && cache != null && map != cache) {
				map.mergeFrom(cache);
			}
			cache = map;
		}
		// Set last, after the map is in place, so receivers comparing with currentFile see the new
		// name only with its map.
		currentFile = filename;
	}

	private boolean hasChanges() {
		// Changes are detected by time: any status change after the start of the last successful
		// save counts. A save that fails or is cancelled leaves lastSaveTime unchanged.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Creates the set on first use; adding an existing key leaves one entry.
	 */
	private void addPending(final String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * False for a null key or when nothing is pending.
	 */
	final boolean isPending(final String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Uses channel "audio_cache", created in onCreate on Android O and later; the notification is
	 * ongoing and alerts only once, so frequent progress updates stay silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Saves the current map under the given name, whichever file the map was loaded from.
	 */
	private void saveFile(final String filename) {
		startSave(filename, cache);
	}

	/**
	 * Handles FileDownloader broadcasts. isCurrent is true when the download was started while its
	 * cache file was current; results for other files are applied to the current map only if that
	 * map already tracks the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String audioCacheFile = intent.getStringExtra("com.briritra.hanishakir.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = audioCacheFile != null && audioCacheFile.equals(currentFile);
			if ("com.briritra.hanishakir.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String key = intent.getStringExtra("com.briritra.hanishakir.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// A download for another file whose key the current map does not track is
					// ignored here.
					if (!isCurrent && !cache.isTracked(key)) return;
					final String path = intent.getStringExtra("com.briritra.hanishakir.extra.TO_PATH");
					cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
					addPending(key);
					broadcastDownloading(key, path);
				}
			}
			if ("com.briritra.hanishakir.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra("com.briritra.hanishakir.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.isTracked(key)) {
						final String path = intent.getStringExtra("com.briritra.hanishakir.extra.TO_PATH");
						// Marks the item downloaded before the status change, whose listener
						// broadcasts STATUS_CHANGE.
						cache.setDownloaded(key, true);
						cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.briritra.hanishakir.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.briritra.hanishakir.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Computed before the key is removed below, since isPending would be false
						// afterwards.
						boolean was_active = isCurrent || isPending(key);
						// Remove from the list of downloading items
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						// Example: two downloads raise activeCount to 2; the first DOWNLOADED
						// brings it to 1 with no save, the second to 0, which saves the map and
						// removes the foreground notification.
						if (was_active) {
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// Runs even when the branch above did too: the stored cache of the file the
					// download was made for is updated by AudioCacheUpdater via SET_DOWNLOADED,
					// whose result reaches AudioCacheUpdaterReceiver.
					if (!isCurrent) {
						// This is a background request. Queue a request to update cache.
						final String path = intent.getStringExtra("com.briritra.hanishakir.extra.TO_PATH");
						if (audioCacheFile != null && !audioCacheFile.isEmpty() &&
							key != null && !key.isEmpty() &&
							path != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent("com.briritra.hanishakir.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
							// Copies all downloader extras, including any autoplay ones, so the
							// updater's SAVED result can still trigger autoplay.
							if (intent != null) updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.briritra.hanishakir.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
							updaterIntent.putExtra("com.briritra.hanishakir.extra.KEY", key);
							updaterIntent.putExtra("com.briritra.hanishakir.extra.PATH", path);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			// Updates the download notification only; status and counters are untouched.
			if ("com.briritra.hanishakir.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String key = intent.getStringExtra("com.briritra.hanishakir.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.isTracked(key)) {
						long progress = intent.getLongExtra("com.briritra.hanishakir.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.briritra.hanishakir.extra.TOTAL_BYTES", 0);
						String progress_text = "";
						final String path = intent.getStringExtra("com.briritra.hanishakir.extra.TO_PATH");
						if (path != null) {
							// The shown text is the part after the last '/' or, when there is
							// none, after the last '\'. Example: "/data/audio/song.mp3" shows
							// "song.mp3"; a path with neither shows whole.
							int index = path.lastIndexOf('/');
							if (index < 0) {
								index = path.lastIndexOf('\\');
							}
							if (index >= 0) {
								progress_text = path.substring(index + 1);
							} else {
								progress_text = path;
							}
						}
						// Missing byte extras default to 0, so the bar gets a zero maximum and
						// zero progress.
						Notification notification = getNotificationBuilder()
							.setContentText(progress_text)
							.setProgress((int) total, (int) progress, false)
							.build();
						// Uses the same id as startForeground, so this replaces the foreground
						// notification rather than adding one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.briritra.hanishakir.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.briritra.hanishakir.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.isTracked(key)) {
						cache.setStatus(key, CacheItem.CacheState.CANCELLED);
						// Only downloads this service is waiting on, or that belong to the current
						// file, lower activeCount.
						if (isCurrent || isPending(key)) {
							// Remove from the list of downloading items
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.briritra.hanishakir.FileDownloader.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.briritra.hanishakir.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.isTracked(key)) {
						cache.setStatus(key, CacheItem.CacheState.ERROR);
						final String message = intent.getStringExtra("com.briritra.hanishakir.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							// An error with text goes out as AudioCache ERROR carrying that
							// message.
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.briritra.hanishakir.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As in broadcastErrorMessage, the text is in ERROR_MESSAGE and the
							// key in FILE.
							errorIntent.putExtra("com.briritra.hanishakir.extra.ERROR_MESSAGE", message);
							errorIntent.putExtra("com.briritra.hanishakir.extra.FILE", key);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							// Without text, the generic error with an empty FILE extra is sent.
							broadcastError();
						}
						if (isCurrent || isPending(key)) {
							// Remove from the list of downloading items
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader broadcasts in two modes chosen by MERGE_AND_DELETE: a normal load
	 * of the current file, or folding another file's stored entries into the current cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.briritra.hanishakir.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.briritra.hanishakir.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					final boolean merge_and_delete = intent.getBooleanExtra("com.briritra.hanishakir.extra.MERGE_AND_DELETE", false);
					// Merge mode acts only on a file other than the current one that has a
					// registered map: the current entries merge into that map, which becomes
					// current, and then the stored file is deleted, flagged as not found and
					// dropped from the registry.
					if (merge_and_delete) {
						boolean was_merged = false;
						if (!filename.equals(currentFile)) {
							AudioCacheMap map = getCache(filename);
							if (map != null) {
								if (map != null) {
									map.deleteListener = cacheListener;
									map.statusListener = statusListener;
									if (map != cache && cache != null) {
										map.mergeFrom(cache);
									}
									cache = map;
									// Registered under currentFile, not filename, so the merged
									// map keeps the current file's name.
									putCache(currentFile, cache);
								}
								// Resolves the name inside the app's private files directory; the
								// delete runs in the background and its result is not used.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onResult(final boolean success) {
										}
									});
									fileDeleteTask.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (audioCacheMaps != null) audioCacheMaps.remove(filename);
								was_merged = true;
							}
						}
						if (was_merged) {
							// Stamping a change makes the next saveCurrent write the merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A load finishing after the user switched to another file is dropped.
						if (filename.equals(currentFile)) {
							// Takes the map registered for this file and merges the current
							// entries into it, unless they are the same map object.
							applyFile(filename, true);
							if (filename.equals(queuedFile)) queuedFile = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			}
			// Only a cancel of the load in flight is reported.
			if ("com.briritra.hanishakir.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.briritra.hanishakir.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			// In merge mode a missing file is flagged so mergeAndDeleteFile will not request it
			// again; otherwise it is reported as an error when it is the load in flight.
			if ("com.briritra.hanishakir.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.briritra.hanishakir.extra.FILENAME");
				final boolean merge_and_delete = intent.getBooleanExtra("com.briritra.hanishakir.extra.MERGE_AND_DELETE", false);
				if (merge_and_delete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			if ("com.briritra.hanishakir.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.briritra.hanishakir.extra.FILENAME");
				final boolean merge_and_delete = intent.getBooleanExtra("com.briritra.hanishakir.extra.MERGE_AND_DELETE", false);
				// Errors in merge mode are not reported.
				if (!merge_and_delete && filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * This setter and the next two forward to the current map and do nothing once onDestroy has
	 * cleared it.
	 */
	public final void setProgress(final String key, final int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	public final void setStatus(final String key, final CacheItem.CacheState status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	public final void setDownloaded(final String key, final boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(key, downloaded);
		}
	}

	/**
	 * The key is a cache file name, and a null key throws. Reselecting the current file does
	 * nothing. The first selection applies the file while merging in existing entries; later
	 * switches register and save the outgoing map under its own name first, then apply the new
	 * file without merging.
	 */
	public final void selectFile(final String key) {
		if (key.length() > 0) {
			if (cache != null) {
				if (key.equals(currentFile)) {
					return;
				}
				if (currentFile == null || currentFile.length() <= 0) {
					applyFile(key, true);
					return;
				}
				// Store and save the current map before switching
				putCache(currentFile, cache);
				saveFile(currentFile);
			}
			applyFile(key, false);
		}
	}

	/**
	 * Sends AudioCacheLoader a MERGE_AND_DELETE request, skipped for the current file and for
	 * files flagged as not found; the result reaches AudioCacheLoaderReceiver.
	 */
	public final void mergeAndDeleteFile(final String filename) {
		if (filename.length() > 0) {
			if (!isFileNotFound(this, filename) && !filename.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.briritra.hanishakir.extra.FILENAME", filename);
				intent.putExtra("com.briritra.hanishakir.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Handles results of the SET_DOWNLOADED requests sent for downloads of non-current files.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.briritra.hanishakir.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.briritra.hanishakir.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.briritra.hanishakir.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra("com.briritra.hanishakir.extra.AUTOPLAY", false);
					// For background downloads autoplay fires here, after the stored cache has
					// been updated.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.briritra.hanishakir.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// DOWNLOADED is broadcast either way; only a key this service still waits on
					// lowers activeCount.
					if (isPending(key)) {
						// Remove from the list of downloading items
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			if ("com.briritra.hanishakir.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.briritra.hanishakir.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						// Remove from the list of downloading items
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.briritra.hanishakir.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.briritra.hanishakir.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						// Remove from the list of downloading items
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for savingFile only. Every outcome clears savingFile and
	 * then starts any queued load; only SAVED advances lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.briritra.hanishakir.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.briritra.hanishakir.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Takes the save's start time, not now, so changes made while it ran still
					// count as unsaved.
					lastSaveTime = savingTime;
					broadcastSaved(filename);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						// loadFile clears queuedFile itself when the name matches; the next line
						// clears it regardless.
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			if ("com.briritra.hanishakir.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.briritra.hanishakir.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			if ("com.briritra.hanishakir.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.briritra.hanishakir.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Generic error: an empty FILE extra and no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.briritra.hanishakir.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briritra.hanishakir.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same action as broadcastError, with the message in ERROR_MESSAGE and the item key in FILE.
	 */
	final void broadcastErrorMessage(final String key, final String message) {
		Intent intent = new Intent();
		intent.setAction("com.briritra.hanishakir.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briritra.hanishakir.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.briritra.hanishakir.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for cancelled loads and saves; the file name goes in FILENAME.
	 */
	final void broadcastCancelled(final String key) {
		Intent intent = new Intent();
		intent.setAction("com.briritra.hanishakir.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briritra.hanishakir.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(final String key) {
		Intent intent = new Intent();
		intent.setAction("com.briritra.hanishakir.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briritra.hanishakir.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String key) {
		Intent intent = new Intent();
		intent.setAction("com.briritra.hanishakir.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briritra.hanishakir.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String key, final String path) {
		Intent intent = new Intent();
		intent.setAction("com.briritra.hanishakir.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briritra.hanishakir.extra.FROM_URI", key);
		intent.putExtra("com.briritra.hanishakir.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(final String key, final String path) {
		Intent intent = new Intent();
		intent.setAction("com.briritra.hanishakir.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briritra.hanishakir.extra.FROM_URI", key);
		intent.putExtra("com.briritra.hanishakir.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String key, final String path) {
		Intent intent = new Intent();
		intent.setAction("com.briritra.hanishakir.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briritra.hanishakir.extra.FROM_URI", key);
		intent.putExtra("com.briritra.hanishakir.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is sent by enum name.
	 */
	final void broadcastStatusChange(final String key, final CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.briritra.hanishakir.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.briritra.hanishakir.extra.STATUS", status.name());
		intent.putExtra("com.briritra.hanishakir.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Skips a null or empty name and a repeat of the load in flight; the result reaches
	 * AudioCacheLoaderReceiver, and a queued request for the same name is dropped as now served.
	 */
	final void loadFile(final String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.briritra.hanishakir.extra.FILENAME", filename);
			loadingFile = filename;
			startService(intent);
			if (filename.equals(queuedFile)) {
				queuedFile = "";
			}
		}
	}

	// Queues a download without overwriting and without autoplay
	public final boolean requestDownload(final String key) {
		return download(key, false, false, null);
	}

	// Request a delete
	public final boolean deleteFile(final String key) {
		// Needs a map, a non-empty key, available network and a cached key, and then returns true
		// even when the path is empty or the delete later fails, since the result arrives through
		// the callback.
		if (!(cache == null || key == null || key.length() <= 0) && NetworkUtils.isNetworkAvailable()
				&& cache.isCached(key)) {
			final String path = cache.getFilePath(key);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onResult(final boolean success) {
							if (success) {
								cache.setDownloaded(key, false);
								cache.setStatus(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					fileDeleteTask.execute(path);
				} else {
					cache.setDownloaded(key, false);
					cache.setStatus(key, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	// Starts a download into the current cache, or reports an already cached file
	public final boolean download(final String key,
																final boolean overwrite,
																final boolean autoplay,
																final PendingIntent autoplayIntent) {
		// Checked first, so a repeated request for a key in progress returns true without starting
		// another download; isPending also handles a null key.
		if (isPending(key)) return true;
		if (cache == null || key == null || key.length() <= 0) return false;
		// A cached key whose file still exists is reported as ALREADY_IN_CACHE with status READY
		// and optional autoplay, without entering the foreground; if the file is missing it is
		// downloaded again.
		if (!overwrite && cache.isCached(key)) {
			final String path = cache.getFilePath(key);
			File file = new File(path);
			if (file.exists()) {
				cache.setStatus(key, CacheItem.CacheState.READY);
				Intent intent = new Intent();
				intent.setAction("com.briritra.hanishakir.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.briritra.hanishakir.extra.FROM_URI", key);
				intent.putExtra("com.briritra.hanishakir.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(intent);
				if (autoplay && autoplayIntent != null) {
					try {
						autoplayIntent.send();
					} catch (PendingIntent.CanceledException ignored) {
					}
				}
				return true;
			}
		}
		// Without network, false is returned and nothing changes.
		if (NetworkUtils.isNetworkAvailable()) {
			Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
			// Every download that is started raises activeCount and enters the foreground. Each
			// key is later matched by one decrement in a DOWNLOADED, CANCELLED or ERROR handler,
			// and the last one leaves the foreground.
			activeCount++;
			// The same notification id is later updated by PROGRESS and removed by stopForeground.
			startForeground(R.id.audio_download_notification, notification);
			cache.setStatus(key, CacheItem.CacheState.QUEUED);
			// Ensures the cache directory exists before the download starts
			File cache_dir = new File(cache.getDirectory());
			cache_dir.mkdirs();
			// The path is made and stored before the intent reads it back through getFilePath.
			String path = cache.makePath(key);
			cache.setPath(key, path);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.briritra.hanishakir.extra.FROM_URI", key);
			intent.putExtra("com.briritra.hanishakir.extra.TO_PATH", cache.getFilePath(key));
			intent.putExtra("com.briritra.hanishakir.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY", autoplay);
			// Records which cache file was current, so the receivers can route the results even
			// after a file switch.
			intent.putExtra("com.briritra.hanishakir.extra.AUDIO_CACHE_FILENAME", currentFile);
			intent.putExtra("com.briritra.hanishakir.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				intent.putExtra("com.briritra.hanishakir.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.briritra.hanishakir.extra.OVERWRITE", overwrite);
			ArrayList<String> list = new ArrayList<>();
			list.add("text/html");
			intent.putStringArrayListExtra("com.briritra.hanishakir.extra.UNACCEPTABLE_MIME_TYPES", list);
			startService(intent);
			// Added after startService; results arrive as local broadcasts, which
			// LocalBroadcastManager delivers on the main thread, after this call returns.
			addPending(key);
			return true;
		}
		return false;
	}

	// Asks the file downloader to cancel a queued or running download
	public final void cancelDownload(final String key) {
		if (cache == null || key == null || key.length() <= 0) return;
		final CacheItem.CacheState status = cache.getState(key);
		// Only queued or running items are cancelled; the downloader's CANCELLED broadcast then
		// does the status and counter bookkeeping.
		if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.briritra.hanishakir.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.briritra.hanishakir.extra.FROM_URI", key);
			intent.putExtra("com.briritra.hanishakir.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.briritra.hanishakir.extra.AUDIO_CACHE_FILENAME", currentFile);
			startService(intent);
		}
	}

	/**
	 * Returns CacheItem.empty() when there is no map.
	 */
	public final CacheItem getCacheItem(final String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean isTracked(final String key) {
		if (cache != null) {
			return cache.isTracked(key);
		}
		return false;
	}

	public final boolean isCached(final String key) {
		if (cache != null) {
			return cache.isCached(key);
		}
		return false;
	}

	public final String getFilePath(final String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		}
		return "";
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind returns a new ServiceBinder around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, since the receivers registered below and every broadcast use it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only on Android O and later; low importance, hidden on the
		// lock screen, with no badge, lights or vibration.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replace a missing or placeholder map with a fresh one
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(cacheListener);
		}
		// Attached here because the status listener is declared after the cache field and so was
		// not yet set when the first map was built.
		cache.statusListener = statusListener;
		// Each receiver is registered once per instance, guarded by its null check, and the
		// matching in-flight name is reset to empty.
		if (downloaderReceiver == null) {
			IntentFilter intent_filter = new IntentFilter("com.briritra.hanishakir.FileDownloader.broadcast.DOWNLOADED");
			intent_filter.addAction("com.briritra.hanishakir.FileDownloader.broadcast.DOWNLOADING");
			intent_filter.addAction("com.briritra.hanishakir.FileDownloader.broadcast.PROGRESS");
			intent_filter.addAction("com.briritra.hanishakir.FileDownloader.broadcast.CANCELLED");
			intent_filter.addAction("com.briritra.hanishakir.FileDownloader.broadcast.ERROR");
			intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intent_filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intent_filter = new IntentFilter("com.briritra.hanishakir.AudioCacheSaver.broadcast.SAVED");
			intent_filter.addAction("com.briritra.hanishakir.AudioCacheSaver.broadcast.CANCELLED");
			intent_filter.addAction("com.briritra.hanishakir.AudioCacheSaver.broadcast.ERROR");
			intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intent_filter);
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intent_filter = new IntentFilter("com.briritra.hanishakir.AudioCacheLoader.broadcast.LOADED");
			intent_filter.addAction("com.briritra.hanishakir.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intent_filter.addAction("com.briritra.hanishakir.AudioCacheLoader.broadcast.CANCELLED");
			intent_filter.addAction("com.briritra.hanishakir.AudioCacheLoader.broadcast.ERROR");
			intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intent_filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intent_filter = new IntentFilter("com.briritra.hanishakir.AudioCacheUpdater.broadcast.SAVED");
			intent_filter.addAction("com.briritra.hanishakir.AudioCacheUpdater.broadcast.CANCELLED");
			intent_filter.addAction("com.briritra.hanishakir.AudioCacheUpdater.broadcast.ERROR");
			intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intent_filter);
			}
		}
	}

	/**
	 * Receivers are removed first, so no result arrives while the map is being detached.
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
			// Resetting savingFile before saveCurrent lets startSave proceed even if an earlier
			// save of the same name was in flight.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Saves only if something changed since the last successful save started; the map is then
		// detached from this service's listeners.
		saveCurrent();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START and SET_ITEM do nothing here. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
	 * no name is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only when hasChanges is true.
	 * DOWNLOAD and DELETE pass their extras to download and deleteFile.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if (action.equals("com.briritra.hanishakir.AudioCache.action.START")) {

		} else if (action.equals("com.briritra.hanishakir.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.briritra.hanishakir.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
					(currentFile != null && currentFile.length() > 0)) filename = currentFile;
			final boolean only_if_changed = intent.getBooleanExtra("com.briritra.hanishakir.extra.ONLY_IF_CHANGED", false);
			if (!only_if_changed || hasChanges()) {
				saveFile(filename);
			}
		} else if (action.equals("com.briritra.hanishakir.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.briritra.hanishakir.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
					(currentFile != null && currentFile.length() > 0)) filename = currentFile;
			loadFile(filename);
		} else if (action.equals("com.briritra.hanishakir.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.briritra.hanishakir.AudioCache.action.DOWNLOAD")) {
			final String key = intent.getStringExtra("com.briritra.hanishakir.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.briritra.hanishakir.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.briritra.hanishakir.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.briritra.hanishakir.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.briritra.hanishakir.AudioCache.action.DELETE")) {
			final String key = intent.getStringExtra("com.briritra.hanishakir.extra.FROM_URI");
			deleteFile(key);
		}
		// START_NOT_STICKY: if the system kills the service it is not recreated until another
		// start intent arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes Android call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
}
