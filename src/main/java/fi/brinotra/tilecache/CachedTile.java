package fi.brinotra.tilecache;

/**
 * A node that can sit on two circular doubly linked lists at once, one through prev/next and one
 * through heapPrev/heapNext. A node that points to itself is alone, or is an empty list header.
 */
public class CachedTile
{
	/** unique key for this tile */
	long key;
	/** status of this cache entry */
	State state;
	/** last access time */
	long lastAccess;
	/** list link to previous tile on LRU list or heap list */
	CachedTile prev;
	/** list link to next tile on LRU list or heap list */
	CachedTile next;
	/** list link to previous tile on heap list or stale list or ... */
	CachedTile heapPrev;
	/** list link to next tile on heap list */
	CachedTile heapNext;
	/** index entry number */
	int indexEntry;
	/** offset of the payload part */
	long offset;
	/** size of the payload in bytes */
	long size;
	/** associated storage */
	CacheStorage storage;
	long expiry;
	/**
	 * URL requested (only used for cached URLs that have no tile coordinates.
	 */
	String source;

	enum State
	{
		/** tile key known but tile not loaded or its status is known */
		KNOWN,
		/** tile being fetched asynchronously */
		FETCHING,
		/** tile loaded and in cache */
		VALID,
		/** tile fetch cancelled, do not add to cache when fetch completes */
		CANCEL_FETCH,
	};

	/**
	 * Zero size makes a tile invalid even in state VALID.
	 */
	boolean isValid() { return state == State.VALID && size > 0; }

	/** header size without key and crc */
	static final int HEADER_WORDS = 4;
	/**
	 * Four 8-byte words make 32 bytes.
	 */
	static final int HEADER_BYTES = 4 * 8;

	/**
	 *  Create an empty list header for this tile, for heap of unallocated tiles.
	 */
	CachedTile()
	{
		storage = null;
		key = -1L;
		size = 0;
		prev = heapPrev = this;
		next = heapNext = this;
	}

	CachedTile(CacheStorage storage, int index, long key, long offset, long size, long expiry, long lastAccess)
	{
		this.storage = storage;
		this.indexEntry = index;
		this.offset = offset;
		this.key = key;
		this.expiry = expiry;
		this.lastAccess = lastAccess;
		this.size = size;
		state = size > 0 ? State.VALID : State.KNOWN;
		prev = heapPrev = this;
		next = heapNext = this;
		source = null;
	}

	/**
	 * Construct a known-state entry.  We do this for tiles that have no
	 * coordinates to be based on an URL.  URL is cached so generation can
	 * be determined on further accesses without rerunning the tile coordinate
	 * lookup.
	 */
	public CachedTile(long key, String source)
	{
		storage = null;
		this.key = key;
		size = 0;
		state = State.KNOWN;
		this.source = source;
		prev = heapPrev = this;
		next = heapNext = this;
	}

	void detach()
	{
		// Detaching a self-linked node leaves it unchanged.
		prev.next = next;
		next.prev = prev;
		prev = next = this;
	}

	void attach(CachedTile tile)
	{
		// This inserts this node just before tile; when tile is the list header, that is the tail.
		// This node must be detached first, or its old list is left broken.
		next = tile;
		prev = tile.prev;
		tile.prev = this;
		prev.next = this;
	}

	void heapDetach()
	{
		heapPrev.heapNext = heapNext;
		heapNext.heapPrev = heapPrev;
		heapPrev = heapNext = this;
	}

	void heapAttach(CachedTile tile)
	{
		heapNext = tile;
		heapPrev = tile.heapPrev;
		tile.heapPrev = this;
		heapPrev.heapNext = this;
	}

	public void replace(long offset)
	{
		this.offset = offset;
	}

	public void replace(long offset, int index)
	{
		this.offset = offset;
		this.indexEntry = index;
	}

	void extend(long dLen)
	{
		size += dLen;
	}

	/** split this chunk so takeoff off bytes from a tile fetched from network are
	 * directly allocated here.  Splits the region above off.
	 * @param off
	 * @return
	 */
	CachedTile split(long off, CachedTile tile)
	{
		// Only free chunks (key 0) at least off bytes long are split.
		if (size < off)
			return null;

		if (key != 0)
			return null;

		tile.offset = offset;
		// The new tile takes the front of this chunk and goes just before it on the heap list. For
		// example, offset 1000, size 500 and off 100 give the tile offset 1000, while this chunk
		// moves to offset 1132 with size 368.
		tile.heapAttach(this);

		if (size == off)
		{
			// An exact fit uses up the whole chunk, so it leaves both lists.
			detach();
			heapDetach();
		}
		else
		{
			offset += HEADER_BYTES + off;
			size -= HEADER_BYTES + off;
		}

		// return the half cleared at front
		return tile;
	}

	void fetching()
	{
		state = State.FETCHING;
	}

	void cancelFetch()
	{
		state = State.CANCEL_FETCH;
	}

	/**
	 * Called when an asynchronous tile fetch completes.
	 * @param storage
	 * @param len
	 * @param expiryTime
	 */
	void completed(CacheStorage storage, long len, long expiryTime)
	{
		this.storage = storage;
		// A zero length means not found. The entry becomes KNOWN and isValid is false.
		state = len > 0 ? State.VALID : State.KNOWN;
		size = len;
		expiry = expiryTime;
	}

	/**
	 * Called when an asynchronously fetched tile must be marked as not found to
	 * prevent retries.
	 */
	void flush()
	{
		state = State.KNOWN;
		size = 0;
		offset = 0;
		storage = null;
		// -1 marks that there is no index entry.
		indexEntry = -1;
	}

	public long getKey()
	{
		return key;
	}

	public int getLayer()
	{
		return decodeKeyLayer(key);
	}

	public int getX()
	{
		return decodeKeyX(key);
	}

	public int getY()
	{
		return decodeKeyY(key);
	}

	public int getZ()
	{
		return decodeKeyZ(key);
	}

	/**
	 * Decode 12 bit layer number from key.
	 *
	 * @param key
	 * @return
	 */
	public static int decodeKeyLayer(long key)
	{
		// Key layout: x is in bits 0-19, y in 20-39, z in 40-45 and layer in 46-57. Bits 58-63
		// must be zero.
		return ((int) (key >> 46)) & 0xfff;
	}

	/**
	 * Decode 20 bit X coordinate from key.
	 *
	 * @param key
	 * @return
	 */
	public static int decodeKeyX(long key)
	{
		return ((int) key) & 0xfffff;
	}

	/**
	 * Decode 20 bit Y coordinate from key.
	 * @param key
	 * @return
	 */
	public static int decodeKeyY(long key)
	{
		return ((int) (key >> 20)) & 0xfffff;
	}

	/**
	 * Decode 6 bit Z coordinate from key.
	 *
	 * @param key
	 * @return
	 */
	public static int decodeKeyZ(long key)
	{
		return ((int) (key >> 40)) & 0x3f;
	}

	public static long encodeKey(int layer, int x, int y, int z)
	{
		// Inputs are masked, so out-of-range values wrap silently; for example, x 0x100001 encodes
		// as 1.
		return (((long) z & 0x3f) << 40) |
				(((long) layer & 0xfff) << 46) |
				(((long) y & 0xfffff) << 20) | ((long) x & 0xfffff);
	}

	public static boolean isKeyValid(long key)
	{
		// The shift is arithmetic, so negative keys such as the header's -1 are invalid.
		return key >> 58 == 0;
	}
}
