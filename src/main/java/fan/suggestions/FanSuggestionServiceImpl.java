/*
 * Implements the fan suggestion calls. markViewed posts the suggested fan ID through the session
 * API client and maps the JSON reply to a Void promise. getSuggestedFans wraps the MobileApi fetch
 * in Promise.runAsync and returns that promise unchanged.
 */
package fan.suggestions;

import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.DeprecatedSuggestedFansResponse;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import api.Apis;
import tellato.purchasing.MobileApi;
import app.services.ApiClient;

public class FanSuggestionServiceImpl implements FanSuggestionService {

	public final ApiClient client = Apis.getSessionApi();

	@Override
	public Promise<Void> markViewed(long id) {
		Login login = Login.getInstance();
		// When no one is logged in, no request is sent. The caller still gets a promise already
		// resolved with null.
		if (!login.isLoggedIn()) {
			Promise<Void> networkCall = new Promise<Void>();
			networkCall.resolve(null);
			return networkCall;
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("suggested_fan_id", id);

		// The default parameters are added to the same map before the request, so they are sent
		// along with suggested_fan_id.
		client.addDefaultParams(params);
		Promise<JSONObject> networkPromise = client.request("/api/mobile/24/viewed_fan_suggestion", true, params);
		// The reply body is ignored, and the mapped result is always null.
		return networkPromise.map(new Promise.Transformer<JSONObject, Void>() {
			@Override
			public Void transform(JSONObject ignored) {
				return null;
			}
		});
	}

	@Override
	public Promise<DeprecatedSuggestedFansResponse> getSuggestedFans() {
		Promise<DeprecatedSuggestedFansResponse> fansPromise = Promise.runAsync(
				new Callable<DeprecatedSuggestedFansResponse>() {
					@Override
					public DeprecatedSuggestedFansResponse call() throws Exception {
						// Any exception from the inner call() propagates out of this Callable,
						// whose call() is declared to throw Exception.
						return MobileApi.getInstance().fetchSuggestedFans().call();
					}
				}
		);

		return fansPromise;
	}
}
