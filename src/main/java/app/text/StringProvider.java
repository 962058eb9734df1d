package app.text;

import android.content.Context;

/**
 * Transforms raw localization texts into a final form.
 */
public interface StringProvider {
	CharSequence resolveText(final Context context, final String message);

	/**
	 * resolveFormattedText calls escapeArgs on this result, so it must not be null.
	 */
	ArgEscaper getEscaper();
}
