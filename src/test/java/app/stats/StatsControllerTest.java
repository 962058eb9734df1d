package app.stats;

import com.mivevex.android.StartRunner;
import com.mivevex.tellato.model.ModelController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Job 25: a recorded usage event is kept in the local stat_events table until it is uploaded. */
@RunWith(RobolectricTestRunner.class)
public class StatsControllerTest {

    @Test
    public void recordedEventIsStoredForTheNextUpload() throws InterruptedException {
        StatsController.getInstance().recordEvent("collection_shuffle_all_tapped");

        List<Object> kept = new ArrayList<>();
        StartRunner.idleUntil(() -> {
            for (Map<String, Object> row : ModelController.getInstance().getStatEventBatch()) {
                if ("collection_shuffle_all_tapped".equals(row.get("type"))) {
                    kept.add(row.get("fan_id"));
                }
            }
            return !kept.isEmpty();
        });

        // Logged out, so the event carries fan id 0.
        assertEquals(Collections.singletonList(0L), kept);
    }
}
