package fi.brinotra.tilecache;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A tile store of defined maximal size. The cache is contained within two files:
 * the first is the cache file that holds the tiles themselves, each behind a
 * 32-byte header. The second is an index file that notes the offset, size, key,
 * expiry and last access time of each block. The second file is intended for
 * consistency checks, and it can be rebuilt from the main file if needed.
 */
public class CacheStorage implements Iterable<CachedTile> {
	
	private File fileName;
	private File indexName;
	private RandomAccessFile file;
	private RandomAccessFile index;
	
	private final Object lock = new Object();
	
	// head of a heap list that holds all blocks in the disk file
	private CachedTile heap = new CachedTile();
	// head of a list that holds the free blocks
	private CachedTile free = new CachedTile();
	// head of a list that holds tiles in LRU order
	private CachedTile age = new CachedTile();
	
	private int tileCount;
	private long maxSize;
	
	private boolean trackUse;

	private static final boolean TRACE = false;
	private static final boolean VALIDATING = false;
	
	private static final long INDEX_MAGIC = 5127796471416112327L;
	private static final long INDEX_UNUSED = -1;
	private static final byte[] zeroPad = new byte[32];
	private static final String TAG = "Cache";
	
	/**
	 * Open a cache storage using the specified files. If the layer array is null,
	 * both files are truncated.
	 * 
	 * @param fileName File with tile contents
	 * @param baseFileName Filename for the index file
	 * @param trackUse Update tile access timestamps as a release priority method
	 * @param cacheNames Layers whose tiles are kept; tiles of other layers are freed
	 * @param tileHash Map that receives the loaded tiles by key, may be null
	 * @throws IOException
	 */
	public CacheStorage(File fileName, File baseFileName, boolean trackUse,
			SparseArray<CacheLayer> cacheNames, HashMap<Long, CachedTile> tileHash) throws IOException {
		
		this.fileName = fileName;
		this.indexName = baseFileName;
		int deletedTiles = 0;
		
		file = new RandomAccessFile(fileName, "rw");
		
		try {
			index = new RandomAccessFile(baseFileName, "rw");
		} catch (IOException e) {
			file.close();
			throw e;
		}
		
		try {
			if (cacheNames == null) {
				file.setLength(0);
				index.setLength(0);
			}

			this.trackUse = trackUse;
			
			// The initial limit is 2^40 bytes until setMaxSize lowers it.
			this.maxSize = 1099511627776L;

			int i;
			int entryCount = 0;
			int indexBufferSize;
			long length;
			long offset;
			long size;
			long key;
			long expiry;
			long lastAccess;
			
			long indexFileLength = index.length();
			
			// A short index or one without the magic (including one left at -1 by an interrupted
			// change) is rebuilt from the main file. readLong also moves the pointer past the
			// magic.
			if (indexFileLength < 8 || index.readLong() != INDEX_MAGIC)
				rebuildIndex();
						
			// size of index in entries
			entryCount = (int) ((index.length() - 8) / 40);
			
			if (entryCount > 0) {
				// read the index contents into memory, for speedy processing
				indexBufferSize = 40 * entryCount;
				byte[] indexInMemory = new byte[indexBufferSize];
				index.seek(8);
				index.read(indexInMemory);
				LongBuffer indexBuffer = ByteBuffer.wrap(indexInMemory).asLongBuffer();
				
				length = file.length();
				
				for (i = 0; i < entryCount; i++) {
					offset = indexBuffer.get();
					size = indexBuffer.get();
					key = indexBuffer.get();
					expiry = indexBuffer.get();
					lastAccess = indexBuffer.get();
					// Slots marked with offset -1 are kept for getIndexEntry to reuse before the
					// index grows.
					if (offset == INDEX_UNUSED) {
						this.indexUnused.add(i);
						continue;
					}
					
					// A block running past the end of the main file, or an invalid key, aborts the
					// open. The catch below then closes both files.
					long quantizedSize = quantize(size);
					if (offset + quantizedSize + CachedTile.HEADER_BYTES > length ||
							!CachedTile.isKeyValid(key)) {
						throw new IOException("Cache broken");
					}
					// free blocks keep the quantized size, tiles their data size
					if (key != 0)
						quantizedSize = size;
					
					new CachedTile(this, i, key, offset, 
							quantizedSize, expiry, lastAccess).
								heapAttach(heap);
				}
			}

			// Index entries are in slot order, not file order, once freed slots get reused.
			// Sorting by offset makes the heap list mirror the file layout, which the merging of
			// neighbouring free blocks below and in pruneLocked relies on.
			offsetSort(heap.heapNext, heap);

			// first run through heap array, filling up age LRU list
			long currentTime = System.currentTimeMillis();
			// With cacheNames null both files were truncated, so the heap is empty and the loop
			// never reads cacheNames.
			deletedTiles = 0;
			tileCount = 0;
			// stop when back to heap
			for (CachedTile element = heap; (element = element.heapNext) != heap;) {
				// if this tile has expired or belongs to an unknown layer, junk it
				if (cacheNames.indexOfKey(CachedTile.decodeKeyLayer(element.key)) < 0
						|| element.expiry < currentTime) {
					deletedTiles++;
					// make sure the block size is granular
					element.size = quantize(element.size);
					element.key = 0;
					// The previous block is already free, so this one is merged into it. Its
					// header becomes free space too, for example 64 + 96 + 32 = 192. Its index
					// slot is then released.
					if (element.heapPrev != heap && element.heapPrev.key == 0) {
						// The index is marked as changing only on the first deletion, and it is
						// committed once after the loop.
						if (deletedTiles == 1)
							startVersionChange();
						
						// Treat the previous free block as start of a larger free block
						// Add in this block (with header size)
						element.heapPrev.extend(element.size + CachedTile.HEADER_BYTES);
						// Write into disk, for data and index blocks
						file.seek(element.heapPrev.offset);
						file.writeLong(element.heapPrev.size);
						seekIndex(element.heapPrev.indexEntry, 8);
						index.writeLong(element.heapPrev.size);
						// Remove this tile's index entry
						seekIndex(element.indexEntry);
						index.writeLong(INDEX_UNUSED);
						indexUnused.add(element.indexEntry);
						element.indexEntry = -1;

						// Continue from the merged block, which is already in the free list
						element = element.heapPrev;
						element.heapNext.heapDetach();
						continue;
					} else {
						if (deletedTiles == 1)
							startVersionChange();

						file.seek(element.offset);
						file.writeLong(element.size);
						file.writeLong(element.key);
						seekIndex(element.indexEntry, 8);
						index.writeLong(element.size);
						index.writeLong(element.key);
					}
				}
				if (element.key == 0) {
					element.attach(this.free);
				} else {
					element.attach(age);
					if (tileHash != null)
						tileHash.put(element.key, element);
					tileCount++;
				}
			}
			if (deletedTiles > 0)
				commitVersionChange();
			
			// Without trackUse the age list stays in offset order. With it, the oldest access
			// comes first, and pruning always takes age.next.
			if (trackUse) {
				// second run, sorting age list using merge sort
				ageSort(age.next, age);
			}
			Log.d(TAG, "Cache storage " + this.fileName + " initialized; " + tileCount + " tiles, " +
					"size " + file.length() + " bytes, " + deletedTiles + " tiles expired at startup");
		} catch (Exception e) {
			// Close streams, then rethrow
			file.close();
			index.close();
			throw e;
		}
	}
	
