/*
 * Keeps map tiles in a main on-disk cache plus separate preload stores, downloads missing tiles
 * over HTTP and tells registered listeners when tile data arrives. setup() creates the single
 * instance, loads and checks the serialized layer config, then opens storage on a background
 * thread. Until asyncSetup() sets setupDone, tile requests are queued and invalidations deferred.
 * Tile entries from every storage share one map keyed by layer, x, y and z, and most state is
 * guarded by one lock object. Each layer ID resolves through layerMap to a CacheLayer whose
 * preload and stale IDs act as fallbacks on lookups. Downloads run on up to five worker threads
 * that drain a shared queue, while a preload runs its own five threads that walk a shared tile
 * cursor.
 */
package fi.brinotra.tilecache;

import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.Point;
import fi.brinotra.mapview.TileSource;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

/**
 * Single instance created by setup(); many public methods return a neutral value or do nothing
 * until background setup has finished.
 */
public class LocalTileCache {
	/**
	 * Stays null until setup() runs, so getInstance() returns null before then.
	 */
	private static LocalTileCache instance = null;
	private static final boolean TRACE = false;
	private static final boolean TRACE_HTTP = false;
	private static final String TAG = "Cache";
	private static final int MAX_RETRIES = 5;
	/**
	 * Edge coordinates of the projected plane. Tile x indices are measured from SPHME_MIN and y
	 * indices down from SPHME_MAX, and the full width 2 * SPHME_MAX is halved per zoom level.
	 */
	private static final double SPHME_MIN = -20037508.342789244;
	private static final double SPHME_MAX = 20037508.342789244;
	private static final int MAX_TILE_AGE = 30;   // Days before a fetched tile expires
	/**
	 * Most stale layer IDs kept per layer; layerIndex() invalidates the oldest one beyond this
	 * count.
	 */
	private static final int MAX_STALE_GENERATIONS = 4;
	
	private boolean setupDone = false;
	private File cacheFile;
	private File cacheIndex;
	private File persistDir;
	private long maxSize;
	private boolean loadingAllowed;
	/**
	 * Holds every known tile across all storages, keyed by CachedTile.encodeKey(layer, x, y, z);
	 * the storages opened in asyncSetup() receive this same map.
	 */
	private HashMap<Long, CachedTile> tiles = new HashMap<Long, CachedTile>();
	private CacheStorage cache = null;
	private ArrayList<CacheStorage> preloads = new ArrayList<CacheStorage>();
	private ArrayList<CacheLayer> layers = null;
	/**
	 * Maps every current, preload and stale layer ID to the CacheLayer that owns it.
	 */
	private SparseArray<CacheLayer> layerMap = new SparseArray<CacheLayer>();
	/**
	 * Holds requests and invalidations that arrive before setupDone; asyncSetup() replays them
	 * once storage is open.
	 */
	private LinkedList<CachedTile> setupPendingTiles = new LinkedList<CachedTile>();
	private LinkedList<Integer> setupPendingInvalidates = new LinkedList<Integer>();
	private final Object lock = new Object();
	private LinkedList<TileListener> tileListeners = new LinkedList<TileListener>();
	private ArrayList<TileCacheEventListener> eventListeners = new ArrayList<TileCacheEventListener >();
	/**
	 * Pending downloads shared by the worker threads; a failed item goes back to the tail.
	 */
	private final LinkedList<DownloadItem> fetchList = new LinkedList<DownloadItem>();
	private static final int MAX_CONNECTIONS = 5;
	/**
	 * Number of running download worker threads, kept at no more than MAX_CONNECTIONS.
	 */
	private int fetches = 0;
	
	private PreloadSet preload = null;
	private PreloadListener preloadListener = null;
	private long preloadTiles = 0;
	private long preloadSize = 0;
	/**
	 * Count of preload worker threads still running across preloads; after cancelPreload() it
	 * stays above zero until those threads exit.
	 */
	private int preloadActive = 0;
	/**
	 * Shared cursor of the next tile to preload (source index, x, y and zoom), advanced under lock
	 * by each worker.
	 */
	private int preloadS;
	private int preloadX;
	private int preloadY;
	private int preloadZ;
	
	/**
	 * Return values of isTilePresent(); STALE means only a copy from an older generation of the
	 * layer exists.
	 */
	public static final int TILE_NOT_PRESENT = 0;
	public static final int TILE_PRESENT_UP_TO_DATE = 1;
	public static final int TILE_PRESENT_STALE = 2;
	
	/**
	 * Tile bytes, with latest set to false when they came from a stale generation of the layer.
	 */
	public static class TileInfo {
		public byte[] data;
		public boolean latest;
		
		TileInfo(byte[] data, boolean latest) {
			this.data = data;
			this.latest = latest;
		}
	}
	
	public static interface TileListener {
		/**
		 * generation is parsed from the X-Map-Generation response header. It is null when the
		 * header is absent or unparseable, and when tiles are replayed after setup.
		 */
		void tileReady(int layer, int x, int y, int z, byte[] data, Integer generation);
	}
	
	public static interface TileCacheEventListener {
		/**
		 * Called from fetchSync() when a regular download is attempted while loading is not
		 * allowed.
		 */
		void onTileLoadingBlocked();
	}
	
	public static interface PreloadListener {
		void onPreloadProgress(long currentTiles, long totalTiles, long currentSize);
		void onPreloadCompleted();
	}
	
	public static synchronized LocalTileCache getInstance() {
		return instance;
	}
	
	private LocalTileCache() {
	}
	
	public boolean isReady() {
		return setupDone;
	}
	
