package com.mivevex.android.bcweekly;

import android.content.Intent;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The radio screen's own activity shares the show that its radio fragment loads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class BCWeeklyActivityTest extends StandInTest {

    @Test
    public void sharesTheShownShow() {
        StartRunner.launch();
        BCWeeklyActivity activity = Robolectric.buildActivity(BCWeeklyActivity.class).setup().get();
        StandInData.Episode newest = server.getData().episodes.get(0);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(activity.getWindow().getDecorView()).contains(newest.description));

        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share)));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(newest.title + " " + newest.subtitle, share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("?show=" + newest.id));
    }
}