	long getMaxSize() { return maxSize; }
	
	void setMaxSize(long size) { 
		synchronized(lock) {
			maxSize = size;
			try {
				// Nothing is pruned unless the file is already larger than the new limit. Tiles
				// are then freed from the head of the age list and the file is compacted.
				if (this.file.length() > maxSize)
				{
					CachedTile element = heap.heapNext;
					long currentSize = 0;
					for (; element != heap; element = element.heapNext) {
						if (element.key != 0)
							currentSize += element.size + CachedTile.HEADER_BYTES;
					}
					// Prune tiles until file fits within size
					while (currentSize > this.maxSize &&
							this.age.next != this.age) {
						currentSize -= quantize(this.age.next.size) + CachedTile.HEADER_BYTES;
						prune(this.age.next);
					}
					// Compact heap
					compact();
				}
			} catch (IOException e) {
			}
		}
	}
	
	long getSize() { 
		synchronized(lock) {
			// cannot really throw exceptions from here
			try {
				return file.length();
			} catch (IOException e) {
			}
		}
		return 0;
	}
	
	int getTileCount() { 
		synchronized(lock) {
			return tileCount;
		}
	}
	
	File getFileName() {
		return fileName;
	}
	
	File getIndexName() {
		return indexName;
	}
	
	public void close() {
		synchronized(lock) {
			try {
				file.close();
				file = null;
				index.close();
			}
			catch (IOException e) {
			}
		}
	}
	
    private void seekIndex(int indexEntry, int subEntry) throws IOException {
		// Entry layout after the 8-byte magic is 40 bytes: offset, size, key, expiry and
		// lastAccess at sub-offsets 0, 8, 16, 24 and 32. For example, entry 3's size is at 8 + 120
		// + 8 = 136. The 40L keeps the product in long.
		index.seek(8 + indexEntry * 40L + subEntry);
    }

