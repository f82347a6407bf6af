package fi.brinotra.bbark.target;

import com.google.android.gms.wearable.DataMap;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.ListenerList;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Root of every target. Stored as JSON; the "type" field picks the class when read back.
 * Notifications go out through changed(level, flags): level 1 is runtime only, 2 is persisted,
 * 3 is a user edit that is also pushed to the server: it stamps the modified time and marks the
 * target dirty, so that the next sync carries its settings. Flags 1 name,
 * 2 style and colour, 4 visibility, 8 position; subclasses use higher bits.
 */
public abstract class TargetBase {
	private static final String TEAM_SOURCE_PREFIX = "TEAM:";

	/** One shared instance: TargetListAdapter compares it by identity. */
	public static final Pattern SOURCE_FILTER_STANDARD = Pattern.compile("LOCAL|CLOUD");
	public static final Pattern SOURCE_FILTER_REVIIRI = Pattern.compile("TANGER");
	public static final Pattern SOURCE_FILTER_TEAM_ANY = Pattern.compile(Pattern.quote(TEAM_SOURCE_PREFIX) + ".*");
	protected static final DateTimeFormatter ISO_DATETIME = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();

	private static final HashMap<String, Class<? extends TargetBase>> TYPES = new HashMap<>();

	private UUID uuid;
	private String type;
	private String source;
	protected String name;
	protected TargetStyle style;
	protected TargetColor color;
	protected boolean showOnMap = true;
	private DateTime modified;
	private boolean dirty;

	private transient int uiId;
	private transient ListenerList<TargetUpdateListener> listeners = new ListenerList<>();
	private transient int holdCount;
	private transient boolean held;
	private transient int heldLevel;
	private transient int heldFlags;

	protected TargetBase() {}

	public TargetBase(String type, UUID uuid, String source) {
		this.type = type;
		this.uuid = uuid;
		this.source = source;
	}

	public static String getSourceForTeam(UUID team) {
		return TEAM_SOURCE_PREFIX + team;
	}

	public static Pattern getSourceFilterForTeam(UUID team) {
		return Pattern.compile(Pattern.quote(getSourceForTeam(team)));
	}

	public UUID getUUID() { return uuid; }
	void resetUUID(UUID uuid) { this.uuid = uuid; }
	public String getType() { return type; }

	public String getSource() { return source; }
	public void setSource(String source) { this.source = source; }

	public String getName() { return name; }
	public String getFullName() { return getName(); }
	public void setName(String name) {
		this.name = name;
		changed(3, 1);
	}

	/** Falls back to the default style and to orange, so callers always get a drawable and filter. */
	public TargetStyle getStyle() { return style != null ? style : TargetStyle.getDefault(this); }
	public TargetColor getColor() { return color != null ? color : TargetColor.ORANGE; }
	public void setStyle(TargetStyle style, TargetColor color) {
		this.style = style;
		this.color = color;
		changed(3, 2);
	}

	public boolean isShownOnMap() { return showOnMap; }
	public void setShownOnMap(boolean show) {
		showOnMap = show;
		changed(3, 4);
	}

	public DateTime getModified() { return modified; }
	void setModified(DateTime modified) { this.modified = modified; }

	boolean isDirty() { return dirty; }
	void setDirty(boolean dirty) { this.dirty = dirty; }

	/** Null for targets without a place, such as folders. */
	public abstract GeoCoordinate getPosition();

	public Team getTeam() {
		if (source == null || !source.startsWith(TEAM_SOURCE_PREFIX))
			return null;
		try {
			return TeamsManager.getInstance().getTeam(UUID.fromString(source.substring(TEAM_SOURCE_PREFIX.length())));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** A view id, made on first use and not stored. */
	public int getUiId() {
		if (uiId == 0)
			uiId = Util.generateId();
		return uiId;
	}

	public void addListener(TargetUpdateListener listener) { listeners.add(listener); }
	public void removeListener(TargetUpdateListener listener) { listeners.remove(listener); }

	/** While held, changes are gathered into one notice with the highest level and all flags. */
	protected void holdNotifications() { holdCount++; }

	protected void resumeNotifications() {
		if (holdCount > 0 && --holdCount == 0 && held) {
			held = false;
			notifyListeners(heldLevel, heldFlags);
		}
	}

	protected void changed(int level, int flags) {
		if (level >= 3) {
			modified = Util.utcNow();
			dirty = true;
		}
		if (holdCount > 0) {
			heldLevel = held ? Math.max(heldLevel, level) : level;
			heldFlags = held ? heldFlags | flags : flags;
			held = true;
		} else {
			notifyListeners(level, flags);
		}
	}

	private void notifyListeners(final int level, final int flags) {
		listeners.call(new ListenerList.Notify<TargetUpdateListener>() {
			@Override
			public void fn(TargetUpdateListener listener) {
				listener.onTargetUpdated(TargetBase.this, level, flags);
			}
		});
	}

	public void writeGpx(OutputStreamWriter writer) throws IOException {
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		writer.write("<gpx version=\"1.1\" creator=\"B-Bark\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
		writeGpxContent(writer);
		writer.write("</gpx>\n");
	}

	protected abstract void writeGpxContent(OutputStreamWriter writer) throws IOException;

	protected static void writeGpxCoordinates(OutputStreamWriter writer, String prefix, GeoCoordinate c,
			String suffix) throws IOException {
		writer.write(String.format(Locale.US, "%s lat=\"%.7f\" lon=\"%.7f\"%s", prefix,
				c.getLatitude(), c.getLongitude(), suffix));
	}

	protected static String escapeXml(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	public void serializeForWearable(DataMap map) {
		map.putString("type", type);
		map.putString("name", getName());
		map.putString("style", getStyle().name());
		map.putString("color", getColor().name());
		map.putBoolean("visible", showOnMap);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + uuid + ", " + name + ")";
	}

	// GSON: written by the reflective adapter of the concrete class, read back by "type".

	public static class JsonAdapter implements JsonDeserializer<TargetBase> {
		@Override
		public TargetBase deserialize(JsonElement element, Type t, JsonDeserializationContext context)
				throws JsonParseException {
			JsonElement typeName = element.isJsonObject() ? element.getAsJsonObject().get("type") : null;
			Class<? extends TargetBase> cls = typeName == null || !typeName.isJsonPrimitive() ? null : TYPES.get(typeName.getAsString());
			if (cls == null)
				throw new JsonParseException("Unknown target type: " + typeName);
			return context.deserialize(element, cls);
		}
	}

	static {
		TYPES.put(UserTarget.TYPE, UserTarget.class);
		TYPES.put(ClientTarget.TYPE, ClientTarget.class);
		TYPES.put(CollarTarget.TYPE, CollarTarget.class);
		TYPES.put(ControlledCollarTarget.TYPE, ControlledCollarTarget.class);
		TYPES.put(MptpTarget.TYPE, MptpTarget.class);
		TYPES.put(TrackerClientTarget.TYPE, TrackerClientTarget.class);
		TYPES.put(TrackerCollarTarget.TYPE, TrackerCollarTarget.class);
		TYPES.put(AreaTarget.TYPE, AreaTarget.class);
		TYPES.put(LineTarget.TYPE, LineTarget.class);
		TYPES.put(PoiTarget.TYPE, PoiTarget.class);
		TYPES.put(TargetFolder.TYPE, TargetFolder.class);
		Util.getGsonBuilder().registerTypeAdapter(TargetBase.class, new JsonAdapter());
	}

	/** Empty on purpose: calling it runs the static block above. */
	static void init() {
		;
	}
}