	/**
	 * One queued download: the tile, the storage that receives it, its expiry time in milliseconds
	 * and the number of failed attempts so far.
	 */
	private class DownloadItem {
		CachedTile tile;
		CacheStorage storage;
		long expiry;
		int retries;
		
		DownloadItem(CachedTile t, CacheStorage s, long exp) {
			tile = t;
			storage = s;
			expiry = exp;
			retries = 0;
		}
	}
	
	public void addTileListener(TileListener l) {
		synchronized (lock) {
			tileListeners.add(l);
		}
	}
	
	public void removeTileListener(TileListener l) {
		synchronized (lock) {
			tileListeners.remove(l);
		}
	}
	
	/**
	 * When false, regular downloads stop and report onTileLoadingBlocked(); preload downloads
	 * still run.
	 */
	public void setLoadingAllowed(boolean allowed) {
		synchronized (lock) {
			loadingAllowed = allowed;
		}
	}
	
	public void addEventListener(TileCacheEventListener l) {
		synchronized (lock) {
			eventListeners.add(l);
		}
	}
	
	public void removeEventListener(TileCacheEventListener l) {
		synchronized (lock) {
			eventListeners.remove(l);
		}
	}
	
	/**
	 * Reads without the lock. Returns 0 until setup completes, or when the main cache failed to
	 * open.
	 */
	public long getCacheUsed() {
		if (cache != null && setupDone)
			return cache.getSize();
		else
			return 0;
	}
	
	public long getCacheUsedPreloads() {
		if (!setupDone)
			return 0;
		
		long usage = 0;
		synchronized (lock) {
			for (CacheStorage p: preloads) {
				usage += p.getSize();
			}
		}
		return usage;
	}
	/**
	 * Free space is the maximum minus the used bytes; for example, 50000000 max with 20000000 used
	 * gives 30000000.
	 */
	public long getCacheUnused() {
		if (cache != null && setupDone)
			return cache.getMaxSize() - cache.getSize();
		else
			return 0;
	}
	
	/**
	 * Only the first call has effect; later calls return at once, even with different arguments.
	 * The call returns before storage is open.
	 */
	public synchronized static void setup(File cacheFile, File cacheIndex, File persistDir, long maxSize) {
		if (instance != null)
			return;
		
		instance = new LocalTileCache();
		
		instance.setupDone = false;
		instance.cacheFile = cacheFile;
		instance.cacheIndex = cacheIndex;
		instance.persistDir = persistDir;
		instance.maxSize = maxSize;
		instance.tiles.clear();
		persistDir.mkdirs();
		
		// Load cache config
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			// A missing, unreadable or inconsistent config ends in the catch below, which deletes
			// all main and preload files and starts with no layers.
			fis = new FileInputStream(new File(persistDir, "layers.config"));
			ois = new ObjectInputStream(fis);
			@SuppressWarnings("unchecked")
			ArrayList<CacheLayer> layers = (ArrayList<CacheLayer>) ois.readObject();
			
			// Checks every pair of layers. An ID may be the current ID of only one layer, and a
			// current ID may not appear in any layer's preload or stale list. Any violation throws
			// and discards the whole config.
			for (CacheLayer l1: layers) {
				for (CacheLayer l2: layers) {
					if (l1.current == l2.current && l1 != l2) {
						Log.w(TAG, "Invalid layer config: Same ID for many layers");
						throw new Exception("fail");
					}
					for (int pre: l2.preloads) {
						if (l1.current == pre) {
							Log.w(TAG, "Invalid layer config: Layer ID both as current and as preload (" + pre + ")");
							throw new Exception("fail");
						}
					}
					for (int stale: l2.stale) {
						if (l1.current == stale) {
							Log.w(TAG, "Invalid layer config: Layer ID both as current and as stale (" + stale + ")");
							throw new Exception("fail");
						}
					}
				}
			}
			
			Log.d(TAG, "Cache layer config is valid");
			instance.layers = layers;
		} catch (Exception e) {
			Log.d(TAG, "No valid cache config present");
			instance.nukeCacheFiles(true, true);
			instance.layers = new ArrayList<CacheLayer>();
		} finally {
			try {
				// Closing the ObjectInputStream also closes the file stream beneath it.
				if (ois != null)
					ois.close();
				else if (fis != null)
					fis.close();
			} catch (IOException e) {
				
			}
		}
		
