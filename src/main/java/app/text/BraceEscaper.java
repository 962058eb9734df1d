package app.text;

import java.util.regex.Pattern;

/**
 * {@link ArgEscaper} implementation that hides double braces in format arguments behind NUL pairs and restores them afterwards.
 */
public class BraceEscaper implements ArgEscaper {
	/**
	 * Matches runs of two braces left to right, without overlap: "a{{{b" escapes to "a", NUL, NUL,
	 * "{b".
	 */
	public static final Pattern DOUBLE_BRACE = Pattern.compile("\\{{2}");
	public static final Pattern NUL_PAIR = Pattern.compile("\0{2}");

	@Override
	public String unescape(String s) {
		return NUL_PAIR.matcher(s).replaceAll("{{");
	}

	@Override
	public Object[] escapeArgs(Object[] args) {
		if (args == null) {
			return null;
		}
		// The array is changed in place and returned; only CharSequence entries are replaced, and
		// they become Strings.
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof CharSequence) {
				CharSequence argument = (CharSequence) args[i];
				args[i] = DOUBLE_BRACE.matcher(argument).replaceAll("\0\0");
			}
		}
		return args;
	}
}
