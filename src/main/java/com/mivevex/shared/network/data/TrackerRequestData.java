/*
 * Builds the request body for one tracker event. When a Builder is created it fills a property map
 * from the platform's device info. Its setter methods add keys to that one map or replace existing
 * ones, so for any key the last call wins. build wraps the map as the properties of a single
 * event, and the result holds a send time and an events array with that one event. build does not
 * copy the property map, so later Builder calls still change requests that were already built.
 */
package com.mivevex.shared.network.data;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the finished request body; the constructor is private, so instances come only from
 * Builder.build.
 */
public class TrackerRequestData
{
	// Screen config values
	public static final String KEY_SCREEN_HEIGHT = "height";
	/**
	 * These three keys belong to the nested map stored under PROP_SCREEN, not to the top-level
	 * properties.
	 */
	public static final String KEY_SCREEN_WIDTH = "width";
	public static final String KEY_SCREEN_DENSITY = "density";
	
	// Event properties
	public static final String PROP_APP_VERSION = "app_version";
	public static final String PROP_PLATFORM_VERSION = "platform_version";
	public static final String PROP_DEVICE_MODEL = "device_model";
	public static final String PROP_APP_TYPE = "app_type";
	public static final String PROP_APP_PLATFORM = "platform";
	public static final String PROP_SCREEN = "screen";
	
	// Accessibility properties
	public static final String VALUE_ACCESSIBILITY_EVENT = "app_accessibility_event";
	
	/**
	 * Top-level keys of the request body; only build writes them.
	 */
	private static final String FIELD_EVENTS = "events";
	private static final String FIELD_SEND_TIME = "send_time";
	
	// iOS-specific Accessibility properties
	public static final String PROP_ASSISTIVE_TOUCH = "ios_assistive_touch";
	/**
	 * Written only by iOSAccessibilityProps.
	 */
	public static final String PROP_VOICEOVER = "ios_voiceover";
	public static final String PROP_SWITCH_CONTROL = "ios_switch_control";
	public static final String PROP_SHAKE_UNDO = "ios_shake_undo";
	public static final String PROP_CLOSED_CAPTIONING = "ios_closed_captioning";
	public static final String PROP_BOLD_TEXT = "ios_bold_text";
	public static final String PROP_DARKER_SYSTEM_COLORS = "ios_darker_system_colors";
	public static final String PROP_GRAY_SCALE = "ios_gray_scale";
	public static final String PROP_GUIDED_ACCESS = "ios_guided_access";
	public static final String PROP_INVERT_COLORS = "ios_invert_colors";
	public static final String PROP_MONO_AUDIO = "ios_mono_audio";
	public static final String PROP_REDUCE_MOTION = "ios_reduce_motion";
	public static final String PROP_REDUCE_TRANSPARENCY = "ios_reduce_transparency";
	public static final String PROP_SPEAK_SCREEN = "ios_speak_screen";
	public static final String PROP_SPEAK_SELECTION = "ios_speak_selection";
	public static final String PROP_ON_OFF_SWITCH_LABELS = "ios_on_off_switch_labels";
	public static final String PROP_VIDEO_AUTOPLAY = "ios_video_autoplay";
	public static final String PROP_BUTTON_SHAPES = "ios_button_shapes";
	public static final String PROP_PREFERS_CROSSFADE = "ios_prefers_crossfade";
	public static final String PROP_DIFF_WITHOUT_COLOR = "ios_differentiate_without_color";
	
	// Android-specific Accessibility properties
	public static final String PROP_FONT_SCALE = "android_font_scale";
	/**
	 * Written only by androidAccessibilityProps.
	 */
	public static final String PROP_ACCESSIBILITY_ENABLED = "android_accessibility_enabled";
	public static final String PROP_EXPLORE_BY_TOUCH_ENABLED = "android_explore_by_touch_enabled";

	/**
	 * Both accessibility methods set this key to VALUE_ACCESSIBILITY_EVENT, and props can
	 * overwrite it.
	 */
	public static final String PROP_APP_EVENT_TYPE = "app_event_type";
	
	// key properties
	public static final String PROP_USER_ID = "user_id";
	
	/**
	 * The whole body: send_time plus the events array. getParams returns this map itself, so a
	 * caller who edits it changes this request.
	 */
	private final Map<String, Object> mParams;

	public Map<String, Object> getParams()
	{
		return mParams;
	}

	private TrackerRequestData(Map<String, Object> params)
	{
		mParams = params;
	}

	public static class Builder
	{
		/**
		 * Filled when the Builder is constructed, so the platform configuration is read once per
		 * Builder and not again at build time.
		 */
		private final Map<String, Object> mProps = baseProperties();

		/**
		 * Inserts basic properties that exist across platforms:
		 * <ul>
		 * <li>PROP_APP_VERSION</li>
		 * <li>PROP_PLATFORM_VERSION</li>
		 * <li>PROP_DEVICE_MODEL</li>
		 * <li>PROP_APP_TYPE</li>
		 * <li>PROP_APP_PLATFORM</li>
		 * <li>PROP_SCREEN</li>
		 * </ul>
		 */
		private HashMap<String, Object> baseProperties()
		{
			// Only a starting capacity; the map grows as setters add keys.
			HashMap<String, Object> base = new HashMap<String, Object>(10);
			Configuration.DeviceInfo di = Platform.getConfiguration().getDeviceInfo();

			// set device info
			String nice_version = String.format(Locale.US, "%s-%s", new Object[] {
					di.versionName,
					di.versionCode });
			// Joins the version name and code with a hyphen: name "2.3" and code 41 give "2.3-41".
			base.put(PROP_APP_VERSION, nice_version);
			base.put(PROP_PLATFORM_VERSION, di.osVersion);
			base.put(PROP_DEVICE_MODEL, di.deviceModel);

			// Default app type; isTellato(false) replaces it with "artist".
			base.put(PROP_APP_TYPE, "fan");
			base.put(PROP_APP_PLATFORM, Platform.getConfiguration().getPlatformType().getTypeStr());

			// Fill out the various screen metrics
			HashMap<String, Object> screen = new HashMap<String, Object>(3);
			// The properties end up holding PROP_SCREEN mapped to a map with width, height and
			// density.
			screen.put(KEY_SCREEN_WIDTH, di.screenWidth);
			screen.put(KEY_SCREEN_HEIGHT, di.screenHeight);
			screen.put(KEY_SCREEN_DENSITY, di.screenDensity);
			base.put(PROP_SCREEN, screen);
			
			return base;
		}
		
