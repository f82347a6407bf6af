/*
 * Shows a details panel for one tracked target, picked by UUID, as a grid of labelled value cells
 * whose set and order depend on the target's type and on whether the screen is taller than wide.
 * onCreateView builds the cells once and keeps references to their text and image views in fields.
 * updateTargetDetails, updateTargetDistance, updateTargetAge and updateArrow later fill those
 * views. Between onResume and onPause the fragment listens to the target, to the local user's
 * target for distance, and to the compass for the arrow. onTargetUpdated routes each change to the
 * narrowest refresh that covers it.
 */
package fi.brinotra.bbark.targetui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.map.DeclinationManager;
import fi.brinotra.bbark.network.weather.WeatherReport;
import fi.brinotra.bbark.sensor.Compass;
import fi.brinotra.bbark.target.AreaTarget;
import fi.brinotra.bbark.target.CollarTarget;
import fi.brinotra.bbark.target.LineTarget;
import fi.brinotra.bbark.target.MarkerTarget;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.MptpTarget;
import fi.brinotra.bbark.target.PathTarget;
import fi.brinotra.bbark.target.PoiTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetUpdateListener;
import fi.brinotra.bbark.target.TrackDataPoint;
import fi.brinotra.bbark.target.TrackerCollarTarget;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.util.CoordinateFormatter;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GeoCoordinateCollection;

import java.util.Locale;
import java.util.UUID;

/**
 * Only the view fields that match the target's type are created in onCreateView; the others stay
 * null. The update methods therefore use the same instanceof checks as the builder, so they only
 * touch views that exist.
 */
public class TargetDetailsFragment extends Fragment implements TargetUpdateListener, Compass.Listener
{
	/**
	 * Sizes in sp for TextView.setTextSize. LARGE_TEXT matches the upper bound of the auto-size
	 * range set in newLargeText.
	 */
	private static final float LARGE_TEXT = 28;
	private static final float SMALL_TEXT = 14;
	/**
	 * Height in dp of the scroll box that holds a marker's description.
	 */
	private static final float DESCRIPTION_HEIGHT = 200;
	/**
	 * Padding in pixels, converted from dp once when the class loads, and used for cell padding
	 * and icon margins throughout.
	 */
	private static final int PAD = (int)Util.dpToPx(6);
	
	/**
	 * Six signal-strength icons; updateTargetDetails clamps its index to 0..5 before looking one
	 * up.
	 */
	private static final int[] gsmImages = new int[] {
		R.drawable.ic_gsm_0,
		R.drawable.ic_gsm_1,
		R.drawable.ic_gsm_2,
		R.drawable.ic_gsm_3,
		R.drawable.ic_gsm_4,
		R.drawable.ic_gsm_5
	};
	
	/**
	 * Ten battery icons in steps of ten percent; setBattery clamps its index to 0..9.
	 */
	private static final int[] batImages = new int[] {
		R.drawable.ic_battery_10,
		R.drawable.ic_battery_20,
		R.drawable.ic_battery_30,
		R.drawable.ic_battery_40,
		R.drawable.ic_battery_50,
		R.drawable.ic_battery_60,
		R.drawable.ic_battery_70,
		R.drawable.ic_battery_80,
		R.drawable.ic_battery_90,
		R.drawable.ic_battery_100
	};
	
	/**
	 * The colors are resolved from resources at the start of onCreateView. They must be read
	 * before any newLargeText or newSmallText call, because those helpers apply them.
	 */
	private int colorPrimary;
	private int colorSecondary;
	private int colorOkay;
	private int colorDanger;
    private int colorCold;
    private int colorHot;
	
	/**
	 * Null when the fragment has no target argument or TargetManager has no target for the UUID.
	 * In that case onCreateView builds no cells, and onResume and onPause do nothing beyond the
	 * superclass calls.
	 */
	private TargetBase target = null;
	/**
	 * Null when no compass is available, or when the target is the user, who gets no direction
	 * arrow.
	 */
	private Compass compass;
	
	/**
	 * Number of cells per grid row: 2 in portrait, 3 otherwise.
	 */
	private int columns;
	/**
	 * Slots of the current row reserved by addView(null) calls; they count toward the row limit
	 * without adding a child.
	 */
	private int rowExtra;
	private LinearLayout table;
	/**
	 * Row that addView is filling now, or null when the next addView must start a fresh row.
	 */
	private LinearLayout row;
    private AppCompatImageView icon;
	private AppCompatImageView arrow;
	private TextView distance;
	private TextView position;
	private TextView direction;
	private TextView area;
	private TextView length;
	private TextView description;
	private TextView age;
	private TextView bark;
	private AppCompatImageView barkImage;
	private TextView satellites;
	private TextView speed;
	private AppCompatImageView batteryImage;
	private TextView batteryText;
	private AppCompatImageView gsmImage;
	private TextView shareToken;
	private TextView odometer;
	private TextView tailDistance;
	private TextView tailLength;
	private TextView tailBarks;
	private TextView tailBarksPercent;
	
	private TextView wTime;
	private TextView wLocation;
	/**
	 * Up to three weather icons stacked in one column; unused ones are hidden.
	 */
	private AppCompatImageView[] wSymbol;
	private TextView wTemp;
	private AppCompatImageView wWindSymbol;
	private TextView wWindSpeed;
	private TextView wWindDir;
	private TextView wHumidity;
	private TextView wPressure;
	private TextView wSunrise;
	private TextView wSunset;
	
	
	/**
	 * Passes the target as a UUID string in the arguments Bundle, not as an object, so onCreate
	 * can look it up again through TargetManager.
	 */
	public static TargetDetailsFragment newInstance(TargetBase target)
	{
		TargetDetailsFragment f = new TargetDetailsFragment();
    
		Bundle args = new Bundle();
    	args.putString("target", target.getUUID().toString());
    	f.setArguments(args);
    	
		return f;
	}

