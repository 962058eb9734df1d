/*
 * Declares two promise-returning calls: fetching suggested fans and marking one suggestion as
 * viewed.
 */
package fan.suggestions;

import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.DeprecatedSuggestedFansResponse;

public interface FanSuggestionService {
	public Promise<DeprecatedSuggestedFansResponse> getSuggestedFans();
	public Promise<Void> markViewed(long id);
}
