/*
 * Turns distances, areas, speeds, angles, headings, byte counts and times into display strings
 * using the app's string resources. Each value method picks a unit band and a number of decimals
 * from the size of the value, and the matching unit method must pick the same band so that number
 * and unit agree. The choice between metric and customary units comes from metricSystem, which
 * prefers the user setting and otherwise caches a guess from the device's country for the life of
 * the process. Null or NaN distances and areas become "--" with an empty unit.
 */
package fi.brinotra.bbark.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class NumberFormatter {
	private static final double FOOT = 0.3048006096;
	private static final double MILE = 1609.3472186944;
	private static final double SQUARE_MILE = 2.589998470319401E06;
	private static final double ACRE = 4046.8726098418774;
	/**
	 * Eight compass names, each covering 45 degrees starting from north, indexed by formatHeading.
	 */
	private static final int[] HEADINGS = {R.string.heading_n, R.string.heading_ne, R.string.heading_e, R.string.heading_se, R.string.heading_s,
		R.string.heading_sw, R.string.heading_w, R.string.heading_nw};

	/**
	 * Whether the metric system should be used (false means the United States
	 * customary system), determined from the device's country. Null until
	 * determined. Only the US, Liberia and Myanmar use the customary system.
	 */
	private static Boolean metricAuto = null;
	
	public static String formatDistance(Double meters) {
		if(meters == null || meters.isNaN()) {
			return "--";
		}
		return formatDistanceNoUnit(meters) + " " + getDistanceUnit(meters);
	}

	public static String formatDistanceNoUnit(Double meters) {
		if(meters == null || meters.isNaN()) {
			return "--";
		}
		String sign = "";
		if(meters < 0) {
			meters = -meters;
			sign = "-";
		}
		// The formatter follows the default locale, so the decimal separator matches the device.
		// Setting a maximum fraction count below the minimum also lowers the minimum, so the bands
		// set to 0 print no decimals.
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(1);
		nf.setMinimumIntegerDigits(1);
		nf.setMaximumIntegerDigits(20);
		nf.setRoundingMode(RoundingMode.HALF_UP);
		nf.setGroupingUsed(false);

		// Metric bands: 57.34 m → "57.3", 150 m → "150", 1234 m → "1.23", 12345 m → "12.3", 123456
		// m → "123". From 1000 m up the number is in kilometers.
		if(metricSystem()) {
			if(meters < 100) {
				nf.setMaximumFractionDigits(1);
				return sign + nf.format(meters);
			} else if(meters < 1000) {
				nf.setMaximumFractionDigits(0);
				return sign + nf.format(meters);
			} else if(meters < 10000) {
				nf.setMinimumFractionDigits(2);
				nf.setMaximumFractionDigits(2);
				return sign + nf.format(meters / 1000.0);
			} else if(meters < 100000) {
				nf.setMaximumFractionDigits(1);
				return sign + nf.format(meters / 1000.0);
			} else {
				nf.setMaximumFractionDigits(0);
				return sign + nf.format(meters / 1000.0);
			}
		} else {
			// The same bands in feet up to one mile and in miles above it, with feet shown to one
			// decimal below 100 feet.
			if(meters < 100 * FOOT) {
				nf.setMaximumFractionDigits(1);
				return sign + nf.format(meters / FOOT);
			} else if(meters < MILE) {
				nf.setMaximumFractionDigits(0);
				return sign + nf.format(meters / FOOT);
			} else if(meters < 10 * MILE) {
				nf.setMinimumFractionDigits(2);
				nf.setMaximumFractionDigits(2);
				return sign + nf.format(meters / MILE);
			} else if(meters < 100 * MILE) {
				nf.setMaximumFractionDigits(1);
				return sign + nf.format(meters / MILE);
			} else {
				nf.setMaximumFractionDigits(0);
				return sign + nf.format(meters / MILE);
			}
		}
	}

	public static String getDistanceUnit(Double meters) {
		if(meters == null || meters.isNaN()) {
			return "";
		}
		if(meters < 0) {
			meters = -meters;
		}
		if(metricSystem()) {
			// The 1000 m and one-mile limits must match the bands in formatDistanceNoUnit.
			if(meters < 1000) {
				return App.getInstance().getString(R.string.unit_meters);
			} else {
				return App.getInstance().getString(R.string.unit_kilometers);
			}
		} else {
			if(meters < MILE) {
				return App.getInstance().getString(R.string.unit_feet);
			} else {
				return App.getInstance().getString(R.string.unit_miles);
			}
		}
	}

	public static String formatArea(Double square_meters) {
		String value = formatAreaNoUnit(square_meters);
		String unit = getAreaUnit(square_meters);
		// An invalid area gives an empty unit, so only "--" is returned, without a trailing space.
		if(unit.isEmpty()) {
			return value;
		}
		return value + " " + unit;
	}

	public static String formatAreaNoUnit(Double square_meters) {
		if(square_meters == null || square_meters.isNaN() || square_meters < 0) {
			return "--";
		}
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(1);
		nf.setMinimumIntegerDigits(1);
		nf.setMaximumIntegerDigits(20);
		nf.setRoundingMode(RoundingMode.HALF_UP);
		nf.setGroupingUsed(false);

		// Metric units step through square meters, ares, hectares and square kilometers by factors
		// of 100. Customary units fall back from square miles to acres to square feet while the
		// value stays below 1.
		double area = square_meters;
		if(metricSystem()) {
			if(square_meters < 100.0) {
				// Square meters as is
			} else if(square_meters < 10000.0) {
				area /= 100.0;
			} else if(square_meters < 1000000.0) {
				area /= 10000.0;
			} else {
				area /= 1000000.0;
			}
		} else {
			area = square_meters / SQUARE_MILE;
			if(area < 1.0) {
				area = square_meters / ACRE;
				if(area < 1.0) {
					area = square_meters / (FOOT * FOOT);
				}
			}
		}
		// Decimals depend on the scaled value. 2500 m² metric is 25 ares, printed "25.0" because
		// the minimum of one fraction digit stays; 50 000 m² is 5 hectares, printed "5.0".
		if(area < 10.0) {
			nf.setMaximumFractionDigits(2);
		} else if(area < 100.0) {
			nf.setMaximumFractionDigits(1);
		} else {
			nf.setMaximumFractionDigits(0);
		}
		
		return nf.format(area);
	}

	public static String getAreaUnit(Double square_meters) {
		if(square_meters == null || square_meters.isNaN() || square_meters < 0) {
			return "";
		}
		int unit;
		if(metricSystem()) {
			if(square_meters < 100.0) {
				unit = R.string.unit_square_meters;
			} else if(square_meters < 10000.0) {
				unit = R.string.unit_ares;
			} else if(square_meters < 1000000.0) {
				unit = R.string.unit_hectares;
			} else {
				unit = R.string.unit_square_kilometers;
			}
		} else {
			// Uses the same fallback order and thresholds as formatAreaNoUnit, so the unit matches
			// the number.
			if (square_meters / SQUARE_MILE >= 1.0) {
				unit = R.string.unit_square_miles;
			} else if(square_meters / ACRE >= 1.0) {
				unit = R.string.unit_acres;
			} else {
				unit = R.string.unit_square_feet;
			}
		}
		return App.getInstance().getString(unit);
	}

	public static String formatSpeed(Double metersPerSecond) {
		return formatSpeedNoUnit(metersPerSecond) + " " + getSpeedUnit();
	}

	public static String formatSpeedNoUnit(Double metersPerSecond) {
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(1);
		nf.setMinimumIntegerDigits(1);
		nf.setMaximumIntegerDigits(20);
		nf.setRoundingMode(RoundingMode.HALF_UP);
		nf.setGroupingUsed(false);

		if(metersPerSecond == null || metersPerSecond.isNaN() || metersPerSecond < 0) {
			// Null, NaN or negative speeds show as zero rather than "--".
			metersPerSecond = 0.0;
		}
		if(metricSystem()) {
			return nf.format(metersPerSecond);
		} else {
			// Dividing by MILE/1000 turns kilometers into miles, matching the per-hour unit from
			// getSpeedUnit.
			return nf.format(metersPerSecond * 1000 / MILE); // the value is in km/h
		}
	}

	public static String getSpeedUnit() {
		return App.getInstance().getString(metricSystem() ? R.string.unit_km_per_hour : R.string.unit_miles_per_hour);
	}

	public static boolean metricSystem() {
		// An explicit setting always wins, and null means automatic.
		Boolean metric = Settings.getInstance().metricUnits.get();
		if(metric == null) {
			// The automatic guess is computed once and kept in metricAuto, so a SIM or locale
			// change is seen only in a new process.
			if(metricAuto == null) {
				String country = Locale.getDefault().getCountry();
				String simCountry = null;
				// The SIM country, when present and not empty, overrides the locale country. A
				// SecurityException leaves the locale country in use.
				try {
					TelephonyManager tm = (TelephonyManager)App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
					if(tm != null) {
						simCountry = tm.getSimCountryIso();
					}
				} catch(SecurityException ex) {}
				if(simCountry != null && !simCountry.isEmpty()) {
					country = simCountry;
				}
				country = country.toUpperCase();
				metricAuto = country.equals("US") || country.equals("LR") || country.equals("MM") ? false : true;
			}
			return metricAuto;
		}
		return metric;
	}

	public static String formatAngle(double nativeAngle) {
		// Brings angles from -360 to 0 into 0..360, while more negative values stay negative.
		if (nativeAngle < 0) {
			nativeAngle += 360;
		}

		int decimals = 0;
		String unit = "°";
		int max = 360;
		int colon = 0;

		// max is the full circle in the chosen unit, divided by 100 for the mil formats that print
		// two decimals. So 90 degrees is "100 gon", "15.00" in mil60, "15-00" in mil6000 and
		// "16-00" in mil6400.
		switch(Settings.getInstance().angleFormat.get()) {
			case "mil60":
				unit = " " + App.getInstance().getString(R.string.unit_mil);
				max = 60;
				decimals = 2;
				break;

			case "mil6000":
				unit = " " + App.getInstance().getString(R.string.unit_mil);
				max = 60;
				decimals = 2;
				colon = '-';
				break;

			case "mil6400":
				unit = " " + App.getInstance().getString(R.string.unit_mil);
				max = 64;
				decimals = 2;
				colon = '-';
				break;

			case "gon":
				unit = " " + App.getInstance().getString(R.string.unit_gon);
				max = 400;
				break;

			case "deg":
			default:
				break;
		}

		if(decimals == 0) {
			long angle = Math.round((double)nativeAngle * (double)max / 360.0);
			// Rounding can reach a full circle, as 359.6 degrees giving 360, which wraps to 0.
			if(angle >= max) {
				angle -= max;
			}
			return Long.toString(angle) + unit;
		} else {
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumFractionDigits(decimals);
			nf.setMaximumFractionDigits(decimals);
			nf.setMinimumIntegerDigits(1);
			nf.setMaximumIntegerDigits(20);
			nf.setGroupingUsed(false);

			String str = nf.format((double) nativeAngle * (double) max / 360.0);
			// Replace the decimal separator with the unit's own separator
			if(colon != 0 && str.length() > decimals) {
				str = str.substring(0, str.length() - decimals - 1) + (char) colon + str.substring(str.length() - decimals);
			}

			return str + unit;
		}
	}

	public static String formatHeading(Integer degrees) {
		if(degrees == null || degrees < 0) {
			return "--";
		}
		// Adding 22 centers each 45-degree sector on its direction: 22 gives N and 23 gives NE.
		// Values of 338 and above give index 8, which wraps back to N.
		int i = (degrees + 22) / 45;
		if(i >= 8) {
			i -= 8;
		}
		return App.getInstance().getString(HEADINGS[i]) + " " + formatAngle(degrees);
	}

	public static String formatBytes(long bytes, boolean forSpeaking) {
		if(bytes == 0 && forSpeaking) {
			return "0 " + App.getInstance().getResources().getQuantityString(R.plurals.unit_bytes_full, 0);
		}
		double result = bytes;
		int scale = 0;
		// Each step divides by 1024 and adds 3 to scale, stopping at 9. For example, 1536 bytes
		// gives 1.5 with scale 3, and anything past the gigabyte step stays in gigabytes.
		while(result >= 1024 && scale < 9) {
			result /= 1024;
			scale += 3;
		}

		// A spoken value that would read as 1 uses the plain "1" and the singular plural form.
		if(forSpeaking && result >= 1.0 && result < 1.01) {
			int id;
			switch(scale) {
				case 0:
					id = R.plurals.unit_bytes_full;
					break;
				case 3:
					id = R.plurals.unit_kbytes_full;
					break;
				case 6:
					id = R.plurals.unit_mbytes_full;
					break;
				default:
					id = R.plurals.unit_gbytes_full;
					break;
			}
			return "1 " + App.getInstance().getResources().getQuantityString(id, 1);
		}

		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(0);
		nf.setMinimumIntegerDigits(1);
		nf.setMaximumIntegerDigits(20);
		nf.setRoundingMode(RoundingMode.HALF_UP);
		nf.setGroupingUsed(false);

		// The limits sit where rounding reaches the next band: 9.996 rounds to 10 and gets one
		// decimal like other values from 10 up, and 99.96 rounds to 100 and gets none.
		if(result < 9.995) {
			nf.setMaximumFractionDigits(2);
		} else if(result < 99.95) {
			nf.setMaximumFractionDigits(1);
		} else {
			nf.setMaximumFractionDigits(0);
		}

		if (forSpeaking) {
			int id;
			switch(scale) {
				case 0:
					id = R.plurals.unit_bytes_full;
					break;
				case 3:
					id = R.plurals.unit_kbytes_full;
					break;
				case 6:
					id = R.plurals.unit_mbytes_full;
					break;
				default:
					id = R.plurals.unit_gbytes_full;
					break;
			}
			// The quantity 42 selects the resource's plural form for a count other than one.
			return nf.format(result) + " " + App.getInstance().getResources().getQuantityString(id, 42);
		} else {
			int id;
			switch(scale) {
				case 0:
					id = R.string.unit_bytes;
					break;
				case 3:
					id = R.string.unit_kbytes;
					break;
				case 6:
					id = R.string.unit_mbytes;
					break;
				default:
					id = R.string.unit_gbytes;
					break;
			}
			return nf.format(result) + " " + App.getInstance().getString(id);
		}
	}

	/**
	 * Returns a date time in format "dd.MM.yyyy" followed by the local time format.
	 */
	public static String formatDateTime(DateTime time) {
		return formatDate(time) + " " + formatTime(time);
	}

	/**
	 * Returns a date in format "dd.MM.yyyy", with the year using four digits.
	 */
	public static String formatDate(DateTime time) {
		// Day, month and year are read in the DateTime's own zone, with no conversion.
		return String.format(Locale.getDefault(), "%02d.%02d.%04d", time.getDayOfMonth(), time.getMonthOfYear(), time.getYear());
	}

	/**
	 * Returns a time without seconds in local time in local format.
	 */
	public static String formatTime(DateTime time) {
		return DateUtils.formatDateTime(App.getInstance(), time.getMillis(), DateUtils.FORMAT_SHOW_TIME);
	}

	/**
	 * Returns a time with seconds in local time in local format.
	 */
	public static String formatTimeWithSeconds(long millis) {
		String baseFormat = DateUtils.formatDateTime(App.getInstance(), millis, DateUtils.FORMAT_SHOW_TIME);
		Matcher m = timeRegex.matcher(baseFormat);
		// The pattern splits the locale time into hour, separator, minute and rest, so "2:05 PM"
		// becomes "2", ":", "05" and " PM". The output is then "2:05:37 PM", reusing the same
		// separator before the seconds. A text without leading digits is returned unchanged.
		if(!m.matches() || m.groupCount() != 4) {
			return baseFormat;
		}
		return String.format(Locale.getDefault(), "%1$s%2$s%3$s%2$s%4$02d%5$s",
			m.group(1), m.group(2), m.group(3), new DateTime(millis).getSecondOfMinute(), m.group(4));
	}
	private static final Pattern timeRegex = Pattern.compile("(\\d+)(.)(\\d+)(.*)");
}