    private void seekIndex(int indexEntry) throws IOException {
    	seekIndex(indexEntry, 0);
    }
    
	private void startVersionChange() throws IOException {
		index.seek(0);
		index.writeLong(INDEX_UNUSED);
	}

	private void commitVersionChange() throws IOException {
		index.seek(0);
		index.writeLong(INDEX_MAGIC);
	}
	
	private void rebuildIndex() throws IOException {
		long currentEntry;
		long size;
		long key;
		long expiry;
		long access;
		long nextEntry;
		
		Log.d(TAG, "Rebuilding index for " + fileName);

		// the main cache file should be trustworthy, so we only
		// need to read the places and sizes and rebuild the
		// index file.
		file.seek(0);
		index.seek(0);
		// Set magic as -1
		index.writeLong(INDEX_UNUSED);
		// Continue while a full 32-byte header still fits.
		while (file.getFilePointer() <= file.length() - CachedTile.HEADER_BYTES) {
			currentEntry = file.getFilePointer();
			size = file.readLong();
			key = file.readLong();
			// A zero-size block is always treated as free.
			if (size == 0)
				key = 0;
			expiry = file.readLong();
			access = file.readLong();
			// The next header follows the padded data. For example, a 100-byte tile at offset 0
			// puts the next block at 32 + 128 = 160.
			nextEntry = file.getFilePointer() + quantize(size);
			if (nextEntry > file.length() ||
					!CachedTile.isKeyValid(key)) {
				throw new IOException("Cache broken");
			}
			file.seek(nextEntry);
			index.writeLong(currentEntry);
			index.writeLong(size);
			index.writeLong(key);
			index.writeLong(expiry);
			index.writeLong(access);
		}
		// Drop stale trailing entries, then write the magic last so a partial rebuild stays marked
		// as invalid.
		index.setLength(index.getFilePointer());
		index.seek(0);
		index.writeLong(INDEX_MAGIC);
	}

	private ArrayList<Integer> indexUnused = new ArrayList<Integer>();
    
	/**
	 * Return indexEntry to new, unused index block
	 * @return index block number
	 * @throws IOException 
	 */
	private int getIndexEntry() throws IOException {
		// A new slot is one past the current end. The index file grows only when that entry is
		// written.
		if (indexUnused.isEmpty()) {
			// No unused entries in index; add a new one at end
			return (int) ((index.length() - 8) / 40);
		}
		return indexUnused.remove(indexUnused.size() - 1);
	}

	/**
	 * Sort tiles per block position in the file
	 */
	private static CachedTile offsetSort(CachedTile left, CachedTile end) {
		// Merge sort over the circular range from left up to end (exclusive). It returns the
		// range's new first node, found through the node before the range. That node stays in
		// place throughout.
		CachedTile merge;
		CachedTile iter = left;
		CachedTile save = left.heapPrev;
		
		// first, divide in half
		merge = left;
		iter = left;
		// The fast pointer moves two steps per slow step, so merge ends at the middle. A range of
		// one node is not split.
		while (iter != end && iter.heapNext != end) {
			iter = iter.heapNext.heapNext;
			merge = merge.heapNext;
		}
	
		// sort both halves
		if (merge != left) {
			left = offsetSort(left, merge);
			merge = offsetSort(merge, end);
		}

		// merge sorted halves together
		iter = save;
		while (left != merge && merge != end) {
			// The strict comparison keeps equal offsets in their existing order.
			if (merge.offset < left.offset) {
				// iter.insert(merge) [iter, merge-1]
				CachedTile e = merge.heapNext;        // merge++
				merge.heapDetach();
				merge.heapAttach(left);
				merge = e;
			} else {
				// [iter, left-1]
				left = left.heapNext;
			}
		}
		// [iter, left-1] is a complete list
		return iter.heapNext;
	}

	/**
	 * Sort tiles per access time
	 * @param left List head to sort
	 * @param end End of the range to sort (exclusive)
	 * @return Sorted list head
	 */
	private static CachedTile ageSort(CachedTile left, CachedTile end) {
		CachedTile merge;
		CachedTile iter = left;
		CachedTile save = left.prev;
		
		// first, divide in half
		merge = left;
		iter = left;
		while (iter != end && iter.next != end) {
			iter = iter.next.next;
			merge = merge.next;
		}

		// sort both halves
		if (merge != left) {
			left = ageSort(left, merge);
			merge = ageSort(merge, end);
		}

		// merge sorted halves together
		iter = save;
		while (left != merge && merge != end) {
			// Equal access times keep their existing order, so the result is stable.
			if (merge.lastAccess < left.lastAccess) {
				// iter.insert(merge) [iter, merge-1]
				CachedTile e = merge.next;        // merge++
				merge.detach();
				merge.attach(left);
				merge = e;
			} else {
				// [iter, left-1]
				left = left.next;
			}
		}
		// [iter, left-1] is a complete list
		return iter.next;
	}

