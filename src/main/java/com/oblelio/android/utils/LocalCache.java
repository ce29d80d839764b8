/*
 * Stores Serializable objects as files in a "serialized" folder inside the app's internal cache
 * directory, reads them back, and checks whether they exist or have gone stale. Each file is named
 * from a class's canonical name plus a key, and the fixed key "singleton" serves
 * one-object-per-class storage. Writes, reads and existence checks synchronize on a lock object
 * kept per absolute path in a shared map, so within this process a read of a file waits for any
 * write to it to finish. Freshness is judged from the file's last-modified time, and clearCache
 * removes files from both the general cache directory and the serialized folder.
 */
package com.oblelio.android.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.oblelio.android.JTApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Utility methods for caching purposes.
 */
public final class LocalCache {

	public static final int CATEGORY_CACHE_TIME_HR = 24;
	public static final int PRODUCT_CACHE_TIME_MIN = 15;
	public static final int USER_INFO_CACHE_TIME_MIN = 15;
	public static final int SALE_CACHE_TIME_MIN = 15;

	private static final String INSTANCE_KEY_SINGLETON = "singleton";
	private static final int MINUTES_IN_HOUR = 60;

	/**
	 * Lock objects used for serializing/de-serializing file access.  We need to make sure that we aren't
	 * at the same time writing to a file that we're reading from.
	 */
	private static final Map<String, Object> LOCK_OBJECTS = new HashMap<>();

	private static final String TAG = LocalCache.class.getSimpleName();

