package app.stats;

import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.tellato.model.ModelController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job: usage stats. The session's events go out with the app's version, and a sent batch is deleted. */
@RunWith(RobolectricTestRunner.class)
public class StatsUploadTest extends StandInTest {

    public static boolean stored(String type) {
        for (Map<String, Object> row : ModelController.getInstance().getStatEventBatch()) {
            if (type.equals(row.get("type"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether a batch that the stand-in was sent holds an event of the type. */
    public static boolean sent(StandInData d, String type) {
        synchronized (d) {
            return d.statBatches.stream().anyMatch(batch -> batch.getOrDefault("events", "").contains("\"" + type + "\""));
        }
    }

    /** Runs the pending send now rather than a minute later (unless it is running already) until the condition holds. */
    public static void sendUntil(BooleanSupplier condition) {
        StartRunner.idleUntil(() -> {
            TimerTask pending = StatsController.getInstance().sendTask;
            if (pending != null && pending.cancel()) {
                pending.run();
            }
            return condition.getAsBoolean();
        });
    }

    @Test
    public void sessionEventsAreSentWithTheVersionAndDeleted() {
        StartRunner.launch();
        StatsController stats = StatsController.getInstance();
        StartRunner.idleUntil(() -> stored("session_start"));
        stats.endSession();
        StartRunner.idleUntil(() -> stored("session_duration"));

        // The send that the session's first event scheduled runs now, not a minute later.
        TimerTask pending = stats.sendTask;
        pending.cancel();
        pending.run();

        Map<String, String> batch = server.getData().statBatches.get(0);
        assertEquals("3.3.6-220489", batch.get("app_version"));
        assertTrue(batch.get("events"), batch.get("events").contains("\"session_duration\""));
        assertTrue(ModelController.getInstance().getStatEventBatch().isEmpty());
    }
}
