/*
 * Collects static helpers: logging gated by a debug flag, internal action names and content URIs
 * built from fixed authority strings, density-scaled bitmap loading, string storage in default
 * shared preferences, and SHA-1 hex digests. The debug flag is shared static state, so log prints
 * nothing until debuggable(Context) has run on a debuggable build.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;

import java.security.MessageDigest;

public class Utils {
	public static String TAG = "Traque";
	public static String PACKAGE = "jp.ne.tordavel.traque.hack";
	public static final String AUTHORITY = "jp.ne.tordavel.traque.hack.provider";
	
	private static boolean debuggable = false;
	
	public static LayoutParams LP_FILL_FILL = new LayoutParams(
	        LayoutParams.FILL_PARENT,
	        LayoutParams.FILL_PARENT);
	public static LayoutParams LP_FILL_WRAP = new LayoutParams(
	        LayoutParams.FILL_PARENT,
	        LayoutParams.WRAP_CONTENT);
	public static LayoutParams LP_WRAP_FILL = new LayoutParams(
	        LayoutParams.WRAP_CONTENT,
	        LayoutParams.FILL_PARENT);
	public static LayoutParams LP_WRAP_WRAP = new LayoutParams(
	        LayoutParams.WRAP_CONTENT,
	        LayoutParams.WRAP_CONTENT);
	/**
	 * Reads this app's own manifest flags; the static flag is only ever raised here, never
	 * cleared.
	 */
	public static boolean debuggable(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				debuggable = true;
			}
		} catch (NameNotFoundException e) {
			// Failing to find its own package is rethrown unchecked, so callers need no handler.
			throw new RuntimeException(e);
		}
		
		return debuggable;
	}
	
	public static void log(String s) {
		if (debuggable) {
			Log.d(TAG, s);
		}
	}
	
	public static void warning(String s) {
		Log.w(TAG, s);
	}
	
	public static String internalAction(String action) {
		return PACKAGE + "." + action;
	}
	
	public static Bitmap stretchBitmap(Context context, int resource, int x, int y) {
		Resources res = context.getResources();
		
		float dens = res.getDisplayMetrics().density;
		Bitmap bitmap = BitmapFactory.decodeResource(res, resource);
		
		// x and y are density-independent units: x=48 at density 1.5 gives 72 pixels, with
		// fractions truncated.
		return Bitmap.createScaledBitmap(bitmap, (int) (x * dens), (int) (y * dens), false);
	}
	
	public static Uri getImageUrl(String path) {
		// The path is appended as is, so it needs a leading slash: "/a.png" gives
		// .../image_cache/a.png.
		return Uri.parse("content://" + AUTHORITY + "/image_cache" + path);
	}
	
	public static void saveString(Context context, String name, String value) {
		Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		edit.putString(name, value);
		// commit writes synchronously before returning.
		edit.commit();
	}
	
	public static String loadString(Context context, String name, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(name, defaultValue);
	}

	public static String digest(String data) {
		StringBuffer buf = new StringBuffer();
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");

			md.update(data.getBytes("UTF-8"));
			byte[] digest = md.digest();
			
			for(byte byteValue : digest) {
				int d = byteValue;
				
				// Java bytes are signed, so adding 256 maps -1 to 255.
				if (d < 0) {
					d += 256;
				}
				
				// Pads single-digit values, so 10 becomes "0a" and the 20-byte SHA-1 gives 40 hex
				// characters.
				if (d < 16) {
					buf.append("0");
				}	
				
				buf.append(Integer.toString(d, 16));
			}
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
		
		return buf.toString();
	}
	
}
