/*
 * Holds one process-wide StringProvider, set in the static initializer to a DefaultStringProvider
 * and replaceable through setProvider, which also passes the color configuration on to
 * ColorParser. Texts are read from Android resources and passed to the provider's resolveText, and
 * formatted texts first have their arguments escaped by the provider's escaper.
 */
package app.text;

import android.content.Context;

import app.textspan.ColorParser;

/**
 * Resolves localized texts through the configured {@link StringProvider}.
 */
public final class LocalizedStrings {
	public static StringProvider provider;

	static {
		// Runs when the class is first used, with a null color config.
		setProvider(new DefaultStringProvider(), null);
	}

	public static void setProvider(final StringProvider instance, final ColorConfig colorConfig) {
		provider = instance;
		configure(colorConfig);
	}

	public static CharSequence getText(final Context context, final int stringId) {
		return resolveText(context, provider,  stringId);
	}

	public static CharSequence getFormattedText(final Context context, final int stringId, final Object... formatArgs) {
		return resolveFormattedText(context, provider, stringId, formatArgs);
	}

	public static CharSequence resolveText(final Context context, final StringProvider provider, final int stringId) {
		return provider.resolveText(context, context.getString(stringId));
	}

	public static CharSequence resolveFormattedText(final Context context, final StringProvider provider, final int stringId, final Object... formatArgs) {
		// Arguments are escaped before getString formats them, so resolveText sees the formatted
		// text with escaped arguments.
		return provider.resolveText(context, context.getString(stringId, provider.getEscaper().escapeArgs(formatArgs)));
	}

	public static void configure(final ColorConfig colorConfig) {
		ColorParser.setConfig(colorConfig);
	}
}
