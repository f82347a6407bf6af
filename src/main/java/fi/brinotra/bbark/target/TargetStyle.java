/*
 * Lists the symbol styles a target can use, each tied to a drawable resource. Arrays name the
 * styles that suit clients, collars, points of interest, lines and areas, and the first entry of
 * each is the default that getDefault returns for the matching target class. A nested Gson adapter
 * writes a style as its constant name and reads it back, rejecting unknown names. The adapter is
 * registered with the shared Gson builder when the enum class initializes.
 */
package fi.brinotra.bbark.target;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.Util;

import java.lang.reflect.Type;
import java.util.Arrays;

/** Target symbol styles, each with its drawable. */
public enum TargetStyle {
	// client and collar styles
	DOG_SILHOUETTE1(R.drawable.sym_dog_silhouette1), DOG_SILHOUETTE2(R.drawable.sym_dog_silhouette2),
	DOG_SILHOUETTE3(R.drawable.sym_dog_silhouette3), DOG_SILHOUETTE4(R.drawable.sym_dog_silhouette4),
	DOG_SILHOUETTE5(R.drawable.sym_dog_silhouette5),
	DOG_HEAD1(R.drawable.sym_dog_head1), DOG_HEAD2(R.drawable.sym_dog_head2),
	DOG_HEAD3(R.drawable.sym_dog_head3),
	TARGET_BOAT(R.drawable.sym_target_boat), TARGET_BUS(R.drawable.sym_target_bus),
	TARGET_CAR(R.drawable.sym_target_car), TARGET_HORSE(R.drawable.sym_target_horse),
	USER_TORSO_L(R.drawable.sym_user_torso_l), USER_TORSO_S(R.drawable.sym_user_torso_s),
	USER_WOOLLY_HAT_M(R.drawable.sym_user_woolly_hat_m), USER_WOOLLY_HAT_F(R.drawable.sym_user_woolly_hat_f),
	USER_CAP_M(R.drawable.sym_user_cap_m), USER_CAP_F(R.drawable.sym_user_cap_f),
	// poi styles
	STAR(R.drawable.sym_star), CROSSHAIR(R.drawable.sym_crosshair),
	MOOSE(R.drawable.sym_moose), FOXWOLF(R.drawable.sym_foxwolf), BEAR(R.drawable.sym_bear),
	BIRD(R.drawable.sym_bird), CABIN(R.drawable.sym_cabin), CAMP(R.drawable.sym_camp),
	VEHICLE(R.drawable.sym_vehicle), BOAT(R.drawable.sym_boat), TRACKS(R.drawable.sym_tracks),
	CAMERA(R.drawable.sym_camera), LICKINGSTONE(R.drawable.sym_lickingstone),
	TOWER(R.drawable.sym_tower), FEEDING(R.drawable.sym_feeding),
	BERRIES(R.drawable.sym_berries), GROUND_NEST(R.drawable.sym_ground_nest),
	HUNTING_BLIND(R.drawable.sym_hunting_blind), MOOSE_TRACKS(R.drawable.sym_moose_tracks),
	MUSHROOM(R.drawable.sym_mushroom), PARKING(R.drawable.sym_parking),
	TRACK(R.drawable.sym_track), TRAP(R.drawable.sym_trap), KILL(R.drawable.sym_kill),
	// Area styles
	FILLED(R.drawable.sym_filled), HOLLOW(R.drawable.sym_hollow),
	// Line styles
	DASHED(R.drawable.sym_dashed), SOLID(R.drawable.sym_solid),
	/**
	 * GHOST is in none of the VALID_FOR arrays, so every isValidFor check returns false for it.
	 */
	GHOST(R.drawable.sym_ghost);
	
