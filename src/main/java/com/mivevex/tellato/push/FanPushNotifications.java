/*
 * Supplies fan-app push support: the data keys read from notification payloads, token
 * registration, and opt-in flags for push types the app has no entry for. registerToken blocks on
 * the push API call, so it must run off the main thread. Unknown opt-ins live as one JSON map in
 * user preferences. setUnknownOpt reads the whole map through getUnknownOpts, changes one entry,
 * and writes the whole map back.
 */
package com.mivevex.tellato.push;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.mivevex.tellato.FanApi;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCGson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FanPushNotifications extends PushNotifications {
	public static final String DATA_KEY_FAN_ID = "fan_id";
	public static final String DATA_KEY_BAND_ID = "band_id";
	public static final String DATA_KEY_ITEM_ID = "talrevia_id";
	public static final String DATA_KEY_ITEM_TYPE = "talrevia_type";
	public static final String DATA_KEY_NOTIFICATION_TYPE = "notification_type";
	public static final String DATA_KEY_MESSAGE_DATA = "message_data";
	public static final String DATA_KEY_IN_COLLECTION = "in_collection";

	/**
	 * Lists six of the seven key constants; DATA_KEY_IN_COLLECTION is not included.
	 */
	public static final String[] DATA_KEYS =
			new String[] { DATA_KEY_FAN_ID, DATA_KEY_BAND_ID, DATA_KEY_ITEM_ID, DATA_KEY_ITEM_TYPE,
					DATA_KEY_NOTIFICATION_TYPE, DATA_KEY_MESSAGE_DATA };

	@WorkerThread
	public void registerToken(@NonNull String token, @NonNull Map<String, Boolean> optInTypes)
			throws InterruptedException, IOException, HttpRequest.HttpRequestException {
		// The request is executed synchronously, and its interruption, I/O and HTTP errors reach
		// the caller unchanged.
		FanApi.push().registerPush(token, optInTypes).call();
	}

	@NonNull
	@Override
	public Set<PushType> defaultOptInPushTypes() {
		return PushType.getFanPushTypes();
	}

	private static final String PREF_UNKNOWN_OPTS = "unknown_tellato_push_opts";

	/**
	 * Existing entries are kept and typeKey is added or overwritten before the full map is
	 * serialized back.
	 */
	public void setUnknownOpt(@NonNull String typeKey, boolean enabled) {
		Map<String, Boolean> existing = getUnknownOpts();
		existing.put(typeKey, enabled);
		Platform.getUserData().setPref(PREF_UNKNOWN_OPTS, BCGson.getCustomGson().toJson(existing));
	}

	@NonNull
	public Map<String, Boolean> getUnknownOpts() {
		String unknownRaw = Platform.getUserData().getPref(PREF_UNKNOWN_OPTS);
		// A parameterized type is needed so Gson produces a Map of String to Boolean rather than
		// raw values.
		Type type = TypeToken.getParameterized(Map.class, String.class, Boolean.class).getType();
		Map<String, Boolean> existing = BCGson.getCustomGson().fromJson(unknownRaw, type);
		// Gson returns null for an absent or empty preference, so a new mutable map is used and
		// setUnknownOpt can always put into the result.
		if (existing == null) existing = new HashMap<>();
		return existing;
	}

}
