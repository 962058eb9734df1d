package app.text;

import android.content.Context;

/**
 * Provider used until another is set: the text is returned as it is, with the brace pairs that
 * were hidden in its format arguments restored.
 */
public class DefaultStringProvider implements StringProvider {
	public final ArgEscaper escaper = new BraceEscaper();

	@Override
	public CharSequence resolveText(final Context context, final String message) {
		return message == null ? null : escaper.unescape(message);
	}

	@Override
	public ArgEscaper getEscaper() {
		return escaper;
	}
}
