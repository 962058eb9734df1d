package app.textspan;

import android.content.Context;
import android.graphics.Color;

import com.mivevex.shared.util.BCLog;

import app.text.ColorConfig;

/**
 * Turns a colour attribute of text markup into a colour: a name from the configured
 * {@link ColorConfig}, or anything {@link Color#parseColor(String)} reads ("#rrggbb", "#aarrggbb",
 * "red", ...).
 */
public final class ColorParser {
	public static ColorConfig config;

	private ColorParser() {
	}

	public static void setConfig(final ColorConfig colorConfig) {
		config = colorConfig;
	}

	/**
	 * A value that is neither a configured name nor a colour is logged and gives black.
	 */
	public static int parseColor(final Context context, final String value) {
		ColorConfig colorConfig = config;
		if (colorConfig != null) {
			Integer color = colorConfig.resolveColor(context, value);
			if (color != null) {
				return color;
			}
		}
		try {
			return Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			BCLog.UI_LOG.warn("unknown color", value);
			return Color.BLACK;
		}
	}

	/**
	 * A name and its value, such as one attribute of a markup tag.
	 */
	public static class KeyValue<K, V> {
		public final K key;
		public final V value;

		public KeyValue(K key, V value) {
			this.key = key;
			this.value = value;
		}

		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
