/*
 * Defines the fixed set of marker colours, each with a plain and a dark ARGB value, from which a
 * translucent fill and a cached tint filter are derived. Colours go to and from JSON by constant
 * name. The static block registers that adapter with the shared Gson builder, and calling init
 * loads the class so the block runs.
 */
package fi.brinotra.bbark.target;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import fi.brinotra.bbark.util.Util;

import java.lang.reflect.Type;

/** Target colours: the plain colour (symbols, tails), a dark one (bark tails) and a see-through fill (areas). */
public enum TargetColor {
	RED(0xFFE53935, 0xFF8E1B18),
	ORANGE(0xFFFB8C00, 0xFF9A4F00),
	YELLOW(0xFFFDD835, 0xFF9E8500),
	GREEN(0xFF43A047, 0xFF1B5E20),
	CYAN(0xFF00ACC1, 0xFF006064),
	BLUE(0xFF1E88E5, 0xFF0D47A1),
	PURPLE(0xFF8E24AA, 0xFF4A148C),
	PINK(0xFFD81B60, 0xFF880E4F),
	BROWN(0xFF6D4C41, 0xFF3E2723),
	BLACK(0xFF212121, 0xFF000000),
	WHITE(0xFFFAFAFA, 0xFF9E9E9E);

	/**
	 * Built once from values(), which returns a new array on each call; it keeps declaration
	 * order.
	 */
	public static final TargetColor[] ALL_COLORS = values();

	private final int color;
	private final int darkColor;
	private ColorFilter filter;

	TargetColor(int color, int darkColor) {
		this.color = color;
		this.darkColor = darkColor;
	}

	/**
	 * Exact, case-sensitive match on the constant name; an unknown or null name gives null instead
	 * of the exception valueOf throws.
	 */
	public static TargetColor colorForName(String colorName) {
		for (TargetColor color : values()) {
			if (color.name().equals(colorName))
				return color;
		}
		return null;
	}

	public int getColor() { return color; }
	public int getDarkColor() { return darkColor; }
	/**
	 * Keeps the RGB bits and sets alpha to 0x40, so 0xFFE53935 becomes 0x40E53935, about a quarter
	 * opaque.
	 */
	public int getHollowColor() { return (color & 0x00FFFFFF) | 0x40000000; }

	/** Multiplies each channel by this colour, so white parts of a symbol take the colour. */
	public ColorFilter getFilter() {
		// Built on first request and reused on later calls.
		if (filter == null) {
			filter = new ColorMatrixColorFilter(new ColorMatrix(new float[] {
					((color >> 16) & 0xff) / 255f, 0, 0, 0, 0,
					0, ((color >> 8) & 0xff) / 255f, 0, 0, 0,
					0, 0, (color & 0xff) / 255f, 0, 0,
					0, 0, 0, 1, 0 }));
		}
		return filter;
	}

	// GSON serialization, by name like TargetStyle.

	public static class JsonAdapter implements JsonSerializer<TargetColor>, JsonDeserializer<TargetColor> {
		@Override
		public JsonElement serialize(TargetColor color, Type type, JsonSerializationContext context) {
			return new JsonPrimitive(color.name());
		}

		@Override
		public TargetColor deserialize(JsonElement element, Type type, JsonDeserializationContext context)
				throws JsonParseException {
			String colorName = element.getAsJsonPrimitive().getAsString();
			TargetColor color = colorForName(colorName);
			// A name matching no constant is turned into a parse error, so a null colour is never
			// read back.
			if (color == null)
				throw new JsonParseException("Invalid color: " + colorName);
			return color;
		}
	}

	static {
		Util.getGsonBuilder().registerTypeAdapter(TargetColor.class, new JsonAdapter());
	}

	static void init() {
		;
	}
}