		// Registers every ID a layer owns, so lookups by a preload or stale ID still reach their
		// layer.
		for (CacheLayer l: instance.layers) {
			instance.layerMap.put(l.current, l);
			for (int pre: l.preloads) {
				instance.layerMap.put(pre, l);
			}
			for (int stale: l.stale) {
				instance.layerMap.put(stale, l);
			}
		}
		
		
		// Storage opening runs off the caller's thread; setupDone turns true at the end of it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				instance.asyncSetup();
			}
		}).start();
	}
	
	/**
	 * Removes the main cache files, every preload data and index file in persistDir, or both.
	 */
	private void nukeCacheFiles(boolean mainCache, boolean preloadCaches) {
		if (mainCache) {
			// Delete cache files
			cacheFile.delete();
			cacheIndex.delete();
		}
		
		if (preloadCaches) {
			File files[] = persistDir.listFiles();
			if (files != null) {
				for (File f: files) {
					if (f.getName().endsWith(".preload") || f.getName().endsWith(".preload.index")) {
						// Delete preload
						f.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Opens the main cache, reopens each preload store found on disk, then marks setup done and
	 * replays queued work.
	 */
	private void asyncSetup() {
		// Main cache
		try {
			cache = new CacheStorage(cacheFile, cacheIndex, true, layerMap, tiles);
		} catch (Exception e) {
			// Make one attempt to deal with the problem
			tiles.clear();
			cacheFile.delete();
			cacheIndex.delete();
			try {
				cache = new CacheStorage(cacheFile, cacheIndex, true, layerMap, tiles);
			} catch (Exception e2) {
				Log.d(TAG, "Critical error trying to init clean cache: " + e2);
				return;
			}
		}
		
		cache.setMaxSize(maxSize);
		
		// Preloads
		File files[] = persistDir.listFiles();
		if (files != null) {
			for (File f: files) {
				// Each preload data file has its index at the same path plus .index. Stores with
				// no tiles left are deleted.
				if (f.getName().endsWith(".preload")) {
					File ff = null;
					try {
						ff = new File(f.getAbsolutePath() + ".index");
						CacheStorage s = new CacheStorage(f, ff, false, layerMap, tiles);
						if (s.getTileCount() == 0) {
							Log.d(TAG, "Preload expired: " + f);
							s.close();
							f.delete();
							ff.delete();
							continue;
						}
						preloads.add(s);
					} catch (Exception e) {
						Log.d(TAG, "Exception on preloads: " + e);
						f.delete();
						if (ff != null)
							ff.delete();
					}
				}
			}
		}
		
		// Drop preload layer IDs that have no tiles left
		synchronized (lock) {
			// Collects every layer ID that has at least one entry in the tile map; preload IDs
			// missing from it are removed from their layers.
			SparseBooleanArray preferred = new SparseBooleanArray();
			for (CachedTile ct: tiles.values()) {
				preferred.put(ct.getLayer(), true);
			}
			for (CacheLayer l: layers) {
				Iterator<Integer> it = l.preloads.iterator();
				while (it.hasNext()) {
					if (preferred.indexOfKey(it.next()) < 0)
						it.remove();
				}
			}
		}
		
		ArrayList<CachedTile> readyPendingTiles = null;
		ArrayList<byte[]> readyPendingTileData = null;
		ArrayList<TileListener> listenersCopy = null;
		
		// Invalidations deferred by layerIndex() are applied, and the cache is compacted, before
		// any queued request is checked.
		synchronized (lock) {
			setupDone = true;
			if (!setupPendingInvalidates.isEmpty()) {
				for (Integer i: setupPendingInvalidates) {
					cache.invalidate(i.intValue());
				}
				setupPendingInvalidates.clear();
				cache.compact();
			}
			// Queued requests already held in storage are answered from it; the rest go through
			// requestTile(), which now sees setupDone. Data is gathered only when listeners exist.
			for (CachedTile ct: setupPendingTiles) {
				if (isTilePresent(ct.getLayer(), ct.getX(), ct.getY(), ct.getZ()) != TILE_NOT_PRESENT) {
					if (readyPendingTiles == null && !tileListeners.isEmpty()) {
						readyPendingTiles = new ArrayList<CachedTile>();
						readyPendingTileData = new ArrayList<byte[]>();
						listenersCopy = new ArrayList<TileListener>();
						for (TileListener l: tileListeners)
							listenersCopy.add(l);
					}
					if (readyPendingTiles != null) {
						readyPendingTiles.add(ct);
						readyPendingTileData.add(getTileIfPresent(ct.getLayer(), ct.getX(), ct.getY(), ct.getZ()).data);
					}
				} else
					requestTile(ct.getLayer(), ct.getX(), ct.getY(), ct.getZ(), ct.source);
			}
			setupPendingTiles.clear();
		}
		
		// Listeners are called outside the lock, from this setup thread, with a null generation.
		if (readyPendingTiles != null) {
			final int n = readyPendingTiles.size();
			for (int i=0; i < n ;++i) {
				CachedTile t = readyPendingTiles.get(i);
				for (TileListener l: listenersCopy)
					l.tileReady(t.getLayer(), t.getX(), t.getY(), t.getZ(), readyPendingTileData.get(i), null);
			}
		}
	}
	
	/**
	 * Ignored before setup completes, so maxSize keeps the value passed to setup().
	 */
	public void setMaxSize(long maxSize) {
		synchronized (lock) {
			if (!setupDone)
				return;
			
			this.maxSize = maxSize;
			cache.setMaxSize(maxSize);
		}
	}
	
	public long getMaxSize() {
		return maxSize;
	}
	
	/**
	 * Marks main-cache tiles flushed, deletes the main files and opens a fresh empty cache;
	 * preloads are left alone. If reopening fails, cache becomes null and getCacheUsed() then
	 * reports 0.
	 */
	public void flushCache() {
		synchronized (lock) {
			if (!setupDone)
				return;
			
			for (CachedTile t: tiles.values()) {
				if (t.storage == cache)
					t.flush();
			}

			cache.close();
			nukeCacheFiles(true, false);
			try {
				cache = new CacheStorage(cacheFile, cacheIndex, true, layerMap, null);
				cache.setMaxSize(maxSize);
			} catch (Exception e2) {
				Log.d(TAG, "Critical error when flushing cache: " + e2);
				cache = null;
			}
		}
	}
	
	/**
	 * Called by the last preload worker after a cancel. It drops the store's tiles and deletes its
	 * data and index files.
	 */
	private void flushPreload(CacheStorage p) {
		synchronized (lock) {
			if (!setupDone)
				return;
			
			for (CachedTile t: tiles.values()) {
				if (t.storage == p)
					t.flush();
			}
			
			p.close();
			preloads.remove(p);
			p.getFileName().delete();
			new File(p.getFileName().getAbsolutePath() + ".index").delete();
		}
	}
	
	/**
	 * Drops all preload stores and their files, rebuilds layerMap from current and stale IDs only,
	 * and saves the config with empty preload lists.
	 */
	public void flushPreloads() {
		synchronized (lock) {
			if (!setupDone)
				return;
			
			for (CachedTile t: tiles.values()) {
				if (t.storage != cache)
					t.flush();
			}
			
			for (CacheStorage s: preloads)
				s.close();
			preloads.clear();
			
			nukeCacheFiles(false, true);
			
			// Update layer config, keeping current and stale layers
			layerMap.clear();
			for (CacheLayer l: layers) {
				l.preloads.clear();
				layerMap.put(l.current, l);
				for (int stale: l.stale) {
					instance.layerMap.put(stale, l);
				}
			}
			writeLayerConfig();
		}
	}
	
	/**
	 * Write errors are only logged; the in-memory layers stay in use.
	 */
	private void writeLayerConfig() {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(new File(persistDir, "layers.config")));
			oos.writeObject(layers);
		} catch (Exception e) {
			Log.d(TAG, "Error writing cache config!");
		} finally {
			try {
				if (oos != null)
					oos.close();
			} catch (IOException e) {
				
			}
		}
	}
	
	// Returns cache layer index number for a tile source spec. A newer generation moves the current index to the
	// stale list and allocates a new one.
	// Returns -1 if layers aren't loaded, or if noCreate is set and no matching layer exists
	public int layerIndex(String uri, int generation, String format, int size) {
		return layerIndex(uri, generation, format, size, false);
	}
	
	/**
	 * Matches by uri. A layer whose generation is at least the requested one is reused only when
	 * its tile size also matches; otherwise the search goes on. A lower stored generation is
	 * replaced in place, whatever the size.
	 */
	public int layerIndex(String uri, int generation, String format, int size, boolean noCreate) {
		synchronized (lock) {
			if (layers == null)
				return -1;
			
			for (CacheLayer e: layers) {
				if (e.id.equals(uri)) {
					if (e.generation >= generation) {
						if (e.size != size) {
							// Tile size differs, look for another layer with this ID
							continue;
						} else
							return e.current;
					} else {
						Log.d(TAG, "Layer " + e.current + " becomes stale because generation changed from " + e.generation + " to " + generation);
						
						// New generation for this layer. Keep the old tiles as a stale generation and
						// allocate a new index for the tiles of the new one.
						e.stale.add(0, e.current);
						if (e.stale.size() > MAX_STALE_GENERATIONS) {
							final int dead = e.stale.get(e.stale.size()-1).intValue();
							e.stale.remove(e.stale.size()-1);
							Log.d(TAG, "Layer " + dead + " invalidates because too many stale layers");
							if (!setupDone || cache == null)
								setupPendingInvalidates.add(dead);
							else
								cache.invalidate(dead);
						}
						
						// A changed format clears the preload IDs, so isTilePresent() and
						// getTileIfPresent() stop offering those tiles for this layer.
						if (!format.equals(e.format)) {
							e.format = format;
							e.preloads.clear();
						} else {
							// Add entries for all preloads using this layer as current
							boolean use = false;
							// Scans every preload store for a tile on the old current ID. If one
							// exists, that ID is also kept as a preload, so those tiles still
							// count as up to date.
							for (CacheStorage s: preloads) {
								for (CachedTile t: s) {
									if (t.getLayer() == e.current) {
										use = true;
										break;
									}
								}
								if (use)
									break;
							}

							if (use) {
								e.preloads.add(e.current);
							}
						}
						
						e.generation = generation;
						
						// The new current ID is the smallest positive ID not yet in layerMap; for
						// example, 3 when 1, 2 and 4 are taken.
						e.current = 1;
						while (layerMap.indexOfKey(e.current) >= 0) {
							++e.current;
						}
						
						layerMap.put(e.current, e);
						writeLayerConfig();
						
						return e.current;
					}
				}
			}
			
			// Reached when no layer matched the uri with a usable generation and size.
			if (noCreate)
				return -1;
			
			int newId = 1;
			while (layerMap.indexOfKey(newId) >= 0) {
				++newId;
			}
			
			CacheLayer e = new CacheLayer();
			e.current = newId;
			e.id = uri;
			e.generation = generation;
			e.format = format;
			e.size = size;
			
			layers.add(e);
			layerMap.put(newId, e);
			writeLayerConfig();

	        return newId;
		}
	}
	
	/**
	 * Checks the exact key first. Only when no entry exists are the layer's preload IDs and then
	 * its stale IDs tried, in list order. An existing but invalid entry yields TILE_NOT_PRESENT
	 * without trying fallbacks.
	 */
	public int isTilePresent(int layer, int x, int y, int z) {
		synchronized (lock) {
			if (!setupDone)
				return TILE_NOT_PRESENT;
			
			CacheLayer l = layerMap.get(layer);
			if (l == null)
				return TILE_NOT_PRESENT;
			
			long key = CachedTile.encodeKey(layer, x, y, z);
			CachedTile s = tiles.get(key);
			if (s == null) {
				for (int pre: l.preloads) {
					long pk = CachedTile.encodeKey(pre, x, y, z);
					CachedTile pt = tiles.get(pk);
					if (pt != null && pt.isValid()) {
						return TILE_PRESENT_UP_TO_DATE;
					}
				}
				
				for (int stale: l.stale) {
					long sk = CachedTile.encodeKey(stale, x, y, z);
					CachedTile st = tiles.get(sk);
					if (st != null && st.isValid()) {
						return TILE_PRESENT_STALE;
					}
				}
			} else {
				return s.isValid() ? TILE_PRESENT_UP_TO_DATE : TILE_NOT_PRESENT;
			}
			
			return TILE_NOT_PRESENT;
		}
	}
	
	/**
	 * Uses the same lookup order as isTilePresent() and reads the bytes, under the lock, from
	 * whichever storage holds the found tile.
	 */
	public TileInfo getTileIfPresent(int layer, int x, int y, int z) {
		synchronized (lock) {
			if (!setupDone)
				return null;
	
			CacheLayer l = layerMap.get(layer);
			if (l == null)
				return null;
			
			boolean latest = true;
			long key = CachedTile.encodeKey(layer, x, y, z);
			CachedTile s = tiles.get(key);
			if (s == null) {
				for (int pre: l.preloads) {
					long pk = CachedTile.encodeKey(pre, x, y, z);
					CachedTile pt = tiles.get(pk);
					if (pt != null && pt.isValid()) {
						s = pt;
						break;
					}
				}
				
				if (s == null) {
					for (int stale: l.stale) {
						long sk = CachedTile.encodeKey(stale, x, y, z);
						CachedTile st = tiles.get(sk);
						if (st != null && st.isValid()) {
							s = st;
							latest = false;
							break;
						}
					}
				}
			}
			
			if (s == null || !s.isValid()) {
				return null;
			}
			
			return new TileInfo(s.storage.readTile(s), latest);
		}
	}
	
	/**
	 * Before setup the request is only queued. Afterwards, unknown layers are ignored and a valid
	 * entry needs nothing; otherwise a new or existing entry is queued for download unless it is
	 * already FETCHING.
	 */
	public void requestTile(int layer, int x, int y, int z, String source) {
		synchronized (lock) {
			long key = CachedTile.encodeKey(layer, x, y, z);
			
			if (!setupDone) {
				setupPendingTiles.add(new CachedTile(key, source));
				return;
			}
			
			CacheLayer l = layerMap.get(layer);
			if (l == null)
				return;
	
			CachedTile s = tiles.get(key);
			if (s != null) {
				if (s.isValid()) {
					return;
				}
			} else {
				s = new CachedTile(key, source);
				tiles.put(key, s);
			}
			
			// An existing entry keeps its source; the given URI is set only when the entry has
			// none.
			if (s.source == null)
				s.source = source;
			
			if (s.state != CachedTile.State.FETCHING) {
				fetch(s);
			}
		}
	}
	
	/**
	 * Before setup, only the first queued request with this key is removed. Afterwards a fetching
	 * tile is marked cancelled; its queue item stays, and the worker skips it when dequeued.
	 */
	public void cancelTileFetch(int layer, int x, int y, int z) {
		synchronized (lock) {
			if (!setupDone) {
				long key = CachedTile.encodeKey(layer, x, y, z);
				ListIterator<CachedTile> it = setupPendingTiles.listIterator();
				while (it.hasNext()) {
					if (it.next().getKey() == key) {
						it.remove();
						break;
					}
				}
				return;
			}
			
			long key = CachedTile.encodeKey(layer, x, y, z);
			CachedTile s = tiles.get(key);
			if (s != null) {
				if (s.state == CachedTile.State.FETCHING) {
					s.cancelFetch();
				}
			}
		}
	}
	
	/**
	 * Removes a valid tile from whichever storage holds it; prune errors are ignored.
	 */
	public void reportBrokenTile(int layer, int x, int y, int z) {
		synchronized (lock) {
			if (!setupDone)
				return;
			
			long key = CachedTile.encodeKey(layer, x, y, z);
			CachedTile s = tiles.get(key);
			if (s == null)
				return;
			
			if (s.isValid()) {
				// Remove the broken tile from its storage
				try {
					s.storage.prune(s);
				} catch (IOException e) {
					
				}
			}
		}
	}
	
	public void compact() {
		synchronized (lock) {
			if (!setupDone || cache == null)
				return;
			
			cache.compact();
		}
	}
	
	/**
	 * Only KNOWN or CANCEL_FETCH tiles proceed. A CANCEL_FETCH tile still has its old item queued,
	 * so it is switched back to fetching rather than queued twice.
	 */
	private void fetch(final CachedTile s, final CacheStorage storage, final long expiry) {
		synchronized (lock) {
			if (s.state != CachedTile.State.KNOWN && s.state != CachedTile.State.CANCEL_FETCH)
				return;
			
			if (s.state != CachedTile.State.CANCEL_FETCH)
				fetchList.add(new DownloadItem(s, storage, expiry));
			s.fetching();
			
			// Starts a new worker only while fewer than MAX_CONNECTIONS are running; otherwise a
			// running worker will reach the item. Each worker drains the queue and exits when it
			// is empty.
			if (fetches < MAX_CONNECTIONS) {
				fetches++;
				new Thread(new Runnable() {
					public void run() {
						byte[] buf = new byte[4096];
						while (true) {
							DownloadItem d;
							synchronized(lock) {
								if (fetchList.isEmpty()) {
									fetches--;
									return;
								}
								d = fetchList.removeFirst();
								// A cancelled tile is reset to KNOWN so that a later request can
								// fetch it again.
								if (d.tile.state == CachedTile.State.CANCEL_FETCH) {
									d.tile.state = CachedTile.State.KNOWN;
									continue;
								}
							}
							// A failed item goes to the tail, so other tiles are tried before its
							// next attempt.
							if (!fetchSync(d, true, buf, false)) {
								// Download failed, retry later
								synchronized (lock) {
									fetchList.addLast(d);
								}
							}
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Downloads d.tile.source through buf in chunks. Returns false only to ask for a retry; true
	 * means the tile was stored, or was given up and marked completed with no data.
	 */
	private boolean fetchSync(DownloadItem d, boolean notify, byte buf[], boolean preload) {
		byte[] data = null;
		Integer generation = null;
		
		boolean allowed;
		synchronized (lock) {
			// Preload downloads ignore loadingAllowed. A blocked regular download notifies the
			// event listeners; then, since loadingAllowed is false, it skips the network and is
			// completed without data and without retry.
			allowed = loadingAllowed || preload;
			if (!allowed) {
				// Notify loading disabled handler
				for (TileCacheEventListener l: eventListeners) {
					l.onTileLoadingBlocked();
				}
				allowed = loadingAllowed;
			}
		}
		
		if (allowed) {
			HttpURLConnection urlConnection = null;
			InputStream in = null;
			try {
				urlConnection = (HttpURLConnection) (new URL(d.tile.source)).openConnection();
				ByteArrayOutputStream buffer = null;
				
				try {
					in = new BufferedInputStream(urlConnection.getInputStream());
					int n;
			        buffer = new ByteArrayOutputStream();
			        while ((n = in.read(buf, 0, buf.length)) > 0) {
			        	buffer.write(buf, 0, n);
			        }
			        buffer.flush();
			        data = buffer.toByteArray();
			        
			        // A non-numeric header value is ignored and leaves generation null.
			        String genString = urlConnection.getHeaderField("X-Map-Generation");
			        if (genString != null) {
			        	try {
			        		generation = Integer.valueOf(Integer.parseInt(genString, 10));
			        	} catch (NumberFormatException e) {
			        		
			        	}
			        }
				} catch (OutOfMemoryError e) {
					Log.d(TAG, "Out of memory (#" + (d.retries+1) + ") fetching tile");
					data = null;
				}
			} catch (Exception e) {
				Log.d(TAG, "Error (#" + (d.retries+1) + ") fetching tile from " + d.tile.source + ": " + e);
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
		
				}
			}
			
			// retries starts at 0, so a worker gives a tile up to MAX_RETRIES + 1 attempts. The
			// failure that finds retries already at 5 falls through and completes the tile with no
			// data.
			if (data == null && d.retries < MAX_RETRIES) {
				d.retries++;
				return false;
			}
		}
		
		int layer = 0;
		int x = 0;
		int y = 0;
		int z = 0;
		TileListener l = null;
		TileListener[] allListeners = null;

		synchronized (lock) {
			if (data != null) {
	        	// The expiry was fixed when the item was queued, not when the data arrived.
	        	d.storage.storeTile(d.tile, data, d.expiry);
	        	
	        	layer = d.tile.getLayer();
				x = d.tile.getX();
				y = d.tile.getY();
				z = d.tile.getZ();
				
				// Preload downloads pass notify as false, so listeners are not told about them.
				if (notify && !tileListeners.isEmpty()) {
					// Copy listeners under the lock so they can be notified outside it
					if (tileListeners.size() == 1)
						l = tileListeners.get(0);
					else
						allListeners = tileListeners.toArray(new TileListener[tileListeners.size()]);
				}
				
				// Prune any similar tiles on stale layers
				CacheLayer cl = layerMap.get(layer);
				if (cl != null) {
					// Each valid tile at the same x, y and z under the layer's stale IDs is pruned
					// once the new data is stored.
					for (int stale: cl.stale) {
						long key = CachedTile.encodeKey(stale, x, y, z);
						CachedTile ct = tiles.get(key);
						if (ct != null && ct.isValid()) {
							d.storage.pruneTile(ct);
						}
					}
				}
			}
			else {
				// Gives up on the tile; no listener is notified of the failure.
				d.tile.completed(null, 0, 0);
			}
		}
		
		// Listeners run after the lock is released, on the download or preload thread.
		if (allListeners != null) {
			for (TileListener t: allListeners) {
				t.tileReady(layer, x, y, z, data, generation);
			}
		} else if (l != null) {
			l.tileReady(layer, x, y, z, data, generation);
		}

		return true;
	}
	
	/**
	 * Expiry is now plus MAX_TILE_AGE days: 30 * 24 * 60 * 60 * 1000 = 2592000000 ms, which is
	 * beyond int range, hence the long cast before multiplying.
	 */
	private void fetch(final CachedTile s, final CacheStorage storage) {
		fetch(s, storage, System.currentTimeMillis() + ((long) MAX_TILE_AGE) * 24 * 60 * 60 * 1000);
	}
	
	/**
	 * Regular requests go to the main cache with the default expiry.
	 */
	private void fetch(final CachedTile s) {
		fetch(s, cache);
	}
	
	/**
	 * Estimates a preload over the bounding box of area for each zoom level from 20 downward.
	 * Returns null for an empty area.
	 */
	public PreloadSet initializePreload(List<GeoCoordinate> area, List<TileSource> sources) {
		if (area.isEmpty())
			return null;
		
		// Find bounds
		double minX = area.get(0).toEPSG900913().getX(), maxX = minX;
		double minY = area.get(0).toEPSG900913().getY(), maxY = minY;
		Point pt;
		for (GeoCoordinate c: area) {
			pt = c.toEPSG900913();
			if (pt.getX() < minX)
				minX = pt.getX();
			if (pt.getX() > maxX)
				maxX = pt.getX();
			if (pt.getY() > maxY)
				maxY = pt.getY();
			if (pt.getY() < minY)
				minY = pt.getY();
		}
		
		// Iterate from level 20 downwards until the bounds fit in about one tile. For each level, store
		// the tile bounds, the tile count and per source the average cached tile size (-1 if none cached).
		ArrayList<Rect> bounds = new ArrayList<Rect>();
		ArrayList<Long> tilesRequired = new ArrayList<Long>();
		ArrayList<ArrayList<Long>> tilesAvailable = new ArrayList<ArrayList<Long>>();
		
		// Tile width halves with each level. For example, at z = 1 it equals SPHME_MAX, so x = -1
		// maps to index 0 and x = 1 to index 1. Rows count down from the top edge, so maxY gives
		// the first row.
		for (int z = 20; ; --z) {
			final double tile_width_m = (SPHME_MAX * 2) / Math.pow(2, z);
			final int x1i = (int) ((minX - SPHME_MIN) / tile_width_m);
			final int x2i = (int) ((maxX - SPHME_MIN) / tile_width_m);
			final int y1i = (int) ((SPHME_MAX - maxY) / tile_width_m);
			final int y2i = (int) ((SPHME_MAX - minY) / tile_width_m);
			
			// Rect right and bottom are exclusive, so the width is x2i - x1i + 1; for example,
			// columns 10..12 by row 5 give 3 tiles.
			Rect curBounds = new Rect(x1i, y1i, x2i + 1, y2i + 1);
			bounds.add(curBounds);
			tilesRequired.add((long) curBounds.width() * curBounds.height());
			
			ArrayList<Long> tilesSrcAvail = new ArrayList<Long>();
			
			synchronized (lock) {
				for (TileSource source: sources) {
					int layer = source.getCacheLayer();
					if (layer < 0)
						continue;
					
					long size = 0;
					int n = 0;
					for (CachedTile ct: tiles.values()) {
						if (CachedTile.decodeKeyLayer(ct.key) == layer &&
								CachedTile.decodeKeyZ(ct.key) == z &&
								ct.isValid()) {
							// Each cached tile counts as its size plus its 32-byte header. Sources with a
							// negative cache layer are skipped, so sources below counts only
							// cache-backed ones.
							size += ct.size + CachedTile.HEADER_BYTES;
							++n;
						}
					}
					// Average bytes per valid cached tile on this level, or -1 when there are
					// none. For example, tiles of 5000 and 7000 bytes average 6000 + HEADER_BYTES.
					long estimatedSize = n == 0 ? -1 : size / n;
					tilesSrcAvail.add(estimatedSize);
				}
				
				tilesAvailable.add(tilesSrcAvail);
			}
			
			// Stops once the box spans at most two tiles on each axis. List index 0 is therefore
			// level 20, and each next index is one level lower.
			if (x2i - x1i <= 1 && y2i - y1i <= 1)
				break;
		}
		
		int levels = tilesAvailable.size();
		// Every level holds the same number of per-source entries, so the first level's count
		// applies to all of them.
		int sourceCount = tilesAvailable.get(0).size();
		
		for (int i=0; i < sourceCount; ++i) {
			boolean missingTiles = true;
			for (int z=0; z < levels; ++z) {
				if (tilesAvailable.get(z).get(i) > 0) {
					missingTiles = false;
					break;
				}
			}
			
			// Nothing cached for this source on any level; guess a tile size
			if (missingTiles) {
				// With one level the guess goes to index 0; otherwise 6144 goes to index 1 (level
				// 19), and the loop below fills the others from there.
				if (levels == 1)
					tilesAvailable.get(0).set(i, 4096L);
				else
					tilesAvailable.get(1).set(i, 6144L);
			}
			
			// Spread known sizes to neighbouring unknown levels until nothing changes
			boolean changed = true;
			while (changed) {
				changed = false;
				for (int z=0; z < levels; ++z) {
					long cur = tilesAvailable.get(z).get(i);
					// A lower index (one level higher) gets 2/3 of the value and a higher index
					// gets 3/2. From 6144 at index 1, successive passes give index 0 4096, index 2
					// 9216 and index 3 13824. The ++z skips the entry just set, so it spreads on
					// the next pass.
					if (cur > 0 && z > 0 && tilesAvailable.get(z-1).get(i) <= 0) {
						tilesAvailable.get(z-1).set(i, cur * 2 / 3);
					} else if (cur > 0 && z < levels-1 && tilesAvailable.get(z+1).get(i) <= 0) {
						tilesAvailable.get(z+1).set(i, cur * 3 / 2);
						++z;
					} else
						continue;
					changed = true;
				}
			}
		}
		
		// Each level receives its bounds, the sum of the per-tile estimates of all sources, and
		// its tile count times the number of cache-backed sources.
		PreloadSet ps = new PreloadSet();
		for (int z=0; z < levels; ++z) {
			long bytes = 0;
			for (int s=0; s < sourceCount; ++s) {
				bytes += tilesAvailable.get(z).get(s);
			}
			
			ps.addZoom(bounds.get(z), bytes, tilesRequired.get(z).longValue() * sourceCount);
		}
		
		return ps;
	}
	
	/**
	 * Starts a background preload into a new store. Returns false if a preload is already running
	 * or the store cannot be created.
	 */
	public boolean startPreload(final PreloadSet p, List<TileSource> srcList, final int maxZoom, final long expiry, final PreloadListener l) {
		synchronized (lock) {
			if (isPreloading())
				return false;
		}
		
		final CacheStorage s;
		try {
			synchronized (lock) {
				String id = UUID.randomUUID().toString();
				s = new CacheStorage(new File(persistDir, id + ".preload"), new File(persistDir, id + ".preload.index"), false, null, null);
				preloads.add(s);
			}
		} catch (IOException e) {
			return false;
		}
		
		// These preload fields are set outside the lock, before any worker starts.
		p.cancelled = false;
		preload = p;
		preloadListener = l;
		preloadTiles = 0;
		preloadSize = 0;
		preloadS = 0;
		preloadZ = p.getMinZoom();
		
		preloadX = p.getBounds(preloadZ).left;
		preloadY = p.getBounds(preloadZ).top;
		
		final int activeThreads = 5;
		// Counts the live workers of this preload only. The last one to exit either deletes the
		// store after a cancel or reports completion.
		final int[] active = { activeThreads };
		
		synchronized (lock) {
			preloadActive += activeThreads;
		}
		
		final TileSource curSources[] = srcList.toArray(new TileSource[srcList.size()]);
		final long totalTiles = p.getTileCount(maxZoom);
		
		for (int t = 0; t < activeThreads; ++t) {
			Thread t_ = new Thread(new Runnable() {
				public void run() {
					byte[] buf = new byte[16384];
					
					while (true) {
						int pX, pY, pZ, pI;
						
						synchronized (lock) {
							if (p.cancelled) {
								--preloadActive;
								if (--active[0] == 0) {
									flushPreload(s);
								}
								return;
							}
							
							if (preloadS >= curSources.length) {
								--preloadActive;
								if (--active[0] == 0) {
									preload = null;
									if (preloadListener != null) {
										preloadListener.onPreloadCompleted();
										preloadListener = null;
									}
								}
								return;
							}
							
							// Claims the cursor position under the lock, so no two workers take
							// the same tile.
							pX = preloadX;
							pY = preloadY;
							pZ = preloadZ;
							pI = preloadS;
							
							// Advance to the next tile: x, then y, then zoom, then source
							Rect rt = p.getBounds(preloadZ);
							++preloadX;
							if (preloadX >= rt.right) {
								preloadX = rt.left;
								++preloadY;
								if (preloadY >= rt.bottom) {
									++preloadZ;
									if (preloadZ <= maxZoom) {
										Rect rr = p.getBounds(preloadZ);
										preloadX = rr.left;
										preloadY = rr.top;
									} else {
										// Past maxZoom, the cursor moves to the next source and
										// restarts at the top-left tile of the minimum zoom.
										++preloadS;
										preloadZ = p.getMinZoom();
										preloadY = p.getBounds(preloadZ).top;
										preloadX = p.getBounds(preloadZ).left;
									}
								}
							}
						}
						
						// Network and disk work run outside the lock; the returned byte count
						// feeds the progress total.
						long preloadedSize = preload(s, curSources[pI], pX, pY, pZ, expiry, buf);

						synchronized (lock) {
							++preloadTiles;
							preloadSize += preloadedSize;
							if (preloadListener != null)
								preloadListener.onPreloadProgress(preloadTiles, totalTiles, preloadSize);
						}
					}
				}
			});
			
			// Set slightly below normal priority so that preloading yields to other threads.
			t_.setPriority(Thread.NORM_PRIORITY - 1);
			t_.start();
		}
		
		return true;
	}
	
	/**
	 * Only attaches to a running preload; returns false otherwise.
	 */
	public boolean setPreloadListener(PreloadListener l) {
		synchronized (lock) {
			if (preload != null) {
				preloadListener = l;
				return true;
			} else
				return false;
		}
	}
	
	/**
	 * Marks the set cancelled and detaches it at once, so isPreloading() turns false while workers
	 * may still run. isCancelling() stays true until the last worker exits and deletes the store.
	 */
	public void cancelPreload() {
		synchronized (lock) {
			if (isPreloading()) {
				preload.cancelled = true;
				preload = null;
				preloadListener = null;
			}
		}
	}
	
	/**
	 * Puts one tile into preload store s and returns its quantized size. Returns 0 when the source
	 * has no URI for the tile or the wait is interrupted.
	 */
	private long preload(CacheStorage s, TileSource t, int x, int y, int z, long expiry, byte[] dataBuffer) {
		long key = CachedTile.encodeKey(t.getCacheLayer(), x, y, z);
		CachedTile tile;
		DownloadItem item;
		synchronized (lock) {
			tile = tiles.get(key);
			if (tile == null) {
				String uri = t.getTileUri(x, y, z);
				if (uri == null)
					return 0;
				
				tile = new CachedTile(key, uri);
				tiles.put(key, tile);
			} else if (tile.source == null) {
				tile.source = t.getTileUri(x, y, z);
				if (tile.source == null)
					return 0;
			}
		}
		
		while (true) {
			boolean execute = false;
			synchronized (lock) {
				switch (tile.state) {
				// A valid tile is read, pruned from its old storage and written to s with the
				// preload expiry. If its data cannot be read, it is downloaded instead.
				case VALID:
					// Move an already cached tile into the preload storage
					byte[] data = tile.storage.readTile(tile);
					if (data != null) {
						try {
							tile.storage.prune(tile);
						} catch (IOException e) {
							// rare enough
						}
						
						s.storeTile(tile, data, expiry);
						return CacheStorage.quantize(tile.size);
					}
					// fall through
				case KNOWN:
					execute = true;
					break;
				// A regular download is under way. fetching() also undoes a pending cancel, and
				// this loop polls every 200 ms until the state changes.
				case FETCHING:
				case CANCEL_FETCH:
					tile.fetching();
					break;
				}
			}
			
			if (execute) {
				item = new DownloadItem(tile, s, expiry);
				// fetchSync() returns false only after incrementing retries, so this loop makes at
				// most MAX_RETRIES attempts.
				while (item.retries < MAX_RETRIES) {
					boolean done = fetchSync(item, false, dataBuffer, true);
					if (!done) {
						continue;
					}
					break;
				}
				return CacheStorage.quantize(tile.size);
			} else {
				// Another fetch is in progress, wait for it
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return 0;
				}
			}
		}
	}
	
	public boolean isPreloading() {
		synchronized (lock) {
			return (preload != null);
		}
	}
	
	/**
	 * True from cancelPreload() until the last preload worker exits.
	 */
	public boolean isCancelling() {
		synchronized (lock) {
			return preload == null && preloadActive > 0;
		}
	}
}
