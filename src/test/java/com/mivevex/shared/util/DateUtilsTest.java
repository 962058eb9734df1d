package com.mivevex.shared.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;

/** Once the app has started, relative dates read the wording of the Localization that the bootstrap set. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void relativeTimesUseTheAppsWording() {
        long now = System.currentTimeMillis();
        assertEquals("just now", DateUtils.formatRelativeTime(new Date(now)));
        assertEquals("yesterday", DateUtils.formatRelativeDay(new Date(DateUtils.getLocalMidnightThisMorning().getTimeInMillis() - 1000)));
        assertEquals("3 days ago", DateUtils.formatRelativeDay(new Date(DateUtils.getLocalMidnightThisMorning().getTimeInMillis() - 2 * 24 * 3600 * 1000L - 1000)));
    }
}