		/**
		 * Marks the event as an accessibility event and records three Android settings, with the
		 * float boxed to a Float and the flags to Booleans. Returns the same Builder for chaining.
		 */
		public Builder androidAccessibilityProps(float font_scale, boolean accessibility_enabled, boolean explore_by_touch_enabled)
		{
			mProps.put(PROP_APP_EVENT_TYPE, VALUE_ACCESSIBILITY_EVENT);
			
			mProps.put(PROP_FONT_SCALE, font_scale);
			mProps.put(PROP_ACCESSIBILITY_ENABLED, accessibility_enabled);
			mProps.put(PROP_EXPLORE_BY_TOUCH_ENABLED, explore_by_touch_enabled);
			
			return this;
		}

		/**
		 * Uses eventType.toString() as the event type. Calling build twice on one Builder gives
		 * two requests that share the same property map.
		 */
		public TrackerRequestData build(TrackerEventType eventType)
		{
			// Set the properties for the event
			HashMap<String, Object> event = new HashMap<String, Object>(3);
			event.put("type", eventType.toString());
			// Integer division truncates to whole seconds, so 12345678 ms becomes 12345.
			event.put("timestamp", System.currentTimeMillis() / 1000L);
			event.put("properties", mProps);

			// Wrap the single event in an array
			Object[] events = new Object[] { event };

			// The events array always holds exactly one event.
			HashMap<String, Object> request_data = new HashMap<String, Object>(2);
			// This reads the clock again, separately from the event timestamp, so the two values
			// differ when a second boundary falls between the reads.
			request_data.put(FIELD_SEND_TIME, System.currentTimeMillis() / 1000L);
			request_data.put(FIELD_EVENTS, events);

			return new TrackerRequestData(request_data);
		}

		/**
		 * Records twenty iOS flags, each under its own key, and marks the event as an
		 * accessibility event. If the Android method is also called on the same Builder, both sets
		 * of keys are kept.
		 */
		public Builder iOSAccessibilityProps(boolean assistive_touch, boolean voice_over, boolean switch_control, boolean shake_undo,
											boolean closed_captioning, boolean bold_text, boolean darker_system_colors, boolean gray_scale,
											boolean guided_access, boolean invert_colors, boolean mono_audio, boolean reduce_motion,
											boolean reduce_transparency, boolean speak_screen, boolean speak_selection,
											boolean on_off_switch_labels, boolean video_autoplay, boolean button_shapes, boolean prefers_crossfade, boolean differentiate_without_color)
		{
			mProps.put(PROP_APP_EVENT_TYPE, VALUE_ACCESSIBILITY_EVENT);

			mProps.put(PROP_ASSISTIVE_TOUCH, assistive_touch);
			mProps.put(PROP_VOICEOVER, voice_over);
			mProps.put(PROP_SWITCH_CONTROL, switch_control);
			mProps.put(PROP_SHAKE_UNDO, shake_undo);
			mProps.put(PROP_CLOSED_CAPTIONING, closed_captioning);
			mProps.put(PROP_BOLD_TEXT, bold_text);
			mProps.put(PROP_DARKER_SYSTEM_COLORS, darker_system_colors);
			mProps.put(PROP_GRAY_SCALE, gray_scale);
			mProps.put(PROP_GUIDED_ACCESS, guided_access);
			mProps.put(PROP_INVERT_COLORS, invert_colors);
			mProps.put(PROP_MONO_AUDIO, mono_audio);
			mProps.put(PROP_REDUCE_MOTION, reduce_motion);
			mProps.put(PROP_REDUCE_TRANSPARENCY, reduce_transparency);
			mProps.put(PROP_SPEAK_SCREEN, speak_screen);
			mProps.put(PROP_SPEAK_SELECTION, speak_selection);
			mProps.put(PROP_ON_OFF_SWITCH_LABELS, on_off_switch_labels);
			mProps.put(PROP_VIDEO_AUTOPLAY, video_autoplay);
			mProps.put(PROP_BUTTON_SHAPES, button_shapes);
			mProps.put(PROP_PREFERS_CROSSFADE, prefers_crossfade);
			mProps.put(PROP_DIFF_WITHOUT_COLOR, differentiate_without_color);

			return this;
		}

		/**
		 * Passing true leaves the current app type unchanged, so a later true does not bring back
		 * "fan" after an earlier false.
		 */
		public Builder isTellato(boolean isTellato)
		{
			if (!isTellato)
			{
				// Override the app type set by baseProperties
				mProps.put(PROP_APP_TYPE, "artist");
			}

			return this;
		}

		/**
		 * Copies every entry into the properties and replaces any base or accessibility value with
		 * the same key. Changes made to the argument map afterwards do not reach the Builder, and
		 * a null map throws NullPointerException.
		 */
		public Builder props(HashMap<String, Object> props)
		{
			for (String k : props.keySet())
			{
				mProps.put(k, props.get(k));
			}

			return this;
		}
	}
}
