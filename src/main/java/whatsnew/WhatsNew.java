package whatsnew;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivevex.android.TellaTo;

/**
 * Remembers whether the "what's new" pop-up has been shown.
 */
public class WhatsNew {

    /**
     * Forgets that the pop-up was shown, so it appears again on the next start.
     */
    public static void reset() {
        Context context = TellaTo.getInstance();
        SharedPreferences prefs = context.getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
        prefs.edit().remove("com.mivevex.WhatsNew.hasShown").apply();
    }
}
