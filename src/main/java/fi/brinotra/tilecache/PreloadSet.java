package fi.brinotra.tilecache;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Holds per-zoom tile statistics for a preload, stored one layer per zoom from 20 downward. Layer
 * index i stands for zoom 20 - i.
 */
public class PreloadSet {
	private static class Layer {
		public Layer(Rect bounds, long averageSize, long tiles) {
			this.bounds = bounds;
			this.averageSize = averageSize;
			this.tiles = tiles;
		}
		public Rect bounds;
		public long averageSize;
		public long tiles;
	};

	private ArrayList<Layer> layers = new ArrayList<Layer>();

	public long getEstimatedSize(int minZ) {
		long sz = 0;
		// Sums the layers from zoom minZ down to the lowest stored zoom. With layers for 20, 19
		// and 18, minZ = 19 gives i = 1 and adds layers 1 and 2.
		int i = 20 - minZ; // layer number from z
		while (i < layers.size()) {
			sz += layers.get(i).averageSize * layers.get(i).tiles;
			i++;
		}
		return sz;
	}

	public long getTileCount(int minZ)
	{
		long tiles = 0;
		int i = 20 - minZ; // layer number from z
		while (i < layers.size()) {
			tiles += layers.get(i).tiles;
			i++;
		}
		return tiles;
	}

	public int getMinZoom() {
		// For example, three layers cover zooms 20, 19 and 18, so the result is 18.
		return 20 - layers.size() + 1;
	}

	public Rect getBounds(int minZ) {
		int i = 20 - minZ; // layer number from z
		// A zoom with no stored layer returns an empty rectangle.
		if (i < 0 || i >= layers.size())
			return new Rect(0,0,0,0);
		else
			return layers.get(i).bounds;
	}

	void addZoom(Rect bounds, long averageSize, long tiles) {
		// Calls must run in order from zoom 20 downward, because a layer's position in the list
		// gives its zoom.
		layers.add(new Layer(bounds, averageSize, tiles));
	}

	boolean cancelled;
}
