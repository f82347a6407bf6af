package fi.brinotra.mapview;

/**
 * Tiles are addressed by zoom z and column and row x, y. Listeners passed to onAttach receive the
 * bytes of tiles that arrive later.
 */
public interface TileSource {

	/**
	 * Get the tile as byte array.  Load the tile if missing.
	 * 
	 * Note: may return null.
	 * 
	 * @param z
	 * @param x
	 * @param y
	 * @param d
	 * @return
	 */
	byte[] getTile(int z, int x, int y, boolean d);

	/**
	 * Cancel a tile fetch that has been overtaken by an attempt to
	 * cover the same area with a higher-resolution tile.
	 * @param z
	 * @param x
	 * @param y
	 */
	void cancelTile(int z, int x, int y);

	/**
	 * Request a reload of a tile probably corrupted in the cache.
	 * 
	 * @param z
	 * @param x
	 * @param y
	 */
	void reportBrokenTile(int z, int x, int y);

	/**
	 * Register or unregister a listener for arriving tiles.
	 * @param d
	 */
	void onAttach(TileListener d);
	void onDetach(TileListener d);

	String getTileUri(int zoom, int x, int y);

	boolean haveTile(int z, int x, int y);

	/**
	 * These give the zoom range this source serves.
	 */
	int getMinZ();
	int getMaxZ();

	/**
	 * The tile size can differ per zoom level.
	 */
	int getTileSize(int z);

	int getCacheLayer();

	interface TileListener {
		void onTileArrived(TileSource src, int zoom, int x, int y, byte[] bytes);
	}


	LocationRectangle getBounds();
}
