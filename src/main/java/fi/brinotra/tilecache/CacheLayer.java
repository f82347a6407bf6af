/*
 * A serializable record for one cache layer: an id, a format, current, generation and size
 * counters, and integer lists of preloads and stale entries.
 */
package fi.brinotra.tilecache;

import java.io.Serializable;
import java.util.ArrayList;

public class CacheLayer implements Serializable {
	public int current = 0;
	public String id = null;
	public int generation = 0;
	public String format = null;
	public int size = 0;
	public ArrayList<Integer> preloads = new ArrayList<Integer>();
	public ArrayList<Integer> stale = new ArrayList<Integer>();
};