    @Override
	public void onCreate(Bundle savedState)
	{
       	super.onCreate(savedState);
		String target = getArguments().getString("target");
        
		// A missing argument leaves target null. An unknown UUID gives whatever getTarget returns
		// for it.
		if (null != target) this.target = TargetManager.getInstance().getTarget(UUID.fromString(target));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Read the theme colors first, because every text factory below uses colorPrimary or
		// colorSecondary.
		colorPrimary   = ContextCompat.getColor(getActivity(), R.color.colorForeground);
		colorSecondary = ContextCompat.getColor(getActivity(), R.color.colorDescription);
		colorOkay      = ContextCompat.getColor(getActivity(), R.color.colorActive);
		colorDanger    = ContextCompat.getColor(getActivity(), R.color.colorDanger);
		colorCold      = ContextCompat.getColor(getActivity(), R.color.weather_cold);
		colorHot       = ContextCompat.getColor(getActivity(), R.color.weather_hot);
		
		View v = inflater.inflate(R.layout.fragment_target_details, container, false);
		
		table = v.findViewById(R.id.target_details_table);
		icon = v.findViewById(R.id.target_details_icon);
		arrow = v.findViewById(R.id.target_details_arrow);
		// Clear any half-filled row left from an earlier view, so the first addView starts a new
		// row in this table.
		row = null;
		// Compares height with width: portrait gives 2 columns, landscape or square gives 3.
		columns = (Util.getScreenHeight() > Util.getScreenWidth()) ? 2 : 3;
		
		// The arrow points from the user toward the target, so it is hidden for the user's own
		// target and when the device has no compass.
		if (Compass.isAvailable() && (!(target instanceof UserTarget)))
		{
			compass = Compass.getInstance();
		}
		else 
		{
			arrow.setVisibility(View.GONE);
			compass = null;
		}
		
		// Without a target the table stays empty; the icon and arrow views still exist.
		if (null == target) return v;
		
		position = newLargeText(0);
		distance = newLargeText(0);
		LinearLayout distanceC = newBasicCell(distance, newSmallText(R.string.target_details_distance));	
		LinearLayout positionC = newBasicCell(position, newSmallText(R.string.target_details_position));
		
		// Mobile targets get status cells, collars add bark and satellite cells, and the user's
		// target adds weather cells. Marker targets get description, share token and, for paths,
		// length and area.
		if (target instanceof MobileTarget)
		{
			age = newLargeText(0);
			bark = newLargeText(0);
			barkImage = new AppCompatImageView(getActivity());
			satellites = newLargeText(0);
			speed = newLargeText(0);
			direction = newSmallText(0);
			direction.setTextColor(colorPrimary);
			batteryImage = new AppCompatImageView(getActivity());
			batteryText = newLargeText(0);
			gsmImage = new AppCompatImageView(getActivity());
			// The GSM bars are always tinted with the okay color; only the image changes with
			// signal quality.
			gsmImage.setColorFilter(colorOkay);
			odometer = newLargeText(0);
			tailDistance = newLargeText(0);
			tailLength = newSmallText(0);
			tailBarks = newLargeText(0);
			tailBarksPercent = newSmallText(0);
			
			LinearLayout ageC = newBasicCell(age, newSmallText(R.string.target_details_age));
			LinearLayout barkC = newBarkCell(barkImage, bark, newSmallText(R.string.target_details_bark));
			LinearLayout satelliteC = newSatelliteCell(satellites, newSmallText(R.string.target_details_satellites));
			LinearLayout speedC = newBasicCell(speed, direction);
			LinearLayout batteryC = newSymbolCell(batteryImage, batteryText, newSmallText(R.string.target_details_battery));
			FrameLayout gsmC = newGsmCell(gsmImage, newSmallText(R.string.target_details_gsm));
			LinearLayout odometerC = newBasicCell(odometer, newSmallText(R.string.target_details_odometer));
			LinearLayout tailLengthC = newBasicCell(tailDistance, tailLength);
			LinearLayout tailTimeC = newBasicCell(tailBarks, tailBarksPercent);
			
			// Two-column trace: ageC and distanceC fill row one. positionC plus the null slot fill
			// row two, so position spans the whole row. The remaining cells then pair up two per
			// row.
			if (2 == columns)
			{
				addView(ageC);
				// The user's own target has no distance to itself, so an empty View keeps the grid
				// slot.
				if (target instanceof UserTarget) addView(new View(getActivity()));
				else addView(distanceC);
				addView(positionC);

				// Reserves the second slot beside positionC, so the row closes with position alone
				// and full width.
				addView(null);
				if ((target instanceof CollarTarget) || (target instanceof TrackerCollarTarget))
				{
					addView(speedC);
					addView(barkC);
					addView(tailLengthC);
					addView(tailTimeC);
					addView(satelliteC);
					addView(odometerC);
				}
				else
				{
					addView(speedC);
					addView(odometerC);
					addView(tailLengthC);
					// Blank filler so tailLengthC has a partner and batteryC and gsmC start a new
					// row together.
					addView(new View(getActivity()));
				}
				addView(batteryC);
				addView(gsmC);
			}
			else
			{
				// Three-column trace for collars: age, bark and speed fill row one. positionC, the
				// null slot and distanceC make row two. Once addView has given positionC its
				// layout params, its weight is raised to 2, so it takes two thirds of that row.
				// The weight change must come after addView, because addView replaces the params
				// with weight 1.
				if ((target instanceof CollarTarget) || (target instanceof TrackerCollarTarget))
				{
					addView(ageC);
					addView(barkC);
					addView(speedC);
					addView(positionC);
					
					// Counts as one slot, so position (later weight 2) and distance close the row
					// at three.
					addView(null);
					addView(distanceC);
					addView(satelliteC);
					addView(batteryC);
					addView(gsmC);
					addView(odometerC);
					addView(tailLengthC);
					addView(tailTimeC);
				}
				else
				{
					addView(ageC);
					addView(odometerC);
					addView(speedC);
					addView(positionC);
					
					addView(null);
					if (target instanceof UserTarget) addView(new View(getActivity()));
					else addView(distanceC);
					addView(batteryC);
					addView(gsmC);
					addView(tailLengthC);
				}
			
				((LinearLayout.LayoutParams)positionC.getLayoutParams()).weight = 2;
			}
			
			// Weather cells are added after the status cells and continue in whatever row is open.
			if (target instanceof UserTarget)
			{
				wTime = newLargeText(0);
				wLocation = newSmallText(0);
				wSymbol = new AppCompatImageView[3];
				wSymbol[0] = new AppCompatImageView(getActivity());
				wSymbol[1] = new AppCompatImageView(getActivity());
				wSymbol[2] = new AppCompatImageView(getActivity());
				wTemp = newLargeText(0);
				wWindSymbol = new AppCompatImageView(getActivity());
				wWindSymbol.setImageResource(R.drawable.ic_weather_f050);
				wWindSpeed = newLargeText(0);
				wWindDir = newSmallText(0);
				wHumidity = newSmallText(0);
				wPressure = newSmallText(0);
				wSunrise = newLargeText(0);
				wSunset = newLargeText(0);
				
				AppCompatImageView wSunriseSymbol = new AppCompatImageView(getActivity());
				wSunriseSymbol.setImageResource(R.drawable.ic_weather_f046);
				// The sunrise and sunset icons get fixed tints here; only the wind icon and the
				// condition icons are tinted per report in updateTargetDetails.
				wSunriseSymbol.setColorFilter(ContextCompat.getColor(getActivity(), R.color.sunrise));
				
				AppCompatImageView wSunsetSymbol = new AppCompatImageView(getActivity());
				wSunsetSymbol.setImageResource(R.drawable.ic_weather_f047);
				wSunsetSymbol.setColorFilter(ContextCompat.getColor(getActivity(), R.color.sunset));
				
				LinearLayout tLocC = newBasicCell(wTime, wLocation);
				LinearLayout tempC = newSymbolsCell(wSymbol, wTemp, newSmallText(R.string.weather_temperature));
				LinearLayout windC = newSymbolCell(wWindSymbol, wWindSpeed, wWindDir);
				LinearLayout hPrC = newBasicCell(wHumidity, wPressure);
				LinearLayout srC = newSymbolCell(wSunriseSymbol, wSunrise, newSmallText(R.string.weather_sunrise));
				LinearLayout ssC = newSymbolCell(wSunsetSymbol, wSunset, newSmallText(R.string.weather_sunset));
				
				if (2 == columns)
				{
					addView(tempC);
					addView(tLocC);
					addView(windC);
					addView(hPrC);
					addView(srC);
					addView(ssC);
				}
				else
				{
					addView(tempC);
					addView(windC);
					addView(tLocC);
					addView(srC);
					addView(ssC);
					addView(hPrC);
				}
			}
		}
		else if (target instanceof MarkerTarget)
		{
			description = newDescText(0);
			// Points of interest have no length cell; other markers do. Only areas get an area
			// cell.
			length = (target instanceof PoiTarget) ? null : newLargeText(0);
			area = (target instanceof AreaTarget) ? newLargeText(0) : null;
			shareToken = newLargeText(0);
			
			LinearLayout descC = newDescriptionCell(description, newSmallText(R.string.target_details_description));
			// Lines are labelled with length; other paths are labelled with perimeter.
			TextView sizeD = newSmallText((target instanceof LineTarget) ?
				R.string.target_details_length : R.string.target_details_perimeter);
			LinearLayout sizeC = (length == null) ? null : newBasicCell(length, sizeD);
			LinearLayout areaC = (area == null) ? null : newBasicCell(area, newSmallText(R.string.target_details_area));
			LinearLayout tokenC = newBasicCell(shareToken, newSmallText(R.string.target_details_share_tag));
			
			// Two-column marker trace: distance and token, then position alone via the null slot.
			// Paths add length and area (or a blank) as one row. The description ends the grid.
			if (2 == columns)
			{
				addView(distanceC);
				addView(tokenC);
				addView(positionC);
				addView(null);
				// sizeC is non-null here, because a PathTarget is never a PoiTarget in the types
				// this branch relies on.
				if (target instanceof PathTarget)
				{
					addView(sizeC);
					if (target instanceof AreaTarget) addView(areaC);
					else addView(new View(getActivity()));
				}
				addView(descC);
			}
			else
			{
				// Three-column marker trace: distance plus length and area, or two blanks, fill
				// row one. Then position (weight 2) with the null slot and the token cell, then
				// the description.
				addView(distanceC);
				if (target instanceof PathTarget)
				{
					addView(sizeC);
					if (target instanceof AreaTarget) addView(areaC);
					else addView(new View(getActivity()));
				}
				else
				{
					addView(new View(getActivity()));
					addView(new View(getActivity()));
				}
				addView(positionC);
				
				addView(null);
				addView(tokenC);
				addView(descC);

				((LinearLayout.LayoutParams)positionC.getLayoutParams()).weight = 2;
			}
		}
		
		return v;
	}
	
