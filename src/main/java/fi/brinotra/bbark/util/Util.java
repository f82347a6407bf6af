/*
 * Static helpers used across the app: HTML parsing across API levels, unit conversion, cached
 * screen and system-bar sizes, and a shared Gson instance. Further helpers cover fade animations,
 * a clock corrected by server time, null-safe and phone-number comparison, view id generation,
 * contact-name lookup and alpha arithmetic on ARGB ints. ensureDisplayMetrics fills the display
 * values on first use, and resetCaches clears them. The Gson instance is built lazily from one
 * shared builder and is discarded whenever that builder is handed out.
 */
package fi.brinotra.bbark.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetManager;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class Util {
	
	public final static Charset UTF_8 = Charset.forName("UTF-8");
	
	/**
	 * Null means not yet read. ensureDisplayMetrics fills this together with navAtBottom and
	 * navAtRight.
	 */
	private static DisplayMetrics dm = null;
	/**
	 * -1 marks a value not yet computed; any computed value is 0 or more.
	 */
	private static int statusBarHeight = -1;
	private static int navAtBottom = -1;
	private static int navAtRight = -1;
	/**
	 * Built by getGson and set back to null by getGsonBuilder.
	 */
	private static Gson gson = null;
	/**
	 * Field names map to lower case with underscores, so a field userName becomes the JSON key
	 * user_name.
	 */
	private static final GsonBuilder gsonBuilder = new GsonBuilder()
			.registerTypeAdapter(DateTime.class, new DateTimeAdapter())
			.registerTypeAdapterFactory(new GsonPostProcessor())
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
	/**
	 * Server clock minus local UTC clock. It is added by utcNow and stays zero until setServerTime
	 * is called.
	 */
	private static Duration serverTimeDelta = Duration.ZERO;
	
	public static void resetCaches()
	{
		// Nulling dm also causes navAtBottom and navAtRight to be recomputed, because
		// ensureDisplayMetrics refills all three whenever dm is null.
		dm = null;
		statusBarHeight = -1;
	}
	
	@SuppressWarnings("deprecation")
	public static Spanned stringToHtml(String s)
	{
		// FROM_HTML_MODE_LEGACY on API 24 and above gives the same parsing as the one-argument
		// form used on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { 
			return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(s);
	}
	
	/**
	 * Convert density independent pixels to screen pixels
	 */
	public static float dpToPx(float dp)
	{
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp,
				App.getInstance().getResources().getDisplayMetrics());
	}
	
	public static float spToPx(float sp)
	{
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, sp,
				App.getInstance().getResources().getDisplayMetrics());
	}
	
	public static int getScreenWidth()
	{
		ensureDisplayMetrics();
		return dm.widthPixels;
	}
		
	public static int getScreenHeight()
	{
		ensureDisplayMetrics();
		return dm.heightPixels;
	}
	
	public static int getStatusBarHeight()
	{
		if (statusBarHeight < 0)
		{
			int statusBarHeightId = App.getInstance().getResources().getIdentifier(
					"status_bar_height", "dimen", "android");
			
			// If the platform defines no status_bar_height dimension, the height is cached as 0,
			// so the lookup is not repeated.
			if (statusBarHeightId > 0)
			{
				statusBarHeight = App.getInstance().getResources().getDimensionPixelSize(statusBarHeightId);
			}
			else
			{
				statusBarHeight = 0;
			}
		}
		
		return statusBarHeight;
	}
	
	public static int getBottomNavBarHeight()
	{
		ensureDisplayMetrics();
		return navAtBottom;
	}
	
	public static int getRightNavBarWidth()
	{
		ensureDisplayMetrics();
		return navAtRight;
	}
	
	private static void ensureDisplayMetrics()
	{
		if (dm == null)
		{
			WindowManager wm = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
			dm = new DisplayMetrics();
			// dm receives the usable display size, which excludes system bars. The real size read
			// next includes them.
			wm.getDefaultDisplay().getMetrics(dm);
			
			Display d = wm.getDefaultDisplay();
			Point p = new Point();
			
			// getRealSize exists from API 17. Older versions call getRawWidth and getRawHeight by
			// reflection. If that fails, the real size is set to the usable size, so both
			// navigation sizes become 0.
			if (Build.VERSION.SDK_INT >= 17) 
			{
				d.getRealSize(p);
			}
			else
			{
				try
				{
					p.x = (Integer)  Display.class.getMethod("getRawWidth").invoke(d);
					p.y = (Integer)  Display.class.getMethod("getRawHeight").invoke(d);
				}
				catch (Exception e)
				{
					p.x = dm.widthPixels;
					p.y = dm.heightPixels;
				}
			}
			
			// Real minus usable size is taken as the bar on each side. For example, a real size of
			// 1080x1920 and a usable size of 1080x1794 give navAtRight 0 and navAtBottom 126.
			navAtRight = p.x - dm.widthPixels;
			navAtBottom = p.y - dm.heightPixels;
		}
	}
	
	/**
	 * Clearing gson makes the next getGson rebuild with anything registered on the returned
	 * builder. A Gson instance obtained earlier keeps its old configuration.
	 */
	public static GsonBuilder getGsonBuilder()
	{
		gson = null;
		return gsonBuilder;
	}
	
	public static Gson getGson()
	{
		if (gson == null)
		{
			gson = gsonBuilder.create();
		}
		return gson;
	}
	
	/**
	 * Fade view in or out
	 * @param view
	 * @param visibility
	 */
	public static void animateViewVisibility(final View view, final int visibility)
	{
		view.animate().cancel();
		// ViewPropertyAnimator keeps its listener between animations. Clearing it stops an earlier
		// fade-out listener from changing visibility at the end of this animation.
		view.animate().setListener(null);
		
		if (visibility == View.VISIBLE)
		{
			// A fade-in starts fully transparent and makes the view visible at once.
			view.setAlpha(0.0f);
			view.setVisibility(visibility);
			view.animate().alpha(1.0f).start();
		}
		else
		{
			// A fade-out keeps the view visible while alpha drops. The requested visibility, such
			// as GONE, is applied only when the animation ends.
			view.animate().setListener(
					new AnimatorListenerAdapter() {
							public void onAnimationEnd(Animator anim) {
                                view.setVisibility(visibility);
                            }})
		         .alpha(0.0f)
	         .start();
		}
	}
	
	public static void setServerTime(DateTime serverTime)
	{
		// For example, a server time of 12:00:05 against a local reading of 12:00:00 gives +5 s,
		// and utcNow then runs 5 s ahead of the local clock.
		serverTimeDelta = new Duration(DateTime.now(DateTimeZone.UTC), serverTime);
	}
	
	public static DateTime utcNow()
	{
		return DateTime.now(DateTimeZone.UTC).plus(serverTimeDelta);
	}
	
	public static boolean equal(Object a, Object b)
	{
		// Two nulls are equal, and a null never equals a non-null value.
		return (a == null && b == null) || (a != null && b != null && a.equals(b));
	}

	/**
	 * A number starting with 0 matches one starting with + when the digits after the 0 equal the
	 * same count of trailing digits of the other. For example, with 0123456 and +44123456, the
	 * first without its 0 is 123456, and the second from index 9-7+1=3 is also 123456, so they
	 * match. Null or empty input gives false.
	 */
	public static boolean phoneNumbersEqual(String a, String b)
	{
		if (a != null && b != null && !a.isEmpty() && !b.isEmpty()) {
			if (a.equals(b)) {
				return true;
			} else if (a.charAt(0) == '0' && b.charAt(0) == '+' && b.length() > a.length()) {
				return a.substring(1).equals(b.substring(b.length()-a.length()+1));
			} else if (a.charAt(0) == '+' && b.charAt(0) == '0' && a.length() > b.length()) {
				return b.substring(1).equals(a.substring(a.length()-b.length()+1));
			}
		}
		return false;
	}
	
	/**
	 * Counter used by generateId below API 17. It starts at 1, so 0 is never returned.
	 */
	private static final AtomicInteger nextGenId = new AtomicInteger(1);

	/**
	 * Generate a unique view id
	 */
	public static int generateId()
	{
		if (Build.VERSION.SDK_INT >= 17) 
		{
			return View.generateViewId();
		}
		else
		{
			// This compare-and-set loop gives each concurrent caller a distinct value. A failed
			// compareAndSet means another thread moved the counter, so the value is read again.
			while (true)
			{
				final int result = nextGenId.get();
			    // wrap around to 1 past 0x00FFFFFF
				int newValue = result >= 0x00FFFFFF ? 1 : result + 1;
				if (nextGenId.compareAndSet(result, newValue))
				{
					return result;
			    }
			}
		}
	}

	/**
	 * The contacts provider is checked first, and the first matching display name is returned. The
	 * cursor is closed on every path. If no contact matches, the MobileTarget numbers are compared
	 * exactly, and the method returns null when neither source matches.
	 */
	public static String phoneNumberToName(Context context, String phoneNumber)
	{
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}
			} finally {
				cursor.close();
			}
		}
		for (MobileTarget target : TargetManager.getInstance().filterByClass(MobileTarget.class)) {
			String tel = target.getPhoneNumber();
			if (tel != null && tel.equals(phoneNumber)) {
				return target.getName();
			}
		}
		return null;
	}

	/**
	 * Keep r, g and b and scale alpha
	 * @param c
	 * @param alpha
	 */
	public static int modulateAlpha(int c, int alpha)
	{
		// Adding 128 before dividing by 255 rounds to the nearest value. For example, an alpha
		// byte of 255 scaled by 128 gives (32640+128)/255 = 128. The alpha argument is expected in
		// the range 0..255.
		return (c & 0x00ffffff) | (((((c >> 24) & 0xff) * alpha + 128) / 255) << 24);
	}
	
	/**
	 * Keep rgb as is scale alpha by factor a (0...1.0f)
	 * @param c
	 * @param a
	 */
	public static int fadeColor(int c, float a)
	{
		// Adding 0.5 before the int cast rounds to the nearest value. For example, an alpha byte
		// of 200 with a of 0.5 gives (int)100.5 = 100.
		return (0x00ffffff & (c)) | (((int)((((c) >> 24) & 0xff) * a + 0.5f)) << 24);
	}
}
