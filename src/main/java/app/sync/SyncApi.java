/*
 * Builds the sync requests for the mobile API base path; each method returns an unsent GsonRequest
 * that decodes into the named response class, and callers run it with call(). Signing differs by
 * endpoint: the plain bootstrap and server-info GETs sign their query params, the fan bootstrap
 * and banner dismissal sign the whole request, and the logged-in newness request is flagged for
 * OAuth instead.
 */
package app.sync;

import auth.FanRequestSigner;
import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.sync.data.BootstrapRequestData;
import com.mivevex.tellato.sync.data.BootstrapResponse;
import com.mivevex.tellato.sync.data.NewnessRequestData;
import com.mivevex.tellato.sync.data.NewnessResponse;
import com.mivevex.tellato.sync.data.ServerInfo;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.platform.Platform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.StringUtils;

public class SyncApi extends TellaToAPI {
	public static SyncApi INSTANCE = new SyncApi("/api/mobile");

	public static SyncApi getInstance() {
		return INSTANCE;
	}

	public SyncApi(String baseUrl) {
		super(baseUrl);
	}

	public GsonRequest<BootstrapResponse> bootstrapForFan(String pushToken, String newnessParam) {
		GsonRequest<BootstrapResponse> req = createRequest("bootstrap_data_for_fan", BootstrapResponse.class);
		// Here the signer runs before the body is set, while dismissBanners signs after its body;
		// both hand the signer the whole request.
		FanRequestSigner.getInstance().signRequest(req);
		// The body pairs the platform type string, version code and locales with the push token
		// and newness param; doBootstrap passes a null token when none was obtained.
		req.usePostGsonParams(new BootstrapRequestData(
				Platform.getConfiguration().getPlatformType().getTypeStr(),
				Platform.getConfiguration().getVersionCode(),
				Platform.getLocalizer().getLocales(),
				pushToken,
				newnessParam));
		return req;
	}

	public GsonRequest<BootstrapResponse> bootstrap() {
		GsonRequest<BootstrapResponse> req = createRequest("bootstrap_data", BootstrapResponse.class);
		Params p = req.useGetParams();
		FanRequestSigner.getInstance().signParams(p);
		return req;
	}

	public GsonRequest<TellaToAPI.EmptyResponse> dismissBanners(List<String> names) {
		GsonRequest<TellaToAPI.EmptyResponse> req = createRequest("banner_dismiss", TellaToAPI.EmptyResponse.class);
		Map<String, String> params = new HashMap<>();
		// All names go in one comma-joined banner field, e.g. [a, b] is sent as a,b.
		params.put("banner", StringUtils.join(",", names));
		req.usePostGsonParams(params);
		FanRequestSigner.getInstance().signRequest(req);
		return req;
	}

	public GsonRequest<NewnessResponse> newness(String newnessParam, Long followSincDate, Long collectionSyncDate, String collectionToken, String wishlistToken) {
		GsonRequest<NewnessResponse> req = createRequest("newness", NewnessResponse.class);
		req.usePostGsonParams(new NewnessRequestData(
				Platform.getConfiguration().getPlatformType().getTypeStr(),
				Platform.getConfiguration().getVersionCode(),
				newnessParam,
				followSincDate,
				collectionSyncDate,
				collectionToken,
				wishlistToken));
		req.setUseOAuth(true);
		return req;
	}

	public GsonRequest<NewnessResponse> newnessLoggedOut(String newnessParam) {
		GsonRequest<NewnessResponse> req = createRequest("newness_logged_out", NewnessResponse.class);
		// Same body as newness with the follow date, sync dates and tokens left null, and without
		// the OAuth flag.
		req.usePostGsonParams(new NewnessRequestData(
				Platform.getConfiguration().getPlatformType().getTypeStr(),
				Platform.getConfiguration().getVersionCode(),
				newnessParam,
				null,
				null,
				null,
				null));
		return req;
	}

	public GsonRequest<ServerInfo> fetchServerInfo() {
		GsonRequest<ServerInfo> req = createRequest("serverinfo", ServerInfo.class);
		Params p = req.useGetParams();
		FanRequestSigner.getInstance().signParams(p);
		return req;
	}
}