	public static void serializeInstance(final Serializable instance, final String instanceKey) {
		try {
			// The name comes from the instance's runtime class, so a later read must pass that
			// same class and key to find the file.
			String filename = getSerializableInstanceFilename(instance.getClass(), instanceKey);
			File file = new File(getSerializedInstanceDir(), filename);

			Log.v("LocalStorage", "Serializing to " + file.getAbsolutePath());

			// Opening, writing and closing all happen under the path's lock, so a reader on the
			// same path cannot see a half-written file.
			synchronized (getLockObject(file)) {
				FileOutputStream fos = new FileOutputStream(file);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(instance);
				oos.close();
				fos.flush();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Nullable
	public static Serializable deserializeInstance(@NonNull final Class<?> clazz, final String instanceKey) {
		Serializable result = null;

		if (hasSerializedInstance(clazz, instanceKey)) {
			try {
				File file = new File(getSerializedInstanceDir(), getSerializableInstanceFilename(clazz, instanceKey));

				synchronized (getLockObject(file)) {
					FileInputStream fis = new FileInputStream(file);
					ObjectInputStream ois = new ObjectInputStream(fis);
					result = (Serializable) ois.readObject();
					ois.close();
					fis.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	@Nullable
	public static Serializable deserializeSingleton(final Class<?> clazz) {
		Serializable result = null;

		if (hasSerializedSingleton(clazz)) {
			// A null result here means either no singleton file or a failed read.
			result = deserializeInstance(clazz, INSTANCE_KEY_SINGLETON);
		}

		return result;
	}

	/**
	 * A method to determine whether a singleton, presumed from the cache, is stale or not by looking at its last modified timestamp.
	 *
	 * @param clazz the class of the singleton to check
	 * @param cacheTimeHours the number of hours to consider the singleton fresh
	 *
	 * @return true if the singleton is stale or not found based on the last modified; false otherwise
	 */
	public static boolean isSingletonStale(@NonNull final Class<?> clazz, final int cacheTimeHours) {
		// Starts as stale, so a class with no singleton file is always reported as stale.
		boolean result = true;

		File singleton = getSingletonFile(clazz);

		if (singleton != null) {
			long millisSinceLastModified = System.currentTimeMillis() - singleton.lastModified();

			// Elapsed time is cut down to whole minutes before comparing, so with cacheTimeHours
			// 24 the limit is 1440 minutes: a file written 1439.9 minutes ago counts as 1439 and
			// is fresh, while one written 1440 minutes ago is stale.
			if (TimeUnit.MILLISECONDS.toMinutes(millisSinceLastModified) < (cacheTimeHours * MINUTES_IN_HOUR)) {
				result = false;
			}
		}

		return result;
	}

	@Nullable
	private static File getSingletonFile(@NonNull final Class<?> clazz) {
		File result = null;

		if (hasSerializedSingleton(clazz)) {
			result = new File(getSerializedInstanceDir(), getSerializableInstanceFilename(clazz, INSTANCE_KEY_SINGLETON));
		}

		return result;
	}

	@NonNull
	private static String getSerializableInstanceFilename(@NonNull final Class<?> clazz, final String instanceKey) {
		// For a class com.example.Foo and key "singleton" this gives
		// "com.example.Foo_key_singleton".
		return clazz.getCanonicalName() + "_key_" + instanceKey;
	}

	public static void serializeSingleton(final Serializable serializable) {
		serializeInstance(serializable, INSTANCE_KEY_SINGLETON);
	}

	public static boolean hasSerializedInstance(final Serializable eRaffleResponse, final String instanceKey) {
		// Uses the object's runtime class, which matches how serializeInstance names its file.
		return hasSerializedInstance(eRaffleResponse.getClass(), instanceKey);
	}

	public static boolean hasSerializedInstance(final Class<?> clazz, final String instanceKey) {
		File serializableFile = new File(getSerializedInstanceDir(), getSerializableInstanceFilename(clazz, instanceKey));
		Log.v(TAG, "checking existence of " + serializableFile.getAbsolutePath());

		boolean result;

		synchronized (getLockObject(serializableFile)) {
			result = serializableFile.exists();
		}

		Log.v(TAG, String.valueOf(result));

		return result;
	}

	public static boolean hasSerializedSingleton(final Serializable serializable) {
		return hasSerializedInstance(serializable.getClass(), INSTANCE_KEY_SINGLETON);
	}

	public static boolean hasSerializedSingleton(final Class<?> clazz) {
		return hasSerializedInstance(clazz, INSTANCE_KEY_SINGLETON);
	}

	public static void clearCache() {
		// Only files are deleted, and directories including the serialized folder stay in place.
		deleteAllChildrenFiles(getCacheDir());
		deleteAllChildrenFiles(getSerializedInstanceDir());
	}

	private static void deleteAllChildrenFiles(@Nullable final File dir) {
		if (dir != null && dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child != null) {
						if (child.isDirectory()) {
							// Recursion empties subdirectories but leaves the directories
							// themselves.
							deleteAllChildrenFiles(child);
						} else {
							child.delete();
						}
					}
				}
			}
		}
	}

	@NonNull
	private static File getSerializedInstanceDir() {
		// A single mkdir is enough because getInternalCacheDir has already created the parent.
		File dir = new File(getInternalCacheDir(), "serialized");
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

	@NonNull
	public static File getCacheDir() {
		final File cacheDir;

		//use the external cache when it is available.  Otherwise, use the internal cache.
		File externalCacheDir = JTApp.getInstance().getApplicationContext().getExternalCacheDir();
		if (externalCacheDir != null) {
			if (!externalCacheDir.exists()) {
				externalCacheDir.mkdirs();
			}
			cacheDir = externalCacheDir;
		} else {
			cacheDir = JTApp.getInstance().getApplicationContext().getCacheDir();
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
		}
		return cacheDir;
	}

	@NonNull
	private static File getInternalCacheDir() {
		File cacheDir = JTApp.getInstance().getApplicationContext().getCacheDir();
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	@NonNull
	private static Object getLockObject(@NonNull final File file) {
		// The map is a plain HashMap, so the check and insert are guarded, and every call for the
		// same absolute path gets the same lock object, which is what makes the per-file locks
		// exclude each other.
		synchronized (LOCK_OBJECTS) {
			if (!LOCK_OBJECTS.containsKey(file.getAbsolutePath())) {
				LOCK_OBJECTS.put(file.getAbsolutePath(), new Object());
			}
		}

		return LOCK_OBJECTS.get(file.getAbsolutePath());
	}

	/**
	 * Private so the class is used only through its static methods.
	 */
	private LocalCache() {
	}
}