	/**
	 * Return an iterating CachedTile
	 */
	@Override
	public Iterator<CachedTile> iterator() {
		// Walks every block in file order, free blocks (key 0) included.
		return new Iterator<CachedTile>() {
			private CachedTile cur;

			{
				cur = heap.heapNext;
			}
			
			@Override
			public boolean hasNext() {
				return cur != heap;
			}

			@Override
			public CachedTile next() {
				if (cur == heap)
					throw new NoSuchElementException();
				cur = cur.heapNext;
				return cur.heapPrev;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public void storeTile(CachedTile tile, byte[] data, long expiry) {
		// if there is no data, nothing can be stored
		if (data == null) {
			synchronized (lock) {
				tile.completed(null, 0, 0);
			}
			return;
		}
		long dataSize = data.length;
		long quantizedSize = quantize(dataSize);
			
		synchronized (lock) {
			try {
				// After close the file is null, and the tile is completed without storage.
				if (file == null) {
					tile.completed(null, 0, 0);
					return;
				}

				CachedTile tileInBlock = null;
				// look for the best fitting free block
				long bestSize = 0;
				// Best fit scores each large-enough free block by the smaller of its leftover
				// space and its distance from twice the tile size. For example, block 256 and tile
				// 96 give min(160, 64) = 64.
				for (CachedTile block = free.next; block != free; block = block.next) {
					if (block.size >= quantizedSize) {
						// space left over if the tile fills the block, or
						// distance from splitting the block in half
						long newSize = block.size - quantizedSize;
						long newSize2 = block.size - quantizedSize * 2;
						if (newSize2 < 0)
							newSize2 = -newSize2;
						if (newSize2 < newSize)
							newSize = newSize2;
						// keep the best fitting one
						if (tileInBlock == null || bestSize > newSize) {
							tileInBlock = block;
							bestSize = newSize;
						}
					}
				}
					
				if (tileInBlock == null) {
					// If last tile in heap is free space, use that
					if (heap.prev == free.prev) {
						tileInBlock = heap.prev;
						tileInBlock.detach();
						tileInBlock.heapDetach();
						tile.replace(tileInBlock.offset,
								tileInBlock.indexEntry);
						tile.heapAttach(heap);
						tileInBlock = null;
					} else {
						// Try expansion, if under limit
						// If not, prune some tiles to make space
						if (file.length() + quantizedSize + CachedTile.HEADER_BYTES < maxSize) {
							tile.replace(file.length(), getIndexEntry());
							tile.heapAttach(heap);
						} else {
							// liberate tiles one by one until a big enough
							// free block appears
							tileInBlock = prune(quantizedSize);
							// nothing left to prune, just expand
							if (tileInBlock == null) {
								tile.replace(file.length(), getIndexEntry());
								tile.heapAttach(heap);
							}
						}
					}
				}
				
				// mark the index as being changed
				startVersionChange();
				
				// The magic is set to -1 before any block or index write and restored only after
				// both are written. If the process dies in between, the next open sees no magic
				// and rebuilds the index from the main file.
				if (tileInBlock != null) {
					// A larger block is split with its first part kept free and in place. The tile
					// needs its own index slot because the free part keeps the block's slot.
					if (tileInBlock.size > quantizedSize) {
						// split the block, keeping its first part free
						tileInBlock.split(quantizedSize, tile);
						// write first part as empty
						file.seek(tileInBlock.offset);
						file.writeLong(tileInBlock.size);
						file.writeLong(0L);
						seekIndex(tileInBlock.indexEntry);
						index.writeLong(tileInBlock.offset);
						index.writeLong(tileInBlock.size);
						index.writeLong(0L);
						// new index entry for the tile
						tile.indexEntry = getIndexEntry();
					} else {
						// link block where it was
						tile.heapAttach(tileInBlock);
						// steal block from empties
						tileInBlock.detach();
						// An exact fit hands the block's offset and index slot to the tile.
						tileInBlock.heapDetach();
						tile.replace(tileInBlock.offset, tileInBlock.indexEntry);
					}
				}
				
				// write into main file
				file.seek(tile.offset + CachedTile.HEADER_BYTES);
				file.write(data);
				// The header stores the unpadded length and the data is zero-padded to the 32-byte
				// grid. For example, 100 bytes gives pad 4, so 28 zero bytes follow, filling
				// quantize(100) = 128.
				long pad = dataSize & (32 - 1);
				if (pad != 0) {
					file.write(zeroPad, 0, 32 - (int) pad);
				}

				long lastAccess = System.currentTimeMillis();
				
				// The header is written after the data, so it is only updated once the data has
				// been written.
				file.seek(tile.offset);
				file.writeLong(dataSize);
				file.writeLong(tile.key);
				file.writeLong(expiry);
				file.writeLong(lastAccess);
				
				// write to index
				seekIndex(tile.indexEntry);
				index.writeLong(tile.offset);
				index.writeLong(dataSize);
				index.writeLong(tile.key);
				index.writeLong(expiry);
				index.writeLong(lastAccess);
				
				// The tile joins the tail of the age list as the most recently used.
				commitVersionChange();
				tileCount++;
				tile.attach(age);
				tile.completed(this, dataSize, expiry);
				tile.lastAccess = lastAccess;
			} catch (IOException e) {
				tile.completed(null, 0, 0);
				return;
			}
		}
	}
	
	public byte[] readTile(CachedTile tile) {
		try {
			synchronized (lock) {
				// A tile with no data or belonging to another storage, or a closed storage, has
				// nothing to read.
				if (tile.size == 0 || tile.storage != this || file == null) {
					return null;
				}
				if (trackUse) {
					tile.detach();
					tile.attach(age);
					tile.lastAccess = System.currentTimeMillis();
					// The header's last field (offset + 24) is lastAccess. After writing it the
					// file pointer is already at the data start (offset + 32), so only the other
					// branch needs a seek.
					file.seek(tile.offset + CachedTile.HEADER_BYTES - 8);
					file.writeLong(tile.lastAccess);
					seekIndex(tile.indexEntry, 32);
					index.writeLong(tile.lastAccess);
				} else {
					file.seek(tile.offset + CachedTile.HEADER_BYTES);
				}
				byte[] bytes = new byte[(int) tile.size];
				file.read(bytes, 0, (int) tile.size);

				return bytes;
			}
		}
		catch (IOException e) {
			Log.d("Cache", "I/O error when reading tile: " + e);
			return null;
		}
		catch (OutOfMemoryError e) {
			Log.d("Cache", "Out of memory reading tile");
			return null;
		}
	}

	public void pruneTile(CachedTile tile) {
		try {
			prune(tile);
		}
		catch (IOException e) {
			Log.d(TAG, "Error pruning tile: " + e);
		}
	}

	CachedTile prune(CachedTile tile) throws IOException
	{
		synchronized (lock) {
			return pruneLocked(tile);
		}
	}
	
	private CachedTile pruneLocked(CachedTile tile) throws IOException
	{
			CachedTile condensed = null;
			// Begin version change in index
			startVersionChange();
			// Merge adjacent empty blocks if possible, otherwise change key from this block to 0
			long quantizedSize = quantize(tile.size);
			// Both neighbours are free, so the previous block absorbs this tile and the next block
			// plus both of their headers. For example, prev 64 + tile quantize(100) = 128 + next
			// 96 + 64 gives 352. The next block's index slot is released.
			if (tile.heapPrev.key == 0 && tile.heapNext.key == 0) {
				condensed = tile.heapPrev;
				condensed.extend(quantizedSize + tile.heapNext.size + 64);
				seekIndex(tile.heapNext.indexEntry);
				index.writeLong(INDEX_UNUSED);
				indexUnused.add(tile.heapNext.indexEntry);
				tile.heapNext.detach();
				tile.heapNext.heapDetach();
			} else if (tile.heapPrev.key == 0) {
				condensed = tile.heapPrev;
				condensed.extend(quantizedSize + CachedTile.HEADER_BYTES);
			} else if (tile.heapNext.key == 0) {
				// The following free block is moved back to this tile's offset and grows by the
				// tile and its header, keeping the free list's offset order.
				condensed = tile.heapNext;
				condensed.replace(tile.offset);
				condensed.extend(quantizedSize + CachedTile.HEADER_BYTES);
			} else {
				// With no free neighbour, the header is rewritten in place as a free block of
				// quantized size, keeping the tile's index slot.
				file.seek(tile.offset);
				file.writeLong(quantize(tile.size));
				file.writeLong(0L);
			}
			
			if (condensed != null) {
				file.seek(condensed.offset);
				file.writeLong(condensed.size);
				file.writeLong(0L);
				seekIndex(condensed.indexEntry);
				index.writeLong(condensed.offset);
				index.writeLong(condensed.size);
				index.writeLong(0L);
				seekIndex(tile.indexEntry);
				index.writeLong(INDEX_UNUSED);
				indexUnused.add(tile.indexEntry);
			} else {         
				condensed = new CachedTile(this, tile.indexEntry, 0, 
						tile.offset, 
						quantize(tile.size), 
						0, 0);
				condensed.heapAttach(tile);
				// keep the free list in offset order
				CachedTile other = free;
				// Insert before the first free block with a larger offset. compact walks the free
				// list alongside the heap and needs both in file order.
				do {
					other = other.next;
				} while (other != free && other.offset <= condensed.offset);
				condensed.attach(other);
				seekIndex(condensed.indexEntry);
				index.writeLong(condensed.offset);
				index.writeLong(condensed.size);
				index.writeLong(0L);
			}
			
			tileCount--;
			tile.detach();
			tile.heapDetach();
			tile.flush();
			commitVersionChange();
			return condensed;
	}

	private CachedTile prune(long size) {
		while (age.next != age) {
			try {
				CachedTile tile = prune(age.next);
				// Least recently used tiles are freed until the merged free block reaches the
				// requested size. I/O failure returns null, so the caller extends the file
				// instead.
				if (tile.size >= size)
					return tile;
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Move tiles towards the start of the file into free blocks, truncate the
	 * trailing free space and rebuild the index.
	 */
	void compact() {
		synchronized(lock) {
			byte[] tmp = new byte[65536];
			CachedTile freeElement;
			CachedTile mergeOldFirst;
			CachedTile mergeOldEnd;
			try {
				long nanos = 0;
				long oldLength = 0;
				// elapsedRealtimeNanos needs API 17. Below that the logged time is 0.
				if (Build.VERSION.SDK_INT >= 17) {
					nanos = SystemClock.elapsedRealtimeNanos();
				}
				mergeOldFirst = heap.heapNext;
				freeElement = free;
				oldLength = file.length();
				while (mergeOldFirst != heap) {
					mergeOldEnd = mergeOldFirst;
					long totalSize = 0;
					// Calculate size of the data area up to the next free block
					while (mergeOldEnd != heap && mergeOldEnd != freeElement.next) {
						totalSize += quantize(mergeOldEnd.size) + CachedTile.HEADER_BYTES;
						mergeOldEnd = mergeOldEnd.heapNext;
					}
					
					// A run is moved only if the gap before it is at least 1/1024 of the run (a 2
					// MiB run needs a 2048-byte gap) or at least one buffer's worth. This avoids
					// copying a lot of data to reclaim a little space.
					if (totalSize > 0 && freeElement != free &&
							// free block at least 1/1024 of the data to move?
							(freeElement.size >= totalSize / 1024 ||
							// or bigger than max read size?
							freeElement.size >= tmp.length)) {
						long alreadyRelocated = 0;
						long destination = freeElement.offset; 
						long offset = mergeOldFirst.offset - destination;
						// Copying goes front to back in 64 KiB chunks. The destination always lies
						// below the source, so no chunk overwrites bytes that have not been read
						// yet.
						while (alreadyRelocated < totalSize) {
							long remaining = totalSize - alreadyRelocated;
							int count = (int) (remaining > tmp.length ? tmp.length : remaining);
							file.seek(mergeOldFirst.offset + alreadyRelocated);
							file.read(tmp, 0, count);
							file.seek(destination);
							file.write(tmp, 0, count);
							alreadyRelocated += count;
							destination += count;
						}
						while (mergeOldFirst != heap && mergeOldFirst != freeElement.next) {
							mergeOldFirst.replace(mergeOldFirst.offset - offset);
							mergeOldFirst = mergeOldFirst.heapNext;
						}
						// The shift (gap size plus its 32-byte header) moves onto the next free
						// block, which slides back and grows by the same amount. With none left, a
						// trailing free block is created whose own header takes 32 of those bytes.
						CachedTile nextFree = freeElement.next;
						freeElement.detach();
						freeElement.heapDetach();
						if (nextFree == free) {
							// No more free blocks; create one at the end
							nextFree = new CachedTile(this, 0, 0, destination, 
									offset - CachedTile.HEADER_BYTES, 0, 0);
							nextFree.heapAttach(heap);
							nextFree.attach(free);
						} else {
							nextFree.replace(nextFree.offset - offset);
							nextFree.extend(offset);
							file.seek(nextFree.offset);
							file.writeLong(nextFree.size);
							file.writeLong(0L);
						}
						freeElement = nextFree;
						mergeOldEnd = mergeOldFirst;
					} else {
						freeElement = freeElement.next;
					}
					if (mergeOldEnd == freeElement)
						mergeOldFirst = mergeOldEnd.heapNext;
					else
						mergeOldFirst = mergeOldEnd;
				}
				// A free block at the very end of the heap is cut off the file rather than kept.
				if (free.prev == heap.heapPrev) {
					file.setLength(free.prev.offset);
					free.prev.detach();
					heap.heapPrev.heapDetach();
				}
				// Offsets have changed, so the index is rebuilt from the main file. rebuildIndex
				// writes one entry per block in file order, so entry numbers are reassigned in
				// heap order and no slot stays unused.
				rebuildIndex();
				// the rebuilt index follows the heap order
				freeElement = heap.heapNext;
				int indexEntry = 0;
				while (freeElement != heap) {
					freeElement.indexEntry = indexEntry;
					freeElement = freeElement.heapNext;
					indexEntry++;
				}
				indexUnused.clear();
				long time = 0;
				if (Build.VERSION.SDK_INT >= 17) {
					time = SystemClock.elapsedRealtimeNanos();
				}
				time -= nanos;
				Log.d(TAG, "Compacted cache by " + (oldLength - file.length()) + 
						" bytes in " + time / 1000000 + " ms");
			} catch (IOException e) {
				Log.d(TAG, "Exception when compacting cache: " + e);
			}
		}
	}

	/**
	 * Invalidate tiles that start with layer
	 */
	void invalidate(int layer) {
		synchronized(lock) {
			CachedTile tile = heap;
			int dead = 0;
			// prune returns the free block that now covers the tile, and the walk continues from
			// there rather than from the detached tile.
			while ((tile = tile.heapNext) != heap) {
				if (CachedTile.decodeKeyLayer(tile.key) == layer) {
					// the tile is placed into the free block list
					try {
						// prune tile
						tile = prune(tile);
						dead++;
					} catch (IOException e) {
						// try with next
					}
				}
			}
			Log.d(TAG, "invalidate: pruned " + dead + " tiles from layer " + layer);
		}
	}
	
	private void validateHeap(String where) {
		validateHeap(where, false);
	}
	
	private void validateHeap(String where, boolean dieOnError) {
		synchronized(lock) {
			long currentPos;
			long fileSize;
			long fileKey;
			long indexExpiry;
			long indexAccess;
			CachedTile current;
			CachedTile freeElement;
			if (dieOnError)
				Log.d(TAG, "validateHeap called from " + where);
			try {
				boolean ok = true;
				currentPos = 0;
				fileSize = 0;
				current = heap.heapNext;
				freeElement = free.next;
				long flen = file.length();
				while (currentPos < flen) {
					if (currentPos < 0) {
						ok = false;
						Log.d(TAG, "Position negative!");
						break;
					}
					if (dieOnError) {
						file.seek(currentPos);
						Log.d(TAG, "offs " + currentPos + " size " + file.readLong() + " key " + file.readLong() + 
								" (heap offs " + current.offset + " size " + current.size + " key " + current.key +
								" free offs " + freeElement.offset + " size " + freeElement.size + ")");
					}
					if (current == heap) {
						Log.d(TAG, "At " + currentPos + " out of heap blocks");
						ok = false;
						break;
					}
					if (currentPos != current.offset) {
						Log.d(TAG, "At " + currentPos + " block offset " + current.offset);
						ok = false;
						break;
					}

					file.seek(currentPos);
					fileSize = file.readLong();
					fileKey = file.readLong();
					if (fileKey != current.key) {
						Log.d(TAG, "At " + currentPos + " block key " + current.key + 
								" but in file " + fileKey);
						ok = false;
					} else if (fileSize != current.size) {
						Log.d(TAG, "At " + currentPos + " block size " + current.size + 
								" but in file " + fileSize);
						ok = false;
					} else if (fileKey == 0 && fileSize != quantize(fileSize)) {
						Log.d(TAG, "At " + currentPos + " free block but size not granular (" + fileSize + ")");
						ok = false;
					}

					if (fileKey == 0) {
						if (freeElement == current)
							freeElement = freeElement.next;
						else {
							Log.d(TAG, "At " + currentPos + " apparently free block not in free list (" + freeElement.offset + ")");
							ok = false;
						}
					}
					// This advances past the header and padded data, that is 32 +
					// quantize(fileSize).
					currentPos += fileSize + CachedTile.HEADER_BYTES + quantize(fileSize) - fileSize;
					current = current.heapNext;
				}
				if (ok && current != heap) {
					Log.d(TAG, "Additional heap block in list " + current.offset + " (" + current.size + ")");
					ok = false;
				}
				if (ok && freeElement != free) {
					Log.d(TAG, "Additional free block in list " + freeElement.offset + " (" + freeElement.size + ")");
					ok = false;
				}
				long indexLength = index.length() - 8;
				if (indexLength % 40 != 0) {
					Log.d(TAG, "Index file size not modular to header size");
					ok = false;
				}
				int indexEntries = (int) (indexLength / 40);
				boolean [] indexHit = new boolean[indexEntries];
				for (current = heap; (current = current.heapNext) != heap;) {
					if (current.indexEntry < 0) {
						Log.d(TAG, "Index block is " + current.indexEntry + " for a tile in heap");
						ok = false;
						break;
					}
					if (current.indexEntry > indexEntries) {
						Log.d(TAG, "Index block is " + current.indexEntry + 
								" for a tile in heap, but there are only " + indexEntries + " indexes");
						ok = false;
						break;
					}
					if (indexHit[current.indexEntry]) {
						ok = false;
						Log.d(TAG, "Index block " + current.indexEntry + " was seen twice (in heap)");
						break;
					}
					seekIndex(current.indexEntry);
					long mainOffset = index.readLong();
					long mainSize = index.readLong();
					if (mainOffset != current.offset || mainSize != current.size) {
						Log.d(TAG, "Index block " + current.indexEntry + 
								" says " + current.offset + "/" + current.size + 
								" as pointer, but file reads " + mainOffset + "/" + mainSize);
						ok = false;
						break;
					}
					long mainKey = index.readLong();
					if (mainKey != current.key) {
						Log.d(TAG, "Index block " + current.indexEntry + 
								" says " + current.key + " as key, but file reads " + mainKey);
						ok = false;
						break;
					}

					if (mainKey != 0) {
						indexExpiry = index.readLong();
						indexAccess = index.readLong();
						if (indexExpiry != current.expiry ||
								indexAccess != current.lastAccess) {
							Log.d(TAG, "Index block " + current.indexEntry + 
									", auxilliary data mismatch (" + 
									current.expiry + ", " +
									current.lastAccess +
									" in data vs. " + 
									indexExpiry + ", " +
									indexAccess +
									" in file");
							ok = false;
							break;
						}
					} else if (current.size != quantize(current.size)) {
						Log.d(TAG, "Index block " + current.indexEntry + " has non-granular size (" + current.size + "), even though it is free");
						ok = false;
						break;
					}
					indexHit[current.indexEntry] = true;
				}
				// Every index slot must be seen exactly once, either in the heap or in the unused
				// list.
				for (Integer unusedHit: indexUnused) {
					if (unusedHit < 0) {
						Log.d(TAG, "Index block is " + unusedHit + " for an unused index");
						ok = false;
						break;
					}
					if (unusedHit > indexEntries) {
						Log.d(TAG, "Index block is " + unusedHit + " for an unused index");
						ok = false;
						break;
					}
					if (indexHit[unusedHit]) {
						ok = false;
						Log.d(TAG, "Index block " + unusedHit + " was seen twice (in unused)");
						break;
					}
					seekIndex(unusedHit);
					long mainOffset = index.readLong();
					if (mainOffset != -1) {
						Log.d(TAG, "Index block " + unusedHit + 
								" is unused, but has " + mainOffset + " as pointer in file");
						ok = false;
						break;
					}
					indexHit[unusedHit] = true;
				}
				for (int i=0; i < indexEntries; i++) {
					if (indexHit[i] == false) {
						ok = false;
						Log.d(TAG, "Index block " + i + " was not seen in lists");
						break;
					}
				}
				// A failed check reruns once with per-block logging, and that second failing pass
				// ends the process.
				if (!ok) {
					// Validate again with verbose output, exiting on errors
					if (dieOnError == false) {
						validateHeap(where, true);
					} else {
						Log.d(TAG, "Heap corrupted, exiting");
						System.exit(0);
					}
				}
			} catch (IOException e) {
				if (dieOnError == false) {
					validateHeap(where, true);
				} else {
					Log.d(TAG, "Exception when validating heap: " + e);
					System.exit(0);
				}
			}
		}
	}

	
	/**
	 * Quantize a number to the next larger value divisible by the alignment 
	 * of cache entries, which is the cache entry header size
	 * @param size Size to quantize
	 * @return Size rounded up to a multiple of 32
	 */
	static long quantize(long size) {
		// Rounds up to a multiple of 32. For example, 0 stays 0, 32 stays 32 and 100 becomes 128.
		return ((size + 32 - 1) & ~(32L - 1));
	}
}
