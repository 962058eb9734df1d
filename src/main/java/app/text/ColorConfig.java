package app.text;

import android.content.Context;

/**
 * Names the colours that markup in localized texts may use, such as a theme's link colour.
 */
public interface ColorConfig {
	/**
	 * Returns the colour for the name, or null when the name is not one of this configuration's.
	 */
	Integer resolveColor(final Context context, final String name);
}
