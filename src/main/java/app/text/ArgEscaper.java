package app.text;

/**
 * Represents replacing and unreplacing escapes in a localized string's format arguments.
 */
public interface ArgEscaper {
	/**
	 * Replaces occurrences of the provided escape-string with the actual string.
	 *
	 * @param escaped Localized string possibly containing occurrences of the escape-string.
	 *
	 * @return Localized string with occurrences of the escape-string replaced.
	 */
	String unescape(String escaped);

	/**
	 * Escapes the provided format-arguments, replacing occurrences of the original character with the provided escape-string.
	 *
	 * @param arguments Format-arguments to escape and provide to {@link android.content.Context#getString(int, Object...)}.
	 *
	 * @return Escaped format-arguments.
	 */
	Object[] escapeArgs(Object[] arguments);
}