	/**
	 * Single-line value text that shrinks from 28 sp down to 9 sp in 1 sp steps to fit its cell,
	 * and ellipsizes at the end if it still does not fit. A resource id of 0 means no initial
	 * text.
	 */
	private TextView newLargeText(int text)
	{
		TextView textView = new TextView(getActivity());
		textView.setTextSize(LARGE_TEXT);
		textView.setTextColor(colorPrimary);	
		textView.setMaxLines(1);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 9, 28, 1, TypedValue.COMPLEX_UNIT_SP);
		if (0 != text) textView.setText(text);
		return textView;
	}
	
	/**
	 * Like newLargeText but with no line limit, no ellipsis and no auto-size, so a long
	 * description wraps inside the scroll box built by newDescriptionCell.
	 */
	private TextView newDescText(int text)
	{
		TextView textView = new TextView(getActivity());
		textView.setTextSize(LARGE_TEXT);
		textView.setTextColor(colorPrimary);	
		if (0 != text) textView.setText(text);
		return textView;
	}
	
	/**
	 * Single-line label text in the secondary color, at fixed small size.
	 */
	private TextView newSmallText(int text)
	{
		TextView textView = new TextView(getActivity());
		textView.setTextSize(SMALL_TEXT);
		textView.setTextColor(colorSecondary);
		textView.setMaxLines(1);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		if (0 != text) textView.setText(text);
		return textView;
	}

	/**
	 * Stacks two views vertically, each spanning the cell width. The same LayoutParams object
	 * serves both views.
	 */
	private LinearLayout newBasicCell(View top, View bottom)
	{
		LinearLayout cell = new LinearLayout(getActivity());
		cell.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		top.setLayoutParams(params);
		bottom.setLayoutParams(params);
		cell.addView(top);
		cell.addView(bottom);
		return cell;
	}

	/**
	 * Puts the value and a 30 dp bark icon side by side above the label. The icon is tinted with
	 * the danger color and shown or hidden later, depending on the bark limit.
	 */
	private LinearLayout newBarkCell(AppCompatImageView symbol, View top, View bottom)
	{
		LinearLayout cell = new LinearLayout(getActivity());
		cell.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout a = new LinearLayout(getActivity());
		a.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		a.setLayoutParams(params);
		bottom.setLayoutParams(params);
		top.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	
		LinearLayout.LayoutParams symbolParams = new LinearLayout.LayoutParams(
			(int)Util.dpToPx(30), LinearLayout.LayoutParams.MATCH_PARENT);
		symbolParams.setMargins(PAD, 0, 0, 0);
		symbol.setLayoutParams(symbolParams);
		symbol.setImageResource(R.drawable.ic_barking);
		symbol.setColorFilter(colorDanger);
		symbol.setScaleType(ImageView.ScaleType.FIT_CENTER);

		a.addView(top);
		a.addView(symbol);
		
		cell.addView(a);
		cell.addView(bottom);
		return cell;
	}

	/**
	 * Puts a GPS icon left of the satellite count, above a label that wraps its own width.
	 */
	private LinearLayout newSatelliteCell(View top, View bottom)
	{
		LinearLayout cell = new LinearLayout(getActivity());
		cell.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout a = new LinearLayout(getActivity());
		a.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		top.setLayoutParams(params);
		a.setLayoutParams(params);
		bottom.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	
		AppCompatImageView symbol = new AppCompatImageView(getActivity());
		symbol.setImageResource(R.drawable.ic_gps_on);
		symbol.setColorFilter(colorOkay);
		symbol.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams symbolParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		symbolParams.setMargins(0, PAD, PAD, PAD);
		symbol.setLayoutParams(symbolParams);
		
		a.addView(symbol);
		a.addView(top);
		
		cell.addView(a);
		cell.addView(bottom);
		return cell;
	}

	/**
	 * Puts a 40 dp icon at full cell height to the left of two stacked texts, with PAD between the
	 * icon and the texts.
	 */
	private LinearLayout newSymbolCell(AppCompatImageView symbol, View top, View bottom)
	{
		LinearLayout cell = new LinearLayout(getActivity());
		cell.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout a = new LinearLayout(getActivity());
		a.setOrientation(LinearLayout.VERTICAL);

		symbol.setLayoutParams(new LinearLayout.LayoutParams((int)Util.dpToPx(40), LinearLayout.LayoutParams.MATCH_PARENT));
		symbol.setScaleType(ImageView.ScaleType.FIT_CENTER);
		symbol.setAdjustViewBounds(true);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(PAD, 0, 0, 0);
		a.setLayoutParams(params);
		params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		top.setLayoutParams(params);
		bottom.setLayoutParams(params);
		
		a.addView(top);
		a.addView(bottom);
		
		cell.addView(symbol);
		cell.addView(a);
		return cell;
	}

	/**
	 * Stacks the given icons in one 40 dp column. Each icon has height 0 and weight 1, so visible
	 * icons split the column height equally. The two texts sit to the right of the column, as in
	 * newSymbolCell.
	 */
	private LinearLayout newSymbolsCell(AppCompatImageView[] symbol, View top, View bottom)
	{
		LinearLayout a = new LinearLayout(getActivity());
		a.setOrientation(LinearLayout.VERTICAL);
		a.setLayoutParams(new LinearLayout.LayoutParams(
			(int)Util.dpToPx(40), LinearLayout.LayoutParams.MATCH_PARENT));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 0);
		params.weight = 1;

		for(AppCompatImageView s : symbol)
		{
			s.setLayoutParams(params);
			s.setScaleType(ImageView.ScaleType.FIT_CENTER);
			s.setAdjustViewBounds(true);
			a.addView(s);
		}

		LinearLayout b = new LinearLayout(getActivity());
		b.setOrientation(LinearLayout.VERTICAL);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(PAD, 0, 0, 0);
		b.setLayoutParams(params);
		params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		top.setLayoutParams(params);
		bottom.setLayoutParams(params);	
		b.addView(top);
		b.addView(bottom);

		LinearLayout cell = new LinearLayout(getActivity());
		cell.setOrientation(LinearLayout.HORIZONTAL);
		cell.addView(a);
		cell.addView(b);
			
		return cell;
	}

	/**
	 * Overlays the GSM bars image on a basic cell whose top text is empty. The empty large text
	 * reserves a value-height line, so the label still appears beneath the image.
	 */
	private FrameLayout newGsmCell(AppCompatImageView symbol, View bottom)
	{
		LinearLayout a = newBasicCell(newLargeText(0), bottom);
		FrameLayout b = new FrameLayout(getActivity());

		a.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		// Covers the image height: PAD plus 42 sp, converted to pixels.
		int height = PAD + (int)Util.spToPx(42);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, height);
		// The right margin of four PAD keeps the stretched (FIT_XY) bars narrower than the cell.
		params.setMargins(PAD, 0, 4 * PAD, 0);
		symbol.setLayoutParams(params);
		symbol.setScaleType(ImageView.ScaleType.FIT_XY);
		
		b.addView(a);
		b.addView(symbol);
		return b;
	}

	/**
	 * Wraps the description in a ScrollView of fixed DESCRIPTION_HEIGHT dp, so long text scrolls
	 * inside the cell instead of growing the grid.
	 */
	private LinearLayout newDescriptionCell(View top, View bottom)
	{
		LinearLayout cell = new LinearLayout(getActivity());
		cell.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		top.setLayoutParams(params);
		bottom.setLayoutParams(params);

		ScrollView desc = new ScrollView(getActivity());
		desc.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, (int)Util.dpToPx(DESCRIPTION_HEIGHT)));
		desc.addView(top);
		
		cell.addView(desc);
		cell.addView(bottom);
		return cell;
	}

	private LinearLayout newDualTextCell(View leftTop, View leftBottom, View rightTop, View rightBottom)
	{
		LinearLayout cell = new LinearLayout(getActivity());
		cell.setOrientation(LinearLayout.HORIZONTAL);
	
		LinearLayout.LayoutParams wrapH = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout.LayoutParams spanH = new LinearLayout.LayoutParams(
			0, LinearLayout.LayoutParams.MATCH_PARENT);
		spanH.weight = 1;
		
		LinearLayout.LayoutParams wrapV = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout left = new LinearLayout(getActivity());
		left.setOrientation(LinearLayout.VERTICAL);
		left.setLayoutParams(wrapH);

		leftTop.setLayoutParams(wrapV);
		leftBottom.setLayoutParams(wrapV);
		
		left.addView(leftTop);
		left.addView(leftBottom);
		
		View spacer = new View(getActivity());
		spacer.setLayoutParams(spanH);
		
		LinearLayout right = new LinearLayout(getActivity());
		right.setOrientation(LinearLayout.VERTICAL);
		right.setLayoutParams(wrapH);

		rightTop.setLayoutParams(wrapV);
		rightBottom.setLayoutParams(wrapV);

		right.addView(rightTop);
		right.addView(rightBottom);
		
		cell.addView(left);
		cell.addView(spacer);
		cell.addView(right);

		return cell;
	}
	
	/**
	 * Appends a cell to the grid. A new horizontal row, followed by a 1 dp divider line, is
	 * created on demand. Each cell gets width 0 and weight 1, so cells share the row equally
	 * unless a weight is changed afterwards. A null argument reserves a slot without a view. The
	 * row closes once its children plus reserved slots reach columns. For example, with 3 columns:
	 * one view plus one null totals 2, so the next view joins that row and closes it.
	 */
	private void addView(View view)
	{
		if (null == row)
		{
			row = new LinearLayout(getActivity());
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// The row is added to the table before its divider, so each row is followed by its own
			// divider, including the last.
			table.addView(row);
			View a = new View(getActivity());
			a.setBackgroundColor(colorSecondary);
			
			LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int)Util.dpToPx(1));
			line.setMargins(0, (int)Util.dpToPx(2), 0, (int)Util.dpToPx(2));
			a.setLayoutParams(line);
			
			table.addView(a);
			
			rowExtra = 0;
		}
		
		if (null != view)
		{
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT);	
			layout.weight = 1;	
			layout.gravity = Gravity.CENTER_VERTICAL;
			// This replaces any params the cell had, so callers that change weight must do it
			// after this call.
			view.setLayoutParams(layout);
			view.setPadding(PAD, PAD, PAD, PAD);
			row.addView(view);
		}
		else rowExtra++;	// null reserves a column slot in the current row
		
		if (row.getChildCount() + rowExtra >= columns) row = null;
	}
	
	/**
	 * Refreshes every type-specific value from the target's current state. onResume calls it, and
	 * so does onTargetUpdated whenever changes other than position or age remain.
	 */
	private void updateTargetDetails()
	{
		icon.setImageResource(target.getStyle().getDrawable());
		icon.setColorFilter(target.getColor().getFilter());
		position.setText(CoordinateFormatter.print(target.getPosition()));
		
		if (target instanceof MobileTarget)
		{
			MobileTarget mobile = (MobileTarget)target;
			TrackDataPoint latest = mobile.getLatest();
			// Default for targets with no bark limit, so the bark-time test in the tail loop needs
			// at least 999999 barks at both ends of a step.
			int barkLimit = 999999;
			
			if (target instanceof CollarTarget) barkLimit = ((CollarTarget)target).getBarkLimit();
			else if (target instanceof TrackerCollarTarget) barkLimit = ((TrackerCollarTarget)target).getBarkLimit();
			
			// Bark figures are shown only for collar types that are not MptpTarget; every other
			// target shows "--" with the icon hidden.
			if (null != latest && (((target instanceof CollarTarget) || (target instanceof TrackerCollarTarget)) && !(target instanceof MptpTarget)))
			{
				// With an estimate and a positive count, both are shown, e.g. 12 counted and 15
				// estimated gives "12 (15)".
				if (latest.hasBarksEstimate() && latest.getBarks() > 0)
				{
					bark.setText(String.format(Locale.getDefault(), "%d (%d)", latest.getBarks(), latest.getBarksEstimate()));
				}
				else
				{
					bark.setText(String.valueOf(latest.getBarks()));
				}
	
				// The bark icon appears once the latest count reaches the collar's limit, for
				// example 20 barks with a limit of 20.
				if (latest.getBarks() >= barkLimit) barkImage.setVisibility(View.VISIBLE);
				else barkImage.setVisibility(View.GONE);
			}
			else
			{
				bark.setText("--");
				barkImage.setVisibility(View.GONE);
			}
			
			// With no track point yet, every live value is reset to "--". The tail label still
			// shows the configured tail length and a bark share of 0.
			if (null == latest)
			{
				satellites.setText("--");
				batteryText.setText("--");
				batteryImage.setVisibility(View.GONE);
				gsmImage.setImageResource(gsmImages[0]);
				speed.setText("--");
				direction.setText("--");
				odometer.setText("--");
				
				tailLength.setText(String.format(Locale.getDefault(), getString(R.string.target_details_tail_distance), mobile.getTailLength()));
				tailDistance.setText("--");
				tailBarks.setText("--");
				tailBarksPercent.setText(String.format(Locale.getDefault(), getString(R.string.target_details_tail_bark_time), 0));
			}
			else
			{
				// No fix at all shows "--"; GPS only, e.g. 7, shows "7"; mixed systems, e.g. 7, 3
				// and 2, show "7 + 3 + 2".
				if (0 == latest.getGpsSatellites() + latest.getGlonassSatellites() + latest.getGalileoSatellites()) {
					satellites.setText("--");
				} else if (0 == latest.getGlonassSatellites() + latest.getGalileoSatellites()) {
					satellites.setText(String.format(Locale.getDefault(), "%1$d", latest.getGpsSatellites()));
				} else {
					satellites.setText(String.format(Locale.getDefault(),
						"%1$d + %2$d + %3$d",
						latest.getGpsSatellites(), latest.getGlonassSatellites(), latest.getGalileoSatellites()));
				}

				// Battery is reported on a 0..127 scale
				setBattery(latest.getBattery() * 100 / 127);
				
				// Integer division groups quality into steps of 20, e.g. 75 gives index 3; the
				// result is clamped into the six icons.
				int gsmIndex = latest.getGsmQuality() / 20;
				if (gsmIndex < 0) gsmIndex = 0;
				if (gsmIndex > 5) gsmIndex = 5;
				gsmImage.setImageResource(gsmImages[gsmIndex]);
				
				speed.setText(NumberFormatter.formatSpeed(latest.getSpeed()));
				
				Integer heading = latest.getHeading();
				// When declination is enabled, the local correction at the latest point is
				// subtracted. One wrap on each side brings the result back into 0..359, e.g. 5 -
				// 10 = -5 becomes 355.
				if (Settings.getInstance().useDeclination.get()) heading = (int)Math.round(heading - DeclinationManager.get().getCorrectionAt(latest));
				if (heading < 0) heading += 360;
				if (heading >= 360) heading -= 360;
				
				direction.setText(NumberFormatter.formatHeading(heading));
				// Distance since the odometer zero point, multiplied by 1000 to the scale
				// formatDistance receives elsewhere in this class.
				odometer.setText(NumberFormatter.formatDistance((latest.getOdometer() - mobile.getOdometerZero()) * 1000.0));
				
				GeoCoordinateCollection path = mobile.getTrack();
				
				TrackDataPoint prev = null;
				double distance = 0;
				long barks = 0;
				long end = latest.getTime();
				// A non-zero fixed tail start overrides the rolling tail of getTailLength minutes
				// that ends at the latest point.
				long start = mobile.getFixedTailStart();
							
				if (0 == start)
				{
					// Tail length in minutes converted to milliseconds, e.g. 10 minutes gives a
					// start 600000 ms before end.
					start = end - mobile.getTailLength() * 1000L * 60L;
					tailLength.setText(String.format(Locale.getDefault(), getString(R.string.target_details_tail_distance), mobile.getTailLength()));
				}
				else
				{
					if (start > end) start = end;
					// A fixed start is clamped to end and shown as whole minutes, rounded to
					// nearest: 90000 ms plus 30000 gives 120000, which is 2 minutes.
					tailLength.setText(String.format(Locale.getDefault(), getString(R.string.target_details_tail_distance), (end - start + 30000) / 60000));
				}
				
				// Walks the whole track, using only points inside start..end. It sums the distance
				// between consecutive in-window points, and adds a step's duration to bark time
				// when both of its points are at or above the bark limit. For example, barks of 5,
				// 5 and 2 at 0 s, 30 s and 60 s with a limit of 5 count 30 s. Each track element
				// is cast to TrackDataPoint.
				for(GeoCoordinate p : path)
				{
					TrackDataPoint d = (TrackDataPoint)p;
					long t = d.getTime();
							
					if (t >= start && t <= end)
					{
						if (null != prev)
						{
							distance += prev.getDistanceTo(d);
							
							if ((d.getBarks() >= barkLimit) && (prev.getBarks() >= barkLimit))
							{
								barks += t - prev.getTime();
							}
						}
						
						prev = d;
					}
				}
				
				tailDistance.setText(NumberFormatter.formatDistance(distance));
				// Bark time as minutes and zero-padded seconds, e.g. 125000 ms gives "2:05".
				tailBarks.setText(String.format(Locale.getDefault(), "%d:%02d", barks/1000/60, (barks/1000) % 60));
				// The share of the tail window spent barking, as a rounded whole percentage of end
				// minus start.
				tailBarksPercent.setText(String.format(Locale.getDefault(),
	                    getString(R.string.target_details_tail_bark_time), (int) Math.round(barks * 100.0 / (end - start))));
			}
			
			if (target instanceof UserTarget)
			{
				WeatherReport w = ((UserTarget)target).getLatestWeather();
				
				if (null != w)
				{
					// A report with no time, or one older than 18 hours measured from the current
					// UTC time, is labelled old instead of being timestamped.
					if (null == w.getTime() || w.getTime().isBefore(Util.utcNow().minusHours(18)))
					{
						wTime.setText(R.string.weather_old);
					}
					else
					{
						wTime.setText(String.format(getString(R.string.weather_time), NumberFormatter.formatTime(w.getTime())));
					}
					
					String location = w.getCityName();
					wLocation.setText((null == location) ? "" : location);
					
					int[] icons = w.getWeatherIcons();
					int icon;
					
					// Shows one image per reported icon, each tinted by its own weather color. The
					// loop expects at most three icons, the size of wSymbol; leftover image views
					// are hidden.
					for(icon = 0; icon < ((null != icons) ? icons.length : 0); icon++)
					{
						wSymbol[icon].setImageResource(icons[icon]);
						wSymbol[icon].setColorFilter(w.getWeatherColor(icons[icon]));
						wSymbol[icon].setVisibility(View.VISIBLE);
					}

					for(; icon < wSymbol.length; icon++) wSymbol[icon].setVisibility(View.GONE);
					
					if (w.getTemperature() != null)
					{
						wTemp.setText(String.format(Locale.getDefault(), "%.1f °C", w.getTemperature()));
						
						// Temperatures below 0 use the cold color and those from 30 up use the hot
						// color, e.g. 29.9 stays primary.
						if (w.getTemperature() < 0) wTemp.setTextColor(colorCold);
						else if (w.getTemperature() >= 30) wTemp.setTextColor(colorHot);
						else wTemp.setTextColor(colorPrimary);
					}
					else
					{
						wTemp.setText("--");
						wTemp.setTextColor(colorPrimary);
					}

					wWindSymbol.setColorFilter(w.getWindColor());
					
					if (w.getWindSpeed() != null)
					{
						wWindSpeed.setText(String.format(Locale.getDefault(), "%.1f %s", w.getWindSpeed(), getString(R.string.unit_m_per_s)));
					}
					else
					{
						wWindSpeed.setText("--");
					}
					
					Integer wheading = w.getWindDirection();
					// Wind direction gets the same declination correction as the target heading,
					// taken at the user's latest point, when the setting is on and a direction
					// exists.
					if (null != wheading && Settings.getInstance().useDeclination.get())
					{
						wheading = (int)Math.round(wheading - DeclinationManager.get().getCorrectionAt(latest));
						if (wheading < 0) wheading += 360;
						if (wheading >= 360) wheading -= 360;
					}
					wWindDir.setText(NumberFormatter.formatHeading(wheading));
					
					if (w.getHumidity() != null)
					{
						wHumidity.setText(String.format(Locale.getDefault(), "%s %d%%", getString(R.string.weather_humidity), Math.round(w.getHumidity().doubleValue())));
					}
					else
					{
						wHumidity.setText("--");
					}
						
					if (w.getPressure() != null)
					{
						wPressure.setText(String.format(Locale.getDefault(), "%s %d hPa", getString(R.string.weather_pressure), Math.round(w.getPressure().doubleValue())));
					}
					else
					{
						wPressure.setText("--");
					}
					
					wSunrise.setText((w.getSunriseTime() != null) ? NumberFormatter.formatTime(w.getSunriseTime()) : "");
					wSunset.setText((w.getSunsetTime() != null) ? NumberFormatter.formatTime(w.getSunsetTime()) : "");
				}
				else
				{
					// Without any report, the placeholders are restored: the first icon is cleared
					// and the other two are hidden.
					wTime.setText("--");
					wLocation.setText(R.string.weather_no_data);
					wSymbol[0].setImageResource(0);
					wSymbol[1].setVisibility(View.GONE);
					wSymbol[2].setVisibility(View.GONE);
					wTemp.setText("--");
					wWindSymbol.setColorFilter(colorSecondary);
					wWindSpeed.setText("--");
					wWindDir.setText("");
					wHumidity.setText("--");
					wPressure.setText("--");
					wSunrise.setText("--");
					wSunset.setText("--");
				}
			}
		}
		
		if (target instanceof MarkerTarget)
		{
			String token = ((MarkerTarget)target).getShareToken();
			// A marker without a share token shows "--".
			if (token == null) this.shareToken.setText("--");
			else this.shareToken.setText(token);
			description.setText(((MarkerTarget)target).getDescription());
			
			if (target instanceof PathTarget)
			{
				length.setText(NumberFormatter.formatDistance(((PathTarget)target).getLength()));
				if (target instanceof AreaTarget)
				{
					area.setText(NumberFormatter.formatArea(((AreaTarget)target).getArea()));
				}
			}
		}
	}
	
	/**
	 * Takes a percentage, shows it as text, and picks the icon by tens, clamped into 0..9: 25
	 * gives index 2, 100 gives 10, clamped to 9. Indexes 0 to 2, under 30 percent, are tinted with
	 * the danger color. Every call makes the icon visible again after the no-data case hid it.
	 */
	private void setBattery(int bat)
	{
		batteryText.setText(String.format(Locale.getDefault(), "%1$d %%", bat));
		
		int img = bat / 10;
		
		if (img < 0) img = 0;
		if (img > 9) img = 9;
		
		batteryImage.setImageResource(batImages[img]);
		batteryImage.setColorFilter((img <= 2) ? colorDanger : colorOkay);
		batteryImage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Straight distance from the local user's position to the target's, or "--" when either
	 * position is null or unknown. The local variable target shadows the field.
	 */
	private void updateTargetDistance()
	{
		GeoCoordinate target = this.target.getPosition();
		GeoCoordinate user = TargetManager.getInstance().getLocalUser().getPosition();
		
		if (null == user || user.isUnknown() || null == target || target.isUnknown()) distance.setText("--");
		else distance.setText(NumberFormatter.formatDistance(target.getDistanceTo(user)));
	}
	
	private void updateTargetAge()
	{
		// Only mobile targets have an age cell, so for other targets this does nothing.
		if (target instanceof MobileTarget) age.setText((((MobileTarget)target).getPositionAge(false)));
	}
	
	/**
	 * Turns the user-to-target offset into a bearing: 90 minus the atan2 angle in degrees. For
	 * example, dx > 0 and dy = 0 gives 90, and dx = 0 and dy > 0 gives 0. Subtracting the compass
	 * azimuth makes the arrow relative to the direction the device faces.
	 */
	private void updateArrow(final float azimuth)
	{
		GeoCoordinate target = this.target.getPosition();
		GeoCoordinate user = TargetManager.getInstance().getLocalUser().getPosition();
		
		// Keeps the last rotation when either position is missing.
		if (null == user || user.isUnknown() || null == target || target.isUnknown()) return; // Without user and target no arrow
		
		double dx = target.getGoogleX() - user.getGoogleX();
		double dy = target.getGoogleY() - user.getGoogleY();
		double heading = 90 - Math.toDegrees(Math.atan2(dy, dx));

		arrow.setRotation((float)heading - azimuth);
	}
    
	@Override
	public void onResume()
	{
		super.onResume();
		if (null == target) return;
		// Each listener and the weather request added here is undone in onPause, in the same
		// branches.
		target.addListener(this);
		if (!(target instanceof UserTarget))
		{
			// Non-user targets also follow the local user, so the distance refreshes when the user
			// moves.
			TargetManager.getInstance().getLocalUser().addListener(this);
		}
		else
		{
			((UserTarget)target).needWeather();
		}
		if (null != compass)
		{
			compass.addListener(this);
			// Sets the initial values immediately, because the listeners only fire on later
			// changes.
			updateArrow(compass.getAngle());
		}
		updateTargetDetails();
		updateTargetDistance();
		updateTargetAge();
	}

	@Override
	public void onPause()
	{
		// Without a target, onResume registered nothing, so there is nothing to remove.
		if (null == target)
		{
			super.onPause();
			return;
		}
		if (null != compass) compass.removeListener(this);
		target.removeListener(this);
		if (!(target instanceof UserTarget))
		{
			TargetManager.getInstance().getLocalUser().removeListener(this);
		}
		else
		{
			((UserTarget)target).noNeedForWeather();
		}
		super.onPause();
	}
    
	/**
	 * Refreshes only what the changed fields touch. Example: 0x808 updates age and distance,
	 * leaves 0 and skips the full refresh. 0x809 also runs updateTargetDetails for the remaining
	 * 0x1.
	 */
	@Override
	public void onTargetUpdated(TargetBase updated, int changedBy, int changedFields)
	{
		// 0x8: position changed, 0x800: position age changed
		if ((updated instanceof UserTarget) && target != updated)
		{
			if ((changedFields & 0x8) != 0) updateTargetDistance();
			return;
		}
		
		if ((updated instanceof MobileTarget) && (changedFields & 0x800) != 0)
		{
			updateTargetAge();
			// Cleared bits are handled, so only the remaining changes decide whether a full
			// refresh is needed.
			changedFields &= ~0x800;
		}
		
		if ((changedFields & 0x8) != 0)
		{
			updateTargetDistance();
			changedFields &= ~0x8;
		}
		
		if (0 != changedFields) updateTargetDetails();
	}

	@Override
	public void onCompassChanged(float azimuth)
	{
		// Called for every compass reading while the fragment is resumed, so this only rotates the
		// arrow.
		updateArrow(azimuth);
	}
}
