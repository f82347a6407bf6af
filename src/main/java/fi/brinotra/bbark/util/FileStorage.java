/*
 * Resolves the app's storage directories and creates them when needed. Cache-type directories go
 * under the external cache when external storage is mounted, and under the internal cache
 * otherwise. Persistent data directories go under the external files directory only when the app
 * itself is flagged as installed on external storage; otherwise they go under internal files.
 * Every getter except the legacy maps lookup creates a missing directory, throws RuntimeException
 * when that fails, and logs the resolved path.
 */
package fi.brinotra.bbark.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileStorage {
	private static final String TAG = "bbark/File";

    private static final String GENERIC_CACHE_DIR_NAME = "BBarkCache";
    private static final String SHARE_DIR_NAME = "bbark-share";
	private static final String TILE_CACHE_DIR_NAME = "BBarkTileCache";
	private static final String MAPDATA_DIR_NAME = "mapdata";
	private static final String TARGETS_DIR_NAME = "targets";
	private static final String TEAMS_DIR_NAME = "teams";
	private static final String INFO_DIR_NAME = "info";
	private static final String LICENSE_DIR_NAME = "license";

	/**
	 * Returns true only when the external storage state is exactly MEDIA_MOUNTED, so a read-only
	 * mount counts as unavailable.
	 */
	public static boolean externalAvailable() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	public static File getMapTileCacheDirectory(Context context) {
		File dir;
		if (externalAvailable()) {
			dir = new File(context.getExternalCacheDir(), TILE_CACHE_DIR_NAME);
		} else {
			// Without external storage, the internal cache root itself is returned, not a named
			// subdirectory. In that case this method and getCacheDirectory return the same
			// directory.
			dir = context.getCacheDir();
		}

		// An existing directory skips mkdirs. A path that exists as a plain file fails both checks
		// and throws.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new RuntimeException("Unable to create tile cache directory: " + TILE_CACHE_DIR_NAME);
		}
		
		Log.i(TAG, "Map tile cache: " + dir.getAbsolutePath());
		return dir;
	}

	public static File getCacheDirectory(Context context) {
		File dir;
		if (externalAvailable()) {
			dir = new File(context.getExternalCacheDir(), GENERIC_CACHE_DIR_NAME);
		} else {
			dir = context.getCacheDir();
		}

		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new RuntimeException("Unable to create tile cache directory: " + GENERIC_CACHE_DIR_NAME);
		}

		Log.i(TAG, "Generic cache: " + dir.getAbsolutePath());
		return dir;
	}

	private static File getPersistentDirectory(
			Context context, String dirName) {

		// Defaults to internal storage. A failed package lookup is ignored and keeps that default.
		boolean hasExternal = false;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),0);
			// The directory follows the app's install location rather than the current mount
			// state.
			hasExternal = (pi.applicationInfo.flags &
				ApplicationInfo.FLAG_EXTERNAL_STORAGE) ==
				ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		} catch (PackageManager.NameNotFoundException e) { }

		File dir;
		if (hasExternal) {
			dir = new File(context.getExternalFilesDir(null), dirName);
		} else {
			dir = new File(context.getFilesDir(), dirName);
		}

		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new RuntimeException(
					"Unable to create persistent data directory: " + dirName);
		}
		return dir;
	}

	public static File getLicenseDirectory(Context context) {
		File dir = getPersistentDirectory(context, LICENSE_DIR_NAME);

		Log.i(TAG, "License directory: " + dir.getAbsolutePath());
		return dir;
	}

	public static File getPersistentMapDataDirectory(Context context) {
		File dir = getPersistentDirectory(context, MAPDATA_DIR_NAME);

		Log.i(TAG, "Map data directory: " + dir.getAbsolutePath());
		return dir;
	}

	public static File getTargetDataDirectory(Context context) {
		File dir = getPersistentDirectory(context, TARGETS_DIR_NAME);

		Log.i(TAG, "Targets directory: " + dir.getAbsolutePath());
		return dir;
	}

	public static File getTeamsDataDirectory(Context context) {
		File dir = getPersistentDirectory(context, TEAMS_DIR_NAME);

		Log.i(TAG, "Teams directory: " + dir.getAbsolutePath());
		return dir;
	}

	public static File getSharingDirectory(Context context) {
		File dir;
		if (externalAvailable()) {
			dir = new File(context.getExternalCacheDir(), SHARE_DIR_NAME);
		} else {
			// Unlike the cache getters, this fallback keeps the named subdirectory inside the
			// internal cache.
			dir = new File(context.getCacheDir(), SHARE_DIR_NAME);
		}

		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new RuntimeException(
					"Unable to create sharing directory: " + SHARE_DIR_NAME);
		}
		Log.i(TAG, "Sharing directory: " + dir.getAbsolutePath());
		return dir;
	}

	/**
	 * Only looks up a legacy location. It never creates the directory and returns null when the
	 * directory is absent, so callers must check for null.
	 */
	public static File getOldPrivateMapsDirectory(Context context) {
		File dir;
		if (externalAvailable()) {
			dir = new File(Environment.getExternalStorageDirectory().toString() +
				"/BBark/PrivateMaps");
		} else {
			dir = new File(context.getFilesDir().toString() + "/PrivateMaps");
		}

		return dir.isDirectory() ? dir : null;
	}

	public static File getInfoDirectory(Context context) {
		File dir = getPersistentDirectory(context, INFO_DIR_NAME);

		Log.i(TAG, "Info directory: " + dir.getAbsolutePath());
		return dir;
	}
}
