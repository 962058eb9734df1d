package com.mivevex.android.settings;

import com.mivevex.android.R;
import com.mivevex.android.StartRunner;
import com.mivevex.tellato.model.ModelController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.database.tables.NonOwnedTrackPlaysTable;

import static org.junit.Assert.assertTrue;

/** Job: admin tools. The play-limit screen's button resets the plays of unowned tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlayLimitAdminActivityTest {

    @Test
    public void resetLiftsTheLimitOfAnUnownedTrack() {
        StartRunner.launch();
        ModelController model = ModelController.getInstance();
        model.mDatabase.write((connection, transaction) -> {
            for (int play = 0; play < 3; play++) {
                NonOwnedTrackPlaysTable.recordPlay(connection, "a", 200, 21, "c");
            }
        });
        StartRunner.idleUntil(() -> model.getUnownedPlayCount(21L).isPlayLimitReached());

        PlayLimitAdminActivity admin = Robolectric.buildActivity(PlayLimitAdminActivity.class).setup().get();
        assertTrue(admin.findViewById(R.id.playlimit_reset).isShown());
        admin.findViewById(R.id.playlimit_reset).performClick();

        StartRunner.idleUntil(() -> model.getUnownedPlayCount(21L).playCount == 0);
    }
}
