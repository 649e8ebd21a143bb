package com.bellarix.laguselfi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and theme references from the current theme. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id an attribute of the theme points at, or 0 if it has none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// true follows references to their end, so the id is that of the final resource.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The colour an attribute of the theme holds, or 0 if it has none. */
	public static int resolveColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		try {
			// 0 is transparent black, so a theme colour of exactly 0 looks the same as no colour.
			return array.getColor(0, 0);
		} finally {
			// Recycled even when getColor throws, since TypedArrays are pooled.
			array.recycle();
		}
	}

	/** The colour of active controls: the theme's primary text colour. */
	public static int getPrimaryColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The colour of inactive controls: the theme's secondary text colour, else a dimmed fallback. */
	public static int getSecondaryColor(Context context, int fallback) {
		int color = resolveColor(context, android.R.attr.textColorSecondary);
		if (color != 0) {
			return color;
		}
		// Only the alpha is halved: opaque 0xFF112233 becomes 0x7F112233.
		return Color.argb(Color.alpha(fallback) / 2, Color.red(fallback), Color.green(fallback), Color.blue(fallback));
	}
}