	/**
	 * Order matters here, because element 0 of each of these arrays is the default for that kind
	 * of target. The four TARGET_ styles appear in both the client and collar lists.
	 */
	public static final TargetStyle[] VALID_FOR_CLIENT = {
		USER_TORSO_L, USER_TORSO_S, USER_WOOLLY_HAT_M, USER_WOOLLY_HAT_F, USER_CAP_M,
		USER_CAP_F, TARGET_BUS, TARGET_BOAT, TARGET_CAR, TARGET_HORSE
	};
	public static final TargetStyle[] VALID_FOR_COLLAR = {
		DOG_HEAD1, DOG_HEAD2, DOG_HEAD3,
		DOG_SILHOUETTE1,DOG_SILHOUETTE2,DOG_SILHOUETTE3,DOG_SILHOUETTE4,DOG_SILHOUETTE5,
		TARGET_BUS, TARGET_BOAT, TARGET_CAR, TARGET_HORSE,
	};
	public static final TargetStyle[] VALID_FOR_POI = {
		STAR, CROSSHAIR, MOOSE, FOXWOLF, BEAR, BIRD, CABIN, CAMP, VEHICLE, BOAT, TRACKS, CAMERA,
		LICKINGSTONE, TOWER, FEEDING, BERRIES, GROUND_NEST, HUNTING_BLIND, MOOSE_TRACKS, MUSHROOM,
		PARKING, TRACK, TRAP, KILL
	};
	public static final TargetStyle[] VALID_FOR_LINE = {
		SOLID, DASHED
	};
	public static final TargetStyle[] VALID_FOR_AREA = {
		FILLED, HOLLOW
	};
	
	private int drawableId;
	
	/**
	 * Matches the constant name exactly and case-sensitively; unlike valueOf, it returns null
	 * rather than throwing for an unknown or null name.
	 */
	public static TargetStyle styleForName(String styleName) {
		for (TargetStyle style : TargetStyle.values()) {
			if (style.name().equals(styleName))
				return style;
		}
		return null;
	}

	private TargetStyle(int drawableId) {
		this.drawableId = drawableId;
	}

	/**
	 * Each of these checks wraps its array in a list view and scans it linearly on every call.
	 */
	public boolean isValidForClient() {
		return Arrays.asList(VALID_FOR_CLIENT).contains(this);
	}
	
	public boolean isValidForCollar() {
		return Arrays.asList(VALID_FOR_COLLAR).contains(this);
	}
	
	public boolean isValidForPoi() {
		return Arrays.asList(VALID_FOR_POI).contains(this);
	}

	public boolean isValidForLine() {
		return Arrays.asList(VALID_FOR_LINE).contains(this);
	}

	public boolean isValidForArea() {
		return Arrays.asList(VALID_FOR_AREA).contains(this);
	}

	public int getDrawable() {
		return drawableId;
	}

	/**
	 * Uses the target's runtime class, so the result depends on the concrete type rather than the
	 * declared one.
	 */
	public static TargetStyle getDefault(TargetBase target) {
		return getDefault(target.getClass());
	}

	/**
	 * isAssignableFrom is true when cls is the named class or one of its supertypes. The checks
	 * run in order, so the first match wins, and a class matching none gets STAR, the first POI
	 * style; ClientTarget.class, for example, gets USER_TORSO_L.
	 */
	public static TargetStyle getDefault(Class<? extends TargetBase> cls) {
		TargetStyle style = null;
		if (cls.isAssignableFrom(ClientTarget.class))
			style = VALID_FOR_CLIENT[0];
		else if (cls.isAssignableFrom(CollarTarget.class))
			style = VALID_FOR_COLLAR[0];
		else if (cls.isAssignableFrom(LineTarget.class))
			style = VALID_FOR_LINE[0];
		else if (cls.isAssignableFrom(AreaTarget.class))
			style = VALID_FOR_AREA[0];
		else 
			style = VALID_FOR_POI[0];
		return style;
	}
	
	// GSON serialization.
	
	public static class JsonAdapter implements JsonSerializer<TargetStyle>, JsonDeserializer<TargetStyle>
	{
		@Override
		public JsonElement serialize(TargetStyle style, Type type,
				JsonSerializationContext context) {
			return new JsonPrimitive(style.name());
		}

		@Override
		public TargetStyle deserialize(JsonElement element, Type type,
				JsonDeserializationContext context) throws JsonParseException {
			// Reads the primitive's string and maps it through styleForName, so an unknown name
			// becomes a JsonParseException that names it.
			String styleName = element.getAsJsonPrimitive().getAsString();
			TargetStyle style = TargetStyle.styleForName(styleName);
			if (style == null)
				throw new JsonParseException("Invalid style: " + styleName);
			return style;
		}
	}

	static {
		// Runs once, when the enum class is initialized, and registers the adapter with the
		// builder from Util.
		Util.getGsonBuilder().registerTypeAdapter(TargetStyle.class, new JsonAdapter());
	}

	/**
	 * Calling this empty static method initializes the class if it has not been initialized yet,
	 * which runs the registration above.
	 */
	static void init() {
		;
	}
}
