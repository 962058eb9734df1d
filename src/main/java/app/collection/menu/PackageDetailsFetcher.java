/*
 * Fetches details for a set of package ids from the merch API and resolves a promise with
 * PackageDetails in the same order as the requested ids. The response's merch array must exist and
 * hold exactly as many entries as ids requested, or the promise fails; API failures pass through
 * unchanged.
 */
package app.collection.menu;

import api.Apis;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.util.BCLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageDetailsFetcher {
	public Promise<PackageDetails[]> fetchPackages(final long bandId, final long[] packageIds) {
		final Promise<PackageDetails[]> promise = new Promise<>();

		// Indexes parsed packages by id so the result can follow the request order whatever order
		// the server uses.
		final Map<Long, PackageDetails> idById = new HashMap<>();

		Apis.getMerchApi().fetchMerchDetails(bandId, packageIds).
				addSuccessListener(new Promise.SuccessListener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject json) {
						JSONArray jsonPackages = json.optJSONArray("merch");
						if (jsonPackages == null) {
							promise.fail("Data mismatch from server", null);
							return;
						}
						long now = System.currentTimeMillis();
						int jsonArraySize = jsonPackages.length();

						// alert server error
						if (jsonArraySize != packageIds.length) {
							BCLog.API_LOG.error("Data mismatch from server. Server returned", jsonArraySize, "results, but", packageIds.length, "were asked for.");
							promise.fail("Data mismatch from server", null);
							return;
						}

						for (int i = 0; i < jsonArraySize; i++) {
							JSONObject pj = jsonPackages.optJSONObject(i);
							PackageDetails pki = new PackageDetails(pj);
							idById.put(pki.getId(), pki);
						}

						// Create the array of details that matches the order of the original ids array
						PackageDetails[] dets = new PackageDetails[packageIds.length];
						// Example: ids [7, 3] with a response ordered 3 then 7 give [details of 7,
						// details of 3]; an id absent from the response leaves a null entry even
						// when the counts match.
						for (int i = 0; i < packageIds.length; i++) {
							dets[i] = idById.get(packageIds[i]);
						}

						promise.resolve(dets);
					}
				}).addFailureListener(new Promise.FailureListener() {
					@Override
					public void onFailure(String message, Throwable error) {
						promise.fail(message, error);
					}
				});

		// Returned before the request finishes; callers attach listeners and get the array or a
		// failure later.
		return promise;
	}
}
